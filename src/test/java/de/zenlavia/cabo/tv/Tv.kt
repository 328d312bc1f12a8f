package de.zenlavia.cabo.tv

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.SoundPool
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import de.zenlavia.cabo.core.GameClient
import de.zenlavia.cabo.core.Sounds
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** MainActivity started as its host starts it, with the game server at [server], driven by D-pad keys. */
class Tv(server: String) {
    init {
        // CardFace's endless animations would keep the looper busy forever: frames come every 16 ms.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("server", server))
        .setup()
    val activity: MainActivity get() = controller.get()

    init { idle(200) }

    /** The game client that the activity made. */
    val client get() = AppState::class.java.getDeclaredField("client").apply { isAccessible = true }.get(activity.app) as GameClient
    val state get() = client.state.value

    /** The sounds that were played. */
    val sounds get() = shadowOf(Sounds::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(activity.app.sounds) as SoundPool)

    fun key(name: String) {
        val code = when (name) {
            "up" -> KeyEvent.KEYCODE_DPAD_UP
            "down" -> KeyEvent.KEYCODE_DPAD_DOWN
            "left" -> KeyEvent.KEYCODE_DPAD_LEFT
            "right" -> KeyEvent.KEYCODE_DPAD_RIGHT
            "ok" -> KeyEvent.KEYCODE_DPAD_CENTER
            "back" -> KeyEvent.KEYCODE_BACK
            else -> error("unknown key $name")
        }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        idle(100)
    }

    fun keys(vararg names: String) = names.forEach { key(it) }

    /** Lets the looper's clock run for [ms], then lays the screen out as a drawn frame would. */
    fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        root()?.measureAndLayoutForTest()
    }

    private fun root(v: View = activity.window.decorView): RootForTest? = v as? RootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    /** Lets [ms] of real time pass, so that the server's events arrive and are handled. */
    fun pass(ms: Long) = repeat((ms / 50).toInt()) { Thread.sleep(50); idle(50) }

    /** Waits up to [ms] until [done] holds. */
    fun until(ms: Long = 8_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!done()) { if (System.currentTimeMillis() > end) return false; pass(50) }
        return true
    }

    /** The texts now on screen. */
    fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out.add(it.text) }
            n.children.forEach(::walk)
        }
        root()?.let { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    fun shows(text: String) = texts().any { text in it }

    /** A picture of the screen. */
    fun screen(): Bitmap = activity.window.decorView.let { decor ->
        Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { decor.draw(Canvas(it)) }
    }

    fun shot(file: File) = file.outputStream().use { screen().compress(Bitmap.CompressFormat.PNG, 100, it) }
}
