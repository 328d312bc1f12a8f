/*
 * Feeds GameState sequences built with st into Moves. It checks the flight legs derived from the
 * last state change, along with pendingDiscard and changed. The lambda gives each leg the page
 * owner * 10 + you, and 7 is the page expected on legs that end at the pile.
 */
package de.zenlavia.cabo.core

import org.junit.Assert.*
import org.junit.Test

class MovesTest {
  private val table = Anchor(Spot.TABLE)
  private val pile = Anchor(Spot.DISCARD)
  private fun slot(o: Int, i: Int) = Anchor(Spot.SLOT, Ref(o, i))
  private fun hands(vararg id: Int) = id.toList().chunked(2)
  private fun feed(vararg s: GameState, both: Boolean = false) =
    Moves({ owner, you -> owner * 10 + you }, 7, both).apply { s.forEach(::onState) }

  /**
   * Own turn: card 8 is drawn, then slot 1 holds id 50 and the pile shows a 2. Two legs follow:
   * the drawn card flies face up from the table into slot (0, 1), and the old slot card flies to
   * the pile. The pile top before the change, card(5, 90), is held as pendingDiscard.
   */
  @Test fun keepFliesDrawnCardToSlotAndOldCardToPile() {
    val kept = hands(1, 50, 3, 4); val two = card(2, 2)
    val m = feed(st(), st(drawn = card(8)), st(turn = 1, hands = kept, discard = two))
    assertEquals(listOf(Leg(table, slot(0, 1), 8, faceUp = true, page = 0, flip = true),
      Leg(slot(0, 1), pile, 2, faceEnd = true, page = 7, flip = true)), m.legs)
    assertEquals(card(5, 90), m.pendingDiscard)
    assertEquals(Ref(0, 1), m.changed)
    // The opponent draws id 60 unseen, then places it in its slot 0. That gives one leg with page
    // 1 * 10 + 0 = 10, and the unchanged pile clears pendingDiscard.
    m.onState(st(turn = 1, hands = kept, discard = two, drawn = card(null, 60)))
    m.onState(st(turn = 1, hands = hands(1, 50, 60, 4), discard = two))
    assertEquals(listOf(Leg(table, slot(1, 0), page = 10)), m.legs)
    assertNull(m.pendingDiscard)
  }

  @Test fun discardFliesFromTableToPile() {
    // A drawn card that goes straight to the pile flies face up and ends face up.
    val m = feed(st(), st(drawn = card(8)), st(discard = card(8)))
    assertEquals(listOf(Leg(table, pile, 8, faceUp = true, faceEnd = true, page = 7)), m.legs)
    assertEquals(card(5, 90), m.pendingDiscard)
    // An unseen draw, id 51, that later shows on the pile as a 3 flips on the way; the 8 it covers
    // becomes pendingDiscard.
    m.onState(st(drawn = card(null, 51), discard = card(8))); m.onState(st(discard = card(3, 51)))
    assertEquals(listOf(Leg(table, pile, 3, faceEnd = true, page = 7, flip = true)), m.legs)
    assertEquals(card(8), m.pendingDiscard)
  }

  /**
   * Ids 2 and 4 trade places between slots (0, 1) and (1, 1). With both set, one leg carries its
   * twin. Without it, for seat 1, the card first holds 800 ms in its spotlighted slot (page 11)
   * and then flies to (0, 1) (page 1).
   */
  @Test fun blindSwapTwinOrHoldThenFly() {
    val both = feed(st(), st(hands = hands(1, 4, 3, 2)), both = true)
    assertEquals(listOf(Leg(slot(0, 1), slot(1, 1), twin = Leg(slot(1, 1), slot(0, 1)))), both.legs)
    assertEquals(Ref(1, 1), both.changed)
    val one = feed(st(you = 1), st(you = 1, hands = hands(1, 4, 3, 2)))
    assertEquals(listOf(Leg(slot(1, 1), slot(1, 1), page = 11, holdMs = 800, spotlight = Ref(1, 1)),
      Leg(slot(1, 1), slot(0, 1), page = 1)), one.legs)
  }

  @Test fun newRoundRaisesNoFlightAndClearsChanged() {
    // Ids 1 and 7 swap in seat 0's hand, so changed is Ref(0, 0).
    val m = feed(st(), st(hands = hands(7, 2, 3, 4)))
    assertEquals(Ref(0, 0), m.changed)
    // A round change raises no legs even though cards moved, and it clears changed.
    m.onState(st(round = 2, hands = hands(7, 4, 3, 2), discard = card(1, 1)))
    assertEquals(listOf<Leg>(), m.legs)
    assertNull(m.changed)
  }
}
