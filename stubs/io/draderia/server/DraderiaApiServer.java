/*
 * Stand-in: a small working replacement of the Draderia API, for runs and tests on this machine
 * (DraderiaSettings.apiBaseUrl and serverPublicKey point the SDK at it). It accepts the record
 * upload (POST /v1/records), decrypts an encrypted body ({data, iv, key}, header X-Encrypted: 1)
 * with its own P-256 key, and records each request it gets.
 */
package io.draderia.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DraderiaApiServer implements AutoCloseable {

    /** One request as received; body is the decrypted JSON of an encrypted upload. */
    public static final class Received {
        public final String method;
        public final String path;
        public final Map<String, String> headers;
        public final String body;

        Received(String method, String path, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final KeyPair keyPair;
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final Queue<Integer> failures = new ConcurrentLinkedQueue<>();

    public DraderiaApiServer() throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        keyPair = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Base64 of the public key in X.509 form. */
    public String publicKey() {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    public List<Received> requests() {
        return new ArrayList<>(received);
    }

    public void clear() {
        received.clear();
        failures.clear();
    }

    /** The next upload is recorded and answered with this HTTP status. */
    public void failNext(int status) {
        failures.add(status);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        byte[] raw = exchange.getRequestBody().readAllBytes();
        Map<String, String> headers = new HashMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
        if (!path.equals("/v1/records") || !method.equals("POST")) {
            respond(exchange, 404, error("not found"));
            return;
        }
        String body;
        try {
            String text = new String(raw, StandardCharsets.UTF_8);
            body = "1".equals(headers.get("x-encrypted")) ? decrypt(JsonParser.parseString(text).getAsJsonObject()) : text;
        } catch (Exception e) {
            received.add(new Received(method, path, headers, null));
            respond(exchange, 400, error("cannot decrypt: " + e.getMessage()));
            return;
        }
        received.add(new Received(method, path, headers, body));
        Integer failure = failures.poll();
        if (failure != null) {
            respond(exchange, failure, error("failed on request"));
            return;
        }
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        if (!request.has("records") || !request.get("records").isJsonArray()) {
            respond(exchange, 400, error("no records"));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("received", request.getAsJsonArray("records").size());
        respond(exchange, 200, answer.toString());
    }

    /** ECDH with the sender's ephemeral key; SHA-256 of the secret is the AES-256-GCM key. */
    private String decrypt(JsonObject payload) throws GeneralSecurityException {
        Base64.Decoder decoder = Base64.getDecoder();
        PublicKey senderKey = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(decoder.decode(payload.get("key").getAsString())));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(keyPair.getPrivate());
        agreement.doPhase(senderKey, true);
        byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                new GCMParameterSpec(128, decoder.decode(payload.get("iv").getAsString())));
        return new String(cipher.doFinal(decoder.decode(payload.get("data").getAsString())), StandardCharsets.UTF_8);
    }

    private static String error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.add("error", error);
        return answer.toString();
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
