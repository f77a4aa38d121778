/*
 * Exercises the tool screens reached through the menu and the tools hub. These are the option
 * calculator, the strategy builder with its presets and leg dialog, the candle-replay practice
 * with its guessing mode, the portfolio, and the number parser behind the inputs. Tests find
 * EditTexts by position, click views by their text and read the visible texts, so field order and
 * labels are what they depend on. Charts are only laid out and drawn, which checks that drawing
 * does not throw.
 */
package ir.obroren.options

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    private val stand = StandIn().start()

    @After fun stop() = stand.stop()

    private fun content(a: MainActivity): View = a.findViewById(android.R.id.content)
    private fun has(a: MainActivity, text: String) = Ui.screen(a).any { it.contains(text) }

    @Test fun calculatorPricesFromInputsMarketPriceAndSymbol() {
        val a = Ui.started(stand)
        Ui.open(a, "ابزارها", "ماشین\u200cحساب")
        assertTrue(has(a, "قیمتِ پایه، اعمال و روز را وارد کن."))
        // Six supplies the sixth component that the standard List destructuring lacks. The fields
        // are taken in view order.
        val (symbol, spot, strike, _, _, mp) = Ui.edits(content(a)).let { Six(it) }
        spot.setText("12000"); strike.setText("10000")
        // The expectation assumes the screen uses 30 days and 40% volatility without those values
        // being typed.
        val g = Scanner.bsCalc(12000.0, 10000.0, 30, 40.0, true)
        assertTrue(has(a, a.faInt(a.rial(g[0])) + " ریال"))
        assertTrue(has(a, "نوسانِ استفاده‌شده ۴۰٫۰٪"))
        mp.setText("2500")
        // The fair price stays on the typed volatility; the market price gives the implied one and the gap to it.
        assertTrue(has(a, a.faInt(a.rial(g[0])) + " ریال"))
        assertTrue(has(a, "نوسانِ استفاده‌شده ۴۰٫۰٪"))
        assertTrue(Ui.screen(a).contains(a.fmt1(Scanner.bsIV(2500.0, 12000.0, 10000.0, 30, true)!!) + "٪"))
        // The gap is the market price over the fair one: 2,500 / 2,314.87 − 1 ≈ +8.0%.
        assertTrue(Ui.screen(a).contains(a.signPct((2500 / g[0] - 1) * 100)))
        symbol.setText("ضخود۳۰۰۰")
        // Typing a scanned symbol is expected to fill in the spot and market price from that
        // contract.
        assertEquals("3000", spot.text.toString()); assertEquals("155", mp.text.toString())
        Ui.draw(find(content(a), MainActivity.PayoffChartView::class.java)!!)
    }

    @Test fun strategyPresetsLegsAndSpot() {
        val a = Ui.started(stand)
        Ui.open(a, "ابزارها", "استراتژی\u200cساز")
        assertEquals("20000", Ui.edits(content(a))[0].text.toString())
        assertTrue(has(a, "خرید کال @ ۲۰٬۰۰۰"))
        assertTrue(Ui.screen(a).contains("نامحدود"))
        Ui.draw(find(content(a), MainActivity.MultiPayoffChartView::class.java)!!)
        Ui.click(content(a), "بول\u200cکال\u200cاسپرد")
        assertTrue(has(a, "فروش کال @ ۲۲٬۰۰۰"))
        Ui.click(content(a), "＋ افزودنِ پایه")
        Ui.click(Ui.dialog(), "افزودن")
        assertEquals("قیمتِ اعمال را وارد کن.", ShadowToast.getTextOfLatestToast())
        Ui.edits(Ui.dialog()).let { it[0].setText("24000"); it[2].setText("150") }
        Ui.click(Ui.dialog(), "افزودن")
        assertTrue(has(a, "خرید کال @ ۲۴٬۰۰۰"))
        // click takes the first ✕ in view order, and that is expected to be the row of the 20,000
        // long call.
        Ui.click(content(a), "✕")
        assertTrue(!has(a, "خرید کال @ ۲۰٬۰۰۰"))
        Ui.click(content(a), "لانگ کال")
        Ui.edits(content(a))[0].setText("10000")
        // Below the strike at every price shown, the long call's payoff is flat: no longer unlimited.
        assertTrue(!Ui.screen(a).contains("نامحدود"))
    }

    @Test fun strategyStatsOfBullSpreadAndCoveredCall() {
        val a = Ui.started(stand)
        Ui.open(a, "ابزارها", "استراتژی\u200cساز")
        Ui.click(content(a), "بول\u200cکال\u200cاسپرد")
        // Buy 20,000 call at 1,000, sell 22,000 call at 400: gain 1,400, loss 600, paid 600, breakeven 20,600.
        val s = Ui.screen(a)
        for (v in listOf("۱٬۴۰۰ ر", a.faInt(-600) + " ر", "۶۰۰ ر", "۲۰٬۶۰۰")) assertTrue(v, s.contains(v))
        assertTrue(s.contains("پرداختِ خالص"))
        // Stock at 20,000 and a sold 21,500 call at 600: the price stops at zero, so the loss is 19,400, the gain 2,100.
        Ui.click(content(a), "کاوردکال")
        val c = Ui.screen(a)
        for (v in listOf(a.faInt(-19400) + " ر", "۲٬۱۰۰ ر")) assertTrue(v, c.contains(v))
        assertTrue(!c.contains("نامحدود"))
    }

    @Test fun practiceWithoutContractsShowsItsMessage() {
        stand.stop()
        stand.use()
        // The activity is built directly, because Ui.started would wait for a scan that cannot
        // succeed once the server is stopped. use() still points Scanner at the closed port.
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.idleUntil { has(a, "خطا: ") }
        Ui.open(a, "ابزارها", "تمرین")
        assertTrue(has(a, "داده\u200cای نیست — ابتدا اسکنر را باز کن."))
    }

    @Test fun practiceReplaysPlaysToTheEndAndGuesses() {
        val a = Ui.started(stand)
        Ui.open(a, "ابزارها", "تمرین")
        Ui.idleUntil { has(a, "کندل\u200cبه\u200cکندل جلو ببر") }
        Ui.draw(find(content(a), MainActivity.ReplayChartView::class.java)!!)
        Ui.click(content(a), "▶")
        assertTrue(Ui.screen(a).contains("⏸"))
        // Ten seconds of main-looper time let the replay run to its end, after which the button
        // shows play again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(Ui.screen(a).contains("▶"))
        Ui.click(content(a), "شستا")
        Ui.idleUntil { has(a, "دادهٔ کافی نیست — نمادِ دیگری بزن") }
        Ui.click(content(a), "ناشناخته")
        Ui.idleUntil { Ui.screen(a).contains("▲") }
        // In guessing mode the symbol is hidden behind question marks until a guess is made.
        assertTrue(Ui.screen(a).contains("؟؟؟"))
        Ui.click(content(a), "▲")
        // From the last shown close to the last of the 8 hidden ones, اهرم's sample rises and خودرو's falls.
        val up = Ui.screen(a).contains("اهرم")
        assertTrue(has(a, if (up) "✔ درست حدس زدی" else "✘ اشتباه بود"))
    }

    @Test fun practiceDropsAStaleLoadAndGivesUpOffline() {
        val a = Ui.started(stand)
        Ui.open(a, "ابزارها", "تمرین")
        Ui.idleUntil { has(a, "کندل\u200cبه\u200cکندل جلو ببر") }
        // خودرو's closes are still on their way when the guessing mode opens, and come back empty.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { held ->
            System.setProperty("obroren.base", "http://127.0.0.1:${held.localPort}")
            // The one-slot loopback socket accepts but never answers, which holds the خودرو load
            // open. The 5-second timeout makes accept fail instead of hanging if no connection
            // arrives.
            held.soTimeout = 5000
            Ui.click(content(a), "خودرو")
            held.accept().use {
                // Scanner is pointed back at the StandIn server before guessing mode loads, so
                // only the held request is stale.
                stand.use()
                Ui.click(content(a), "ناشناخته")
                Ui.idleUntil { Ui.screen(a).contains("▲") }
            }
        }
        // Leaving the block closes the held connection and fails the old load. The sleep and idle
        // let its result reach the main thread, where it must not replace the guess prompt.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(has(a, "ادامه صعودی است یا نزولی؟"))
        // Offline, every symbol is tried once and the screen says so.
        stand.stop()
        Ui.click(content(a), "نمادِ تصادفی")
        Ui.idleUntil { has(a, "دادهٔ کافی نیست") }
    }

    @Test fun portfolioAddsRefusesListsAndRemoves() {
        val a = Ui.started(stand)
        Ui.open(a, "ابزارها", "پرتفوی")
        assertTrue(has(a, "موقعیتی نیست"))
        Ui.click(content(a), "＋ افزودنِ موقعیت")
        // With every field empty, the symbol is the first thing checked.
        assertEquals("نماد را وارد کن.", ShadowToast.getTextOfLatestToast())
        fun add(sym: String, qty: String, entry: String) {
            Ui.edits(content(a)).let { it[0].setText(sym); it[1].setText(qty); it[2].setText(entry) }
            Ui.click(content(a), "＋ افزودنِ موقعیت")
        }
        add("ضهرم۲۰۰۰", "0", "900")
        assertEquals("تعداد باید مثبت باشد.", ShadowToast.getTextOfLatestToast())
        add("ضهرم۲۰۰۰", "10", "900")
        add("ضفلز۱۰۰۰", "2", "50")
        val s = Ui.screen(a)
        // The profit is 10 × (1,020 − 900) = +1,200, using ضهرم۲۰۰۰'s scanned price. ضفلز۱۰۰۰ is
        // not in the scan, so its row shows dashes.
        assertTrue(s.any { it.contains("فعلی ۱٬۰۲۰  ·  سود/زیان +۱٬۲۰۰ ر") })
        assertTrue(s.any { it.contains("فعلی —  ·  سود/زیان —") })
        // The expected total equals the priced position's profit alone.
        assertTrue(s.contains("+۱٬۲۰۰ ریال"))
        Ui.click(content(a), "✕")
        assertTrue(!has(a, "ضهرم۲۰۰۰"))
        // Removal is saved at once: the portfolio array in the obroren preferences keeps only the
        // other position.
        val saved = JSONArray(a.getSharedPreferences("obroren", Context.MODE_PRIVATE).getString("portfolio", null))
        assertEquals("ضفلز۱۰۰۰", saved.getJSONObject(0).getString("sym"))
        assertEquals(1, saved.length())
    }

    @Test fun etNumReadsWhatFmt1AndFaIntWrite() {
        val a = Ui.started(stand)
        // Each value is written by the app's own formatter and parsed back, so Persian digits,
        // separators and the sign must survive the round trip. Empty text reads as 0.
        fun num(s: String) = a.etNum(EditText(a).apply { setText(s) })
        assertEquals(16.6, num(a.fmt1(16.6)), 1e-9)
        assertEquals(1234567.0, num(a.faInt(1234567)), 1e-9)
        assertEquals(-1000.0, num(a.faInt(-1000)), 1e-9)
        assertEquals(1250.5, num("1,250.5"), 1e-9)
        assertEquals(0.0, num(""), 0.0)
    }

    private class Six(l: List<EditText>) {
        val e = l
        operator fun component1() = e[0]; operator fun component2() = e[1]; operator fun component3() = e[2]
        operator fun component4() = e[3]; operator fun component5() = e[4]; operator fun component6() = e[5]
    }

    /**
     * Searches depth-first and returns the first match in child order, so when there are several
     * charts the first one wins.
     */
    private fun find(v: View, c: Class<*>): View? = if (c.isInstance(v)) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), c) } }
}
