/*
 * Stand-in for the servers that Scanner calls and that can't be reached here: cdn.tsetmc.com (option market
 * watch, ETF by insCode, daily closes), call.tgju.org and api.tgju.org (rates, history), the app's backend at
 * backend.example (notifications, signals and their paid access, alerts, FCM tokens, regime note, money flow,
 * weekly) and the two RSS feeds. Scanner reaches it through the system property obroren.base: https://HOST/path
 * is asked for as <base>/HOST/path. Market data comes from the sample files in stubs/data; the backend is a small
 * in-memory store seeded from stubs/data/backend.json. Run alone: StandIn.main (prints its base, serves until killed).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class StandIn(port: Int = 0, private val data: File = File("stubs/data")) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    private val seed = JSONObject(read("backend.json"))
    private val ids = AtomicLong(0)
    private val notifs = HashMap<String, MutableList<JSONObject>>()
    private val alerts = HashMap<String, MutableList<JSONObject>>()
    private val granted = HashSet<String>()
    val accessRequests = ArrayList<Pair<String, String>>()
    val fcmTokens = HashMap<String, String>()
    var regimeNote: String = seed.getString("regimeNote")

    /** Adds a notification for [device], as the backend does when it has news; returns its id. */
    @Synchronized fun addNotif(device: String, title: String, text: String): Long {
        val id = ids.incrementAndGet()
        notifs.getOrPut(device) { ArrayList() }.add(JSONObject().put("id", id).put("title", title).put("text", text).put("at", "1405/09/25"))
        return id
    }

    /** The paid signal access: only a test's own call grants it. */
    @Synchronized fun grantSignals(device: String) { granted.add(device) }

    fun start(): StandIn { server.createContext("/") { ex -> serve(ex) }; server.start(); return this }
    fun stop() = server.stop(0)

    /** Points Scanner at this stand-in. */
    fun use(): StandIn { System.setProperty("obroren.base", base); return this }

    private fun read(name: String) = File(data, name).readText()

    private fun serve(ex: HttpExchange) {
        val (code, body) = try {
            val host = ex.requestURI.path.removePrefix("/").substringBefore('/')
            val path = ex.requestURI.path.removePrefix("/$host/")
            val q = (ex.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            synchronized(this) { route(host, path, q) }
        } catch (e: Exception) { 500 to "error: $e" }
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(host: String, path: String, q: Map<String, String>): Pair<Int, String> {
        val dev = q["device"] ?: ""
        val ok = 200
        return when {
            host == "cdn.tsetmc.com" && path == "api/Instrument/GetInstrumentOptionMarketWatch/1" ->
                ok to JSONObject().put("instrumentOptMarketWatch", JSONArray(read("optionwatch.json"))).toString()
            host == "cdn.tsetmc.com" && path.startsWith("api/Fund/GetETFByInsCode/") ->
                JSONObject(read("etf.json")).optJSONObject(path.substringAfterLast('/'))
                    ?.let { ok to JSONObject().put("etf", it).toString() } ?: (404 to "not found")
            host == "cdn.tsetmc.com" && path.startsWith("api/ClosingPrice/GetClosingPriceDailyList/") -> {
                val closes = JSONObject(read("closes.json")).optJSONArray(path.split('/')[3]) ?: JSONArray()
                // TSETMC lists the newest day first.
                val rows = JSONArray()
                // Each day's close goes into both pClosing and pDrCotVal, and days are numbered
                // one after another with no gaps. The live service reports closing and last-trade
                // prices separately, for real trading days only.
                for (i in closes.length() - 1 downTo 0) rows.put(JSONObject().put("dEven", 20261101 + i)
                    .put("pClosing", closes.getDouble(i)).put("pDrCotVal", closes.getDouble(i)))
                ok to JSONObject().put("closingPriceDaily", rows).toString()
            }
            host == "call.tgju.org" && path == "ajax.json" -> {
                val cur = JSONObject(read("tgju.json")).getJSONObject("current")
                val out = JSONObject()
                // Prices go out as the site writes them: text with thousands separators.
                for (k in cur.keys()) { val o = cur.getJSONObject(k)
                    out.put(k, JSONObject().put("p", grouped(o.getDouble("p"))).put("dp", o.getDouble("dp"))
                        .put("h", grouped(o.getDouble("h"))).put("l", grouped(o.getDouble("l")))) }
                ok to JSONObject().put("current", out).toString()
            }
            host == "api.tgju.org" && path.startsWith("v1/market/indicator/summary-table-data/") -> {
                val h = JSONObject(read("tgju.json")).getJSONObject("history").optJSONArray(path.substringAfterLast('/')) ?: JSONArray()
                val rows = JSONArray()
                for (i in h.length() - 1 downTo 0) rows.put(JSONArray().put(h.getString(i)).put(h.getString(i)).put(h.getString(i))
                    .put(h.getString(i)).put("").put("").put("1405/09/${10 + i}"))
                ok to JSONObject().put("data", rows).toString()
            }
            host == "donya-e-eqtesad.com" && path == "feed" -> ok to read("feed1.xml")
            host == "www.eghtesadonline.com" && path == "rss" -> ok to read("feed2.xml")
            host != "backend.example" -> 404 to "not found"
            path == "api/notifications" -> ok to JSONObject().put("items", JSONArray(notifs[dev] ?: emptyList<JSONObject>())).toString()
            path == "api/notif-poll" -> {
                val after = q["after"]?.toLongOrNull() ?: 0L
                ok to JSONObject().put("items", JSONArray((notifs[dev] ?: emptyList<JSONObject>()).filter { it.getLong("id") > after })).toString()
            }
            path == "api/signals" -> ok to JSONObject().put("signals", seed.getJSONArray("signals")).toString()
            path == "api/signal-access" -> ok to JSONObject().put("allowed", dev in granted).toString()
            path == "api/signal-request" -> {
                accessRequests.add(dev to (q["label"] ?: ""))
                ok to JSONObject().put("status", if (dev in granted) "allowed" else "pending").toString()
            }
            path == "api/alert-add" -> {
                val kind = q["kind"] ?: ""
                val value = q["value"]?.toDoubleOrNull()
                if (dev.isEmpty() || kind !in setOf("price", "opp") || (kind == "price" && (q["sym"].isNullOrEmpty() || value == null)))
                    ok to JSONObject().put("ok", false).toString()
                else {
                    val id = "a" + ids.incrementAndGet()
                    alerts.getOrPut(dev) { ArrayList() }.add(JSONObject().put("id", id).put("kind", kind).put("sym", q["sym"] ?: "")
                        .put("label", q["label"] ?: "").put("field", q["field"]?.toIntOrNull() ?: 0).put("op", q["op"]?.toIntOrNull() ?: 0)
                        .put("value", value ?: 0.0))
                    ok to JSONObject().put("ok", true).put("id", id).toString()
                }
            }
            path == "api/alert-list" -> ok to JSONObject().put("alerts", JSONArray(alerts[dev] ?: emptyList<JSONObject>())).toString()
            path == "api/alert-del" -> ok to JSONObject().put("ok", alerts[dev]?.removeIf { it.getString("id") == q["id"] } == true).toString()
            path == "api/fcm-register" -> {
                val token = q["token"] ?: ""
                if (dev.isNotEmpty() && token.isNotBlank()) fcmTokens[dev] = token
                ok to JSONObject().put("ok", dev.isNotEmpty() && token.isNotBlank()).toString()
            }
            path == "api/regime-note" -> ok to JSONObject().put("note", JSONObject().put("text", regimeNote)).toString()
            path == "api/moneyflow" -> ok to JSONObject().put("flow", moneyFlow(q["n"]?.toIntOrNull() ?: 6)).toString()
            path == "api/weekly" -> ok to seed.getJSONObject("weekly").toString()
            else -> 404 to "not found"
        }
    }

    /** Per underlying over its last [n] days: summed net, mean buyer power, days with net inflow, days counted. */
    private fun moneyFlow(n: Int): JSONArray {
        val flows = seed.getJSONArray("flows")
        val byUnder = (0 until flows.length()).map { flows.getJSONObject(it) }.groupBy { it.getString("under") }
        val out = JSONArray()
        for ((u, days) in byUnder) {
            val last = days.sortedBy { it.getInt("day") }.takeLast(n)
            out.put(JSONObject().put("under", u).put("net", last.sumOf { it.getDouble("net") })
                .put("power", last.sumOf { it.getDouble("power") } / last.size)
                .put("posDays", last.count { it.getDouble("net") > 0 }).put("days", last.size))
        }
        return out
    }

    private fun grouped(v: Double): String = DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.US)).format(v)

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val s = StandIn(args.firstOrNull()?.toInt() ?: 8765).start()
            println("stand-in at ${s.base}")
        }
    }
}
