/*
 * Suspending access to the stored entries: it adds them, counts them, trims them by age, number or
 * id, and reads them a page at a time.
 */
package io.draderia.sdk

/**
 * Suspending DAO for data_entries, implemented by [EntryDaoImpl].
 */
interface EntryDao {
   suspend fun insert(entry: DataEntryEntity)

   suspend fun count(): Int

   suspend fun deleteAll(): Int

   suspend fun deleteOldest(count: Int): Int

   suspend fun deleteOlderThan(cutoff: Long): Int

   suspend fun loadEntriesAfter(afterId: Long, limit: Int): List<DataEntryEntity>

   suspend fun deleteByIds(ids: List<Long>): Int
}
