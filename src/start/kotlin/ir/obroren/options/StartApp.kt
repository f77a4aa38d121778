package ir.obroren.options

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandIn

/**
 * The app's start under Robolectric, against the stand-in in stubs/: creates and resumes MainActivity,
 * waits for the scan and prints the texts that its screen shows. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        val stand = StandIn().start().use()
        try {
            val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val end = System.currentTimeMillis() + 20000
            do { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
            while (a.all.isEmpty() && System.currentTimeMillis() < end)
            println("---- " + a.title)
            texts(a.window.decorView).forEach { println(it) }
        } finally { stand.stop() }
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> if (v.isShown) listOf(v.text.toString()) else emptyList()
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
