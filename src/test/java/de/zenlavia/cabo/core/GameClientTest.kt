/*
 * Drives GameClient against a fake server. /api/join logs room|token|bot and replies from the
 * answers queue. /api/stream sends one setup state on the first connection; later connections get
 * an error event, then a draw state, and each stream then ends. Other events are injected straight
 * into the client with feed. Client work runs on Dispatchers.Main, the Robolectric main looper, so
 * timers move only when idle advances its clock, and waitFor keeps the looper running.
 */
package de.zenlavia.cabo.core

import android.content.Context
import kotlinx.coroutines.*
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GameClientTest {
    private val joins = mutableListOf<String>()
    private val answers = ArrayDeque<Pair<Int, String>>()
    private val streams = mutableListOf<String>()
    private val fake = Fake { ex ->
        when (ex.requestURI.path) {
            "/api/join" -> {
                val b = JSONObject(ex.body())
                // Locked because Fake runs handlers on a thread pool.
                synchronized(joins) { joins += "${b["room"]}|${b["token"]}|${b["bot"]}" }
                answers.removeFirst().let { (code, text) -> ex.reply(code, text) }
            }
            "/api/stream" -> {
                // n is 1 for the first stream connection only.
                val n = synchronized(streams) { streams += ex.requestURI.query; streams.size }
                ex.reply(200, if (n == 1) "event: state\ndata: ${stateJson("setup")}\n\n"
                    else "event: error\ndata: {\"message\":\"Nope\"}\n\nevent: state\ndata: ${stateJson("draw")}\n\n")
            }
            else -> ex.reply(200)
        }
    }
    private val ctx = RuntimeEnvironment.getApplication()
    private val prefs = ctx.getSharedPreferences("cabo", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failing child from cancelling the rest; the scope is cancelled in
     * stop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val client = GameClient(ctx, fake.url)

    @After fun stop() { scope.cancel(); fake.stop() }

    /**
     * A successful join reply for seat 1 with token t-<room>.
     */
    private fun seat(room: String) = 200 to JSONObject().put("room", room).put("token", "t-$room").put("seat", 1).toString()
    /**
     * Null on success, otherwise the error message.
     */
    private fun join(room: String, bot: String = "") =
        runCatching { runBlocking { client.join(scope, room, "", bot) } }.exceptionOrNull()?.message
    private fun state(phase: String) = client.feed("state", stateJson(phase))

    @Test fun joinTriesRoomsInOrderAndSavesTheSeat() {
        // A token saved for room WANT before any join.
        prefs.edit().putString("token_WANT", "t-want").commit()
        answers += seat("OLD1")
        // No room is saved yet, so the join goes out with empty room and token, and the reply's
        // room and token are stored.
        assertNull(join(""))
        assertEquals("OLD1", prefs.getString("room", null)); assertEquals("t-OLD1", prefs.getString("token_OLD1", null))
        answers += 404 to "Raum WANT gibt es nicht."
        // The stored token_WANT is sent with room WANT; the refusal text becomes the error.
        assertEquals("Raum WANT gibt es nicht.", join("WANT"))
        answers += seat("BOT1")
        // A bot join sends no room but the last saved token, t-OLD1.
        assertNull(join("", "normal"))
        assertEquals("BOT1", prefs.getString("room", null))
        answers += 410 to "weg"; answers += 500 to "voll"
        // The saved room BOT1 is tried first; after its 410 a blank join follows, and the text of
        // that 500 is the error.
        assertEquals("voll", join(""))
        // A failed join leaves the saved room unchanged.
        assertEquals("BOT1", prefs.getString("room", null))
        assertEquals(listOf("||", "WANT|t-want|", "|t-OLD1|normal", "BOT1|t-BOT1|", "||"), joins)
    }

    /**
     * keepArmed survives a repeated decide but is dropped by any other phase, and arming during
     * draw is cleared by the next state. powerArmed survives swapA into swapB but not into spy.
     * usePowerFromDecide arms power when a power phase follows, even after a repeated decide, but
     * a draw in between cancels it.
     */
    @Test fun armingFollowsThePhases() {
        state("decide"); client.armKeep()
        state("decide"); assertTrue(client.keepArmed.value)
        state("mustSwap"); assertFalse(client.keepArmed.value)
        state("draw"); client.armKeep(); client.armPower()
        state("draw"); assertFalse(client.keepArmed.value); assertFalse(client.powerArmed.value)
        state("swapA"); client.armPower()
        state("swapB"); assertTrue(client.powerArmed.value)
        state("spy"); assertFalse(client.powerArmed.value)
        // Entering a power phase from decide does not arm power by itself.
        state("decide"); state("peek"); assertFalse(client.powerArmed.value)
        state("decide"); client.usePowerFromDecide(scope); state("draw"); state("decide"); state("peek")
        assertFalse(client.powerArmed.value)
        state("decide"); client.usePowerFromDecide(scope); state("decide"); state("swapA")
        assertTrue(client.powerArmed.value)
    }

    /**
     * revealed maps card id to value. A peek without refs or without a value is ignored. ttl 3
     * hides the card after 3,000 ms, and ttl 0 without hold hides it after 6,000 ms. hold keeps a
     * card past 60 s until putBack.
     */
    @Test fun revealsAreHeldUntilPutBackOrHiddenAfterTtl() {
        state("looking")
        fun peek(id: Int, ttl: Int, hold: Boolean) = client.feed("peek",
            """{"cards":[{"id":$id,"val":$id}],"refs":[{"owner":0,"slot":0}],"ttl":$ttl,"hold":$hold}""")
        peek(1, 0, true); peek(2, 3, false); peek(3, 0, false)
        client.feed("peek", """{"cards":[{"id":4,"val":4}],"refs":[]}""")
        client.feed("peek", """{"cards":[{"id":5}],"refs":[{"owner":0,"slot":0}]}""")
        assertEquals(mapOf(1 to 1, 2 to 2, 3 to 3), client.revealed.value)
        // idle moves the looper clock, so 2,999 ms is just short of the 3 s ttl.
        idle(2_999); assertEquals(setOf(1, 2, 3), client.revealed.value.keys)
        idle(1); assertEquals(setOf(1, 3), client.revealed.value.keys)
        idle(2_999); assertEquals(setOf(1, 3), client.revealed.value.keys)
        // The card with ttl 0 and no hold goes at 6,000 ms in total.
        idle(1); assertEquals(setOf(1), client.revealed.value.keys)
        idle(60_000); assertEquals(setOf(1), client.revealed.value.keys)
        // putBack drops the held card too.
        client.putBack(scope); assertTrue(client.revealed.value.isEmpty())
    }

    /**
     * After a stream ends, the client reconnects with the same room and token exactly 1,000 ms
     * later on the looper clock.
     */
    @Test fun anEndedStreamIsReconnectedAfterOneSecond() {
        answers += seat("ROOM")
        assertNull(join(""))
        // The first stream delivered setup and then closed.
        assertTrue(waitFor { client.state.value?.phase == "setup" && !client.connected.value })
        // The real sleep lets any pending I/O settle, so only the looper clock is holding back the
        // reconnect.
        idle(999); Thread.sleep(300); idle()
        assertEquals(1, streams.size); assertNull(client.error.value)
        // The last millisecond releases the reconnect.
        idle(1)
        assertTrue(waitFor { client.state.value?.phase == "draw" })
        // The error event's message is kept, while the state that follows still applies.
        assertEquals("Nope", client.error.value)
        assertEquals(listOf("room=ROOM&token=t-ROOM", "room=ROOM&token=t-ROOM"), streams)
    }
}
