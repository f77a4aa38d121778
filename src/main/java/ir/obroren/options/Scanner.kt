/*
 * Gathers market data over HTTP and turns it into the app's models: the option-chain scan,
 * closing-price histories, gold, currency and index quotes, RSS headlines, and device-scoped
 * notification, signal and alert calls to a JSON backend. Every request goes through http or
 * pollNotifications, and both pass the address through based, so one system property can reroute
 * all traffic. Most public methods catch every exception and return an empty list, null, false or
 * a status string, but fetchNotifications, fetchSignals and scan let failures reach the caller.
 * scan prices each option with the Black-Scholes helpers, which share the constant R, and the
 * quote helpers share a 15-second cache of the tgju rate snapshot.
 */
package ir.obroren.options

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * As a singleton object, its tgju cache fields are shared by every caller in the process.
 */
object Scanner {
    private const val CHAIN = "https://cdn.tsetmc.com/api/Instrument/GetInstrumentOptionMarketWatch/1"
    private const val FUND = "https://cdn.tsetmc.com/api/Fund/GetETFByInsCode/"
    private const val NOTIF = "https://backend.example/api/notifications"
    private const val NOTIF_POLL = "https://backend.example/api/notif-poll"
    /**
     * Used as the continuously compounded rate in bs, greeks and bsCalc, so changing it shifts
     * every price, delta, theta and implied volatility the scan reports.
     */
    const val R = 0.37
    private const val SIGNALS = "https://backend.example/api/signals"
    private val NEWS_FEEDS = listOf("https://donya-e-eqtesad.com/feed", "https://www.eghtesadonline.com/rss")

    /**
     * Unlike pollNotifications, any network or JSON error propagates to the caller; a reply with
     * no items array yields an empty list, and missing fields take the opt defaults, 0 or an empty
     * string.
     */
    fun fetchNotifications(dev: String = ""): List<Notif> {
        val a = JSONObject(http("$NOTIF?device=" + URLEncoder.encode(dev, "UTF-8"))).optJSONArray("items")
            ?: return emptyList()
        return List(a.length()) {
            val o = a.getJSONObject(it)
            Notif(o.optLong("id"), o.optString("title"), o.optString("text"), o.optString("at"))
        }
    }

    // مهلتِ خواندنِ بلندتر از http؛ در هر خطا null برمی‌گرداند.
    fun pollNotifications(after: Long, dev: String = ""): List<Notif>? {
        // Returning null on failure lets a caller tell a broken poll apart from a reply that
        // simply had no new items, which comes back as an empty list.
        val c = URL(based("$NOTIF_POLL?after=$after&device=" + URLEncoder.encode(dev, "UTF-8"))).openConnection() as HttpURLConnection
        c.connectTimeout = 15000; c.readTimeout = 35000
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) Obroren")
        return try {
            val code = c.responseCode
            // Non-2xx bodies are still read and parsed; if they are not JSON, the parse throws and
            // the catch turns it into null.
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            val s = BufferedReader(InputStreamReader(stream, "UTF-8")).use { it.readText() }
            val a = JSONObject(s).optJSONArray("items") ?: return emptyList()
            List(a.length()) {
                val o = a.getJSONObject(it)
                Notif(o.optLong("id"), o.optString("title"), o.optString("text"), o.optString("at"))
            }
        } catch (_: Exception) {
            null
        } finally { c.disconnect() }
    }

    /**
     * Any failure, including a reply without the allowed field, reads as no access.
     */
    fun signalAccess(dev: String): Boolean = try {
        JSONObject(http("https://backend.example/api/signal-access?device=" + URLEncoder.encode(dev, "UTF-8")))
            .optBoolean("allowed", false)
    } catch (_: Exception) { false }

    /**
     * A thrown exception gives "network", while a reply without status gives "error", so the
     * caller can tell a transport failure from an unexpected answer.
     */
    fun requestAccess(dev: String, label: String = ""): String = try {
        JSONObject(http("https://backend.example/api/signal-request?device=" + URLEncoder.encode(dev, "UTF-8") +
            "&label=" + URLEncoder.encode(label, "UTF-8"))).optString("status", "error")
    } catch (_: Exception) { "network" }

    fun alertAdd(dev: String, kind: String, sym: String, label: String, field: Int, op: Int, value: Double): String? = try {
        // toPlainString keeps the threshold out of exponent form; for example, 1.0E7 is sent as
        // 10000000 rather than as the Double text 1.0E7.
        val j = JSONObject(http("https://backend.example/api/alert-add?device=" + enc(dev) + "&kind=" + kind +
            "&sym=" + enc(sym) + "&label=" + enc(label) + "&field=" + field + "&op=" + op + "&value=" + value.toBigDecimal().toPlainString()))
        // An id comes back only when the reply has ok set to true; anything else, including an
        // exception, yields null.
        if (j.optBoolean("ok", false)) j.optString("id") else null
    } catch (_: Exception) { null }

    fun alertOpp(dev: String): String? = try {
        // Uses the same endpoint as alertAdd, with kind=opp and no symbol, field or threshold.
        val j = JSONObject(http("https://backend.example/api/alert-add?device=" + enc(dev) + "&kind=opp"))
        if (j.optBoolean("ok", false)) j.optString("id") else null
    } catch (_: Exception) { null }

    fun alertDel(dev: String, id: String): Boolean = try {
        JSONObject(http("https://backend.example/api/alert-del?device=" + enc(dev) + "&id=" + enc(id)))
            .optBoolean("ok", false)
    } catch (_: Exception) { false }

    fun alertList(dev: String): List<AlertItem> = try {
        val a = JSONObject(http("https://backend.example/api/alert-list?device=" + enc(dev))).optJSONArray("alerts")
            ?: return emptyList()
        (0 until a.length()).map {
            val o = a.getJSONObject(it)
            // Entries without a kind default to "price", and a missing value becomes NaN, which is
            // optDouble's default.
            AlertItem(o.optString("id"), o.optString("kind", "price"), o.optString("sym"), o.optString("label"),
                o.optInt("field"), o.optInt("op"), o.optDouble("value"))
        }
    } catch (_: Exception) { emptyList() }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    fun registerFcm(dev: String, token: String): Boolean {
        // A blank token returns false before any request is made.
        if (token.isBlank()) return false
        return try {
            JSONObject(http("https://backend.example/api/fcm-register?device=" + URLEncoder.encode(dev, "UTF-8") +
                "&token=" + URLEncoder.encode(token, "UTF-8"))).optBoolean("ok", false)
        } catch (_: Exception) { false }
    }

    fun fetchSignals(dev: String): List<Signal> {
        val a = JSONObject(http("$SIGNALS?device=" + URLEncoder.encode(dev, "UTF-8"))).optJSONArray("signals")
            ?: return emptyList()
        return List(a.length()) {
            val o = a.getJSONObject(it)
            // A JSON null or an absent pnl becomes NaN, so a missing result is not confused with a
            // real zero.
            val pnl = if (o.isNull("pnl")) Double.NaN else o.optDouble("pnl", Double.NaN)
            // openAt falls back to the at field when it is absent, and status defaults to "open".
            Signal(o.optString("symbol"), o.optString("under"), o.optDouble("entry", 0.0), o.optDouble("exit", 0.0),
                pnl, o.optString("status", "open"), o.optString("openAt", o.optString("at")),
                o.optString("closeAt"), o.optString("note"))
        }
    }

    /**
     * Fetches the rate snapshot directly rather than through the tgjuCurrent cache; a missing key
     * yields a zero Fx instead of failing the whole set.
     */
    fun tgjuFx(): FxSet? = try {
        val c = JSONObject(http("https://call.tgju.org/ajax.json")).getJSONObject("current")
        fun f(k: String): Fx {
            val o = c.optJSONObject(k) ?: return Fx(0L, 0.0)
            // The p field is a comma-grouped string, so commas are stripped before parsing and the
            // result is truncated to a Long; for example, "1,234.9" becomes 1234.
            return Fx((o.optString("p", "0").replace(",", "").toDoubleOrNull() ?: 0.0).toLong(), o.optDouble("dp", 0.0))
        }
        FxSet(f("price_dollar_rl"), f("geram18"), f("sekee"))
    } catch (_: Exception) { null }

    /**
     * An empty string stands for both a failed request and a reply without note text.
     */
    fun regimeNote(): String = try {
        JSONObject(http("https://backend.example/api/regime-note")).optJSONObject("note")?.optString("text") ?: ""
    } catch (_: Exception) { "" }

    fun moneyFlow(days: Int = 6): List<MoneyFlow> = try {
        // days is forwarded as the n parameter, and any failure yields an empty list.
        val a = JSONObject(http("https://backend.example/api/moneyflow?n=$days")).optJSONArray("flow")
            ?: return emptyList()
        (0 until a.length()).map {
            val o = a.getJSONObject(it)
            MoneyFlow(o.optString("under"), o.optDouble("net"), o.optDouble("power"), o.optInt("posDays"), o.optInt("days"))
        }
    } catch (_: Exception) { emptyList() }

    // نرخ‌های لحظه‌ایِ tgju، با کشِ ۱۵ ثانیه‌ای.
@Volatile private var _tgju: JSONObject? = null
/**
 * Holds the time of the last successful fetch and, like the snapshot, is volatile so that readers
 * on other threads see updates.
 */
@Volatile private var _tgjuAt = 0L
private fun tgjuCurrent(): JSONObject? {
    val now = System.currentTimeMillis()
    // A snapshot younger than 15000 ms is reused; for example, one fetched at time t is returned
    // again at t+14 s, while at t+15 s it is fetched anew.
    _tgju?.let { if (now - _tgjuAt < 15000) return it }
    // On failure the catch returns the previous snapshot however old it is, or null if none was
    // ever fetched.
    return try {
        val o = JSONObject(http("https://call.tgju.org/ajax.json")).getJSONObject("current")
        _tgju = o; _tgjuAt = now; o
    } catch (_: Exception) { _tgju }
}
/**
 * Strips ASCII commas and the Arabic thousands separator, and maps null or unparsable text to 0.0.
 */
private fun num(s: String?): Double = s?.replace(",", "")?.replace("٬", "")?.trim()?.toDoubleOrNull() ?: 0.0
private fun quote(c: JSONObject, k: String, label: String): Quote? {
    val o = c.optJSONObject(k) ?: return null
    // A missing key or a price of zero or less yields null, which the mapNotNull callers drop, so
    // lists shrink rather than show blank rows.
    val price = num(o.optString("p")); if (price <= 0) return null
    // High and low also go through num, so absent ones read as 0.0.
    return Quote(label, price, o.optDouble("dp", 0.0), num(o.optString("h")), num(o.optString("l")))
}

fun goldQuotes(): List<Quote> {
    val c = tgjuCurrent() ?: return emptyList()
    val keys = listOf(
        "geram18" to "طلای ۱۸ عیار (گرم)", "geram24" to "طلای ۲۴ عیار (گرم)",
        "mesghal" to "مثقالِ طلا", "ons" to "انسِ جهانیِ طلا ($)", "silver" to "انسِ نقره ($)",
        "sekee" to "\u0633\u06a9\u0647\u0654 \u0627\u0645\u0627\u0645\u06cc", "sekeb" to "\u0633\u06a9\u0647\u0654 \u0628\u0647\u0627\u0631 \u0622\u0632\u0627\u062f\u06cc",
        "nim" to "نیم‌سکه", "rob" to "ربع‌سکه",
        "gerami" to "\u0633\u06a9\u0647\u0654 \u06af\u0631\u0645\u06cc", "sekeb_blubber" to "\u062d\u0628\u0627\u0628\u0650 \u0628\u0647\u0627\u0631 \u0622\u0632\u0627\u062f\u06cc",
        "nim_blubber" to "\u062d\u0628\u0627\u0628\u0650 \u0646\u06cc\u0645\u200c\u0633\u06a9\u0647", "rob_blubber" to "\u062d\u0628\u0627\u0628\u0650 \u0631\u0628\u0639\u200c\u0633\u06a9\u0647")
    // The output keeps the order of keys and skips unavailable entries.
    return keys.mapNotNull { (k, l) -> quote(c, k, l) }
}

fun dollarQuotes(): List<Quote> {
    // An empty list means no snapshot was ever obtained; a stale snapshot is still used.
    val c = tgjuCurrent() ?: return emptyList()
    val keys = listOf(
        "price_dollar_rl" to "دلار آمریکا", "price_eur" to "یورو",
        "price_gbp" to "پوندِ انگلیس", "price_aed" to "درهمِ امارات", "price_try" to "لیرِ ترکیه",
        "price_chf" to "فرانکِ سوئیس", "price_cad" to "دلارِ کانادا",
        "price_aud" to "دلارِ استرالیا", "price_cny" to "یوانِ چین", "price_rub" to "روبلِ روسیه")
    return keys.mapNotNull { (k, l) -> quote(c, k, l) }
}

fun bourseIndex(): Quote? {
    val c = tgjuCurrent() ?: return null
    return quote(c, "bourse", "شاخصِ کلِ بورس")
}

    fun weekly(): Pair<Long, List<WeeklySection>> = try {
        val j = JSONObject(http("https://backend.example/api/weekly"))
        val at = j.optLong("at")
        // A reply without sections keeps its timestamp; only an exception returns 0L with an empty
        // list.
        val a = j.optJSONArray("sections") ?: return at to emptyList()
        at to (0 until a.length()).map { val o = a.getJSONObject(it); WeeklySection(o.optString("title"), o.optString("body")) }
    } catch (_: Exception) { 0L to emptyList() }

    fun news(max: Int = 40): List<NewsItem> {
        val out = ArrayList<NewsItem>()
        val seen = HashSet<String>()
        // The lazy match takes each item block separately, and [\s\S] lets it span line breaks.
        val item = Regex("<item[\\s\\S]*?</item>", RegexOption.IGNORE_CASE)
        for (feed in NEWS_FEEDS) {
            try {
                // Feeds are read in the listed order, so the first feed fills the list before the
                // second contributes.
                for (m in item.findAll(http(feed))) {
                    val blk = m.value
                    val title = rssTag(blk, "title")
                    val link = rssTag(blk, "link")
                    // Titles under six characters and links not starting with http are skipped.
                    if (title.length < 6 || !link.startsWith("http")) continue
                    if (isPriceRecap(title)) continue
                    val key = newsKey(title)
                    // HashSet.add returns false for a key already seen, so a headline that
                    // normalizes to the same letters as an earlier one is dropped and the first
                    // feed's copy wins.
                    if (!seen.add(key)) continue
                    out.add(NewsItem(title, link, rssTag(blk, "pubDate")))
                    // This break only leaves the item loop; the check after the try also stops the
                    // feed loop.
                    if (out.size >= max) break
                }
            } catch (_: Exception) {
                // یک منبع خراب، کل خبری را نمی‌اندازد
            }
            if (out.size >= max) break
        }
        return out
    }

    // گزارش قیمت‌های بازار (مثلاً «قیمت طلای امروز») — بدون ربط به خبر روز.
    private fun isPriceRecap(t: String): Boolean =
        t.contains("امروز") && (t.contains("قیمت") || t.contains("نرخ ارز") ||
            t.contains("نرخ دلار") || t.contains("نرخ طلا") || t.contains("نرخ سکه"))

    // کلید نرمال‌شده برای حذف تکراری (تیتر مشابه روزنامهٔ دیگر).
    private fun newsKey(t: String): String {
        val sb = StringBuilder()
        for (ch in t) {
            // Arabic yeh and kaf are mapped to their Persian forms and only letters are kept, so
            // spacing, punctuation and digits do not matter; for example, "Hello, World 2!"
            // becomes "HelloWorld".
            val c = when (ch) { '\u064a' -> '\u06cc'; '\u0643' -> '\u06a9'; else -> ch }
            if (c.isLetter()) sb.append(c)
        }
        return sb.toString()
    }

    // یک تگ XML از یک block آیتم، بدون CDATA و بدون تگ HTML.
    private fun rssTag(block: String, tag: String): String {
        // Only a bare opening tag without attributes matches; the optional CDATA wrapper is
        // skipped, and the lazy group stops at the first closing tag.
        val m = Regex("<$tag>\\s*(?:<!\\[CDATA\\[)?([\\s\\S]*?)(?:\\]\\]>)?\\s*</$tag>", RegexOption.IGNORE_CASE).find(block)
            ?: return ""
        // Markup is stripped before entities are decoded, and &amp; is decoded after &nbsp;, so
        // "&amp;nbsp;" ends as the literal text "&nbsp;" instead of a space.
        return m.groupValues[1].replace(Regex("<[^>]*>"), "")
            .replace("&#8220;", "«").replace("&#8221;", "»").replace("&laquo;", "«").replace("&raquo;", "»")
            .replace("&nbsp;", " ").replace("&amp;", "&").replace("&zwnj;", "\u200c").trim()
    }

    /** قیمت‌های روزانهٔ یک نماد از tgju (ستونِ چهارمِ جدول)؛ `days` ردیفِ اول، معکوس‌شده. */
    fun tgjuHistory(symbol: String, days: Int = 30): List<Double> {
    // A blank symbol returns at once without a request.
    if (symbol.isBlank()) return emptyList()
    return try {
        val a = JSONObject(http("https://api.tgju.org/v1/market/indicator/summary-table-data/$symbol")).optJSONArray("data")
            ?: return emptyList()
        val out = ArrayList<Double>(a.length())
        for (i in 0 until a.length()) {
            val row = a.optJSONArray(i) ?: continue
            // Column index 3 is read as text with commas removed; rows that are too short,
            // unparsable or not positive are skipped.
            val v = row.optString(3, "").replace(",", "").trim().toDoubleOrNull()
            if (v != null && v > 0) out.add(v)
        }
        // take keeps the first days valid rows before reversing; for example, rows [a, b, c] with
        // days 2 give [b, a].
        out.take(days).reversed()
    } catch (_: Exception) { emptyList() }
}

/** قیمت‌های پایانیِ روزانه از TSETMC، به ترتیبِ تاریخ. */
    fun history(insCode: String, days: Int = 40): List<Double> {
        // An empty code returns at once without a request.
        if (insCode.isEmpty()) return emptyList()
        return try {
            val a = JSONObject(http("https://cdn.tsetmc.com/api/ClosingPrice/GetClosingPriceDailyList/$insCode/0"))
                .optJSONArray("closingPriceDaily") ?: return emptyList()
            val rows = ArrayList<Pair<Long, Double>>(a.length())
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                val date = o.optLong("dEven", 0L)
                // pClosing is preferred; when it is zero or missing, pDrCotVal is used, and rows
                // that still lack a positive date and price are dropped.
                val p = if (o.optDouble("pClosing", 0.0) > 0) o.optDouble("pClosing", 0.0) else o.optDouble("pDrCotVal", 0.0)
                if (date > 0 && p > 0) rows.add(date to p)
            }
            // مرتب به صورت صعودی بر اساس تاریخ
            if (rows.size > 1) rows.sortBy { it.first }
            // After the ascending sort by dEven, takeLast keeps the latest days entries; for
            // example, 100 rows with days 40 keep the last 40, oldest first.
            rows.takeLast(days).map { it.second }
        } catch (_: Exception) {
            emptyList()
        }
    }

    // ---------- شبکه ----------
    /** With the system property obroren.base set, https://HOST/path?q is requested as <base>/HOST/path?q. */
    private fun based(u: String): String = System.getProperty("obroren.base")?.let { it.trimEnd('/') + "/" + u.substringAfter("://") } ?: u

    /**
     * The body is returned for any status code, since non-2xx replies read the error stream; the
     * connection is closed in finally even when reading throws, and exceptions reach the caller.
     */
    private fun http(u: String): String {
        val c = URL(based(u)).openConnection() as HttpURLConnection
        c.connectTimeout = 20000; c.readTimeout = 25000
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) Obroren")
        c.setRequestProperty("Referer", "https://www.tsetmc.com/")
        c.setRequestProperty("Accept", "application/json, text/plain, */*")
        return try {
            val code = c.responseCode
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            BufferedReader(InputStreamReader(stream, "UTF-8")).use { it.readText() }
        } finally { c.disconnect() }
    }

    /**
     * Missing keys and NaN values both read as 0.0, which scan's s <= 0 and k <= 0 checks then
     * filter out.
     */
    private fun JSONObject.num(k: String): Double = optDouble(k, Double.NaN).let { if (it.isNaN()) 0.0 else it }

    // ---------- Black-Scholes ----------
    private fun ncdf(x: Double): Double {
        // Approximates the standard normal CDF with a polynomial in k for |x|, then mirrors the
        // result as 1 - w for negative x using the distribution's symmetry.
        val k = 1.0 / (1.0 + 0.2316419 * Math.abs(x))
        val poly = k * (0.3193815 + k * (-0.3565638 + k * (1.781478 + k * (-1.821256 + k * 1.330274))))
        val w = 1.0 - (Math.exp(-x * x / 2) * 0.3989423) * poly
        return if (x >= 0) w else 1 - w
    }

    private fun npdf(x: Double) = 0.3989422804014327 * Math.exp(-x * x / 2)

    private fun bs(s: Double, k: Double, t: Double, v: Double, call: Boolean): Double {
        // With no volatility or no time left, the option is worth only its intrinsic value; for
        // example, a call with s=120 and k=100 gives 20.
        if (v <= 0 || t <= 0) return maxOf(0.0, if (call) s - k else k - s)
        val sq = v * Math.sqrt(t)
        val d1 = (Math.log(s / k) + (R + v * v / 2) * t) / sq
        val d2 = d1 - sq
        return if (call) s * ncdf(d1) - k * Math.exp(-R * t) * ncdf(d2)
        else k * Math.exp(-R * t) * ncdf(-d2) - s * ncdf(-d1)
    }

    private fun impliedVol(price: Double, s: Double, k: Double, t: Double, call: Boolean): Double? {
        // Prices at or below intrinsic have no positive volatility solution, so they return null,
        // as do expired contracts and a non-positive spot.
        if (price <= maxOf(0.0, if (call) s - k else k - s) + 1e-9 || t <= 0 || s <= 0) return null
        var lo = 1e-4; var hi = 5.0
        // Checks the bracket: if even volatility 5.0 undershoots the price, or 1e-4 overshoots it,
        // no root lies in range and null is returned.
        if (bs(s, k, t, hi, call) < price - 1e-9) return null
        if (bs(s, k, t, lo, call) > price + 1e-9) return null
        // Bisection works because the model price rises with volatility; 64 halvings shrink the
        // bracket of width about 5 far below double precision.
        repeat(64) {
            val mid = (lo + hi) / 2
            if (bs(s, k, t, mid, call) < price) lo = mid else hi = mid
        }
        return (lo + hi) / 2
    }

    private class Greeks(val delta: Double, val thetaDay: Double)

    private fun greeks(s: Double, k: Double, t: Double, sigma: Double?, call: Boolean): Greeks {
        if (sigma == null || sigma <= 0 || t <= 0) {
            // Without a usable volatility, delta falls back to a step: a call gets 1 at or above
            // strike, a put gets -1 at or below it, and anything else gets 0, while theta is 0.
            val d = if (call) (if (s >= k) 1.0 else 0.0) else (if (s <= k) -1.0 else 0.0)
            return Greeks(d, 0.0)
        }
        val sq = sigma * Math.sqrt(t)
        val d1 = (Math.log(s / k) + (R + sigma * sigma / 2) * t) / sq
        val d2 = d1 - sq
        val delta = if (call) ncdf(d1) else ncdf(d1) - 1.0
        /**
         * The annual model theta is divided by 365, giving the value lost per calendar day.
         */
        val theta = (-(s * npdf(d1) * sigma) / (2 * Math.sqrt(t)) - (if (call) 1 else -1) * R * k * Math.exp(-R * t) * ncdf(if (call) d2 else -d2)) / 365.0
        return Greeks(delta, theta)
    }

    /**
 * ماشین‌حسابِ BS: [قیمت، دلتا، گاما، تتای روزانه، وگا، رو].
 */
fun bsCalc(spot: Double, strike: Double, days: Int, ivPct: Double, call: Boolean): DoubleArray {
    // days is converted to years and the percentage volatility to a fraction; for example, 73 days
    // and 40 give t=0.2 and v=0.4.
    val t = days / 365.0
    val v = ivPct / 100.0
    if (v <= 0 || t <= 0 || spot <= 0 || strike <= 0) {
        val intr = maxOf(0.0, if (call) spot - strike else strike - spot)
        // Degenerate inputs return the intrinsic value, a step delta and zero for the other four
        // entries; for example, spot 120 and strike 100 for a call give [20, 1, 0, 0, 0, 0].
        return doubleArrayOf(intr, if (call) { if (spot >= strike) 1.0 else 0.0 } else { if (spot <= strike) -1.0 else 0.0 }, 0.0, 0.0, 0.0, 0.0)
    }
    val sq = v * Math.sqrt(t)
    val d1 = (Math.log(spot / strike) + (R + v * v / 2) * t) / sq
    val d2 = d1 - sq
    val price = bs(spot, strike, t, v, call)
    val delta = if (call) ncdf(d1) else ncdf(d1) - 1.0
    val gamma = npdf(d1) / (spot * sq)
    val theta = (-(spot * npdf(d1) * v) / (2 * Math.sqrt(t)) - (if (call) 1 else -1) * R * strike * Math.exp(-R * t) * ncdf(if (call) d2 else -d2)) / 365.0
    // Vega and rho are divided by 100, so each gives the change per one percentage point of
    // volatility or rate.
    val vega = spot * npdf(d1) * Math.sqrt(t) / 100.0
    val rho = (if (call) strike * t * Math.exp(-R * t) * ncdf(d2) else -strike * t * Math.exp(-R * t) * ncdf(-d2)) / 100.0
    return doubleArrayOf(price, delta, gamma, theta, vega, rho)
}

/** IV معکوس، به درصد. */
fun bsIV(price: Double, spot: Double, strike: Double, days: Int, call: Boolean): Double? =
    impliedVol(price, spot, strike, days / 365.0, call)?.let { it * 100.0 }

/** قیمتِ قرارداد در اسپاتِ جدید: قیمتِ فعلی به‌اضافهٔ تغییرِ ارزشِ BS. */
fun repriceAt(c: Contract, newSpot: Double): Double {
        // Keeps the contract's market premium over the model and shifts it by the model's change;
        // for example, price 50, fair value 45 at the old spot and 60 at the new spot give 65, and
        // the result is floored at zero.
        val t = c.dte / 365.0
        val v = c.ivPct / 100.0
        // Without a positive IV or days left, fair value is intrinsic, so the shift is just the
        // change in intrinsic value.
        fun fair(s: Double) = if (v > 0 && t > 0) bs(s, c.strike, t, v, c.call) else maxOf(0.0, if (c.call) s - c.strike else c.strike - s)
        return maxOf(0.0, c.price + (fair(newSpot) - fair(c.spot)))
    }

    // ---------- اسکن ----------
    fun scan(): ScanResult {
        // Network or parse failures of the chain request propagate to the caller; only the fund
        // lookup at the end is optional.
        val root = JSONObject(http(CHAIN))
        val arr = root.getJSONArray("instrumentOptMarketWatch")
        val out = ArrayList<Contract>(arr.length())
        var spot = 0.0; var ua: String? = null; var uaDayChange: Double? = null; var fundPct: Double? = null

        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val u = o.optString("lval30_UA")
            val uaInsCode = o.optString("uaInsCode")
            var s = o.num("pDrCotVal_UA")
            // The underlying price prefers pDrCotVal_UA and falls back to pClosing_UA when that is
            // zero or missing.
            if (s <= 0) s = o.num("pClosing_UA")
            // تغییر روزِ دارایی پایه (همان منبعِ s).
            val yUa = o.num("priceYesterday_UA")
            // Gives the daily change in percent; for example, s 10500 over yesterday's 10000 gives
            // 5.0, and the result is 0.0 when yesterday's price is missing.
            val uDay = if (yUa > 0) (s / yUa - 1) * 100.0 else 0.0
            val k = o.num("strikePrice")
            val dte = o.optInt("remainedDay", 0)
            // Only the first row whose underlying name equals this fixed label sets spot and ua,
            // and it does so before the skip below, so even a row without a strike can supply
            // them.
            if (u == "اهرم" && ua == null) { spot = s; ua = uaInsCode
                val yF = o.num("priceYesterday_UA")
                if (yF > 0 && s > 0) uaDayChange = (s / yF - 1) * 100.0 }
            if (u.isEmpty() || s <= 0 || k <= 0) continue

            for (isCall in listOf(true, false)) {
                val sfx = if (isCall) "_C" else "_P"
                val opt = o.optString("lVal18AFC$sfx")
                if (opt.isEmpty()) continue
                val bid = o.num("pMeDem$sfx"); val ask = o.num("pMeOf$sfx")
                val zTot = o.optInt("zTotTran$sfx", 0)
                // Both sides of the book must be quoted and a one-sided market is skipped, so mid
                // never comes from a single price.
                if (bid <= 0 || ask <= 0) continue
                val mid = (bid + ask) / 2
                val value = o.num("qTotCap$sfx") / 1e7
                val qTran5j = o.optInt("qTotTran5J$sfx", 0)
                val oi = o.optInt("oP$sfx", 0)
                // Gives the spread as a percentage of bid; for example, bid 100 and ask 104 give
                // 4.0.
                val spreadPct = (ask - bid) / bid * 100.0
                val intrinsic = maxOf(0.0, if (isCall) s - k else k - s)
                val time = mid - intrinsic
                val moneyness = if (isCall) s / k else k / s
                val be = if (isCall) k + mid else k - mid
                val t = dte / 365.0
                // IV comes from the mid price; a null result becomes -1.0 in the contract, and
                // greeks then falls back to the step delta.
                val iv = impliedVol(mid, s, k, t, isCall)
                val g = greeks(s, k, t, iv, isCall)
                // Gives the underlying value moved per unit of premium; for example, delta 0.5, s
                // 10000 and mid 500 give 10.
                val hedgeRatio = if (mid > 0) kotlin.math.abs(g.delta) * s / mid else 0.0
                // Gives time value as a share of mid, annualized by the days left with a floor of
                // one day; for example, mid 100, intrinsic 60 and dte 73 give 0.4 × 5 = 2.0, while
                // -1.0 marks an option with no time value.
                val cover = if (time <= 0) -1.0 else time / mid * (365.0 / maxOf(1, dte))

                // momentum needs an in-the-money call offered below intrinsic, a spread of at most
                // 8%, at least 20 trades and a rising underlying.
                val momentum = isCall && intrinsic > 0 && ask < intrinsic && spreadPct <= 8 && qTran5j >= 20 && uDay > 0
                val endgame = zTot >= 30 && spreadPct <= 8 && value >= 50 && moneyness >= 0.85 && dte >= 7
                // stealth marks an endgame call whose moneyness lies between 0.95 and 1.3
                // inclusive.
                val stealth = isCall && endgame && moneyness in 0.95..1.3

                // The arguments are positional, so their order must match Contract's constructor.
                out.add(Contract(u, opt, isCall, k, s, dte, mid, bid, ask, intrinsic, time, moneyness, be,
                    hedgeRatio, iv?.let { it * 100 } ?: -1.0, g.delta, g.thetaDay, spreadPct, value, qTran5j, oi, cover,
                    momentum, endgame, stealth, uaInsCode, uDay))
            }
        }
        // The fund lookup runs once, for the underlying chosen above, and any failure leaves
        // fundPct null.
        if (ua != null && ua.isNotEmpty() && spot > 0) try {
            val fj = JSONObject(http("$FUND$ua"))
            val pRedTran = fj.getJSONObject("etf").optDouble("pRedTran", 0.0)
            // Gives the premium of spot over pRedTran in percent; for example, spot 11000 and
            // pRedTran 10000 give 10.0.
            if (pRedTran > 0) fundPct = (spot / pRedTran - 1) * 100.0
        } catch (_: Exception) { /* صندوق در دسترس نبود؛ اشکالی ندارد */ }
        return ScanResult(out, uaDayChange, fundPct)
    }
}
