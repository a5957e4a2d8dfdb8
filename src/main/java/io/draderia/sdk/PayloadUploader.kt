/*
 * Sends POST requests with a zero-filled body to one URL until a wall-clock deadline passes,
 * adding each written chunk to a counter that other workers share. Every request opens a new
 * connection. Any failure is logged and the loop starts another request, so only the deadline ends
 * the upload.
 */
package io.draderia.sdk

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicLong

/**
 * Upload counterpart of [DownloadWorker]: POSTs bodies of chunkSize bytes until the deadline and
 * counts the bytes written.
 */
internal class PayloadUploader(
    private val url: String,
    private val chunkSize: Int,
    private val deadline: Long,
) {
    private val isExpired: Boolean get() = System.currentTimeMillis() >= deadline

    /**
     * If the deadline has already passed when this is called, no request is made.
     */
    fun upload(counter: AtomicLong) {
        while (!isExpired) {
            uploadOnce(counter)
        }
    }

    private fun uploadOnce(counter: AtomicLong) {
        var connection: HttpURLConnection? = null
        runCatching {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5000
                readTimeout = 10000
                requestMethod = "POST"
                doOutput = true
                // Fixed-length streaming sets Content-Length up front and sends the body as it is
                // written, instead of buffering all chunkSize bytes in memory.
                setFixedLengthStreamingMode(chunkSize)
                setRequestProperty("Content-Type", "application/octet-stream")
                setRequestProperty("Cache-Control", "no-cache")
            }
            // The buffer is never filled, so the body is all zeros. Capping it at 64 KiB bounds
            // memory however large chunkSize is.
            val block = ByteArray(minOf(chunkSize, 65536))
            connection!!.outputStream.use { stream ->
                var left = chunkSize
                // A body cut off at the deadline fails on close; the bytes written still count.
                while (left > 0 && !isExpired) {
                    val count = minOf(left, block.size)
                    stream.write(block, 0, count)
                    counter.addAndGet(count.toLong())
                    left -= count
                }
            }
            // Reading the response code waits for the server's reply, so the next request does not
            // start until this one has finished.
            connection!!.responseCode
        }.onFailure { e -> DraderiaLog.d("PayloadUploader: reconnecting", e) }
        // disconnect sits outside runCatching, so it runs after both success and failure.
        connection?.disconnect()
    }
}
