/*
 * Checks the Turn rules for a GameState: which actions and picks are offered, when a reveal may be
 * closed, and which power name is shown.
 */
package de.zenlavia.cabo.core

import de.zenlavia.cabo.core.ActionId.*
import de.zenlavia.cabo.core.Turn.canMemo
import org.junit.Assert.*
import org.junit.Test

class TurnTest {
  private fun acts(s: GameState) = Turn.actions(s, false, false)
  private fun mine(s: GameState, keep: Boolean = false, power: Boolean = false) = Turn.canPickMine(s, keep, power)
  private fun opp(p: String, turn: Int = 0, armed: Boolean = true, waiting: Boolean = false) =
    Turn.canPickOpp(st(p, turn = turn, waiting = waiting), armed)
  /**
   * shown is the id of the revealed card and card(4, 1) is the card being closed, so only shown =
   * 1 matches it.
   */
  private fun closable(s: GameState, shown: Int = 1) = Turn.closable(s, mapOf(shown to 4), card(4, 1))

  @Test fun actionsPerPhaseTurnDrawnAndCabo() {
    // In draw on your own turn, only CABO is offered.
    assertEquals(listOf(CABO), acts(st()))
    // No actions once cabo is called, off turn, while waiting, or in an opponent's decide or power
    // phase.
    for (s in listOf(st(cabo = 0), st(turn = 1), st(waiting = true), st("decide", turn = 1, drawn = card(7)), st("spy", turn = 1)))
      assertEquals(listOf<ActionId>(), acts(s))
    // A drawn 7 or 12 adds POWER; null, 6 and 13 do not.
    for (v in listOf(7, 12)) assertEquals(listOf(POWER, KEEP, DISCARD), acts(st("decide", drawn = card(v))))
    for (v in listOf(null, 6, 13)) assertEquals(listOf(KEEP, DISCARD), acts(st("decide", drawn = card(v))))
    for (p in listOf("peek", "spy", "swapA", "swapB")) assertEquals(listOf(POWER, SKIP), acts(st(p)))
    assertEquals(listOf(MEMO), acts(st("looking")))
  }

  @Test fun memoAfterSetupLooksOrWhileLooking() {
    // A setup memo needs looked[you] = 2 and no memorized flag; whose turn it is does not matter.
    assertTrue(canMemo(st("setup", turn = 1, looked = listOf(2))))
    // looked is read by seat, so seat 1 fails when only seat 0 has an entry.
    assertFalse(canMemo(st("setup", looked = listOf(1))) || canMemo(st("setup", you = 1, looked = listOf(2))))
    assertFalse(canMemo(st("setup", looked = listOf(2), memorized = listOf(true))) || canMemo(st("looking", turn = 1)))
  }

  @Test fun picksNeedPhaseTurnAndArming() {
    // With one look done, own cards stay pickable in setup on any turn.
    assertTrue(mine(st("setup", turn = 1, looked = listOf(1))))
    assertFalse(mine(st("setup", looked = listOf(2))) || mine(st("setup", waiting = true)))
    assertTrue(mine(st("mustSwap")) && mine(st("decide"), keep = true))
    assertFalse(mine(st("mustSwap", turn = 1)) || mine(st("decide", turn = 1), keep = true))
    // keep only counts in decide, and power only in the power phases.
    assertFalse(mine(st("decide"), power = true) || mine(st("peek"), keep = true))
    assertTrue(mine(st("peek"), power = true) && mine(st("swapA"), power = true))
    // spy and swapB never pick own cards.
    assertFalse(mine(st("peek", turn = 1), power = true) || mine(st("spy"), power = true) || mine(st("swapB"), power = true))
    // Opponent picks need spy or swapB, arming, your own turn and no waiting.
    assertTrue(opp("spy") && opp("swapB"))
    assertFalse(opp("spy", armed = false) || opp("spy", turn = 1) || opp("swapB", waiting = true))
    assertFalse(opp("peek") || opp("swapA"))
  }

  @Test fun closableWhenRevealedAndMemoAllowed() {
    // Closable when the revealed id matches and a memo is allowed.
    assertTrue(closable(st("looking")) && closable(st("setup", turn = 1, looked = listOf(2))))
    assertFalse(closable(st("looking"), shown = 2) || closable(st("looking", turn = 1)))
    assertFalse(closable(st("setup", looked = listOf(1))) || closable(st()) ||
      closable(st("setup", looked = listOf(2), memorized = listOf(true))))
  }

  @Test fun powerNameFromPhaseElseDrawnValue() {
    assertEquals(listOf("PEEK", "SPY", "SWAP", "SWAP"),
      listOf("peek", "spy", "swapA", "swapB").map { Turn.powerName(st(it, drawn = card(12))) })
    // In decide the drawn value picks the name: null and 8 give PEEK, 9 and 10 give SPY, 11 gives
    // SWAP.
    assertEquals(listOf("PEEK", "PEEK", "SPY", "SPY", "SWAP"),
      listOf(null, 8, 9, 10, 11).map { Turn.powerName(st("decide", drawn = card(it))) })
  }
}
