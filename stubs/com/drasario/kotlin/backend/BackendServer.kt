// Small working replacement of the older screens' backend (the functions and queue that
// AzureFunctionsGeneralNetworker and AzureQueueNetworker call), which cannot be had here. It keeps
// its data in memory and serves JSON over HTTP on 127.0.0.1; tests start it and point
// BackendClient.baseUrl at url.
package com.drasario.kotlin.backend

import com.google.firebase.auth.FirebaseAuth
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

    /** A backend account, found by the Firebase uid it signs in with. */
    class Account(val userId: Int, val uid: String, var email: String, var subscriptionId: String = "", var disabled: Boolean = false) {
        var language = ""
    }

    val accounts = mutableMapOf<String, Account>()
    private var lastUserId = 1000

    @Synchronized
    fun addAccount(uid: String, email: String): Account =
        Account(++lastUserId, uid, email).also { accounts[uid] = it }

    /** The current service announcement; "" for none. */
    @Volatile
    var announcement = ""

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/api/"

    init {
        functions["support/announcement"] = { mapOf("message" to announcement) }
        functions["account/login"] = { request -> logIn(request) }
        functions["account/create"] = { request -> createAccount(request) }
        functions["account/update"] = { request ->
            val account = accounts.values.firstOrNull { it.userId == request.get("userId").asInt }
            account?.language = request.get("language").asString
            mapOf("success" to (account != null), "errorMessage" to if (account == null) "unknownUser" else "")
        }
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

    private fun logInAnswer(account: Account?, message: String) = mapOf(
        "success" to (account != null && message.isEmpty()), "userId" to (account?.userId ?: 0),
        "digitsUserId" to (account?.uid ?: ""), "subscriptionId" to (account?.subscriptionId ?: ""), "message" to message)

    /** The token must be one the sign-in service issued to that uid. */
    private fun verified(request: JsonObject): String? {
        val uid = request.get("uid").asString
        return if (FirebaseAuth.getInstance().verifyIdToken(request.get("token").asString) == uid) uid else null
    }

    @Synchronized
    private fun logIn(request: JsonObject): Any {
        val uid = verified(request) ?: return logInAnswer(null, "invalidToken")
        val account = accounts[uid] ?: return logInAnswer(null, "userShouldRegister")
        return logInAnswer(account, if (account.disabled) "accountDisabled" else "")
    }

    @Synchronized
    private fun createAccount(request: JsonObject): Any {
        val uid = verified(request) ?: return logInAnswer(null, "invalidToken")
        if (accounts.containsKey(uid)) return logInAnswer(null, "accountExists")
        return logInAnswer(addAccount(uid, request.get("email").asString), "")
    }

    fun requests(path: String): List<JsonObject> = received.filter { it.first == path }.map { it.second }

    override fun close() {
        server.stop(0)
    }
}
