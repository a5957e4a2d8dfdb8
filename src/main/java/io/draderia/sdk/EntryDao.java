package io.draderia.sdk;

import java.util.List;

import kotlin.coroutines.Continuation;

/**
 * Suspending DAO for data_entries. Each method returns its result or the coroutine-suspended
 * marker.
 */
public interface EntryDao {
   Object insert(DataEntryEntity entry, Continuation continuation);

   Object count(Continuation continuation);

   Object deleteAll(Continuation continuation);

   Object deleteOldest(int count, Continuation continuation);

   Object deleteOlderThan(long cutoff, Continuation continuation);

   Object loadEntriesAfter(long afterId, int limit, Continuation continuation);

   Object deleteByIds(List ids, Continuation continuation);
}
