/*
 * Drives AppState, the D-pad layer of the TV app, with key events. It checks lobby navigation, the
 * code editor, overlays, focus moves between the lanes of the table, and what each OK press posts.
 * A GameClient on a fake server supplies states, and every POST to /api/action lands in posts and
 * is answered with {}. Tests feed states into the client, then call refresh with the client's
 * flows as the UI would, so the focus table is rebuilt before keys are pressed.
 */
package de.zenlavia.cabo.tv

import android.view.KeyEvent.*
import androidx.compose.runtime.MutableState
import de.zenlavia.cabo.core.*
import de.zenlavia.cabo.tv.Target.*
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.*
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStateTest {
    /**
     * A blocking queue, because the server thread adds while the test thread polls.
     */
    private val posts = LinkedBlockingQueue<JSONObject>()
    private val fake = Fake { ex -> if (ex.requestURI.path == "/api/action") posts.add(JSONObject(ex.body())); ex.reply(200, "{}") }
    private val ctx = RuntimeEnvironment.getApplication()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val client = GameClient(ctx, fake.url)
    /**
     * AppState shares the client and the Main scope with the test.
     */
    private val app = AppState(client, scope)

    @After fun stop() { scope.cancel(); fake.stop() }

    /**
     * u, d, l and r map to the D-pad; any other letter, o in these tests, is center. Every key
     * must be consumed.
     */
    private fun keys(s: String) = s.forEach {
        assertTrue(app.onKey(when (it) { 'u' -> KEYCODE_DPAD_UP; 'd' -> KEYCODE_DPAD_DOWN; 'l' -> KEYCODE_DPAD_LEFT; 'r' -> KEYCODE_DPAD_RIGHT; else -> KEYCODE_DPAD_CENTER }))
    }
    /**
     * Polls while running the looper, because the client sends on Dispatchers.Main; fails after
     * waitFor's 5 s.
     */
    private fun sent(): JSONObject { var p: JSONObject? = null; assertTrue("posted", waitFor { p = posts.poll(); p != null }); return p!! }
    private fun type() = sent().getString("type")
    /**
     * Rebuilds the table from the client's current state, reveals and arming.
     */
    private fun sync() = app.refresh(client.state.value, client.revealed.value, client.keepArmed.value, client.powerArmed.value)
    /**
     * Feeding the client alone does not reach AppState; sync makes it see the new state.
     */
    private fun feed(json: String) { client.feed("state", json); sync() }
    /**
     * ok requires t to be in the table. It sets the private focus by writing its delegate field
     * through reflection, then presses the given key, center by default, which must be consumed.
     */
    @Suppress("UNCHECKED_CAST")
    private fun ok(t: Target, code: Int = KEYCODE_DPAD_CENTER) {
        assertNotNull("$t in table", app.table.laneOf(t))
        (AppState::class.java.getDeclaredField("focus\$delegate").apply { isAccessible = true }.get(app) as MutableState<Target?>).value = t
        assertTrue(app.onKey(code))
    }

    @Test fun lobbyRowsClampAndOkJoinsPerRow() {
        val calls = mutableListOf<Pair<String, String>>()
        app.onJoin { c, m -> calls += c to m }
        // Keys AppState does not handle return false.
        assertFalse(app.onKey(KEYCODE_A))
        // Up at row 0 stays there, and OK joins a fresh room. Then, on row 1, where right keeps
        // column 0, OK joins with bot normal.
        keys("uo"); keys("dro")
        assertEquals(0, app.lobbyCol)
        // The row clamps at 3.
        keys("ddd"); assertEquals(3, app.lobbyRow)
        // OK on row 3 opens the rules.
        keys("o"); assertEquals(Overlay.RULES, app.overlay)
        app.overlay = Overlay.NONE
        // An out-of-range row 9 moves up to 2.
        app.lobbyRow = 9; keys("u"); assertEquals(2, app.lobbyRow)
        // Row 2 columns clamp at 4.
        keys("rrrrrr"); assertEquals(4, app.lobbyCol)
        // OK on column 4 joins with the code, AAAA at the start, without entering the editor.
        keys("o"); assertFalse(app.editingCode)
        keys("lllll"); assertEquals(0, app.lobbyCol)
        assertEquals(listOf("" to "", "" to "normal", "AAAA" to ""), calls)
    }

    /**
     * Editing changes the character at lobbyCol: down from A wraps to 9, and up steps forward, so
     * 9 goes to A, then B.
     */
    @Test fun codeEditorCyclesWithWrapAndClamps() {
        app.lobbyRow = 2; app.lobbyCol = 1
        keys("o"); assertTrue(app.editingCode)
        keys("d"); assertEquals("A9AA", app.code.concatToString())
        keys("uu"); assertEquals("ABAA", app.code.concatToString())
        // Editor columns clamp to 0..3.
        keys("rrrr"); assertEquals(3, app.lobbyCol)
        keys("llll"); assertEquals(0, app.lobbyCol)
        // OK leaves the editor and stays on row 2.
        keys("u"); keys("o")
        assertEquals("BBAA", app.code.concatToString())
        assertFalse(app.editingCode); assertEquals(2, app.lobbyRow)
    }

    /**
     * Back first leaves code editing while RULES stays, since showResult did not replace it.
     * Overlays consume keys. LOG closes on OK or back. RESULT ignores back, posts ready on OK, and
     * closes only when a state outside roundEnd arrives.
     */
    @Test fun overlaysConsumeKeysBackAndResult() {
        app.editingCode = true; app.openRules(); app.showResult()
        assertTrue(app.onBack()); assertFalse(app.editingCode); assertEquals(Overlay.RULES, app.overlay)
        // The overlay consumes down, so lobbyRow stays 0.
        keys("d"); assertEquals(0, app.lobbyRow); assertEquals(Overlay.RULES, app.overlay)
        assertTrue(app.onBack()); assertEquals(Overlay.NONE, app.overlay)
        // With nothing left to close, back is not consumed.
        assertFalse(app.onBack())
        app.overlay = Overlay.LOG; keys("o"); assertEquals(Overlay.NONE, app.overlay)
        app.overlay = Overlay.LOG; assertTrue(app.onBack()); assertEquals(Overlay.NONE, app.overlay)
        app.showResult()
        assertFalse(app.onBack()); assertEquals(Overlay.RESULT, app.overlay)
        keys("o"); assertEquals("ready", type()); assertEquals(Overlay.RESULT, app.overlay)
        app.refresh(gs("roundEnd"), emptyMap(), false, false); assertEquals(Overlay.RESULT, app.overlay)
        app.refresh(gs("draw"), emptyMap(), false, false); assertEquals(Overlay.NONE, app.overlay)
    }

    /**
     * Lanes are the piles (a vertical lane), the actions and the heads. Down from the head lane
     * drops focus to null, and the next down brings back Pile(true).
     */
    @Test fun focusMovesBetweenLanes() {
        app.enterGame()
        app.refresh(null, emptyMap(), false, false)
        // No state yet, so no focus.
        keys("d"); assertNull(app.focus)
        // piles (vertical), actions [CABO], head
        app.refresh(gs("draw"), emptyMap(), false, false)
        // The deck pile gets first focus.
        assertEquals(Pile(true), app.focus)
        keys("u"); assertEquals(Pile(true), app.focus)
        // The pile lane is vertical: up stops at the deck and down stops at the discard.
        keys("dd"); assertEquals(Pile(false), app.focus)
        keys("r"); assertEquals(Act(ActionId.CABO), app.focus)
        keys("u"); assertEquals(Act(ActionId.CABO), app.focus)
        // Down from CABO reaches the head lane, and right stops at Head(2).
        keys("drrr"); assertEquals(Head(2), app.focus)
        keys("u"); assertEquals(Act(ActionId.CABO), app.focus)
        keys("l"); assertEquals(Pile(true), app.focus)
        // Right to CABO, down to the heads, and down once more clears focus.
        keys("rdd"); assertNull(app.focus)
        keys("d"); assertEquals(Pile(true), app.focus)
        // actions [POWER, KEEP, DISCARD], own cards, head; no vertical lane
        app.refresh(gs("decide", 0, "drawn" to JSONObject().put("id", 50).put("val", 7)), emptyMap(), true, false)
        // First focus here is KEEP, not POWER at the front of the lane.
        assertEquals(Act(ActionId.KEEP), app.focus)
        // Right to DISCARD, down into own cards, and right ends on slot 3.
        keys("rdr"); assertEquals(HandCard(0, 3), app.focus)
        keys("d"); assertEquals(Head(2), app.focus)
        keys("ull"); assertEquals(HandCard(0, 0), app.focus)
        // Left stops at slot 0.
        keys("l"); assertEquals(HandCard(0, 0), app.focus)
        // piles and head only: right falls back to the head lane
        app.refresh(gs("draw", 0, "cabo" to 1), emptyMap(), false, false)
        // With cabo called there is no CABO action, so the action lane is empty and right from the
        // piles lands on Head(0).
        keys("r"); assertEquals(Head(0), app.focus)
    }

    /**
     * Focus is reset only when the lane layout changes or focus is null, and never while an
     * overlay is open.
     */
    @Test fun refreshMovesFocusOnlyOnNewLayoutOrLostFocus() {
        app.enterGame()
        val decide = gs("decide", 0, "drawn" to JSONObject().put("id", 50).put("val", 7))
        app.refresh(gs("draw"), emptyMap(), false, false)
        // Only deckCount changes and the layout is the same, so Pile(false) stays.
        keys("d"); app.refresh(gs("draw", 0, "deckCount" to 3), emptyMap(), false, false)
        assertEquals(Pile(false), app.focus)
        // decide brings a new layout, so focus jumps to KEEP.
        app.refresh(decide, emptyMap(), false, false); assertEquals(Act(ActionId.KEEP), app.focus)
        keys("drr"); assertEquals(Head(2), app.focus)
        // keepArmed adds the own-card lane, a new layout, so focus resets again.
        app.refresh(decide, emptyMap(), true, false); assertEquals(Act(ActionId.KEEP), app.focus)
        keys("dd"); assertEquals(Head(1), app.focus)
        // An open overlay blocks the reset.
        app.openRules(); app.refresh(decide, emptyMap(), false, false)
        assertEquals(Head(1), app.focus)
        app.overlay = Overlay.NONE; app.refresh(decide, emptyMap(), false, false)
        assertEquals(Act(ActionId.KEEP), app.focus)
        keys("dd"); assertNull(app.focus)
        // Lost focus is restored even though the layout is the same as before.
        app.refresh(decide, emptyMap(), false, false); assertEquals(Act(ActionId.KEEP), app.focus)
        // opponent's turn: only the head lane is left
        app.refresh(gs("draw", 1), emptyMap(), false, false); assertNull(app.focus)
        keys("r"); assertEquals(Head(0), app.focus)
        app.refresh(gs("draw", 1), emptyMap(), false, false); assertEquals(Head(0), app.focus)
    }

    /**
     * Heads open LOG and RULES and toggle sound. Piles post a draw with their source. Own and
     * opponent cards post look, swap or pick depending on the phase. Enter and button A work like
     * center.
     */
    @Test fun okOnHeadsPilesAndCards() {
        // Sounds is set so that Head(2) has something to toggle.
        app.enterGame(); app.sounds = Sounds(ctx, true)
        feed(stateJson("draw"))
        ok(Head(0)); assertEquals(Overlay.LOG, app.overlay); app.overlay = Overlay.NONE
        ok(Head(1)); assertEquals(Overlay.RULES, app.overlay); app.overlay = Overlay.NONE
        ok(Head(2)); assertFalse(app.sounds!!.enabled)
        ok(Pile(true)); assertEquals("deck", sent().getString("source"))
        ok(Pile(false), KEYCODE_ENTER); assertEquals("discard", sent().getString("source"))
        feed(stateJson("setup"))
        ok(HandCard(0, 2), KEYCODE_BUTTON_A); sent().let { assertEquals("look", it.getString("type")); assertEquals(2, it.getInt("slot")) }
        feed(stateJson("mustSwap"))
        ok(HandCard(0, 1)); sent().let { assertEquals("swap", it.getString("type")); assertEquals(1, it.getInt("slot")) }
        // Power armed in swapB lets OK pick an opponent's card.
        feed(stateJson("swapB")); client.armPower(); sync()
        ok(HandCard(1, 3)); sent().let { assertEquals("pick", it.getString("type")); assertEquals(1, it.getInt("owner")); assertEquals(3, it.getInt("slot")) }
        // setup with both looks done: the revealed card is closed, not looked at
        client.feed("state", stateJson("setup", 0, "looked" to JSONArray(listOf(2, 0))))
        client.feed("peek", """{"cards":[{"id":1,"val":5}],"refs":[{"owner":0,"slot":1}],"hold":true}"""); sync()
        // OK on the revealed card posts memorized and clears revealed.
        ok(HandCard(0, 1)); assertEquals("memorized", type())
        assertTrue(client.revealed.value.isEmpty())
        app.sounds!!.release()
    }

    /**
     * Action buttons post or arm, in order, across the phases.
     */
    @Test fun okOnActions() {
        app.enterGame()
        feed(stateJson("draw")); ok(Act(ActionId.CABO)); assertEquals("cabo", type())
        feed(stateJson("decide", 0, "drawn" to JSONObject().put("id", 50).put("val", 9)))
        // DISCARD on a drawn 9 posts discardPlain.
        ok(Act(ActionId.DISCARD)); assertEquals("discardPlain", type())
        // KEEP only arms; nothing is posted.
        ok(Act(ActionId.KEEP)); assertTrue(client.keepArmed.value)
        // sync adds own cards to the table, and OK on one of them posts swap.
        sync(); ok(HandCard(0, 3)); assertEquals("swap", type())
        // POWER in decide posts discard and arms the power phase that follows, as spy then shows.
        ok(Act(ActionId.POWER)); assertEquals("discard", type())
        feed(stateJson("spy")); assertTrue(client.powerArmed.value)
        // peek after spy clears the arming.
        feed(stateJson("peek")); assertFalse(client.powerArmed.value)
        // POWER in a power phase arms without posting.
        ok(Act(ActionId.POWER)); assertTrue(client.powerArmed.value)
        sync(); ok(Act(ActionId.SKIP)); assertEquals("skip", type())
        feed(stateJson("looking")); ok(Act(ActionId.MEMO)); assertEquals("memorized", type())
    }
}
