// Backend stand-in for tests (not app code): a small in-memory HTTP server that replaces the Landeza REST
// backend, which can't be had here. It serves every call of the app's ApiService and AuthApi under /api/v1/
// on 127.0.0.1 and does the real work (no canned answers); Google sign-in, a sign-in service, is refused.
// Start: `val stub = BackendStub().start()` in a test (then System property landeza.api.baseUrl = stub.baseUrl),
// or alone: `mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.landeza.stubs.BackendStubKt -Dexec.args=8080`.
package com.landeza.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.DateTimeException
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

private const val PREFIX = "/api/v1/"
private val WALLET_TYPES = setOf("CASH", "BANK_DEBIT", "BANK_CREDIT", "SAVINGS", "CRYPTO", "NEQUI", "DAVIPLATA", "OTHER")

/** A small barcode table for products/{barcode}: barcode | name | brand | category (taxonomy id). */
private val PRODUCTS = listOf(
    "7701234000011|Leche entera 1 L|Granja Andina|exp.food.groceries",
    "7701234000028|Café molido 500 g|Tostadora del Valle|exp.food.groceries",
    "7701234000035|Arroz blanco 1 kg|Campo Verde|exp.food.groceries",
    "7701234000042|Galletas de avena|Horno Real|exp.food.coffee",
    "7701234000059|Crema dental 75 ml|Sonrisa|exp.personal.beauty",
    "7701234000066|Acetaminofén 500 mg x 10|Farmasalud|exp.health.medicine",
    "7701234000073|Cuaderno 100 hojas|Escribe|exp.education.books",
    "7701234000080|Alimento para perro 2 kg|Patitas|exp.family.pets",
).mapIndexed { n, line -> line.split("|").let { mapOf("id" to "p${n + 1}", "barcode" to it[0], "name" to it[1], "brand" to it[2], "categoryId" to it[3], "source" to "stub") } }

/** A binary answer (an attachment's bytes). */
private class Raw(val mime: String, val bytes: ByteArray)

class BackendStub {
    /** Lifetime of new access tokens; a test lowers it (or calls [expireAccessTokens]) to force a 401 + refresh. */
    @Volatile var accessTtlMs: Long = 24L * 60 * 60 * 1000

    private val lock = Any()
    private val users = LinkedHashMap<String, UserData>()
    private val access = HashMap<String, Pair<String, Long>>() // token -> (user id, expires at)
    private val refresh = HashMap<String, String>() // token -> user id; each is used once (rotation)
    private val resetCodes = HashMap<String, Pair<String, Long>>() // code -> (user id, valid until)
    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    val baseUrl: String get() = "http://127.0.0.1:${server?.address?.port ?: error("stub not started")}$PREFIX"

    fun start(port: Int = 0): BackendStub = apply {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
        s.executor = pool
        s.start()
        server = s
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
    }

    /** The reset code last issued to [email] by forgot-password (also printed to stdout), or null. */
    fun lastResetCode(email: String): String? = synchronized(lock) {
        val u = users.values.firstOrNull { it.email == email.trim().lowercase() } ?: return null
        resetCodes.entries.firstOrNull { it.value.first == u.id }?.key
    }

    /** Every access token issued so far answers 401 from now on (refresh tokens stay valid). */
    fun expireAccessTokens() = synchronized(lock) { access.clear() }

    /** Every refresh token becomes unknown, so the next refresh fails (the app's session ends). */
    fun revokeRefreshTokens() = synchronized(lock) { refresh.clear() }

    private fun handle(ex: HttpExchange) {
        val (status, out) = try {
            synchronized(lock) { dispatch(ex) }
        } catch (f: Fail) {
            f.status to mapOf("error" to f.message, "code" to f.code, "remaining" to f.remaining)
        } catch (e: Exception) {
            // Unreadable JSON, numbers or dates are the client's fault; anything else is a stub bug.
            val bad = e is IllegalArgumentException || e is DateTimeException
            if (!bad) e.printStackTrace()
            (if (bad) 400 else 500) to mapOf("error" to (e.message ?: e.javaClass.simpleName))
        }
        try {
            if (out == null) ex.sendResponseHeaders(204, -1)
            else {
                val (type, bytes) = if (out is Raw) out.mime to out.bytes else "application/json" to j(out).toString().toByteArray()
                ex.responseHeaders.add("Content-Type", type)
                ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
            }
        } finally {
            ex.close()
        }
    }

    private fun dispatch(ex: HttpExchange): Pair<Int, Any?> {
        val path = ex.requestURI.path
        if (!path.startsWith(PREFIX)) fail(404, "not found")
        val p = path.removePrefix(PREFIX).split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, Charsets.UTF_8) }
        val q = ex.requestURI.rawQuery?.split('&')?.associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }.orEmpty()
        val text = ex.requestBody.readBytes().decodeToString()
        val body: Obj = if (text.isBlank()) LinkedHashMap() else Json.parseToJsonElement(text).jsonObject.toMutableMap()
        if (p.firstOrNull() == "auth") {
            if (ex.requestMethod != "POST") fail(405, "method not allowed")
            return auth(p.getOrNull(1), body)
        }
        val u = user(ex.requestHeaders.getFirst("Authorization"))
        u.catchUp()
        val route = ex.requestMethod + " " + p.mapIndexed { n, s -> if (n % 2 == 1) "*" else s }.joinToString("/")
        return api(u, route, p.getOrNull(1) ?: "", q, body)
    }

    // ---- accounts and sessions ----

    private fun user(header: String?): UserData {
        val token = header?.removePrefix("Bearer ")?.trim() ?: fail(401, "missing access token")
        val (id, until) = access[token] ?: fail(401, "invalid access token")
        if (System.currentTimeMillis() >= until) { access.remove(token); fail(401, "access token expired") }
        return users[id] ?: fail(401, "unknown user")
    }

    private fun token() = UUID.randomUUID().toString().replace("-", "")

    private fun session(u: UserData): Map<String, Any?> {
        val a = token(); val r = token()
        access[a] = u.id to System.currentTimeMillis() + accessTtlMs
        refresh[r] = u.id
        return mapOf("accessToken" to a, "refreshToken" to r, "user" to u.me())
    }

    private fun revoke(u: UserData) {
        access.values.removeAll { it.first == u.id }
        refresh.values.removeAll { it == u.id }
    }

    private fun byEmail(b: Obj) = b.req("email").trim().lowercase().let { e -> users.values.firstOrNull { it.email == e } }

    private fun checkPassword(u: UserData, b: Obj) {
        if (u.password == null) fail(403, "set a password first", "PASSWORD_FIRST_DELETE")
        if (b.str("password") != u.password) fail(401, "wrong password")
    }

    private fun auth(op: String?, b: Obj): Pair<Int, Any?> = when (op) {
        "register" -> {
            val email = b.req("email").trim().lowercase()
            if ('@' !in email) fail(400, "invalid email")
            if (byEmail(b) != null) fail(409, "the email is already registered", "EMAIL_TAKEN")
            val u = UserData(newId("u"), b.req("name").trim(), email, b.req("password"))
            u.prefs["onboardingCompleted"] = JsonPrimitive(false) // a new account still has its first-run setup ahead
            users[u.id] = u
            200 to session(u)
        }
        "login" -> {
            val u = byEmail(b)
            if (u == null || u.password != b.req("password")) fail(401, "wrong email or password", "WRONG_PASSWORD")
            200 to session(u)
        }
        "google" -> fail(501, "Google sign-in is not available on the backend stand-in", "GOOGLE_UNAVAILABLE")
        "refresh" -> {
            val id = refresh.remove(b.req("refreshToken")) ?: fail(401, "invalid refresh token")
            200 to session(users[id] ?: fail(401, "unknown user"))
        }
        "logout" -> { refresh.remove(b.str("refreshToken") ?: ""); 204 to null }
        "forgot-password" -> {
            byEmail(b)?.let { u ->
                resetCodes.values.removeAll { it.first == u.id }
                var code: String
                do {
                    code = "%06d".format(random.nextInt(1_000_000))
                } while (code in resetCodes)
                resetCodes[code] = u.id to System.currentTimeMillis() + 30 * 60 * 1000
                println("[backend-stub] password reset code for ${u.email}: $code")
            }
            204 to null
        }
        "reset-password" -> {
            val (id, until) = resetCodes.remove(b.req("token").trim()) ?: fail(400, "invalid reset code")
            if (System.currentTimeMillis() > until) fail(400, "the reset code expired")
            val u = users[id] ?: fail(400, "invalid reset code")
            u.password = b.req("newPassword")
            revoke(u)
            204 to null
        }
        else -> fail(404, "not found")
    }

    // ---- the signed-in user's data ----

    private fun api(u: UserData, route: String, id: String, q: Map<String, String>, b: Obj): Pair<Int, Any?> = when (route) {
        "GET me" -> 200 to u.me()
        "PATCH me" -> {
            b.str("name")?.let { u.name = it.trim().ifEmpty { fail(400, "name is required") } }
            (b["preferences"] as? JsonObject)?.forEach { (k, v) -> u.prefs.remove(k); if (v !is JsonNull) u.prefs[k] = v }
            200 to u.me()
        }
        "POST me/*" -> when (id) {
            "password" -> {
                if (u.password != null && b.str("currentPassword") != u.password) fail(401, "wrong current password")
                val new = b.req("newPassword")
                if (new == u.password) fail(400, "the new password is the current one", "SAME_PASSWORD")
                u.password = new
                204 to null
            }
            "reset" -> { checkPassword(u, b); u.clearData(); 204 to null }
            "delete" -> { checkPassword(u, b); users.remove(u.id); revoke(u); 204 to null }
            else -> fail(404, "not found")
        }

        "GET accounts" -> 200 to u.accounts.values.map { u.accountOut(it) }
        "POST accounts" -> {
            val a = linkedMapOf<String, JsonElement>()
            a.p("id", newId("acc")); a.p("name", b.req("name").trim()); a.p("type", walletType(b.req("type")))
            a.p("initialBalance", b.num("initialBalance") ?: 0.0)
            a.p("currency", currency(b.str("currency") ?: u.principal))
            u.currencies += a.str("currency")!!
            u.accounts[a.str("id")!!] = a
            200 to u.accountOut(a)
        }
        "PATCH accounts/*" -> {
            val a = u.acct(id)
            b.str("name")?.let { a.p("name", it.trim().ifEmpty { fail(400, "name is required") }) }
            b.str("type")?.let { a.p("type", walletType(it)) }
            200 to u.accountOut(a)
        }
        "DELETE accounts/*" -> { u.deleteAccount(id); 204 to null }

        "GET transactions" -> 200 to u.txs.values.reversed().sortedByDescending { "${it.str("date")} ${it.str("time") ?: ""}" }.map { u.txOut(it) }
        "POST transactions" -> 200 to u.txOut(u.addTx(b))
        "PATCH transactions/*" -> {
            val old = u.tx(id)
            for (k in listOf("recurringSeriesId", "parentLoanId")) if (k !in b) old[k]?.let { b[k] = it }
            for (k in listOf("attachmentName", "attachmentMime", "attachmentUrl", "_goalId")) { b.remove(k); old[k]?.let { b[k] = it } }
            b.p("id", id)
            u.checkTx(b)
            u.txs[id] = b
            200 to u.txOut(b)
        }
        "DELETE transactions/*" -> { u.deleteTx(id, q["wholeSeries"] == "true"); 204 to null }
        "POST transactions/*/attachment" -> {
            val t = u.tx(id)
            u.files[id] = Base64.getDecoder().decode(b.req("data"))
            t.p("attachmentName", b.req("name")); t.p("attachmentMime", b.req("mime"))
            t.p("attachmentUrl", "${baseUrl}transactions/$id/attachment")
            200 to u.txOut(t)
        }
        "GET transactions/*/attachment" -> 200 to Raw(u.tx(id).str("attachmentMime") ?: "application/octet-stream", u.files[id] ?: fail(404, "no attachment"))
        "DELETE transactions/*/attachment" -> {
            val t = u.tx(id)
            u.files.remove(id)
            listOf("attachmentName", "attachmentMime", "attachmentUrl").forEach { t.remove(it) }
            204 to null
        }
        "POST transactions/*/settle" -> {
            val loan = u.tx(id)
            if (loan.str("kind") != "LOAN") fail(400, "not a loan")
            val amount = b.positive("amount")
            if (amount > (loan.num("amount") ?: 0.0) - u.repaid(id) + 0.005) fail(400, "the amount is larger than what is owed")
            val r = linkedMapOf<String, JsonElement>()
            r.p("type", if (loan.str("type") == "INCOME") "EXPENSE" else "INCOME"); r.p("kind", "REPAYMENT")
            r.p("accountId", b.str("accountId") ?: loan.str("accountId")); r.p("amount", amount); r.p("currency", loan.str("currency"))
            r.p("date", b.str("date") ?: today().toString()); r.p("parentLoanId", id)
            for (k in listOf("counterpartyName", "categoryId", "subcategoryId", "description")) loan[k]?.let { r[k] = it }
            200 to u.txOut(u.addTx(r))
        }

        "GET categories" -> 200 to u.cats.values.toList()
        "POST categories" -> {
            val type = b.req("type").also { if (it != "EXPENSE" && it != "INCOME") fail(400, "unknown type") }
            b.str("parentId")?.let { pid ->
                val parent = u.cats[pid] ?: fail(404, "parent category not found")
                if (parent.str("parentId") != null || parent.str("type") != type) fail(400, "invalid parent category")
            }
            val c = linkedMapOf<String, JsonElement>()
            c.p("id", newId("cat")); c.p("name", b.req("name").trim()); c.p("type", type); c.p("parentId", b.str("parentId"))
            c.p("custom", true); c.p("vis", b.str("vis"))
            u.cats[c.str("id")!!] = c
            200 to c
        }
        "PATCH categories/*" -> {
            val c = u.cats[id] ?: fail(404, "category not found")
            b.str("name")?.let { c.p("name", it.trim().ifEmpty { fail(400, "name is required") }) }
            b.str("vis")?.let { c.p("vis", it) }
            b.flag("showInPriority")?.let { c.p("showInPriority", it) }
            200 to c
        }
        "DELETE categories/*" -> {
            val c = u.cats[id] ?: fail(404, "category not found")
            if (c.flag("custom") != true) fail(400, "a seeded category can't be deleted")
            u.cats.values.removeAll { it.str("id") == id || it.str("parentId") == id }
            204 to null
        }

        "GET currencies" -> 200 to (listOf(u.principal) + u.currencies + u.accounts.values.map { u.cur(it) }).distinct().map { u.currencyOut(it) }
        "POST currencies" -> { val c = currency(b.req("code")); u.currencies += c; 200 to u.currencyOut(c) }
        "DELETE currencies/*" -> {
            if (id == u.principal) fail(400, "the principal currency can't be removed")
            if (u.accounts.values.any { u.cur(it) == id }) fail(409, "a wallet uses this currency")
            u.currencies.remove(id)
            204 to null
        }
        "PUT currencies/*" -> {
            if (id != "principal") fail(404, "not found")
            u.principal = currency(b.req("code")); u.currencies += u.principal
            204 to null
        }

        "GET budgets" -> 200 to u.budgets.values.map { u.budgetOut(it) }
        "POST budgets", "PUT budgets/*" -> {
            val edit = route.startsWith("PUT")
            if (edit && id !in u.budgets) fail(404, "budget not found")
            b.p("id", if (edit) id else newId("bud")); b.p("kind", b.str("kind") ?: "CATEGORY"); b.p("period", b.str("period") ?: "MONTHLY")
            b.positive("limit")
            if (b.str("kind") == "CUSTOM") { if (b.strings("categoryIds").isEmpty()) fail(400, "categoryIds is required") } else b.req("categoryId")
            u.period(b).let { (from, to) -> if (from.isAfter(to)) fail(400, "the period ends before it starts") }
            if (u.budgetTaken(b, b.str("id"))) fail(409, "there is already a budget for this category")
            u.budgets[b.str("id")!!] = b
            200 to u.budgetOut(b)
        }
        "DELETE budgets/*" -> { u.budgets.remove(id) ?: fail(404, "budget not found"); 204 to null }

        "GET goals" -> 200 to u.goals.values.map { u.goalOut(it) }
        "POST goals", "PUT goals/*" -> {
            val old = if (route.startsWith("PUT")) u.goals[id] ?: fail(404, "goal not found") else null
            val g = old ?: linkedMapOf<String, JsonElement>().apply { p("id", newId("goal")); p("createdAt", Instant.now().toString()) }
            g.p("name", b.req("name").trim()); g.p("icon", b.str("icon") ?: "other"); g.p("targetAmount", b.positive("targetAmount"))
            g.p("currentAmount", (b.num("currentAmount") ?: 0.0).also { if (it < 0) fail(400, "currentAmount can't be negative") })
            g.p("targetDate", b.str("targetDate")?.takeIf { it.isNotBlank() }?.also { date(it) })
            if (old == null || b.flag("planChanged") != false) {
                val plan = b["plan"] as? JsonObject
                plan?.let { u.acct(it.str("accountId")); it.positive("amount"); it.req("frequency"); date(it.req("nextDate")) }
                g.p("plan", plan); g.remove("_planDone")
            }
            u.goals[g.str("id")!!] = g
            200 to u.goalOut(g)
        }
        "DELETE goals/*" -> { u.deleteGoal(u.goals[id] ?: fail(404, "goal not found"), b.str("returnToAccountId"), b.flag("returnToOrigin") == true); 204 to null }
        "POST goals/*/contribute" -> {
            val g = u.goals[id] ?: fail(404, "goal not found")
            u.contribute(g, b.positive("amount"), b.req("accountId"), b.str("date") ?: today().toString())
            200 to u.goalOut(g)
        }

        "GET recurring" -> 200 to u.series.values.toList()
        "POST recurring" -> {
            b.p("id", newId("ser")); b.p("nextOccurrenceDate", b.str("nextOccurrenceDate") ?: b.str("startDate"))
            b.p("active", b.flag("active") ?: true); b.p("autoConfirm", b.flag("autoConfirm") ?: false)
            b.p("isFixed", b.flag("isFixed") ?: false); b.p("description", b.str("description") ?: "")
            u.checkSeries(b)
            u.series[b.str("id")!!] = b
            200 to b
        }
        "PUT recurring/*", "PATCH recurring/*" -> {
            val s = u.series[id] ?: fail(404, "series not found")
            val next = LinkedHashMap(s).apply { b.forEach { (k, v) -> if (k != "id") { remove(k); if (v !is JsonNull) this[k] = v } } }
            u.checkSeries(next)
            u.series[id] = next
            200 to next
        }
        "DELETE recurring/*" -> { u.series.remove(id) ?: fail(404, "series not found"); 204 to null }
        "POST recurring/*/confirm" -> {
            val s = u.series[id] ?: fail(404, "series not found")
            val t = u.confirm(s, b.str("date"), b.num("amount"))
            200 to mapOf("series" to s, "transaction" to u.txOut(t))
        }
        "POST recurring/*/skip" -> {
            val s = u.series[id] ?: fail(404, "series not found")
            if (s.flag("active") == false) fail(409, "the series is paused")
            u.advance(s)
            200 to s
        }

        "GET fixed/*" -> 200 to u.fixedSummary(date(q["date"]) ?: today())
        "GET reports/*" -> {
            val months = q["months"]?.toIntOrNull()?.takeIf { it in 1..120 } ?: fail(400, "months must be 1..120")
            200 to when (id) {
                "totals" -> u.reportTotals(months)
                "months" -> u.reportMonths(months)
                "changes" -> u.reportChanges(months)
                else -> fail(404, "not found")
            }
        }
        "POST push-tokens" -> { u.pushTokens += b.req("token"); 204 to null }
        "GET products/*" -> 200 to (PRODUCTS.firstOrNull { it["barcode"] == id } ?: fail(404, "unknown barcode"))
        else -> fail(404, "not found")
    }

    private fun walletType(t: String) = t.also { if (it !in WALLET_TYPES) fail(400, "unknown wallet type") }

    private fun currency(code: String) = code.trim().uppercase().also { if (it !in CURRENCIES) fail(400, "unknown currency") }
}

/** Runs the stand-in alone on the given port (default 8080) until the process is stopped. */
fun main(args: Array<String>) {
    val stub = BackendStub().start(args.firstOrNull()?.toInt() ?: 8080)
    println("Landeza backend stand-in at ${stub.baseUrl} (start the app with -Dlandeza.api.baseUrl=${stub.baseUrl})")
}
