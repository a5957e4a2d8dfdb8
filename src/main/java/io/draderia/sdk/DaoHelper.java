package io.draderia.sdk;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public abstract class DaoHelper {
   /**
    * Wraps [record] in a new [DataEntryEntity] and inserts it through [dao].
    */
   public static final Object insertEntry(EntryDao dao, DataRecord record, Continuation continuation) {
      Object result = dao.insert(new DataEntryEntity(record), continuation);
      // The suspended marker is passed through so the caller suspends; otherwise the insert
      // finished and Unit is returned.
      return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
   }
}
