/*
 * Feeds Sounds a series of states and reads, from the shadowed SoundPool, which cues played at
 * each step. The first state and waiting states play nothing. The turn cue plays where the asserts
 * mark seat 0's turn beginning, cabo plays when seat 1 calls it, and round plays once on entering
 * roundEnd. toggle silences play and stores the choice in the cabo preferences, and a new Sounds
 * reads it back.
 */
package de.zenlavia.cabo.core

import android.content.Context
import android.media.SoundPool
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SoundsTest {
    @Test fun followPlaysEachCueOnceAndToggleSilencesAndPersists() {
        val ctx = RuntimeEnvironment.getApplication()
        val sounds = Sounds(ctx, true)
        // pool is private, so reflection fetches it for its shadow, which records the resources
        // played.
        val pool = shadowOf(Sounds::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(sounds) as SoundPool)
        // Applies one state and returns the cues it played, clearing the record for the next step.
        fun step(phase: String, turn: Int, cabo: Int = -1, waiting: Boolean = false): List<String> {
            sounds.follow(GameState.from(JSONObject(stateJson(phase, turn, "cabo" to cabo, "waiting" to waiting))))
            return listOf("turn" to R.raw.snd_turn, "cabo" to R.raw.snd_cabo, "round" to R.raw.snd_round)
                .filter { pool.wasResourcePlayed(it.second) }.map { it.first }.also { pool.clearPlayed() }
        }
        assertEquals(listOf<String>(), step("draw", 1))
        assertEquals(listOf<String>(), step("draw", 1, waiting = true))
        // The turn passes to seat 0 here, yet no cue is expected.
        assertEquals(listOf<String>(), step("draw", 0, cabo = 0))
        assertEquals(listOf<String>(), step("draw", 1, cabo = 0))
        assertEquals(listOf("turn"), step("draw", 0, cabo = 0))
        assertEquals(listOf<String>(), step("decide", 0))
        // Seat 1 calling cabo plays cabo, not turn.
        assertEquals(listOf("cabo"), step("draw", 1, cabo = 1))
        assertEquals(listOf("turn"), step("draw", 0, cabo = 1))
        assertEquals(listOf("round"), step("roundEnd", 1, cabo = 1))
        // A second roundEnd plays nothing; round sounds only on the change.
        assertEquals(listOf<String>(), step("roundEnd", 0, cabo = 1))
        sounds.toggle()
        assertFalse(sounds.enabled)
        assertFalse(ctx.getSharedPreferences("cabo", Context.MODE_PRIVATE).getBoolean("sound", true))
        assertEquals(listOf<String>(), step("draw", 1))
        assertEquals(listOf<String>(), step("draw", 0, cabo = 1))
        // A new Sounds reads the stored false even though it is passed true.
        assertFalse(Sounds(ctx, true).apply { release() }.enabled)
        sounds.toggle()
        assertTrue(ctx.getSharedPreferences("cabo", Context.MODE_PRIVATE).getBoolean("sound", false))
        sounds.release()
    }
}
