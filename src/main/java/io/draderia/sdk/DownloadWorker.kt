package io.draderia.sdk

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicLong

internal class DownloadWorker(
    private val url: String,
    private val bufferSize: Int,
    private val deadline: Long,
) {
    private val isExpired: Boolean get() = System.currentTimeMillis() >= deadline

    // Keeps reconnecting until the deadline has passed.
    fun download(counter: AtomicLong) {
        // Any failure or end of stream starts a fresh connection at once, so the loop ends only at
        // the deadline.
        while (!isExpired) {
            downloadOnce(counter)
        }
    }

    private fun copyStream(stream: InputStream, counter: AtomicLong) {
        val buffer = ByteArray(bufferSize)
        // Expiry is checked between reads, so a blocked read can run past the deadline by up to
        // the 10 s read timeout.
        while (!isExpired) {
            val count = stream.read(buffer)
            if (count == -1) break
            counter.addAndGet(count.toLong())
        }
    }

    private fun downloadOnce(counter: AtomicLong) {
        var connection: HttpURLConnection? = null
        runCatching {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5000
                readTimeout = 10000
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty("Connection", "keep-alive")
            }
            connection!!.inputStream.use { stream -> copyStream(stream, counter) }
        }.onFailure { e -> DraderiaLog.d("DownloadWorker: reconnecting", e) }
        // Runs after success or failure; stays null when URL parsing or opening throws.
        connection?.disconnect()
    }
}
