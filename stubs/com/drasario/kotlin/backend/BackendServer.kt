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
        var userName = ""
        var pictureId = ""
        var inPrison = false
        var unreadMessages = 0
        var tracks = 0
        /** The full-screen offer for this account: id, imageUrl, backgroundColor, targetUrl. */
        var ffa: Map<String, Any>? = null
    }

    /** What another user sees of an account's profile. */
    class Profile(var tagline: String = "", var photoUrl: String = "", var defaultPhotoUrl: String = "", var instagram: String = "",
                  var twitter: String = "", var accountType: String = "", var verifiedPhotos: Boolean = false,
                  var ageVerified: Boolean = false, var emailVerified: Boolean = false, var inTravelMode: Boolean = false)

    val profiles = mutableMapOf<Int, Profile>()
    /** userId to the users it favourited, blocked (with whether messages went too), tracked. */
    val favourites = mutableMapOf<Int, MutableSet<Int>>()
    val blocks = mutableMapOf<Int, MutableMap<Int, Boolean>>()
    val tracksSent = CopyOnWriteArrayList<Triple<Int, Int, String>>()
    /** Word lists the translator knows: "es>en" to ("hola" to "hello", ...). */
    val glossaries = mutableMapOf<String, Map<String, String>>()

    /** Location messages the queue took. */
    val locationQueue = CopyOnWriteArrayList<JsonObject>()

    private fun account(request: JsonObject): Account? =
        accounts.values.firstOrNull { it.userId == request.get("userId").asInt }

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
        functions["account/load"] = { request ->
            val account = account(request)
            mapOf("success" to (account != null), "userName" to (account?.userName ?: ""), "pictureId" to (account?.pictureId ?: ""),
                "inPrison" to (account?.inPrison ?: false), "ffa" to account?.ffa)
        }
        functions["polling/counts"] = { request ->
            val account = account(request)
            mapOf("unreadMessages" to (account?.unreadMessages ?: 0), "tracks" to (account?.tracks ?: 0))
        }
        functions["queue/location"] = { request ->
            locationQueue.add(request)
            mapOf("queued" to true)
        }
        functions["profile/view"] = { request ->
            val profile = profiles[request.get("otherUserId").asInt]
            val blocked = blocks[request.get("otherUserId").asInt]?.containsKey(request.get("userId").asInt) == true
            if (profile == null || blocked) mapOf("success" to false, "errorMessage" to "profileNotFound")
            else gson.toJsonTree(profile).asJsonObject.apply { addProperty("success", true) }
        }
        functions["profile/track"] = { request ->
            val known = profiles.containsKey(request.get("otherUserId").asInt)
            if (known) tracksSent.add(Triple(request.get("userId").asInt, request.get("otherUserId").asInt, request.get("trackName").asString))
            mapOf("success" to known)
        }
        functions["profile/favourite"] = { request -> userAction(request) { user, other ->
            favourites.getOrPut(user) { mutableSetOf() }.add(other) } }
        functions["profile/unfavourite"] = { request -> userAction(request) { user, other ->
            favourites[user]?.remove(other) } }
        functions["profile/block"] = { request -> userAction(request) { user, other ->
            blocks.getOrPut(user) { mutableMapOf() }[other] = request.get("deleteMessages").asBoolean } }
        functions["profile/translate"] = { request ->
            val glossary = glossaries[request.get("originLanguage").asString + ">" + request.get("targetLanguage").asString]
            if (glossary == null) mapOf("success" to false, "translatedText" to "")
            else mapOf("success" to true, "translatedText" to request.get("text").asString.split(" ").joinToString(" ") { word ->
                glossary[word.lowercase()] ?: word })
        }
        functions["account/update"] = { request ->
            val account = account(request)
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

    @Synchronized
    private fun userAction(request: JsonObject, action: (Int, Int) -> Unit): Any {
        val other = request.get("otherUserId").asInt
        if (!profiles.containsKey(other)) return mapOf("success" to false, "errorMessage" to "profileNotFound")
        action(request.get("userId").asInt, other)
        return mapOf("success" to true, "errorMessage" to "")
    }

    fun requests(path: String): List<JsonObject> = received.filter { it.first == path }.map { it.second }

    override fun close() {
        server.stop(0)
    }
}
