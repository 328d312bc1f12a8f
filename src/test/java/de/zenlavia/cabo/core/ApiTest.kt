/*
 * Runs Api calls against a local Fake server. The handler records each request body in bodies and
 * answers with the next status and text queued in answers. Every test must therefore queue one
 * answer per request, in call order. fails turns a thrown error into its message, so the tests can
 * compare the text Api raises.
 */
package de.zenlavia.cabo.core

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val answers = ArrayDeque<Pair<Int, String>>()
    private val bodies = mutableListOf<String>()
    private val fake = Fake { ex -> bodies += ex.body(); answers.removeFirst().let { (c, t) -> ex.reply(c, t) } }
    private val api = Api(fake.url)

    @After fun stop() = fake.stop()

    /**
     * Null when the call succeeds; otherwise the exception's message.
     */
    private fun fails(f: suspend () -> Any?) = runCatching { runBlocking { f() } }.exceptionOrNull()?.message

    @Test fun streamSplitsEventsAndRefusesNon2xx() {
        // Expected: two data lines join with a newline and lose their outer spaces. A named event
        // with no data is dropped, and a blank line resets the name to message. Comment and id
        // lines are skipped. The last block has no closing blank line, so it is never delivered.
        answers += 200 to "event: state\ndata: a\ndata:  b \n\nevent: peek\n\ndata: c\n\n: ping\nid: 7\ndata: d\n\nevent: x\ndata: tail\n"
        val got = mutableListOf<Pair<String, String>>()
        runBlocking { api.stream("R", "T") { n, d -> got += n to d } }
        assertEquals(listOf("state" to "a\nb", "message" to "c", "message" to "d"), got)
        answers += 404 to "nope"
        // A 404 raises HTTP 404 before any event reaches the handler.
        assertEquals("HTTP 404", fails { api.stream("R", "T") { _, _ -> fail() } })
    }

    @Test fun errorRepliesBecomeTheServerTextOrHttpCode() {
        answers += 200 to """{"room":"AB12","token":"tk"}"""
        // Seat takes room and token from the reply; seat is absent there and comes out as 0.
        assertEquals(Api.Seat("AB12", "tk", 0), runBlocking { api.join("", "", "Ann", "normal") })
        answers += 404 to "  Raum XY gibt es nicht.\n"
        // The error text is trimmed and becomes the message.
        assertEquals("Raum XY gibt es nicht.", fails { api.join("XY", "", "") })
        answers += 500 to ""
        // An empty error body falls back to HTTP plus the code.
        assertEquals("HTTP 500", fails { api.join("", "", "") })
        answers += 200 to "ok"
        assertEquals("ok", runBlocking { api.action("R", "T") { it.put("type", "skip") } })
        // room and token come first, then the fields the lambda adds; the string comparison makes
        // key order part of the check.
        assertEquals("""{"room":"R","token":"T","type":"skip"}""", bodies.last())
        answers += 409 to "Nicht dran."
        // Unlike join, a refused action gives null instead of throwing.
        assertNull(runBlocking { api.action("R", "T") { it.put("type", "cabo") } })
    }
}
