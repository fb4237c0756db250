/*
 * Stand-in for the partner API's business endpoints (see StandIn.kt for the server and common
 * rules): Fenbevan profile, balances, personal volume, binary tree and transfers; partner search;
 * stock, categories and new arrivals; service centres and their stock; the subscription with its
 * admin review; and the planner. Each works on the in-memory state seeded from stubs/data.json.
 */
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Base64
import java.util.UUID

object Business {
    private class Receipt(val id: Long, val user: Account, val image: ByteArray, val created: Long, var status: String)
    private class Transfer(val id: String, val token: String, val from: Account, val to: Account, val amount: BigDecimal, val fee: BigDecimal, val note: String, var status: String)

    private val receipts = mutableListOf<Receipt>()
    private val transfers = mutableListOf<Transfer>()
    private val tasks = mutableListOf<JsonObject>()
    private val seen = mutableMapOf<Int, MutableSet<Int>>()
    private var nextId = 1L

    init {
        StandIn.onReset { receipts.clear(); transfers.clear(); tasks.clear(); seen.clear(); nextId = 1 }
    }

    private val seed get() = StandIn.seed
    private fun list(name: String) = seed[name].asJsonArray.map { it.asJsonObject }
    private fun ok(value: JsonElement) = StandIn.ok(value)
    private fun error(code: Int, detail: String) = StandIn.error(code, detail)
    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        pairs.forEach { (k, v) ->
            when (v) {
                null -> add(k, null)
                is JsonElement -> add(k, v)
                is Number -> addProperty(k, v)
                is Boolean -> addProperty(k, v)
                else -> addProperty(k, v.toString())
            }
        }
    }
    private fun array(items: List<JsonElement>) = JsonArray().apply { items.forEach { add(it) } }

    fun route(call: Call, user: Account): Reply? {
        val p = call.path
        val m = call.method
        return when {
            p == "api/fenbevan/profile" -> ok(user.profile)
            p == "api/fenbevan/balances" -> ok(user.balances)
            p == "api/fenbevan/personal-volume" -> ok(user.data["personal_volume"])
            p == "api/fenbevan/binary" -> binary(user, call.q("cursor"))
            p == "api/fenbevan/transfers/recipient" -> recipient(user, call.q("login").orEmpty())
            p == "api/fenbevan/transfers/preview" && m == "POST" -> preview(user, call.json())
            p == "api/fenbevan/transfers/confirm" && m == "POST" -> confirm(user, call.json())
            p == "api/fenbevan/transfers/status" -> ok(transfers.lastOrNull { it.from == user }?.let(::status) ?: obj("id" to null, "status" to "ready"))
            p.startsWith("api/fenbevan/transfers/status/") ->
                transfers.firstOrNull { it.from == user && it.id == p.substringAfterLast('/') }?.let { ok(status(it)) } ?: error(404, "Перевод не найден")
            p == "api/partner/check" -> partnerCheck(call.q("login").orEmpty())
            p == "api/partner/search" -> partnerSearch(call)
            p == "api/stock/categories" -> ok(array(list("categories").map { c -> obj("id" to c["id"], "name" to c["name"], "count" to list("stock").count { it["category_id"] == c["id"] }) }))
            p == "api/stock/all" || p == "api/stock/search" -> stock(call)
            p == "api/stock/new-arrivals" -> arrivals(user, call.q("unread_only") != "false")
            p == "api/stock/new-arrivals/count" -> ok(obj("unread" to list("new_arrivals").count { it["id"].asInt !in seen(user) }))
            p == "api/stock/new-arrivals/mark-seen" && m == "POST" -> {
                val unread = list("new_arrivals").map { it["id"].asInt }.filter { it !in seen(user) }
                seen(user) += unread
                ok(obj("status" to "ok", "marked" to unread.size))
            }
            p == "api/service-centers" -> centers(call)
            p == "api/cities/suggest" -> suggest(call.q("q").orEmpty())
            p.matches(Regex("api/service-centers/\\d+/stock")) -> centerStock(p.split('/')[2], call)
            p.startsWith("api/subscription/") -> subscription(call, user)
            p.startsWith("api/planner/") -> planner(call, user)
            else -> null
        }
    }

    // ---- Fenbevan cabinet ----

    private fun person(id: Int): JsonObject = StandIn.accounts.firstOrNull { it.profile["id"].asInt == id }?.profile
        ?: list("people").first { it["id"].asInt == id }

    private fun node(id: Int): JsonObject {
        val n = list("binary").first { it["id"].asInt == id }
        fun link(child: JsonElement?) = child?.takeUnless { it.isJsonNull }?.let { obj("visitor_id" to it.asInt, "tree_numb" to 0, "cursor" to "node:${it.asInt}") }
        return obj(
            "id" to n["id"], "title" to person(n["visitor"].asInt)["fullname"], "active" to n["active"],
            "personal_points" to n["personal_points"], "points_left" to n["points_left"], "points_right" to n["points_right"],
            "visitor" to person(n["visitor"].asInt), "left_node" to link(n["left"]), "right_node" to link(n["right"]),
            "tree_numb" to 0, "count_left" to n["count_left"], "count_right" to n["count_right"],
        )
    }

    /** The node at the cursor (or the account's root) with the level below it. */
    private fun binary(user: Account, cursor: String?): Reply {
        val top = cursor?.removePrefix("node:")?.toIntOrNull() ?: user.data["binary_root"].asInt
        if (list("binary").none { it["id"].asInt == top }) return error(404, "Ветвь не найдена")
        val nodes = JsonObject()
        val rootNode = node(top)
        nodes.add("${top}:0", rootNode)
        listOf("left_node", "right_node").mapNotNull { rootNode[it]?.takeUnless { e -> e.isJsonNull } }.forEach {
            val child = it.asJsonObject["visitor_id"].asInt
            nodes.add("${child}:0", node(child))
        }
        return ok(obj("nodes" to nodes, "left" to rootNode["left_node"], "root_id" to if (cursor == null) top else null))
    }

    // ---- transfers ----

    private fun money(value: String?) = value?.trim()?.replace(',', '.')?.toBigDecimalOrNull()

    private fun recipient(user: Account, login: String): Reply {
        val to = StandIn.account(login)?.takeIf { it != user } ?: return error(404, "Получатель не найден")
        return ok(obj("id" to to.profile["id"].asString, "login" to to.login, "fullname" to to.profile["fullname"]))
    }

    private fun preview(user: Account, form: JsonObject): Reply {
        val to = StandIn.account(form["login"]?.asString.orEmpty())?.takeIf { it != user } ?: return error(404, "Получатель не найден")
        val amount = money(form["amount"]?.asString)?.setScale(2, RoundingMode.HALF_UP)
        val balance = money(user.balances["money"].asString)!!
        if (amount == null || amount.signum() <= 0) return error(400, "Укажите сумму больше нуля")
        if (amount > balance) return error(400, "Недостаточно средств: доступно ${balance.toPlainString()} ₽")
        val fee = amount.multiply(seed["transfer_fee_percent"].asBigDecimal).divide(BigDecimal(100), 2, RoundingMode.HALF_UP)
        val transfer = Transfer("tr-${nextId++}", UUID.randomUUID().toString(), user, to, amount, fee, form["note"]?.asString.orEmpty(), "draft")
        transfers += transfer
        return ok(obj(
            "id" to transfer.id, "token" to transfer.token,
            "recipient" to obj("id" to to.profile["id"].asString, "login" to to.login, "fullname" to to.profile["fullname"]),
            "amount" to amount.toPlainString(), "fee" to fee.toPlainString(), "received" to (amount - fee).toPlainString(),
            "note" to transfer.note, "mode" to user.data["transfer_mode"].asString,
        ))
    }

    private fun confirm(user: Account, body: JsonObject): Reply {
        val transfer = transfers.firstOrNull { it.from == user && it.token == body["token"]?.asString && it.status == "draft" }
            ?: return error(410, "Проверка устарела, подготовьте перевод заново")
        if (body["password"]?.asString != user.data["transfer_password"].asString) return error(403, "Неверный пароль")
        val balance = money(user.balances["money"].asString)!!
        if (transfer.amount > balance) {
            transfer.status = "failed"
            return ok(status(transfer))
        }
        user.balances.addProperty("money", (balance - transfer.amount).toPlainString())
        val toBalance = money(transfer.to.balances["money"].asString)!!
        transfer.to.balances.addProperty("money", (toBalance + transfer.amount - transfer.fee).toPlainString())
        transfer.status = "succeeded"
        return ok(status(transfer))
    }

    private fun status(t: Transfer) = obj("id" to t.id, "status" to t.status)

    // ---- partners ----

    private fun partner(p: JsonObject) = p.deepCopy().apply { if (!has("mobile")) add("mobile", null) }

    private fun partnerCheck(login: String): Reply {
        val found = list("partners").firstOrNull { it["login"].asString.equals(login.trim(), ignoreCase = true) }
            ?: return ok(obj("found" to false, "source" to null, "partner" to null, "message" to "Партнёр не найден"))
        return ok(obj("found" to true, "source" to "fenbevan", "partner" to partner(found), "message" to null))
    }

    private fun partnerSearch(call: Call): Reply {
        val digits = call.q("phone")?.filter(Char::isDigit)
        val last = call.q("lastname")?.trim()
        val first = call.q("firstname")?.trim()
        val limit = call.q("limit")?.toInt() ?: 50
        val found = list("partners").filter { p ->
            val phones = listOf("phone", "mobile").mapNotNull { p[it]?.takeUnless(JsonElement::isJsonNull)?.asString?.filter(Char::isDigit) }
            (digits == null || digits.isNotEmpty() && phones.any { digits in it }) &&
                (last == null || p["lastname"].asString.equals(last, ignoreCase = true)) &&
                (first == null || p["firstname"].asString.equals(first, ignoreCase = true))
        }.take(limit)
        return ok(obj("count" to found.size, "partners" to array(found.map(::partner))))
    }

    // ---- stock ----

    private fun stock(call: Call): Reply {
        val warehouse = call.q("warehouse") ?: "total_qty"
        fun qty(item: JsonObject) = if (warehouse == "total_qty") {
            listOf("qty_central", "qty_msk_chz", "qty_ufa_chz", "qty_ufa_post").sumOf { item[it].asInt }
        } else item[warehouse].asInt
        val text = call.q("q")?.trim()
        val category = call.q("category_id")?.toInt()
        var items = list("stock").filter { item ->
            (call.q("in_stock") != "true" || qty(item) > 0) &&
                (category == null || item["category_id"].asInt == category) &&
                (text == null || listOf("name", "code").any { item[it].asString.contains(text, ignoreCase = true) })
        }
        items = when (call.q("sort")) {
            "price_asc" -> items.sortedBy { it["price_store"].asDouble }
            "price_desc" -> items.sortedByDescending { it["price_store"].asDouble }
            "name" -> items.sortedBy { it["name"].asString.lowercase() }
            else -> items.sortedByDescending(::qty)
        }
        val limit = call.q("limit")?.toInt() ?: 50
        val offset = call.q("offset")?.toInt() ?: 0
        val page = items.drop(offset).take(limit).map { item ->
            item.deepCopy().apply { addProperty("total_qty", listOf("qty_central", "qty_msk_chz", "qty_ufa_chz", "qty_ufa_post").sumOf { item[it].asInt }) }
        }
        return ok(obj("total" to items.size, "limit" to limit, "offset" to offset, "items" to array(page)))
    }

    private fun seen(user: Account) = seen.getOrPut(user.userId) { mutableSetOf() }

    private fun arrivals(user: Account, unreadOnly: Boolean): Reply {
        val items = list("new_arrivals").filter { !unreadOnly || it["id"].asInt !in seen(user) }.map { a ->
            val item = list("stock").first { it["goods_id"] == a["goods_id"] }
            obj(
                "id" to a["id"], "goods_id" to a["goods_id"], "code" to item["code"], "name" to item["name"],
                "warehouse_id" to a["warehouse_id"], "warehouse_name" to a["warehouse_name"], "delta" to a["delta"],
                "arrival_date" to StandIn.iso(StandIn.now() - a["hours_ago"].asLong * 3_600_000 + 8 * 3_600_000).replace('T', ' '),
                "is_seen" to if (a["id"].asInt in seen(user)) 1 else 0, "price_store" to item["price_store"], "price_base" to item["price_base"],
                "pv" to item["pv"], "photo" to null, "total_qty" to listOf("qty_central", "qty_msk_chz", "qty_ufa_chz", "qty_ufa_post").sumOf { item[it].asInt },
                "qty_central" to item["qty_central"], "qty_msk_chz" to item["qty_msk_chz"], "qty_ufa_chz" to item["qty_ufa_chz"], "qty_ufa_post" to item["qty_ufa_post"],
            )
        }
        return ok(obj("total" to items.size, "items" to array(items)))
    }

    // ---- service centres ----

    private fun centers(call: Call): Reply {
        val city = call.q("city")?.trim()
        val all = list("service_centers").filter { city == null || it["city"].asString.equals(city, ignoreCase = true) }
        val limit = call.q("limit")?.toInt() ?: 100
        val offset = call.q("offset")?.toInt() ?: 0
        return ok(obj("total" to all.size, "limit" to limit, "offset" to offset, "items" to array(all.drop(offset).take(limit))))
    }

    private fun suggest(text: String): Reply {
        val cities = list("service_centers").map { it["city"].asString }.distinct()
        val hits = cities.filter { it.startsWith(text.trim(), ignoreCase = true) } + cities.filter {
            !it.startsWith(text.trim(), ignoreCase = true) && it.contains(text.trim(), ignoreCase = true)
        }
        return ok(obj("suggestions" to array(hits.map { com.google.gson.JsonPrimitive(it) })))
    }

    private fun centerStock(id: String, call: Call): Reply {
        val center = list("service_centers").firstOrNull { it["id"].asString == id } ?: return error(404, "Сервисный центр не найден")
        val items = seed["center_stock"].asJsonObject[id]?.asJsonArray?.map { it.asJsonObject }.orEmpty()
        val offset = call.q("offset")?.toInt() ?: 0
        val limit = call.q("limit")?.toInt() ?: 500
        val page = items.drop(offset).take(limit)
        val next = offset + page.size
        return ok(obj(
            "center" to center, "items" to array(page), "offset" to offset, "scanned" to next, "total_products" to items.size,
            "has_more" to (next < items.size), "next_offset" to next, "checked_at" to StandIn.iso(StandIn.now()),
        ))
    }

    // ---- subscription ----

    private fun subscription(call: Call, user: Account): Reply {
        val p = call.path
        if (p == "api/subscription/status") {
            val request = receipts.lastOrNull { it.user == user }
            return ok(obj(
                "active" to StandIn.isActive(user), "is_admin" to user.admin,
                "expires_at" to user.subscriptionExpires.takeIf { it > 0 }?.let(StandIn::iso), "price_rub" to seed["price_rub"],
                "request" to request?.let { obj("id" to it.id, "status" to it.status, "created_at" to StandIn.iso(it.created)) },
            ))
        }
        if (p == "api/subscription/receipts" && call.method == "POST") {
            if (receipts.any { it.user == user && it.status == "pending" }) return error(409, "Заявка уже ожидает проверки")
            val image = runCatching { Base64.getDecoder().decode(call.json()["image_base64"].asString) }.getOrNull()
                ?.takeIf { it.isNotEmpty() } ?: return error(400, "Нужно изображение чека")
            val receipt = Receipt(nextId++, user, image, StandIn.now(), "pending")
            receipts += receipt
            return ok(obj("id" to receipt.id, "status" to receipt.status, "created_at" to StandIn.iso(receipt.created)))
        }
        if (!user.admin) return error(403, "Только для администратора")
        if (p == "api/subscription/admin/requests") {
            return ok(obj("items" to array(receipts.filter { it.status == "pending" }.map {
                obj("id" to it.id, "user_id" to it.user.userId, "fenbevan_id" to it.user.profile["id"].asString, "status" to it.status, "created_at" to StandIn.iso(it.created))
            })))
        }
        val parts = p.removePrefix("api/subscription/admin/requests/").split('/')
        val receipt = receipts.firstOrNull { it.id.toString() == parts[0] } ?: return error(404, "Заявка не найдена")
        return when (parts.getOrNull(1)) {
            "image" -> Reply(200, receipt.image, "image/png")
            "approve" -> {
                val body = call.json()
                val reference = body["bank_reference"]?.asString?.trim().orEmpty()
                if (body["bank_confirmed"]?.asBoolean != true || reference.length !in 6..128) return error(400, "Подтвердите поступление и укажите операцию")
                if (receipt.status != "pending") return error(409, "Заявка уже обработана")
                receipt.status = "approved"
                receipt.user.subscriptionExpires = maxOf(receipt.user.subscriptionExpires, StandIn.now()) + seed["subscription_days"].asLong * 86_400_000
                ok(obj("active" to true, "expires_at" to StandIn.iso(receipt.user.subscriptionExpires)))
            }
            "reject" -> {
                if (receipt.status != "pending") return error(409, "Заявка уже обработана")
                receipt.status = "rejected"
                ok(JsonObject())
            }
            else -> error(404, "Not found")
        }
    }

    // ---- planner ----

    /** The user's tasks on the given day (yyyy-MM-dd), in time order (read by the AI stand-in too). */
    fun tasksOn(user: Account, day: String) = tasks.filter { it["user_id"].asInt == user.userId && it["task_date"].asString == day }
        .sortedBy { it["task_time"].asDouble }

    private fun planner(call: Call, user: Account): Reply {
        val p = call.path
        val mine = tasks.filter { it["user_id"].asInt == user.userId }
        if (p == "api/planner/tasks" && call.method == "GET") {
            val month = "%04d-%02d".format(call.q("year")!!.toInt(), call.q("month")!!.toInt())
            val items = mine.filter { it["task_date"].asString.startsWith(month) }.sortedWith(compareBy({ it["task_date"].asString }, { it["task_time"].asDouble }))
            return ok(obj("total" to items.size, "items" to array(items)))
        }
        if (p == "api/planner/tasks/day") {
            val items = tasksOn(user, call.q("date").orEmpty())
            return ok(obj("total" to items.size, "items" to array(items)))
        }
        if (p == "api/planner/tasks" && call.method == "POST") {
            val task = obj("id" to nextId++, "user_id" to user.userId, "title" to "", "description" to "", "task_date" to "", "task_time" to 0,
                "contact_name" to null, "contact_phone" to null, "reminder_1h" to 0, "reminder_30m" to 0, "reminder_5m" to 0, "is_done" to 0,
                "created_at" to StandIn.iso(StandIn.now()), "updated_at" to StandIn.iso(StandIn.now()))
            return apply(task, call.json())?.let { error(400, it) } ?: ok(task.also { tasks += it })
        }
        val task = mine.firstOrNull { it["id"].asString == p.substringAfterLast('/') } ?: return error(404, "Задача не найдена")
        return when (call.method) {
            "PUT" -> {
                val copy = task.deepCopy()
                apply(copy, call.json())?.let { error(400, it) } ?: run {
                    copy.entrySet().forEach { (k, v) -> task.add(k, v) }
                    task.addProperty("updated_at", StandIn.iso(StandIn.now()))
                    ok(task)
                }
            }
            "DELETE" -> { tasks.remove(task); ok(JsonObject()) }
            else -> error(405, "Method not allowed")
        }
    }

    /** Copies the sent fields into the task; returns the reason when the result is not a valid task. */
    private fun apply(task: JsonObject, body: JsonObject): String? {
        for ((key, value) in body.entrySet()) {
            when (key) {
                "task_time" -> {
                    val parts = value.asString.split(':').map { it.toInt() }
                    task.addProperty(key, parts[0] * 3600 + parts[1] * 60 + parts.getOrElse(2) { 0 })
                }
                "reminder_1h", "reminder_30m", "reminder_5m", "is_done" ->
                    task.addProperty(key, if (value.asJsonPrimitive.isBoolean) (if (value.asBoolean) 1 else 0) else value.asInt)
                "title", "description", "task_date", "contact_name", "contact_phone" -> task.add(key, value)
            }
        }
        if (task["title"].isJsonNull || task["title"].asString.isBlank()) return "Укажите название задачи"
        if (!task["task_date"].asString.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) return "Укажите дату задачи"
        return null
    }
}
