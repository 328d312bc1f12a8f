package de.zenlavia.cabo.core

import android.os.Looper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** A tiny HTTP server on 127.0.0.1 whose [handle] answers every request. */
class Fake(handle: (HttpExchange) -> Unit) {
    /**
     * Port 0 takes a free port, which url reads back afterwards.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Handler errors are swallowed and the exchange is always closed, so a failing handler
        // cannot stop the server.
        createContext("/") { ex -> runCatching { handle(ex) }; ex.close() }
        executor = Executors.newCachedThreadPool(); start()
    }
    val url = "http://127.0.0.1:${http.address.port}"
    fun stop() = http.stop(0)
}

fun HttpExchange.reply(code: Int, body: Any = "") {
    val b = body as? ByteArray ?: body.toString().toByteArray()
    // A length of -1 tells HttpServer there is no body; otherwise the exact length is sent.
    sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong())
    if (b.isNotEmpty()) responseBody.write(b)
}

fun HttpExchange.body() = requestBody.readBytes().decodeToString()

/** Runs the main looper; its clock moves only by [ms]. */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).run { if (ms > 0) idleFor(Duration.ofMillis(ms)) else idle() }

/** Lets up to 5 s of real time pass, running the looper without moving its clock, until [done]. */
fun waitFor(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 5_000
    // Polls every 10 ms and gives up with false after 5 s.
    while (!done()) { if (System.currentTimeMillis() > end) return false; Thread.sleep(10); idle() }
    return true
}

/** Feeds a server event as the stream would. */
fun GameClient.feed(name: String, data: String) {
    // onEvent is private, so it is reached by reflection.
    GameClient::class.java.getDeclaredMethod("onEvent", String::class.java, String::class.java)
        .apply { isAccessible = true }.invoke(this, name, data)
}

/** A state for seat 0: two hands of four cards (ids 0-3, 10-13), deck and discard filled. */
fun stateJson(phase: String, turn: Int = 0, vararg more: Pair<String, Any>): String =
    JSONObject().put("you", 0).put("phase", phase).put("turn", turn).put("deckCount", 9)
        .put("discardTop", JSONObject().put("id", 90).put("val", 3))
        .put("hands", JSONArray(List(2) { h -> JSONArray(List(4) { JSONObject().put("id", h * 10 + it) }) }))
        .apply { more.forEach { (k, v) -> put(k, v) } }.toString()

/**
 * Parses exactly the JSON that stateJson sends, so both views stay in step.
 */
fun gs(phase: String, turn: Int = 0, vararg more: Pair<String, Any>) = GameState.from(JSONObject(stateJson(phase, turn, *more)))
