package de.zenlavia.cabo.core

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.SoundPool
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Sound cues played through SoundPool; each is loaded from res/raw if present.
 * LAND, TURN (own turn starts), CABO (someone called CABO), ROUND_END.
 */
class Sounds(context: Context, defaultOn: Boolean) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("cabo", Context.MODE_PRIVATE)

    /** Persisted; defaults to the given setting until the user toggles. */
    var enabled by mutableStateOf(prefs.getBoolean(KEY, defaultOn))
        private set

    fun toggle() {
        enabled = !enabled
        // Saved asynchronously; the in-memory state changes first so the UI updates immediately.
        prefs.edit().putBoolean(KEY, enabled).apply()
    }

    /**
     * At most three cues overlap; further plays evict older streams.
     */
    private val pool = SoundPool.Builder()
        .setMaxStreams(3)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()

    private val ids: Map<Cue, Int> = buildMap {
        for ((cue, name) in NAMES) {
            val res = app.resources.getIdentifier(name, "raw", app.packageName)
            // A missing raw resource yields id 0 and is skipped, so play silently does nothing for
            // that cue.
            if (res != 0) put(cue, pool.load(app, res, 1))
        }
    }

    fun play(cue: Cue) {
        if (!enabled) return
        ids[cue]?.let { pool.play(it, 1f, 1f, 1, 0, 1f) }
    }

    /** Follows the state, ordered so the right sound fires exactly once. */
    private var prevTurn = -1
    private var prevCabo = -1
    private var prevOver = false
    private var started = false

    fun follow(s: GameState) {
        // Waiting resets started, so the first state after waiting only records values and plays
        // nothing.
        if (s.waiting) { started = false; return }
        if (started) {
            // TURN fires only when the turn index changes while it is mine, never after the round
            // is over.
            if (s.myTurn && s.turn != prevTurn && !s.over) play(Cue.TURN)
            // CABO fires on the transition from no caller (negative) to a caller index.
            if (s.cabo >= 0 && prevCabo < 0) play(Cue.CABO)
            if (s.over && !prevOver) play(Cue.ROUND_END)
        }
        started = true
        // Previous values are stored after the checks so each change is compared against the last
        // state once.
        prevTurn = s.turn; prevCabo = s.cabo; prevOver = s.over
    }

    fun release() = pool.release()

    private companion object {
        /** Pref key for the sound toggle. */
        const val KEY = "sound"
        val NAMES = mapOf(
            Cue.LAND to "snd_land",
            Cue.TURN to "snd_turn",
            Cue.CABO to "snd_cabo",
            Cue.ROUND_END to "snd_round"
        )
    }
}
