/*
 * Wraps a game server's HTTP interface: join, summonBot and action send JSON POST bodies through
 * the shared post helper, while stream keeps a GET connection open and parses server-sent events.
 * All four public calls switch to Dispatchers.IO, so callers can suspend from any thread. join
 * returns the Seat whose room and token the other calls take. action logs any failure and returns
 * null, whereas join and summonBot let post's exception reach the caller.
 */
package de.zenlavia.cabo.core

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Netzwerk: JSON-Schnittstelle zum Spielserver.
 */
class Api(private val base: String) {

    /** Nach /api/join: eigener Raum, Geheim-Token, Sitzplatz. */
    data class Seat(val room: String, val token: String, val seat: Int)

    /** Raum betreten. */
    suspend fun join(room: String, token: String, name: String,
                     bot: String = ""): Seat = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("room", room).put("token", token).put("name", name).put("bot", bot).toString()
        val out = JSONObject(post("/api/join", body))
        /**
         * The seat falls back to 0 if the response has no seat field, while a missing room or
         * token throws.
         */
        Seat(out.getString("room"), out.getString("token"), out.optInt("seat"))
    }

    /** Einen Bot in den Raum holen. */
    suspend fun summonBot(room: String, token: String) = withContext(Dispatchers.IO) {
        val body = JSONObject().put("room", room).put("token", token).toString()
        post("/api/bot", body)
        Unit
    }

    /**
     * Eine Aktion melden. [build] bekommt das JSON-Objekt und fügt die Aktion
     * hinzu. Liefert die Antwort oder null, wenn die Aktion abgelehnt wurde.
     */
    suspend fun action(room: String, token: String, build: (JSONObject) -> Unit): String? =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("room", room).put("token", token)
            build(body)
            // post throws on a non-2xx status or a network error, so any such failure becomes a
            // null result here.
            runCatching { post("/api/action", body.toString()) }
                .onFailure { Log.w(TAG, "Aktion abgelehnt: ${it.message}") }
                .getOrNull()
        }

    /**
     * Sends the body as UTF-8 JSON and returns the response text only for status 200 to 299.
     */
    private fun post(path: String, body: String): String {
        val con = URL(base + path).openConnection() as HttpURLConnection
        con.requestMethod = "POST"
        con.doOutput = true
        con.connectTimeout = 10_000
        con.readTimeout = 15_000
        con.setRequestProperty("Content-Type", "application/json")
        con.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = con.responseCode
        // errorStream can be null, and then the text is empty.
        val stream = if (code in 200..299) con.inputStream else con.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        con.disconnect()
        if (code !in 200..299) {
            // A blank error body still yields a message, for example "HTTP 409".
            throw IllegalStateException(text.trim().ifEmpty { "HTTP $code" })
        }
        return text
    }

    /** Server-Sent-Events-Strom; ruft [onEvent] für jedes Ereignis auf. Kehrt erst
     *  zurück, wenn der Strom endet. */
    suspend fun stream(room: String, token: String, onEvent: (String, String) -> Unit) =
        withContext(Dispatchers.IO) {
            val con = URL("$base/api/stream?room=${URLEncoder.encode(room, "UTF-8")}" +
                    "&token=${URLEncoder.encode(token, "UTF-8")}")
                .openConnection() as HttpURLConnection
            con.connectTimeout = 10_000
            // A zero read timeout lets the stream wait for events indefinitely.
            con.readTimeout = 0   // kein Lese-Timeout
            con.setRequestProperty("Accept", "text/event-stream")
            try {
                val code = con.responseCode
                if (code !in 200..299) throw IllegalStateException("HTTP $code")
                val reader = con.inputStream.bufferedReader(Charsets.UTF_8)
                var event = "message"
                val data = StringBuilder()
                while (true) {
                    val line = reader.readLine() ?: break   // Strom beendet
                    when {
                        // A blank line ends an event; nothing is dispatched if no data line came
                        // before it.
                        line.isEmpty() -> {
                            if (data.isNotEmpty()) onEvent(event, data.toString())
                            // The event name resets to the default so it does not carry over to
                            // the next event.
                            event = "message"
                            data.setLength(0)
                        }
                        line.startsWith("event:") -> event = line.removePrefix("event:").trim()
                        line.startsWith("data:") -> {
                            // Several data lines in one event are joined with newlines, for
                            // example "data: a" and "data: b" give "a\nb".
                            if (data.isNotEmpty()) data.append('\n')
                            data.append(line.removePrefix("data:").trim())
                        }
                    }   // alle anderen Zeilen werden ignoriert
                }
            } finally {
                // Disconnecting runs even when the status check or a read throws, and its own
                // failure is swallowed.
                runCatching { con.disconnect() }
            }
        }

    companion object {
        private const val TAG = "CaboNet"
    }
}
