/*
 * Wraps an SSLSocketFactory and delegates every call. For sockets layered over an existing
 * connection, it runs the TLS handshake at once and stores how long it took in handshakeMillis.
 * The other overloads return the delegate's sockets untouched and leave that value alone.
 */
package sdk.network

import android.os.SystemClock
import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

internal class TimedSslSocketFactory(private val delegate: SSLSocketFactory) : SSLSocketFactory() {

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    // Performs the TLS handshake eagerly to measure its duration in milliseconds
    override fun createSocket(s: Socket?, host: String?, port: Int, autoClose: Boolean): Socket {
        val start = SystemClock.elapsedRealtimeNanos()
        val socket = (delegate.createSocket(s, host, port, autoClose) as SSLSocket)
            .apply { startHandshake() }
        // elapsedRealtimeNanos is monotonic, and integer division truncates, so 45,800,000 ns
        // gives 45 ms.
        handshakeMillis = (SystemClock.elapsedRealtimeNanos() - start) / 1_000_000
        return socket
    }

    override fun createSocket(host: String?, port: Int): Socket {
        return delegate.createSocket(host, port)
    }

    override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket = delegate.createSocket(host, port, localHost, localPort)

    override fun createSocket(host: InetAddress?, port: Int): Socket = delegate.createSocket(host, port)

    override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket = delegate.createSocket(address, port, localAddress, localPort)

    override fun createSocket(): Socket = delegate.createSocket()

    /**
     * Stays -1 until a layered socket completes its handshake, and each later one overwrites it.
     */
    var handshakeMillis: Long = -1
}
