package sdk.data.model.test

/** Outcome of a speed test's throughput phases. */
enum class ThroughputStatus {
    BOTH_SUCCESS,
    DOWNLOAD_ONLY,
    UPLOAD_ONLY,
    FAILED,
    DNS_FAILED
}
