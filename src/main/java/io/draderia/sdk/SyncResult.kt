package io.draderia.sdk

/**
 * Outcome of a sync attempt.
 */
public sealed class SyncResult {
    /**
     * The operation succeeded.
     */
    public data object Success : SyncResult()

    /**
     * The operation should be retried.
     */
    public data object Retry : SyncResult()
}
