/*
 * Stand-in: a small working replacement of a speed-test node on loopback, for the Draderia SDK's
 * speed test (the config's downloadUrl and uploadUrl point at it). GET /download streams bytes
 * until the client stops reading; POST /upload reads the body and discards it.
 */
package io.draderia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class SpeedTestNodeServer implements AutoCloseable {
    private final HttpServer server;
    private final AtomicLong bytesSent = new AtomicLong();
    private final AtomicLong bytesReceived = new AtomicLong();

    public SpeedTestNodeServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/download", this::download);
        server.createContext("/upload", this::upload);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public long bytesSent() {
        return bytesSent.get();
    }

    public long bytesReceived() {
        return bytesReceived.get();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void download(HttpExchange exchange) throws IOException {
        byte[] block = new byte[65536];
        new Random().nextBytes(block);
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write(block);
                bytesSent.addAndGet(block.length);
            }
        } catch (IOException closedByClient) {
            exchange.close();
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        long total = 0;
        byte[] buffer = new byte[65536];
        try (InputStream in = exchange.getRequestBody()) {
            int count;
            while ((count = in.read(buffer)) != -1) {
                total += count;
                bytesReceived.addAndGet(count);
            }
        }
        byte[] answer = Long.toString(total).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
