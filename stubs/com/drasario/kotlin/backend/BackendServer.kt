// Small working replacement of the older screens' backend (the functions and queue that
// AzureFunctionsGeneralNetworker and AzureQueueNetworker call), which cannot be had here. It keeps
// its data in memory and serves JSON over HTTP on 127.0.0.1; tests start it and point
// BackendClient.baseUrl at url.
package com.drasario.kotlin.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class BackendServer : Closeable {
    private val gson = Gson()
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val functions = mutableMapOf<String, (JsonObject) -> Any?>()

    /** Every request body received, with its path, in order. */
    val received = CopyOnWriteArrayList<Pair<String, JsonObject>>()

    /** The current service announcement; "" for none. */
    @Volatile
    var announcement = ""

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/api/"

    init {
        functions["support/announcement"] = { mapOf("message" to announcement) }
        server.createContext("/api/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/api/")
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val request = gson.fromJson(body, JsonObject::class.java) ?: JsonObject()
            received.add(path to request)
            val function = functions[path]
            val answer = if (function == null || exchange.requestMethod != "POST") null else function(request)
            val bytes = gson.toJson(answer).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun requests(path: String): List<JsonObject> = received.filter { it.first == path }.map { it.second }

    override fun close() {
        server.stop(0)
    }
}
