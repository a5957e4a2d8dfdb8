/*
 * Stand-in: a small working replacement of the GeoIP service the Draderia SDK asks
 * (DraderiaSettings.geoipUrl or the config's geoipUrl point at it). GET answers the caller's
 * address, the ISP and location of the first network in its table that holds that address, and
 * the SDK config it was given, as {ip, isp, geoip, config}.
 */
package io.draderia.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class GeoIpServer implements AutoCloseable {

    private static final class Network {
        final byte[] prefix;
        final int bits;
        final JsonObject isp;
        final JsonElement location;

        Network(byte[] prefix, int bits, JsonObject isp, JsonElement location) {
            this.prefix = prefix;
            this.bits = bits;
            this.isp = isp;
            this.location = location;
        }

        boolean contains(byte[] address) {
            if (address.length != prefix.length) return false;
            for (int i = 0; i < bits; i++) {
                int mask = 0x80 >> (i % 8);
                if ((address[i / 8] & mask) != (prefix[i / 8] & mask)) return false;
            }
            return true;
        }
    }

    private final HttpServer server;
    private final List<Network> networks = new CopyOnWriteArrayList<>();
    private final AtomicInteger requestCount = new AtomicInteger();
    private volatile String configJson;

    public GeoIpServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Adds a network in CIDR form (e.g. 127.0.0.0/8) with its ISP and location fields. */
    public void addNetwork(String cidr, long asn, String org, Map<String, Object> location) throws IOException {
        String[] parts = cidr.split("/");
        JsonObject isp = new JsonObject();
        isp.addProperty("asn", asn);
        isp.addProperty("org", org);
        networks.add(new Network(InetAddress.getByName(parts[0]).getAddress(), Integer.parseInt(parts[1]), isp,
                new Gson().toJsonTree(location)));
    }

    /** The SDK config served with every answer; null serves none. */
    public void setConfig(String json) {
        configJson = json;
    }

    public int requestCount() {
        return requestCount.get();
    }

    public void clear() {
        networks.clear();
        configJson = null;
        requestCount.set(0);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requestCount.incrementAndGet();
        InetAddress caller = exchange.getRemoteAddress().getAddress();
        JsonObject answer = new JsonObject();
        answer.addProperty("ip", caller.getHostAddress());
        for (Network network : networks) {
            if (network.contains(caller.getAddress())) {
                answer.add("isp", network.isp);
                answer.add("geoip", network.location);
                break;
            }
        }
        String config = configJson;
        if (config != null) answer.add("config", JsonParser.parseString(config));
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
