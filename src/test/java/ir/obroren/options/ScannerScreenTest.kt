/*
 * Drives MainActivity under Robolectric against a StandIn server and checks what the scanner
 * screen shows: its chips, its refresh button, the link to the calculator, the dashboard and the
 * market map. Each test starts through Ui.started, which waits for the first scan. Assertions read
 * the visible texts through Ui.screen, so they depend on view order and visibility.
 */
package ir.obroren.options

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class ScannerScreenTest {
    private val stand = StandIn().start()

    @After fun stop() = stand.stop()

    @Test fun startShowsTheSampleContracts() {
        val a = Ui.started(stand)
        val s = Ui.screen(a)
        assertTrue(s.any { it.startsWith("ضهرم۲۰۰۰ · کال · اعمال ۲۰٬۰۰۰") })
        // These are the same day change and bubble that ScannerTest reads as 2.564 and 2.041,
        // rounded here to one decimal.
        assertTrue(s.contains("اهرم: تغییرِ روز +۲٫۶٪  ·  حباب +۲٫۰٪"))
    }

    @Test fun chainIsOrderedByTradedValueAndChipsGateIt() {
        val a = Ui.started(stand)
        // Chain headers are picked out by the double space before a signed percent. The summary
        // line ends the same way, so it is excluded by its prefix.
        val heads = Ui.screen(a).filter { it.contains("  ") && it.endsWith("٪") && !it.startsWith("اهرم:") }
        assertEquals(listOf("اهرم  +۲٫۶٪", "خودرو  -۳٫۲٪", "شستا  +۰٫۰٪"), heads)
        // The sample's rows with no bid, no strike or no symbol are skipped.
        assertEquals(8, a.all.size)
        Ui.click(a.window.decorView, "مومنتوم")
        assertEquals(listOf("ضهرم۱۶۰۰"), a.gatedAll.map { it.sym })
        // ScannerTest shows that ضهرم۲۰۰۰ carries the stealth flag but not the momentum flag,
        // which matches where it drops out and where it returns.
        assertTrue(Ui.screen(a).none { it.startsWith("ضهرم۲۰۰۰") })
        Ui.click(a.window.decorView, "پنهان")
        assertEquals(listOf("ضهرم۲۰۰۰"), a.gatedAll.map { it.sym })
        Ui.click(a.window.decorView, "همه")
        assertEquals(a.all, a.gatedAll)
    }

    @Test fun failedRefreshShowsTheErrorAndKeepsTheList() {
        val a = Ui.started(stand)
        // stop(0) closes the listener, so the refresh request fails, yet the 8 contracts from the
        // first scan must stay.
        stand.stop()
        Ui.click(a.window.decorView, "↻")
        Ui.idleUntil { Ui.screen(a).any { it.startsWith("خطا: ") } }
        assertEquals(8, a.all.size)
        assertTrue(Ui.screen(a).any { it.startsWith("ضهرم۲۰۰۰") })
    }

    @Test fun tappingAContractOpensTheCalculatorWithIt() {
        val a = Ui.started(stand)
        Ui.click(a.window.decorView, "طخود۳۰۰۰")
        val s = Ui.screen(a)
        assertTrue(s.contains("ماشین\u200cحساب"))
        assertTrue(s.any { it.startsWith("اختیار فروش  ·  نوسانِ استفاده‌شده") })
        a.onBackPressed()
        assertTrue(Ui.screen(a).contains("اسکنرِ اختیار معامله"))
    }

    @Test fun dashboardSortsByAnnualPremiumAndDayMove() {
        val a = Ui.started(stand)
        Ui.open(a, "داشبورد")
        val s = Ui.screen(a)
        val cheap = s.filter { it.contains(" (") && it.endsWith(")") }
        // Lowest annualised time premium first; the deep call with no time value is left out.
        assertEquals("ضخود۳۰۰۰ (خودرو)", cheap.first())
        assertTrue(cheap.none { it.startsWith("ضهرم۱۶۰۰") })
        val movers = s.subList(s.indexOf("بیشترین تغییرِ امروز") + 1, s.size)
        assertEquals(listOf("خودرو", "-۳٫۲٪", "اهرم", "+۲٫۶٪", "شستا", "+۰٫۰٪"), movers)
    }

    @Test fun mapTilesGoByTradedValueColouredBySign() {
        val a = Ui.started(stand)
        Ui.open(a, "نقشهٔ بازار")
        val tiles = Ui.screen(a).filter { it.contains("\nارزشِ معاملات") }
        assertEquals(listOf("اهرم", "خودرو", "شستا"), tiles.map { it.substringBefore("  ") })
        val red = Ui.find(a.window.decorView) { it.startsWith("خودرو  ") }!!
        // خودرو is the only header with a negative day change (-3.2%), so its tile background is
        // expected to be cRed.
        assertEquals(a.cRed(), (red.background as android.graphics.drawable.GradientDrawable).color!!.defaultColor)
    }
}
