/*
 * Calls Scanner's network and pricing functions directly, with no Android involved, against a
 * StandIn server that use() points Scanner at. It checks the parsed results against the sample
 * data. The backend tests rely on StandIn keeping its in-memory state for the life of one
 * instance, so anything added earlier in a test is seen by later calls in it. The last test stops
 * the server first and checks each function's fallback.
 */
package ir.obroren.options

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StandIn

/** Scanner's calls against the stand-in in stubs/, grouped by server, then with the servers down. */
class ScannerTest {
    private val stand = StandIn().start().use()

    @After fun stop() = stand.stop()

    @Test fun tsetmcScanAndDailyCloses() {
        val r = Scanner.scan()
        assertEquals(2.564, r.ahromChg!!, 1e-3)
        assertEquals(2.041, r.ahromBubble!!, 1e-3)
        val c = r.contracts.first { it.sym == "ضهرم۲۰۰۰" }
        assertEquals(1020.0, c.price, 0.0)
        assertTrue(c.endgame && c.stealth && !c.momentum)
        val h = Scanner.history("AHROM1")
        assertEquals(30, h.size)
        // StandIn sends closes newest first, yet the expected list runs oldest first: 17,000 heads
        // the 30, and a count of 2 keeps the last two.
        assertEquals(listOf(19876.0, 20205.0), Scanner.history("AHROM1", 2))
        assertEquals(17000.0, h.first(), 0.0)
        assertEquals(emptyList<Double>(), Scanner.history(""))
    }

    @Test fun backendNotificationsAndPoll() {
        stand.addNotif("d2", "x", "y")
        val a = stand.addNotif("d1", "سلام", "متن")
        val b = stand.addNotif("d1", "دو", "متن ۲")
        // Notifications are stored per device, so d2's is left out. Ids come from one counter, so
        // b is above a, and polling after a returns only b.
        assertEquals(listOf(a, b), Scanner.fetchNotifications("d1").map { it.id })
        assertEquals(listOf("دو"), Scanner.pollNotifications(a, "d1")!!.map { it.title })
        // Polling after the newest id gives an empty list, not null. Null is reserved for a failed
        // call, as the last test shows.
        assertEquals(emptyList<Notif>(), Scanner.pollNotifications(b, "d1"))
    }

    @Test fun backendSignalsAndPaidAccess() {
        val s = Scanner.fetchSignals("d1")
        assertEquals(17.3, s[0].pnl, 0.0)
        assertTrue(s[1].pnl.isNaN())
        assertEquals("1405/09/20", s[1].openAt)
        assertFalse(Scanner.signalAccess("d1"))
        // The request is recorded with its label and answered pending, because d1 has no grant
        // yet.
        assertEquals("pending", Scanner.requestAccess("d1", "ویژه"))
        assertEquals(listOf("d1" to "ویژه"), stand.accessRequests)
        stand.grantSignals("d1")
        assertTrue(Scanner.signalAccess("d1"))
        assertFalse(Scanner.signalAccess("d2"))
    }

    @Test fun backendAlertsAndFcm() {
        val id = Scanner.alertAdd("d1", "price", "ضهرم۲۰۰۰", "اهرم", 1, 2, 1200.7)!!
        val opp = Scanner.alertOpp("d1")!!
        val l = Scanner.alertList("d1")
        assertEquals(listOf(AlertItem(id, "price", "ضهرم۲۰۰۰", "اهرم", 1, 2, 1200.7), AlertItem(opp, "opp", "", "", 0, 0, 0.0)), l)
        // StandIn answers ok false for a price alert with no symbol, and alertAdd is expected to
        // turn that into null.
        assertNull(Scanner.alertAdd("d1", "price", "", "", 1, 2, 5.0))
        assertTrue(Scanner.alertDel("d1", id))
        // The second delete finds nothing to remove, so it returns false.
        assertFalse(Scanner.alertDel("d1", id))
        assertEquals(listOf(opp), Scanner.alertList("d1").map { it.id })
        assertTrue(Scanner.registerFcm("d1", "tok-1"))
        // A blank token is refused and not stored, which is why fcmTokens holds only d1.
        assertFalse(Scanner.registerFcm("d2", "  "))
        assertEquals(mapOf("d1" to "tok-1"), stand.fcmTokens)
    }

    @Test fun backendNoteFlowAndWeekly() {
        // StandIn reads regimeNote on each request, so setting it here changes the very next
        // answer.
        stand.regimeNote = "نوسانِ بالا"
        assertEquals("نوسانِ بالا", Scanner.regimeNote())
        val f = Scanner.moneyFlow(2).associateBy { it.under }
        // With n = 2, StandIn sums the last two days' net to 20, averages their power to 1.05 and
        // counts one inflow day out of 2. Power is rounded to two places first, because a mean of
        // doubles need not come out exact.
        assertEquals(MoneyFlow("اهرم", 20.0, 1.05, 1, 2), f["اهرم"]!!.copy(power = Math.round(f["اهرم"]!!.power * 100) / 100.0))
        assertEquals(3, Scanner.moneyFlow().first().days)
        val (at, sections) = Scanner.weekly()
        assertEquals(1765000000L, at)
        assertEquals(listOf("جمع‌بندیِ هفته", "هفتهٔ پیش رو"), sections.map { it.title })
    }

    @Test fun tgjuRatesAndHistory() {
        val fx = Scanner.tgjuFx()!!
        // StandIn writes rates as grouped text such as 1,024,500, so these numbers check that the
        // separators are read back.
        assertEquals(Fx(1024500, 1.2), fx.dollar)
        assertEquals(98650000L, fx.gold18.price)
        assertEquals(1085000000L, fx.coin.price)
        assertEquals(listOf(98650000.0, 4210.5, 1085000000.0), Scanner.goldQuotes().map { it.price })
        // The zero-priced dirham is dropped; the list keeps its order.
        assertEquals(listOf("دلار آمریکا", "یورو"), Scanner.dollarQuotes().map { it.label })
        assertEquals(Quote("شاخصِ کلِ بورس", 3125400.0, -1.1, 3160000.0, 3120000.0), Scanner.bourseIndex())
        // The history rows also arrive newest first and are expected oldest first.
        assertEquals(listOf(1011000.0, 1015500.0, 1020000.0, 1024500.0), Scanner.tgjuHistory("price_dollar_rl"))
        assertEquals(listOf(1020000.0, 1024500.0), Scanner.tgjuHistory("price_dollar_rl", 2))
        // With the site down, the last rates are kept.
        stand.stop()
        assertEquals(2, Scanner.dollarQuotes().size)
    }

    @Test fun newsDropsRepeatsRecapsAndShortTitles() {
        assertEquals(listOf("بانک مرکزی نرخ سود را ثابت نگه داشت", "«بورس» در مسیرِ رشد & رکوردِ تازه",
            "خودروسازان زیانِ انباشته را کم کردند"), Scanner.news().map { it.title })
        assertEquals("https://donya-e-eqtesad.com/news/1", Scanner.news(1).single().link)
    }

    @Test fun blackScholesKnownValues() {
        val g = Scanner.bsCalc(12000.0, 10000.0, 30, 40.0, true)
        assertEquals(2314.87, g[0], 0.05)
        assertEquals(0.97209, g[1], 1e-4)
        assertEquals(4.6568e-5, g[2], 1e-8)
        assertEquals(2.2046, g[4], 1e-3)
        assertEquals(15.338, Scanner.bsCalc(12000.0, 10000.0, 30, 40.0, false)[0], 0.05)
        // With zero days, the expected result is the intrinsic value of 2,000, a delta of 1 and
        // zeros in the other four slots.
        assertEquals(doubleArrayOf(2000.0, 1.0, 0.0, 0.0, 0.0, 0.0).toList(), Scanner.bsCalc(12000.0, 10000.0, 0, 40.0, true).toList())
        // An at-the-money price of 1,017.063 is expected to invert back to 30% volatility.
        assertEquals(30.0, Scanner.bsIV(1017.063, 20000.0, 20000.0, 30, true)!!, 1e-3)
        // 1,500 is below the 2,000 intrinsic value, a price that no volatility can produce, so no
        // answer is given.
        assertNull(Scanner.bsIV(1500.0, 12000.0, 10000.0, 30, true))
        val c = Contract("اهرم", "ض", true, 10000.0, 11000.0, 0, 1000.0, 0.0, 0.0, 1000.0, 0.0, 1.1, 11000.0, 0.0,
            -1.0, 1.0, 0.0, 0.0, 0.0, 0, 0, -1.0, false, false, false, "", 0.0)
        // The expected values equal intrinsic value against a 10,000 strike: 11,500 gives 1,500,
        // and 9,000 gives 0.
        assertEquals(1500.0, Scanner.repriceAt(c, 11500.0), 0.0)
        assertEquals(0.0, Scanner.repriceAt(c, 9000.0), 0.0)
    }

    @Test fun serversDownGiveTheDocumentedFallbacks() {
        stand.stop()
        // fetchNotifications, fetchSignals and scan are expected to throw. Every other call here
        // returns a fallback instead.
        assertTrue(runCatching { Scanner.fetchNotifications("d1") }.isFailure)
        assertTrue(runCatching { Scanner.fetchSignals("d1") }.isFailure)
        assertTrue(runCatching { Scanner.scan() }.isFailure)
        assertNull(Scanner.pollNotifications(0, "d1"))
        assertFalse(Scanner.signalAccess("d1"))
        assertEquals("network", Scanner.requestAccess("d1"))
        assertNull(Scanner.alertAdd("d1", "price", "x", "", 0, 0, 1.0))
        assertNull(Scanner.alertOpp("d1"))
        assertFalse(Scanner.alertDel("d1", "a1"))
        assertEquals(emptyList<AlertItem>(), Scanner.alertList("d1"))
        assertFalse(Scanner.registerFcm("d1", "t"))
        assertNull(Scanner.tgjuFx())
        assertEquals("", Scanner.regimeNote())
        assertEquals(emptyList<MoneyFlow>(), Scanner.moneyFlow())
        assertEquals(0L to emptyList<WeeklySection>(), Scanner.weekly())
        assertEquals(emptyList<NewsItem>(), Scanner.news())
        assertEquals(emptyList<Double>(), Scanner.tgjuHistory("price_dollar_rl"))
        assertEquals(emptyList<Double>(), Scanner.history("AHROM1"))
    }
}
