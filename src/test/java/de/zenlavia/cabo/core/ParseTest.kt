/*
 * Checks GameState.from and Reveal.from against empty and filled JSON.
 */
package de.zenlavia.cabo.core

import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

class ParseTest {
  @Test fun gameStateDefaultsAndPresentFields() {
    val e = listOf<Nothing>()
    // Missing keys give empty strings and lists, zeros, null cards, -1 in two places and 100 in
    // the last field.
    assertEquals(GameState("", 0, e, e, "", 0, e, 0, null, null, "", -1, null, 0, e, e, -1, e, e, e, null, null, e,
      false, e, 100), GameState.from(JSONObject()))
    // A null val stays null, and a power given as an empty string becomes null. Ref objects become
    // Ref, and lookingAt without an owner gives owner 0.
    assertEquals(GameState("A", 1, listOf("a"), e, "spy", 1,
      listOf(listOf(Card(1, 3, null), Card(2, null, null)), listOf(Card(3, null, "peek"))), 4, Card(9, 0, null),
      Card(5, null, null), "discard", 0, Ref(1, 2), 2, e, listOf(1), 0, e, listOf(2),
      listOf(3), 2, Ref(0, 3), listOf(true), true, e, 0), GameState.from(JSONObject("""{"room":"A",
      "you":1,"names":["a"],"phase":"spy","turn":1,"hands":[[{"id":1,"val":3},{"id":2,"val":null}],
      [{"id":3,"power":"peek"}]],"deckCount":4,"discardTop":{"id":9,"val":0,"power":""},"drawn":{"id":5},
      "drawnFrom":"discard","cabo":0,"pending":{"owner":1,"slot":2},"round":2,"roundPts":[1],
      "winner":0,"looked":[2],"lookedSlots":[3],"spiedSlot":2,"lookingAt":{"slot":3},
      "memorized":[true],"waiting":true,"target":0}""")))
    // An explicit null spiedSlot parses as null, not as the default -1.
    assertEquals(null, GameState.from(JSONObject("""{"spiedSlot":null}""")).spiedSlot)
  }

  @Test fun revealDefaultsAndRefs() {
    // Defaults: ttl 6, hold false.
    assertEquals(Reveal(listOf(), listOf(), 6, false), Reveal.from(JSONObject()))
    // A ref without an owner gets owner 0.
    assertEquals(Reveal(listOf(Card(1, 5, null)), listOf(Ref(1, 2), Ref(0, 3)), 0, true), Reveal.from(JSONObject(
      """{"cards":[{"id":1,"val":5}],"refs":[{"owner":1,"slot":2},{"slot":3}],"ttl":0,"hold":true}""")))
  }
}
