/*
 * Stand-in for the partner API's AI coach (the api/ai endpoints). No served package can be a coach, so this is a
 * plain stand-in, not a language model: each answer is composed from the message and the account's
 * own data (today's planner tasks, and the stock items whose names the message mentions, which it
 * lists in used_products). It keeps the coach settings, the history with paging by before_id, and
 * returns the stored turn again for a repeated request_id.
 */
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object Coach {
    private class Turn(val id: Long, val user: Account, val requestId: String, val question: String, val answer: String, val products: List<Int>, val created: Long)

    private val turns = mutableListOf<Turn>()
    private val pushOff = mutableSetOf<Int>()
    private var nextId = 1L

    init {
        StandIn.onReset { turns.clear(); pushOff.clear(); nextId = 1 }
    }

    fun route(call: Call, user: Account): Reply? = when (call.path) {
        "api/ai/settings" -> {
            if (call.method == "PUT") {
                if (call.json()["push_enabled"].asBoolean) pushOff -= user.userId else pushOff += user.userId
                StandIn.ok(JsonObject().apply { addProperty("push_enabled", user.userId !in pushOff) })
            } else {
                StandIn.ok(JsonObject().apply {
                    addProperty("display_name", user.profile["firstname"].asString)
                    addProperty("push_enabled", user.userId !in pushOff)
                    add("hours", JsonArray().apply { listOf(9, 14, 19).forEach { add(it) } })
                    addProperty("timezone", "Asia/Irkutsk")
                })
            }
        }
        "api/ai/history" -> if (call.method == "DELETE") {
            turns.removeAll { it.user == user }
            StandIn.ok(JsonObject())
        } else {
            history(user, call.q("before_id")?.toLong())
        }
        "api/ai/chat" -> chat(user, call.json())
        "api/ai/advice" -> StandIn.ok(JsonObject().apply {
            val today = todaysTasks(user)
            addProperty("text", if (today.isEmpty()) "На сегодня задач нет. Запланируйте звонок партнёру и проверьте поступления на склад."
                else "Задач на сегодня: ${today.size}. Начните с «${today.first()["title"].asString}».")
            addProperty("assistant_name", "Ассистент")
            addProperty("generated", false)
        })
        else -> null
    }

    /** Turns oldest first, a page of coach_page turns before before_id (or the newest page). */
    private fun history(user: Account, beforeId: Long?): Reply {
        val mine = turns.filter { it.user == user && (beforeId == null || it.id < beforeId) }
        val page = mine.takeLast(StandIn.seed["coach_page"].asInt)
        return StandIn.ok(JsonObject().apply {
            add("items", JsonArray().apply { page.forEach { add(json(it)) } })
            addProperty("has_more", mine.size > page.size)
        })
    }

    private fun json(turn: Turn) = JsonObject().apply {
        addProperty("id", turn.id)
        addProperty("user_text", turn.question)
        addProperty("assistant_text", turn.answer)
        addProperty("created_at", StandIn.iso(turn.created))
    }

    private fun chat(user: Account, body: JsonObject): Reply {
        val message = body["message"]?.asString?.trim().orEmpty()
        if (message.isEmpty()) return StandIn.error(400, "Пустое сообщение")
        val requestId = body["request_id"]?.asString.orEmpty()
        val turn = turns.firstOrNull { it.user == user && it.requestId == requestId } ?: answer(user, message, requestId).also { turns += it }
        return StandIn.ok(JsonObject().apply {
            addProperty("answer", turn.answer)
            addProperty("turn_id", turn.id)
            addProperty("model", "stand-in")
            add("used_products", JsonArray().apply { turn.products.forEach { add(it) } })
        })
    }

    private fun answer(user: Account, message: String, requestId: String): Turn {
        val words = message.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 4 }
        val products = StandIn.seed["stock"].asJsonArray.map { it.asJsonObject }.filter { item ->
            val name = item["name"].asString.lowercase()
            words.any { it in name }
        }.take(3)
        val today = todaysTasks(user)
        val text = buildString {
            append("${user.profile["firstname"].asString}, ")
            append(if (today.isEmpty()) "на сегодня в планере задач нет." else "в планере на сегодня ${today.size}: ${today.joinToString { it["title"].asString }}.")
            if (products.isNotEmpty()) {
                append(" По товарам: ")
                append(products.joinToString("; ") { "${it["name"].asString} (арт. ${it["code"].asString}) — ${it["price_store"].asDouble.toInt()} ₽" })
                append('.')
            }
        }
        return Turn(nextId++, user, requestId, message, text, products.map { it["goods_id"].asInt }, StandIn.now())
    }

    private fun todaysTasks(user: Account): List<JsonObject> {
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("Asia/Irkutsk") }.format(Date(StandIn.now()))
        return Business.tasksOn(user, day)
    }
}
