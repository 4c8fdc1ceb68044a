// Backend stand-in for tests (not app code): one user's data kept in memory by BackendStub, with the
// balances, budgets, goals, series, fixed summary and reports computed from it.
// Start: `val stub = BackendStub().start()` in a test (then System property landeza.api.baseUrl = stub.baseUrl),
// or alone: `mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.landeza.stubs.BackendStubKt -Dexec.args=8080`.
package com.landeza.stubs

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A stored entity: its wire keys, plus internal ones starting with "_" that are never sent. */
internal typealias Obj = MutableMap<String, JsonElement>

/** An HTTP error answered as the app's ErrorBody: {error, code, remaining}. */
internal class Fail(val status: Int, message: String, val code: String? = null, val remaining: Double? = null) : Exception(message)

internal fun fail(status: Int, message: String, code: String? = null, remaining: Double? = null): Nothing =
    throw Fail(status, message, code, remaining)

/** Any value as JSON; maps drop null values and "_" keys. */
internal fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null && it.value !is JsonNull && !it.key.toString().startsWith("_") }
        .associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map { j(it) })
    else -> JsonPrimitive(v.toString())
}

internal fun Map<String, JsonElement>.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
internal fun Map<String, JsonElement>.num(k: String): Double? = (this[k] as? JsonPrimitive)?.doubleOrNull
internal fun Map<String, JsonElement>.flag(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull
internal fun Map<String, JsonElement>.int(k: String): Int? = (this[k] as? JsonPrimitive)?.intOrNull
internal fun Map<String, JsonElement>.strings(k: String): List<String> =
    (this[k] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
internal fun Map<String, JsonElement>.req(k: String): String = str(k)?.takeIf { it.isNotBlank() } ?: fail(400, "$k is required")
internal fun Map<String, JsonElement>.positive(k: String): Double = num(k)?.takeIf { it > 0 } ?: fail(400, "$k must be positive")
internal fun Obj.p(k: String, v: Any?) { if (v == null) remove(k) else this[k] = j(v) }

internal fun date(s: String?): LocalDate? = s?.let { LocalDate.parse(it.take(10)) }
internal fun today(): LocalDate = LocalDate.now()

private val seq = AtomicLong()
internal fun newId(prefix: String) = prefix + seq.incrementAndGet()

/** Per currency: value of one unit in COP, symbol, decimals (a fixed table, dated today). */
internal val CURRENCIES: Map<String, Triple<Double, String, Int>> =
    ("COP 1 $ 0;USD 4000 US$ 2;EUR 4350 € 2;MXN 220 MX$ 2;ARS 4 AR$ 2;CLP 4.3 CLP$ 0;PEN 1070 S/ 2;BRL 730 R$ 2;" +
        "UYU 100 UY$ 2;BOB 580 Bs 2;PYG 0.52 ₲ 0;VES 110 Bs.S 2;CRC 7.8 ₡ 2;DOP 66 RD$ 2;GTQ 520 Q 2;PAB 4000 B/. 2;" +
        "CAD 2900 CA$ 2;GBP 5100 £ 2;CHF 4550 CHF 2;JPY 27 ¥ 0;CNY 555 CN¥ 2")
        .split(";").associate { e -> e.split(" ").let { it[0] to Triple(it[1].toDouble(), it[2], it[3].toInt()) } }

internal fun convert(amount: Double, from: String?, to: String): Double =
    if (from == null || from == to) amount else amount * (CURRENCIES[from]?.first ?: 1.0) / (CURRENCIES[to]?.first ?: 1.0)

/** The app's seeded taxonomy (classpath resource) as backend categories whose id and key are the taxonomy id. */
private val SEEDS: List<Obj> by lazy {
    val text = UserData::class.java.getResourceAsStream("/com/landeza/app/data/taxonomy.json")
        ?.bufferedReader()?.use { it.readText() } ?: return@lazy emptyList()
    Json.parseToJsonElement(text).jsonObject["categories"]!!.jsonArray.map { e ->
        val t = e.jsonObject
        linkedMapOf<String, JsonElement>().apply {
            p("id", t.str("id")); p("key", t.str("id")); p("name", t.str("name")); p("type", t.str("type")?.uppercase())
            p("parentId", t.str("parentId")); p("vis", t.str("vis")); p("custom", false)
        }
    }
}

internal class UserData(val id: String, var name: String, val email: String, var password: String?) {
    val createdAt: String = Instant.now().toString()
    var principal = "COP"
    val prefs = LinkedHashMap<String, JsonElement>()
    val currencies = LinkedHashSet<String>()
    val accounts = LinkedHashMap<String, Obj>()
    val txs = LinkedHashMap<String, Obj>()
    val cats = LinkedHashMap<String, Obj>()
    val budgets = LinkedHashMap<String, Obj>()
    val goals = LinkedHashMap<String, Obj>()
    val series = LinkedHashMap<String, Obj>()
    val files = HashMap<String, ByteArray>()
    val pushTokens = LinkedHashSet<String>()

    init { clearData() }

    /** Deletes all the user's data (me/reset) and restores the seeded categories; the account stays. */
    fun clearData() {
        listOf(accounts, txs, cats, budgets, goals, series).forEach { it.clear() }
        files.clear(); currencies.clear(); currencies += principal
        SEEDS.forEach { cats[it.str("id")!!] = LinkedHashMap(it) }
    }

    fun me(): Map<String, Any?> = mapOf(
        "id" to id, "name" to name, "email" to email, "hasPassword" to (password != null), "createdAt" to createdAt,
        "principalCurrency" to principal, "preferences" to JsonObject(prefs),
    )

    fun acct(id: String?): Obj = accounts[id ?: ""] ?: fail(404, "account not found")
    fun cur(a: Obj): String = a.str("currency") ?: principal
    private fun txCur(t: Obj): String = t.str("currency") ?: accounts[t.str("accountId") ?: ""]?.let { cur(it) } ?: principal
    fun recorded(t: Obj) = t.str("status") != "PLANNED"
    private fun normal(t: Obj) = recorded(t) && (t.str("kind") ?: "NORMAL") == "NORMAL"
    fun spend(t: Obj) = normal(t) && t.str("type") == "EXPENSE"
    fun earn(t: Obj) = normal(t) && t.str("type") == "INCOME"
    fun inPrincipal(t: Obj) = convert(t.num("amount") ?: 0.0, txCur(t), principal)
    fun inRange(t: Obj, from: LocalDate, to: LocalDate) = date(t.str("date"))!!.let { !it.isBefore(from) && !it.isAfter(to) }

    // ---- wallets and transactions ----

    /** What [t] adds to the balance of account [a] (in the account's currency). */
    private fun effect(t: Obj, a: Obj): Double {
        if (!recorded(t)) return 0.0
        val id = a.str("id"); val amount = t.num("amount") ?: 0.0
        val own = if (t.str("accountId") == id) t.num("accountAmount") ?: convert(amount, txCur(t), cur(a)) else 0.0
        return when (t.str("type")) {
            "INCOME" -> own
            "EXPENSE" -> -own
            else -> (if (t.str("toAccountId") == id) convert(amount, txCur(t), cur(a)) else 0.0) - own
        }
    }

    fun accountOut(a: Obj): Map<String, Any?> {
        val balance = (a.num("initialBalance") ?: 0.0) + txs.values.sumOf { effect(it, a) }
        val id = a.str("id")
        return a + mapOf(
            "currentBalance" to balance, "principalBalance" to convert(balance, cur(a), principal),
            "movements" to txs.values.count { it.str("accountId") == id || it.str("toAccountId") == id },
        )
    }

    fun repaid(loanId: String) = txs.values.filter { it.str("parentLoanId") == loanId }.sumOf { it.num("amount") ?: 0.0 }

    fun txOut(t: Obj): Map<String, Any?> =
        if (t.str("kind") != "LOAN") t else t + ("settled" to (repaid(t.str("id")!!) >= (t.num("amount") ?: 0.0) - 0.005))

    fun tx(id: String): Obj = txs[id] ?: fail(404, "transaction not found")

    /** Validates [o] and fills the defaults of a transaction. */
    fun checkTx(o: Obj) {
        o.positive("amount"); date(o.req("date"))
        val type = o.req("type")
        acct(o.str("accountId"))
        if (type == "TRANSFER") {
            acct(o.str("toAccountId"))
            if (o.str("toAccountId") == o.str("accountId")) fail(400, "a transfer needs two different accounts")
        }
        if (o.str("kind") == "LOAN" && o.str("loanKind") == null) fail(400, "loanKind is required for a loan")
        o.p("kind", o.str("kind") ?: "NORMAL"); o.p("status", o.str("status") ?: "RECORDED"); o.p("description", o.str("description") ?: "")
    }

    fun addTx(o: Obj): Obj {
        o.p("id", newId("tx")); checkTx(o); txs[o.str("id")!!] = o
        return o
    }

    fun deleteTx(id: String, wholeSeries: Boolean) {
        val t = tx(id)
        txs.remove(id); files.remove(id)
        txs.values.removeAll { it.str("parentLoanId") == id }
        // A goal contribution taken back leaves the goal.
        val goal = goals[t.str("_goalId") ?: ""]
        if (goal != null && t.str("type") == "EXPENSE") {
            val amount = t.num("amount") ?: 0.0
            goal.p("currentAmount", max(0.0, (goal.num("currentAmount") ?: 0.0) - amount))
            goal["_contrib"] = j(contribs(goal).also { c -> t.str("accountId")?.let { c.computeIfPresent(it) { _, v -> v - amount } } })
        }
        if (wholeSeries) t.str("recurringSeriesId")?.let { series.remove(it) }
    }

    fun deleteAccount(id: String) {
        acct(id)
        accounts.remove(id)
        txs.values.filter { it.str("accountId") == id || it.str("toAccountId") == id }.forEach { files.remove(it.str("id")!!); txs.remove(it.str("id")!!) }
        series.values.removeAll { it.str("accountId") == id || it.str("toAccountId") == id }
    }

    fun currencyOut(code: String): Map<String, Any?> = mapOf(
        "code" to code, "name" to code, "symbol" to CURRENCIES[code]?.second, "decimals" to CURRENCIES[code]?.third,
        "isPrincipal" to (code == principal), "rate" to convert(1.0, code, principal), "rateDate" to today().toString(),
        "isManual" to false, "wallets" to accounts.values.count { cur(it) == code },
    )

    // ---- budgets ----

    fun period(b: Map<String, JsonElement>): Pair<LocalDate, LocalDate> =
        if (b.str("period") == "CUSTOM") date(b.req("startDate"))!! to date(b.req("endDate"))!!
        else YearMonth.now().let { it.atDay(1) to it.atEndOfMonth() }

    private fun counts(b: Obj, t: Obj): Boolean {
        if (t.str("budgetId") != null) return t.str("budgetId") == b.str("id")
        if (b.str("kind") == "CUSTOM") return b.strings("categoryIds").let { t.str("categoryId") in it || t.str("subcategoryId") in it }
        val sub = b.str("subcategoryId")
        return if (sub != null) t.str("subcategoryId") == sub else t.str("categoryId") == b.str("categoryId")
    }

    fun budgetOut(b: Obj): Map<String, Any?> {
        val (from, to) = period(b)
        val accts = b.strings("accountIds")
        val spent = txs.values.filter { spend(it) && inRange(it, from, to) && (accts.isEmpty() || it.str("accountId") in accts) && counts(b, it) }
            .sumOf { inPrincipal(it) }
        val limit = b.num("limit") ?: 0.0
        return b + mapOf("spent" to spent, "percentage" to if (limit > 0) (spent * 100 / limit).toInt() else 0)
    }

    /** Another CATEGORY budget on the same category whose period overlaps. */
    fun budgetTaken(b: Obj, exceptId: String?): Boolean = b.str("kind") != "CUSTOM" && budgets.values.any { o ->
        o.str("id") != exceptId && o.str("kind") != "CUSTOM" && o.str("categoryId") == b.str("categoryId") &&
            o.str("subcategoryId") == b.str("subcategoryId") && o.str("period") == b.str("period") &&
            period(o).let { (f1, t1) -> period(b).let { (f2, t2) -> !t1.isBefore(f2) && !t2.isBefore(f1) } }
    }

    // ---- goals ----

    fun contribs(g: Obj): MutableMap<String, Double> =
        (g["_contrib"] as? JsonObject)?.mapValues { it.value.jsonPrimitive.doubleOrNull ?: 0.0 }?.toMutableMap() ?: mutableMapOf()

    fun remaining(g: Obj) = (g.num("targetAmount") ?: 0.0) - (g.num("currentAmount") ?: 0.0)

    fun goalOut(g: Obj): Map<String, Any?> =
        g + ("contributions" to contribs(g).filterValues { it > 0.005 }.map { mapOf("accountId" to it.key, "amount" to it.value) })

    /** Moves [amount] from the account into the goal (a GOAL expense); a due plan instalment counts as paid. */
    fun contribute(g: Obj, amount: Double, accountId: String, day: String) {
        val a = acct(accountId)
        if (amount <= 0) fail(400, "amount must be positive")
        val left = remaining(g)
        if (amount > left + 0.005) fail(422, "the contribution is larger than what the goal lacks", "GOAL_EXCEEDS", max(left, 0.0))
        g.p("currentAmount", (g.num("currentAmount") ?: 0.0) + amount)
        g["_contrib"] = j(contribs(g).also { it.merge(accountId, amount) { x, y -> x + y } })
        addTx(linkedMapOf<String, JsonElement>().apply {
            p("type", "EXPENSE"); p("kind", "GOAL"); p("accountId", accountId); p("amount", amount); p("currency", principal)
            p("accountAmount", convert(amount, principal, cur(a))); p("date", day); p("description", g.str("name")); p("_goalId", g.str("id"))
        })
        val plan = g["plan"] as? JsonObject ?: return
        val next = date(plan.str("nextDate")) ?: return
        if (next.isAfter(today())) return
        val moved = nextDate(next, plan.str("frequency") ?: "MONTHLY", date(plan.str("startDate"))?.dayOfMonth)
        g["plan"] = JsonObject(plan + ("nextDate" to JsonPrimitive(moved.toString())))
        g.p("_planDone", (g.int("_planDone") ?: 0) + 1)
    }

    fun planOpen(g: Obj, plan: Map<String, JsonElement>): Boolean = remaining(g) > 0.005 && when (plan.str("end")) {
        "COUNT" -> (g.int("_planDone") ?: 0) < (plan.int("count") ?: Int.MAX_VALUE)
        "DATE" -> plan.str("until")?.let { !date(plan.str("nextDate"))!!.isAfter(date(it)!!) } ?: true
        else -> true
    }

    /** Returns the goal's money to one account, or each contribution to its origin, then removes it. */
    fun deleteGoal(g: Obj, returnTo: String?, toOrigin: Boolean) {
        fun back(accountId: String, amount: Double) {
            if (amount <= 0.005 || accountId !in accounts) return
            addTx(linkedMapOf<String, JsonElement>().apply {
                p("type", "INCOME"); p("kind", "GOAL"); p("accountId", accountId); p("amount", amount); p("currency", principal)
                p("accountAmount", convert(amount, principal, cur(acct(accountId)))); p("date", today().toString()); p("description", g.str("name"))
            })
        }
        when {
            returnTo != null -> { acct(returnTo); back(returnTo, g.num("currentAmount") ?: 0.0) }
            toOrigin -> contribs(g).forEach { (a, v) -> back(a, v) }
        }
        goals.remove(g.str("id")!!)
    }

    // ---- recurring series ----

    fun nextDate(d: LocalDate, interval: String, day: Int?): LocalDate = when (interval) {
        "DAILY" -> d.plusDays(1)
        "WEEKLY" -> d.plusWeeks(1)
        "BIWEEKLY" -> d.plusWeeks(2)
        "YEARLY" -> d.plusYears(1)
        else -> d.plusMonths(1).let { m -> if (day == null) m else m.withDayOfMonth(min(day, m.lengthOfMonth())) }
    }

    fun checkSeries(s: Obj) {
        s.req("name"); s.positive("amount"); date(s.req("startDate")); date(s.req("nextOccurrenceDate"))
        if (s.req("type") !in setOf("EXPENSE", "INCOME", "TRANSFER")) fail(400, "unknown type")
        if (s.req("interval") !in setOf("DAILY", "WEEKLY", "BIWEEKLY", "MONTHLY", "YEARLY")) fail(400, "unknown interval")
        acct(s.str("accountId"))
        if (s.str("type") == "TRANSFER") acct(s.str("toAccountId"))
    }

    /** Moves the series to its next occurrence; past its end date or count it stops (active false). */
    fun advance(s: Obj) {
        val next = nextDate(date(s.str("nextOccurrenceDate"))!!, s.str("interval")!!, s.int("payDay") ?: date(s.str("startDate"))?.dayOfMonth)
        val done = (s.int("_done") ?: 0) + 1
        s.p("_done", done); s.p("nextOccurrenceDate", next.toString())
        val end = date(s.str("endDate")); val count = s.int("count")
        if ((end != null && next.isAfter(end)) || (count != null && done >= count)) s.p("active", false)
    }

    /** Records the occurrence as a transaction (on [day], default the occurrence date) and advances. */
    fun confirm(s: Obj, day: String?, amount: Double?): Obj {
        if (s.flag("active") == false) fail(409, "the series is paused")
        val t = addTx(linkedMapOf<String, JsonElement>().apply {
            for (k in listOf("type", "currency", "accountId", "toAccountId", "categoryId", "subcategoryId")) s[k]?.let { this[k] = it }
            p("amount", amount ?: s.num("amount")); p("date", day ?: s.str("nextOccurrenceDate"))
            p("description", s.str("description")?.ifBlank { null } ?: s.str("name")); p("recurringSeriesId", s.str("id"))
        })
        advance(s)
        return t
    }

    /** Runs what the server does on its own: auto-confirmed series and goal plans that fell due. */
    fun catchUp() {
        val now = today()
        for (s in series.values.toList()) {
            var n = 0
            while (n++ < 400 && s.flag("autoConfirm") == true && s.flag("active") != false && !date(s.str("nextOccurrenceDate"))!!.isAfter(now))
                if (runCatching { confirm(s, null, null) }.isFailure) s.p("active", false)
        }
        for (g in goals.values.toList()) {
            var n = 0
            while (n++ < 400) {
                val plan = g["plan"] as? JsonObject ?: break
                val due = plan.str("nextDate") ?: break
                if (plan.flag("autoConfirm") != true || date(due)!!.isAfter(now) || !planOpen(g, plan)) break
                val amount = min(plan.num("amount") ?: 0.0, remaining(g))
                if (runCatching { contribute(g, amount, plan.str("accountId") ?: "", due) }.isFailure) break
            }
        }
    }

    /** The month of [day]: income, fixed series (paid or with their status) and the other spending. */
    fun fixedSummary(day: LocalDate): Map<String, Any?> {
        val month = YearMonth.from(day); val from = month.atDay(1); val to = month.atEndOfMonth()
        val fixed = series.values.filter { it.flag("isFixed") == true }
        val fixedIds = fixed.map { it.str("id") }.toSet()
        var total = 0.0; var paidTotal = 0.0
        val items = fixed.map { s ->
            val paid = txs.values.lastOrNull { it.str("recurringSeriesId") == s.str("id") && recorded(it) && inRange(it, from, to) }
            val next = date(s.str("nextOccurrenceDate"))!!
            val status = when {
                paid != null -> "PAID"
                s.flag("active") == false -> "PAUSED"
                next.isAfter(to) -> "NEXT_MONTH"
                next.isBefore(day) -> "OVERDUE"
                next == day -> "DUE_TODAY"
                else -> "PENDING"
            }
            val currency = s.str("currency") ?: accounts[s.str("accountId") ?: ""]?.let { cur(it) } ?: principal
            val amount = s.num("amount") ?: 0.0
            if (paid != null) { paidTotal += inPrincipal(paid); total += inPrincipal(paid) }
            else if (status != "PAUSED" && status != "NEXT_MONTH") total += convert(amount, currency, principal)
            mapOf(
                "id" to s.str("id"), "name" to s.str("name"), "amount" to amount, "currency" to currency,
                "amountPrincipal" to convert(amount, currency, principal), "accountId" to s.str("accountId"),
                "categoryId" to (s.str("categoryId") ?: ""), "subcategoryId" to s.str("subcategoryId"),
                "payDay" to (s.int("payDay") ?: next.dayOfMonth), "nextDate" to next.toString(), "status" to status,
                "paidAmount" to (paid?.num("amount") ?: 0.0), "paidDate" to paid?.str("date"), "transactionId" to paid?.str("id"),
                "autoConfirm" to (s.flag("autoConfirm") ?: false), "active" to (s.flag("active") ?: true),
            )
        }
        val inMonth = txs.values.filter { inRange(it, from, to) }
        val income = inMonth.filter { earn(it) }.sumOf { inPrincipal(it) }
        val other = inMonth.filter { spend(it) && it.str("recurringSeriesId") !in fixedIds }.sumOf { inPrincipal(it) }
        return mapOf(
            "month" to month.toString(), "currency" to principal, "income" to income, "fixedTotal" to total,
            "fixedPaid" to paidTotal, "fixedPending" to total - paidTotal, "free" to income - total,
            "otherSpent" to other, "remaining" to income - total - other, "items" to items,
        )
    }

    // ---- reports ----

    /** The last [months] months up to the current one, and the same span just before. */
    private fun spans(months: Int): Pair<Pair<LocalDate, LocalDate>, Pair<LocalDate, LocalDate>> {
        val now = YearMonth.now()
        return (now.minusMonths(months - 1L).atDay(1) to now.atEndOfMonth()) to
            (now.minusMonths(2L * months - 1).atDay(1) to now.minusMonths(months.toLong()).atEndOfMonth())
    }

    private fun sums(from: LocalDate, to: LocalDate): Pair<Double, Double> = txs.values.filter { inRange(it, from, to) }
        .let { l -> l.filter { earn(it) }.sumOf { inPrincipal(it) } to l.filter { spend(it) }.sumOf { inPrincipal(it) } }

    fun reportTotals(months: Int): Map<String, Any?> {
        val span = spans(months).first
        val (income, expenses) = sums(span.first, span.second)
        return mapOf(
            "income" to income, "expenses" to expenses, "savings" to income - expenses,
            "savingsRate" to if (income > 0) ((income - expenses) * 100 / income).toInt() else 0,
        )
    }

    fun reportMonths(months: Int): List<Map<String, Any?>> = (months - 1 downTo 0).map { back ->
        val m = YearMonth.now().minusMonths(back.toLong())
        val (income, expenses) = sums(m.atDay(1), m.atEndOfMonth())
        mapOf("month" to m.toString(), "income" to income, "expenses" to expenses, "net" to income - expenses)
    }

    fun reportChanges(months: Int): Map<String, Any?> {
        val (span, prev) = spans(months)
        fun byCategory(r: Pair<LocalDate, LocalDate>) = txs.values.filter { spend(it) && inRange(it, r.first, r.second) }
            .groupBy { it.str("categoryId") ?: "" }.mapValues { e -> e.value.sumOf { inPrincipal(it) } }
        val now = byCategory(span); val before = byCategory(prev)
        return mapOf(
            "current" to now.values.sum(), "previous" to before.values.sum(),
            "categories" to (now.keys + before.keys).filter { it.isNotEmpty() }
                .map { mapOf("categoryId" to it, "current" to (now[it] ?: 0.0), "previous" to (before[it] ?: 0.0)) }
                .sortedByDescending { it["current"] as Double },
        )
    }
}
