/*
 * Holds the TV client's local UI state (lobby or game, overlay, focus, the lobby code editor and
 * the table model) as Compose state, and turns D-pad key codes into focus moves or GameClient
 * calls. onKey picks overlayKey, lobbyKey or tableKey from overlay and inGame, and table
 * activations go through activate to onCard or onAction. refresh rebuilds the table from a server
 * GameState through Nav.build. It moves focus only when the lane signature changes or focus has
 * left the table. Lobby join actions do nothing until a callback is registered through onJoin.
 */
package de.zenlavia.cabo.tv

import android.view.KeyEvent

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import de.zenlavia.cabo.core.ActionId
import de.zenlavia.cabo.core.GameClient
import de.zenlavia.cabo.core.GameState
import de.zenlavia.cabo.core.Geometry
import de.zenlavia.cabo.core.Moves
import de.zenlavia.cabo.core.Sounds

import kotlinx.coroutines.CoroutineScope

/**
 * Clientzustand der TV-Oberfläche außerhalb der Server-State-Flows: Seite (Lobby/Spiel), Fokus,
 * Overlay, Code-Editor, Tischmodell. Die Spielaktionen laufen über den [GameClient].
 */
class AppState(private val client: GameClient, private val scope: CoroutineScope) {

    /**
     * Decides whether keys go to lobbyKey or tableKey; only enterGame sets it.
     */
    var inGame by mutableStateOf(false); private set
    var overlay by mutableStateOf(Overlay.NONE)
    var focus by mutableStateOf<Target?>(null); private set
    /**
     * Null until onJoin(f) is called, so lobbyActivate's join invocations are skipped while unset.
     */
    private var onJoin: ((code: String, bot: String) -> Unit)? = null

    var sounds: Sounds? = null

    /** Regeln-Overlay öffnen. */
    fun openRules() { overlay = Overlay.RULES }

    // Lobby
    var lobbyRow by mutableStateOf(LobbyRow.QUICK)   // 0, 1 Beitreten ohne Code · 2 Code-Feld · 3 Anleitung
    var lobbyCol by mutableStateOf(0)   // Spalte im Code-Feld, bzw. 4 = Beitreten mit Code
    var editingCode by mutableStateOf(false)
    /**
     * Each edit stores a new copy instead of mutating the array, so the state holder sees a
     * different reference and recomposes.
     */
    var code by mutableStateOf(charArrayOf('A', 'A', 'A', 'A'))
    var joining by mutableStateOf(false)
    var joinError by mutableStateOf<String?>(null)

    // Tisch
    var table by mutableStateOf(Table(emptyList(), emptyList(), "PEEK")); private set
    /**
     * Lane signature from the previous refresh, kept to tell a real table change from a rebuild
     * with the same targets.
     */
    private var lastSignature = ""

    val moves = Moves(bothHandsVisible = true)
    val geo = Geometry()

    /** True while no card is in flight. */
    val quiet get() = moves.legs.isEmpty()

    fun enterGame() { inGame = true }

    fun showResult() { if (overlay == Overlay.NONE) overlay = Overlay.RESULT }

    fun track(s: GameState?) { if (s != null) moves.onState(s) }

    /** Tisch neu aufbauen; Fokus folgt echten Zustandsänderungen, bleibt sonst stehen. */
    fun refresh(s: GameState?, revealed: Map<Int, Int>, keepArmed: Boolean, powerArmed: Boolean) {
        table = Nav.build(s, revealed, keepArmed, powerArmed)
        // Ergebnis-Overlay schließen, sobald das Spiel nicht mehr vorbei ist; geöffnet wird es nur über showResult.
        if ((s == null || !s.over) && overlay == Overlay.RESULT) overlay = Overlay.NONE
        if (overlay != Overlay.NONE) return
        // For example, two lanes with items a,b and c give "a,b|c", built from each item's
        // toString.
        val sig = table.lanes.joinToString("|") { l -> l.items.joinToString(",") { it.toString() } }
        val changed = sig != lastSignature
        lastSignature = sig
        val focusInTable = table.lanes.any { l -> focus in l.items }
        // When only the head lane is left and focus is not in it, focus is cleared rather than
        // forced onto a header item.
        if (table.lanes.size == 1 && table.lanes[0].isHead && !focusInTable) { focus = null; return }
        // With no state, seat 0 is used when choosing the primary target.
        if (changed || !focusInTable) focus = Nav.primary(table, s?.you ?: 0)
    }

    // ── Eingabe ──────────────────────────────────────────────────────────────

    /** D-Pad-Richtungen und Bestätigungstasten; andere Tasten bleiben unbehandelt. */
    fun onKey(code: Int): Boolean {
        val dir = when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> 'u'
            KeyEvent.KEYCODE_DPAD_DOWN -> 'd'
            KeyEvent.KEYCODE_DPAD_LEFT -> 'l'
            KeyEvent.KEYCODE_DPAD_RIGHT -> 'r'
            else -> null
        }
        val activate = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_BUTTON_A
        if (dir == null && !activate) return false
        // While any overlay is open it takes every recognised key, so lobby and table never see
        // them.
        if (overlay != Overlay.NONE) return overlayKey(dir, activate)
        return if (!inGame) lobbyKey(dir, activate) else tableKey(dir, activate)
    }

    fun onBack(): Boolean {
        // Back first leaves code editing, then closes rules or log; the result overlay is not
        // closed here, and false lets the system handle Back.
        if (editingCode) { editingCode = false; return true }
        if (overlay == Overlay.RULES || overlay == Overlay.LOG) { overlay = Overlay.NONE; return true }
        return false
    }

    private fun overlayKey(dir: Char?, activate: Boolean): Boolean {
        if (activate) {
            // On the result overlay, activate only sends ready; refresh closes it once the state
            // is no longer over. Direction keys are consumed without effect.
            if (overlay == Overlay.RESULT) client.ready(scope) else overlay = Overlay.NONE
        }
        return true
    }

    private fun lobbyKey(dir: Char?, activate: Boolean): Boolean {
        if (editingCode) {
            when (dir) {
                'u', 'd' -> {
                    // Cycles through CODE_CHARS with wraparound: with 32 characters, 'A' (index 0)
                    // and down gives (0+31)%32 = 31, the last character, and up from there gives
                    // 32%32 = 0, back to 'A'.
                    val i = (CODE_CHARS.indexOf(code[lobbyCol]) + if (dir == 'u') 1 else CODE_CHARS.length - 1) % CODE_CHARS.length
                    code = code.copyOf().also { it[lobbyCol] = CODE_CHARS[i] }
                }
                'l' -> lobbyCol = (lobbyCol - 1).coerceAtLeast(0)
                'r' -> lobbyCol = (lobbyCol + 1).coerceAtMost(3)
                else -> editingCode = false
            }
            // Every key is consumed while editing, and activate (dir null) leaves the editor.
            return true
        }
        // Clamps the row into 0..3 before moving, so an out-of-range value cannot reach
        // lobbyActivate.
        lobbyRow = lobbyRow.coerceIn(0, lobbyRows - 1)
        when (dir) {
            'u' -> lobbyRow = (lobbyRow - 1).coerceAtLeast(0)
            'd' -> lobbyRow = (lobbyRow + 1).coerceAtMost(lobbyRows - 1)
            'l' -> if (lobbyRow == LobbyRow.CODE) lobbyCol = (lobbyCol - 1).coerceAtLeast(0)
            'r' -> if (lobbyRow == LobbyRow.CODE) lobbyCol = (lobbyCol + 1).coerceAtMost(4)
            else -> return lobbyActivate()
        }
        return true
    }

    fun onJoin(f: (code: String, bot: String) -> Unit) { onJoin = f }

    private val lobbyRows get() = 4

    /**
     * An empty code with an empty bot requests a quick join, SOLO passes "normal" as bot, and
     * column 4 of the code row joins with the four code characters as one string.
     */
    private fun lobbyActivate(): Boolean {
        when (lobbyRow) {
            LobbyRow.QUICK -> onJoin?.invoke("", "")
            LobbyRow.SOLO -> onJoin?.invoke("", "normal")
            LobbyRow.CODE -> if (lobbyCol < 4) editingCode = true else onJoin?.invoke(code.concatToString(), "")
            LobbyRow.RULES -> overlay = Overlay.RULES
        }
        return true
    }

    private fun tableKey(dir: Char?, activate: Boolean): Boolean {
        // An empty table still consumes the key.
        if (table.lanes.isEmpty()) return true
        val f = focus
        if (f == null || table.laneOf(f) == null) {
            // Kein gültiger Fokus: zuerst auf das Primärziel setzen, der nächste Druck navigiert.
            focus = Nav.primary(table, 0) ?: table.lanes[0].items[0]
            return true
        }
        if (activate) { activate(f); return true }
        // laneOf(f) was checked non-null just above.
        val lane = table.laneOf(f)!!
        val idx = lane.items.indexOf(f)
        when {
            lane.vertical -> {
                // In a vertical lane, up and down step with clamping at both ends. Right jumps to
                // the first item of the first non-head horizontal lane, or of the first horizontal
                // lane if all are heads.
                if (dir == 'u' || dir == 'd') focus = lane.items[(idx + if (dir == 'd') 1 else -1).coerceIn(0, lane.items.lastIndex)]
                else if (dir == 'r') (table.horizontals.firstOrNull { !it.isHead } ?: table.horizontals.firstOrNull())?.let { focus = it.items.first() }
            }
            // In a horizontal lane, stepping left from index 0 (ni = -1) enters the vertical lane
            // if one exists; otherwise the index is clamped.
            dir == 'l' || dir == 'r' -> {
                val ni = idx + if (dir == 'r') 1 else -1
                val v = table.lanes.firstOrNull { it.vertical }
                if (ni < 0 && v != null) focus = v.items.first()
                else focus = lane.items[ni.coerceIn(0, lane.items.lastIndex)]
            }
            else -> if (dir == 'u' || dir == 'd') {
                // Up and down follow the order of table.horizontals and keep the column where
                // possible: idx 4 moving into a 3-item lane lands on index 2. Down from a head
                // lane with nothing below clears focus.
                val hi = table.horizontals.getOrNull(table.horizontals.indexOf(lane) + if (dir == 'd') 1 else -1)
                if (hi != null) focus = hi.items[idx.coerceAtMost(hi.items.lastIndex)] else if (dir == 'd' && lane.isHead) focus = null
            }
        }
        return true
    }

    private fun activate(t: Target) {
        // Without a server state, activation is ignored.
        val s = client.state.value ?: return
        when (t) {
            is Target.Head -> when (t.index) { 0 -> overlay = Overlay.LOG; 1 -> overlay = Overlay.RULES; else -> sounds?.toggle() }
            is Target.Pile -> client.draw(scope, if (t.deck) "deck" else "discard")
            is Target.HandCard -> onCard(s, t)
            is Target.Act -> onAction(s, t.id)
            Target.Summon -> client.summonBot(scope)
        }
    }

    /** Hand-Karte aktivieren: Zurücklegen, Ansehen, Tauschen oder Auswählen je nach Phase. */
    private fun onCard(s: GameState, t: Target.HandCard) {
        // A slot that no longer exists in the state is ignored.
        val card = s.hands.getOrNull(t.owner)?.getOrNull(t.slot) ?: return
        // A closable card is put back before any phase-specific action is considered.
        if (Nav.closable(s, client.revealed.value, card)) { client.putBack(scope); return }
        when {
            s.phase == "setup" -> client.look(scope, t.slot)
            s.phase == "decide" || s.phase == "mustSwap" -> client.swap(scope, t.slot)
            else -> client.pick(scope, t.owner, t.slot)
        }
    }

    /** Aktionsleisten-Klick. */
    private fun onAction(s: GameState, id: ActionId) {
        when (id) {
            ActionId.KEEP -> client.armKeep()
            ActionId.DISCARD -> client.discardPlain(scope)
            ActionId.MEMO -> client.putBack(scope)
            ActionId.SKIP -> client.skip(scope)
            ActionId.CABO -> client.cabo(scope)
            ActionId.POWER -> {
                // In der Entscheidungsphase direkt nutzen, sonst scharf schalten.
                if (s.phase == "decide") client.usePowerFromDecide(scope) else client.armPower()
            }
        }
    }

    companion object {
        /**
         * Alphabet cycled by the code editor for each of the four code positions.
         */
        const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}
