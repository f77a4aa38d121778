/*
 * Gives the tests one way to drive MainActivity under Robolectric. A test starts it against a
 * StandIn server and runs the main looper until a condition holds. It then walks the view tree for
 * visible texts or EditTexts, clicks by label and draws charts offscreen.
 */
package ir.obroren.options

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StandIn

/** Test helpers: the stand-in, the activity as Robolectric starts it, and the texts a person sees. */
object Ui {
    fun idleUntil(timeoutMs: Long = 15000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // HTTP work finishes off the main looper, so the loop alternates draining the looper
            // with short real sleeps. The condition is tried before the deadline check, so a
            // condition that passes right at the deadline still counts.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** MainActivity started against a running stand-in, after its first scan. */
    fun started(stand: StandIn): MainActivity {
        // use() must come first so that the activity's first scan goes to this server.
        stand.use()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { a.all.isNotEmpty() }
        return a
    }

    fun texts(v: View): List<String> = when {
        // isShown is false for a view that is hidden or sits under a hidden parent, so only
        // visible text is collected.
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Unlike texts, edits also collects hidden fields, so the indices count them too.
     */
    fun edits(v: View): List<android.widget.EditText> = when (v) {
        is android.widget.EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { edits(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Lays a chart out at 400×200 and draws it, as the screen would. */
    fun draw(v: View) {
        v.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 400, 200)
        v.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 200, android.graphics.Bitmap.Config.ARGB_8888)))
    }

    fun screen(a: MainActivity) = texts(a.findViewById(android.R.id.content))
    fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

    fun find(root: View, pred: (String) -> Boolean): TextView? = when {
        !root.isShown -> null
        root is TextView -> root.takeIf { pred(root.text.toString()) }
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), pred) }
        else -> null
    }

    fun click(root: View, text: String) {
        // An exact match wins over a prefix, so a longer label that starts with the same text is
        // not clicked by mistake.
        val v = find(root) { it == text } ?: find(root) { it.startsWith(text) } ?: error("no '$text' in ${texts(root)}")
        v.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Menu sheet → an item (and for the tools, the hub → a tool). */
    fun open(a: MainActivity, vararg path: String) {
        click(a.window.decorView, "☰ منو")
        click(dialog(), path[0])
        for (p in path.drop(1)) click(a.window.decorView, p)
    }
}
