/*
 * Stand-in for the outside servers the app calls, which cannot be had here: the partner API
 * (RetrofitClient's base), the update server, the Central Bank currency feed and its mirror, and the
 * MET Norway weather service. One HTTP server on 127.0.0.1 at a free port serves them all from an
 * in-memory state seeded from stubs/data.json; every answer is computed from that state.
 * Tests and the start command run it in-process and point the app's settings at it (pointAppHere).
 * This file: the server, the partner API's common rules (token, subscription, Fenbevan session),
 * sign-in, push tokens, and the update, currency and weather feeds.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors

/** A request as the handlers see it; [user] is the signed-in account of its Bearer token. */
class Call(val method: String, val path: String, val query: Map<String, String>, val body: String, val user: Account?) {
    fun json(): JsonObject = if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject
    fun q(name: String): String? = query[name]?.takeIf { it.isNotEmpty() }
}

class Reply(val code: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8", val headers: Map<String, String> = emptyMap())

class Account(val data: JsonObject) {
    val login: String = data["login"].asString
    val userId: Int = data["user_id"].asInt
    val admin: Boolean = data["admin"].asBoolean
    val profile: JsonObject = data["profile"].asJsonObject
    val balances: JsonObject = data["balances"].asJsonObject.deepCopy()
    var fenbevanSessionEnds = 0L
    var subscriptionExpires = 0L
    val pushTokens = mutableSetOf<String>()
}

object StandIn {
    private val gson = Gson()
    private var server: HttpServer? = null
    lateinit var seed: JsonObject
        private set
    lateinit var accounts: List<Account>
        private set
    private val tokens = mutableMapOf<String, Account>()
    private var clockOffset = 0L
    /** Feeds switched off by a test or a run: "cbr", "cbr-mirror", "weather", "update". */
    val down = mutableSetOf<String>()
    private val resets = mutableListOf<() -> Unit>()

    fun now(): Long = System.currentTimeMillis() + clockOffset

    /** Moves the stand-in's clock forward, so Fenbevan sessions and subscriptions can run out. */
    fun advanceMinutes(minutes: Long) = synchronized(this) { clockOffset += minutes * 60_000 }

    /** Starts the server once and returns its base address, e.g. http://127.0.0.1:40123/. */
    @Synchronized
    fun start(): String {
        if (server == null) {
            reset()
            server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stand-in").apply { isDaemon = true } }
                createContext("/") { exchange -> serve(exchange) }
                start()
            }
        }
        return "http://127.0.0.1:${server!!.address.port}/"
    }

    /** Sets every outside address the app names to this server. */
    fun pointAppHere(): String {
        val base = start()
        System.setProperty("fenbevan.api.base", base)
        System.setProperty("fenbevan.update.url", base + "api/app/version")
        System.setProperty("fenbevan.cbr.url", base + "cbr/scripts/XML_daily.asp")
        System.setProperty("fenbevan.cbr.mirror.url", base + "cbr-mirror/daily_utf8.xml")
        System.setProperty("fenbevan.weather.url", base + "weatherapi/locationforecast/2.0/compact")
        return base
    }

    /** Reloads the seed data and forgets every token, request and change. */
    @Synchronized
    fun reset() {
        val file = listOf(File("stubs/data.json"), File("../stubs/data.json")).first { it.exists() }
        seed = JsonParser.parseString(file.readText()).asJsonObject
        accounts = seed["accounts"].asJsonArray.map { Account(it.asJsonObject) }
        tokens.clear()
        clockOffset = 0
        down.clear()
        resets.forEach { it() }
    }

    /** Registers a part's own state reset, run by every [reset]. */
    fun onReset(action: () -> Unit) = synchronized(this) { resets += action; action() }

    fun account(login: String): Account? = accounts.firstOrNull { it.login.equals(login.trim(), ignoreCase = true) }

    fun isActive(user: Account) = user.admin || user.subscriptionExpires > now()

    // ---- HTTP plumbing ----

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            val uri = exchange.requestURI
            val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val (k, v) = (it.split('=', limit = 2) + "").take(2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val auth = exchange.requestHeaders.getFirst("Authorization")
            synchronized(this) {
                val user = auth?.removePrefix("Bearer ")?.let { tokens[it] }
                route(Call(exchange.requestMethod, uri.path.trimStart('/'), query, body, user), auth)
            }
        } catch (e: Exception) {
            error(400, "Bad request: ${e.message}")
        }
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.responseHeaders.add("Content-Type", reply.type)
        if (reply.body.isEmpty()) {
            exchange.sendResponseHeaders(reply.code, -1)
        } else {
            exchange.sendResponseHeaders(reply.code, reply.body.size.toLong())
            exchange.responseBody.write(reply.body)
        }
        exchange.close()
    }

    private fun route(call: Call, auth: String?): Reply {
        val p = call.path
        when {
            p == "api/app/version" -> return if ("update" in down) error(503, "down") else ok(JsonObject().apply { add("android", seed["update"]) })
            p.startsWith("cbr/") -> return currency("cbr")
            p.startsWith("cbr-mirror/") -> return currency("cbr-mirror")
            p.startsWith("weatherapi/") -> return weather(call)
            p == "api/auth/fenbevan" && call.method == "POST" -> return signIn(call)
            p.startsWith("api/auth/") -> return error(404, "Not found")
        }
        val user = call.user ?: return error(401, "Войдите заново")
        if (p == "api/fenbevan/logout") {
            user.fenbevanSessionEnds = 0
            tokens.remove(auth?.removePrefix("Bearer "))
            return ok(JsonObject())
        }
        val free = p.startsWith("api/subscription/") || p.startsWith("api/push/")
        if (!free && !isActive(user)) return error(402, "Нужна активная подписка")
        if (p.startsWith("api/fenbevan/") && now() > user.fenbevanSessionEnds) {
            return Reply(428, bytes(JsonObject().apply { addProperty("detail", "Fenbevan reauth") }), headers = mapOf("X-Fenbevan-Reauth" to "true"))
        }
        if (p == "api/push/register" || p == "api/push/unregister") {
            val token = call.json()["token"].asString
            if (p == "api/push/register") user.pushTokens += token else user.pushTokens -= token
            return ok(JsonObject())
        }
        return Business.route(call, user) ?: Coach.route(call, user) ?: error(404, "Not found")
    }

    private fun signIn(call: Call): Reply {
        val body = call.json()
        val user = account(body["login"]?.asString.orEmpty())
        if (user == null || user.data["password"].asString != body["password"]?.asString) return error(401, "Неверный логин или пароль")
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        user.fenbevanSessionEnds = now() + seed["fenbevan_session_minutes"].asLong * 60_000
        return ok(JsonObject().apply {
            addProperty("access_token", token)
            addProperty("token_type", "bearer")
            addProperty("user_id", user.userId)
            add("profile", user.profile)
        })
    }

    /** The tokens the account registered for push (read by tests and the start command). */
    fun pushTokens(login: String): Set<String> = synchronized(this) { account(login)!!.pushTokens.toSet() }

    fun isSignedIn(token: String): Boolean = synchronized(this) { token in tokens }

    // ---- feeds ----

    private fun currency(feed: String): Reply {
        if (feed in down) return error(503, "down")
        val xml = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ValCurs Date=\"${seed["rates_date"].asString}\" name=\"Foreign Currency Market\">\n")
        seed["rates"].asJsonArray.map { it.asJsonObject }.forEachIndexed { i, rate ->
            xml.append("<Valute ID=\"R$i\"><NumCode>$i</NumCode><CharCode>${rate["code"].asString}</CharCode>")
                .append("<Nominal>${rate["nominal"].asInt}</Nominal><Name>${rate["code"].asString}</Name><Value>${rate["value"].asString}</Value></Valute>\n")
        }
        xml.append("</ValCurs>\n")
        return Reply(200, xml.toString().toByteArray(), "application/xml; charset=utf-8")
    }

    /** The forecast of the data file's place nearest to the asked coordinates, timed at this hour. */
    private fun weather(call: Call): Reply {
        if ("weather" in down) return error(503, "down")
        val lat = call.q("lat")!!.toDouble()
        val lon = call.q("lon")!!.toDouble()
        val place = seed["weather"].asJsonArray.map { it.asJsonObject }.minBy {
            val dLat = it["lat"].asDouble - lat
            val dLon = it["lon"].asDouble - lon
            dLat * dLat + dLon * dLon
        }
        val hour = SimpleDateFormat("yyyy-MM-dd'T'HH:00:00'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(now()))
        val entry = JsonObject().apply {
            addProperty("time", hour)
            add("data", JsonObject().apply {
                add("instant", JsonObject().apply { add("details", JsonObject().apply { add("air_temperature", place["air_temperature"]) }) })
                add("next_1_hours", JsonObject().apply { add("summary", JsonObject().apply { add("symbol_code", place["symbol_code"]) }) })
            })
        }
        return ok(JsonObject().apply { add("properties", JsonObject().apply { add("timeseries", JsonArray().apply { add(entry) }) }) })
    }

    // ---- replies ----

    fun bytes(value: Any): ByteArray = gson.toJson(value).toByteArray()

    fun ok(value: JsonElement): Reply = Reply(200, bytes(value))

    fun error(code: Int, detail: String): Reply = Reply(code, bytes(JsonObject().apply { addProperty("detail", detail) }))

    fun iso(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))
}
