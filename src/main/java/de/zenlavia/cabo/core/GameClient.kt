package de.zenlavia.cabo.core

import android.content.Context
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import org.json.JSONObject

/** Verbindung zum Spielserver: tritt Räumen bei, hört den Ereignisstrom
 *  und schickt die Aktionen des Spielers. */
class GameClient(context: Context, private val base: String) {
    private val api = Api(base)
    private val prefs = context.getSharedPreferences("cabo", Context.MODE_PRIVATE)

    private val _state = MutableStateFlow<GameState?>(null)
    val state: StateFlow<GameState?> = _state

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected

    /** Gerade aufgedeckte Karten: Karten-Id zu Wert. */
    private val _revealed = MutableStateFlow<Map<Int, Int>>(emptyMap())
    val revealed: StateFlow<Map<Int, Int>> = _revealed

    /** Aufgedeckte Karten, die sichtbar bleiben, bis putBack gerufen wird. */
    private val held = mutableSetOf<Int>()

    /** Örtlich über armKeep armiert; fällt beim Phasenwechsel zurück. */
    private val _keepArmed = MutableStateFlow(false)
    val keepArmed: StateFlow<Boolean> = _keepArmed

    /** Örtlich über armPower armiert; gilt nur in den Gabe-Phasen. */
    private val _powerArmed = MutableStateFlow(false)
    val powerArmed: StateFlow<Boolean> = _powerArmed

    private var armPowerOnDiscard = false

    private val own = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var room = ""
    private var token = ""

    /** Der zuletzt betretene Raum aus den Einstellungen. */
    fun getSavedRoom(): String? = prefs.getString("room", null)

    /** Das gespeicherte Token eines Raums, leer wenn keins da ist. */
    private fun tokenFor(room: String): String =
        if (room.isEmpty()) "" else prefs.getString("token_$room", "") ?: ""

    /** Tritt einem Raum bei, als Mensch oder mit Rechnergegner (bot), und
     *  hängt den Strom an. Ohne gewünschten Raum wird erst der letzte Raum
     *  versucht, danach ein neuer angelegt. */
    suspend fun join(
        scope: CoroutineScope, wantedRoom: String, name: String, bot: String = "",
    ) {
        // An empty saved value means no room was stored, and tokenFor then returns an empty token.
        val saved = prefs.getString("room", "") ?: ""
        // Versuche der Reihe nach: gewünschter Raum, letzter Raum, neu.
        val attempts = buildList {
            if (wantedRoom.isNotEmpty()) add(wantedRoom to tokenFor(wantedRoom))
            // Mit Rechner immer in einen neuen Raum.
            else if (bot.isNotEmpty()) add("" to tokenFor(saved))
            else {
                if (saved.isNotEmpty()) add(saved to tokenFor(saved))
                add("" to "")   // neuen Raum anlegen
            }
        }
        var lastError: Exception? = null
        for ((r, t) in attempts) {
            try {
                val seat = api.join(r, t, name, bot)
                // Room and token are set before listen, which reads them when the stream starts.
                room = seat.room; token = seat.token
                prefs.edit().putString("room", seat.room)
                    .putString("token_${seat.room}", seat.token).apply()
                Log.i(TAG, "Platz ${seat.seat} in Raum ${seat.room}")
                listen(scope)
                return
            } catch (e: Exception) {
                lastError = e
                Log.w(TAG, "Beitritt misslungen: ${e.message}")
            }
        }
        // Each attempt is tried in order until one succeeds; the error of the last failed attempt
        // is thrown.
        throw lastError ?: IllegalStateException("Beitreten fehlgeschlagen")
    }

    /** Ruft einen Rechnergegner an den Tisch; ein Fehler landet in [error]. */
    fun summonBot(scope: CoroutineScope) {
        if (room.isEmpty()) return
        scope.launch {
            try { api.summonBot(room, token) } catch (e: Throwable) {
                Log.w(TAG, "Rechner kam nicht: ${e.message}")
                _error.value = e.message ?: "Der Rechner kam nicht."
            }
        }
    }

    /** Hält den Strom am Leben und verbindet nach einem Abriss neu.
     *  Backoff: die Pause verdoppelt sich bis höchstens 15 s. */
    private fun listen(scope: CoroutineScope) = scope.launch {
        Log.i(TAG, "Strom startet für Raum $room")
        // Example of the backoff: pauses of 1, 2, 4, 8 and then 15 seconds, and 15 from then on,
        // until a stream delivers an event again: that resets the pause to 1 second.
        var pause = 1_000L
        while (true) {
            try {
                // The connected flag is set before the stream really opens and drops back to false
                // after each end or failure.
                _connected.value = true
                api.stream(room, token) { name, data -> pause = 1_000L; onEvent(name, data) }
                Log.i(TAG, "Strom beendet, neuer Versuch")
            } catch (e: Exception) {
                Log.w(TAG, "Strom abgerissen: ${e.message}")
            }
            _connected.value = false
            delay(pause)
            pause = minOf(pause * 2, 15_000L)
        }
    }

    private fun onEvent(name: String, data: String) {
        when (name) {
            "state" -> applyState(GameState.from(JSONObject(data)))
            "peek" -> applyReveal(Reveal.from(JSONObject(data)))
            "error" -> _error.value =
                runCatching { JSONObject(data).optString("message") }.getOrNull()
        }
    }

    /**
     * Order matters: the turn-start and round-change checks read prev before _state is replaced at
     * the end, so moving the assignment up would make every phase comparison see next against
     * itself.
     */
    private fun applyState(next: GameState) {
        val prev = _state.value
        // Zu Beginn meines Zugs verschwindet, was noch aufgedeckt war.
        if (next.turn == next.you &&
            next.phase == "draw" &&
            (prev == null || prev.phase != "draw" || prev.turn != next.turn)) {
            held.clear(); _revealed.value = emptyMap()
        }
        if (prev == null || prev.round != next.round) {
            held.clear(); _revealed.value = emptyMap()
        }
        // Keep stays armed only while the phase is unchanged and is decide or mustSwap; entering
        // either phase fresh still clears it, so armKeep must be called again in each new decide.
        if (next.phase !in setOf("decide", "mustSwap") || prev?.phase != next.phase)
            _keepArmed.value = false
        // Von swapA nach swapB bleibt die armierte Gabe erhalten.
        val carryPower = _powerArmed.value && prev?.phase == "swapA" && next.phase == "swapB"
        // Power is cleared on leaving the gift phases or on any phase change, except the swapA to
        // swapB step, where carryPower keeps it so the second pick of a swap needs no new arming.
        if (next.phase !in setOf("peek", "spy", "swapA", "swapB") ||
            (prev?.phase != next.phase && !carryPower))
            _powerArmed.value = false
        // Nach usePowerFromDecide wird die Gabe armiert, sobald eine
        // Gabe-Phase auf die Entscheidung folgt.
        if (armPowerOnDiscard && prev?.phase == "decide" &&
            next.phase in setOf("peek", "spy", "swapA", "swapB"))
            _powerArmed.value = true
        // Any phase change drops the pending request, so a discard that leads somewhere other than
        // a gift phase arms nothing later.
        if (prev?.phase != next.phase) armPowerOnDiscard = false
        _state.value = next
    }

    private fun applyReveal(reveal: Reveal) {
        // An empty refs list returns before cards are read, even if cards is not empty.
        if (reveal.refs.isEmpty()) return   // nichts aufgedeckt
        // Nur Karten mit bekanntem Wert werden gezeigt.
        val shown = reveal.cards.filter { it.value != null }
            .associate { it.id to it.value!! }
        _revealed.value = _revealed.value + shown
        if (reveal.hold) {
            held.addAll(shown.keys)   // bleibt, bis putBack gerufen wird
        } else {
            own.launch {
                // A ttl of zero or less falls back to 6 seconds; for example ttl 3 hides after
                // 3000 ms, ttl 0 after 6000 ms. The timer runs on the own scope, so it outlives
                // the caller's scope.
                delay((if (reveal.ttl > 0) reveal.ttl else 6) * 1000L)
                // Only the keys of this reveal are removed, so cards revealed later or held stay
                // visible; a card shown again before the timer fires is still removed by the
                // earlier timer.
                _revealed.value = _revealed.value - shown.keys
            }
        }
    }

    // — Aktionen —
    private fun send(scope: CoroutineScope, build: JSONObject.() -> Unit) {
        // The old error is cleared right away, before the action is sent; a failure of api.action
        // is not caught here.
        _error.value = null
        scope.launch {
            api.action(room, token, build)
        }
    }

    /** Legt die gehaltenen Karten zurück und meldet dem Server, dass sie
     *  gemerkt sind. */
    fun putBack(scope: CoroutineScope) {
        // Only held cards are removed here; cards waiting on a ttl timer stay until it fires.
        _revealed.value = _revealed.value - held
        held.clear(); send(scope) { put("type", "memorized") }
    }

    fun armKeep() { _keepArmed.value = true }

    fun armPower() { _powerArmed.value = true }

    /** Wirft aus der Entscheidung ab; die Gabe wird armiert, sobald die
     *  folgende Gabe-Phase beginnt (siehe applyState). */
    fun usePowerFromDecide(scope: CoroutineScope) {
        armPowerOnDiscard = true
        send(scope) { put("type", "discard") }
    }

    fun look(scope: CoroutineScope, slot: Int) =
        send(scope) { put("type", "look"); put("slot", slot) }

    fun draw(scope: CoroutineScope, source: String) =
        send(scope) { put("type", "draw"); put("source", source) }

    fun swap(scope: CoroutineScope, slot: Int) =
        send(scope) { put("type", "swap"); put("slot", slot) }

    fun discardPlain(scope: CoroutineScope) =
        send(scope) { put("type", "discardPlain") }

    fun skip(scope: CoroutineScope) =
        send(scope) { put("type", "skip") }

    fun cabo(scope: CoroutineScope) =
        send(scope) { put("type", "cabo") }

    fun ready(scope: CoroutineScope) =
        send(scope) { put("type", "ready") }

    /** Wählt die Karte an Platz slot des Spielers owner. */
    fun pick(scope: CoroutineScope, owner: Int, slot: Int) =
        send(scope) { put("type", "pick"); put("owner", owner); put("slot", slot) }

    fun clearError() { _error.value = null }

    companion object { private const val TAG = "CaboClient" }
}
