package de.zenlavia.cabo.tv

import de.zenlavia.cabo.core.*
import de.zenlavia.cabo.core.ActionId.*
import de.zenlavia.cabo.tv.Target.*
import org.junit.Assert.*
import org.junit.Test

class NavTest {
  private val heads = Lane(listOf(Head(0), Head(1), Head(2)), isHead = true)
  private fun acts(vararg a: ActionId) = Lane(a.map { Act(it) })
  private fun cards(o: Int, vararg i: Int) = Lane(i.map { HandCard(o, it) })
  private fun b(s: GameState?, shown: Map<Int, Int> = mapOf(), keep: Boolean = false, power: Boolean = false) =
    Nav.build(s, shown, keep, power)

  @Test fun buildOrdersLanesAndDropsEmptyOnes() {
    assertEquals(Table(listOf(), listOf(), "PEEK"), b(null))
    assertEquals(Table(listOf(Lane(listOf(Summon))), listOf(), "PEEK"), b(st(waiting = true)))
    assertEquals(listOf(Lane(listOf(Pile(true), Pile(false)), vertical = true), acts(CABO), heads), b(st()).lanes)
    assertEquals(listOf(heads), b(st(deck = 0, discard = null, cabo = 1)).lanes)
    assertEquals(Table(listOf(cards(0, 0, 1), acts(POWER, SKIP), heads), listOf(POWER, SKIP), "SPY"),
      b(st("spy", you = 1), power = true))
    assertEquals(listOf(acts(POWER, KEEP, DISCARD), cards(0, 0, 1), heads), b(st("decide", drawn = card(7)), keep = true).lanes)
    assertEquals(listOf(cards(0, 1), heads), b(st("setup", turn = 1, looked = listOf(1), lookedSlots = listOf(0)), mapOf(1 to 3)).lanes)
    assertEquals(listOf(acts(MEMO), cards(0, 1), heads), b(st("setup", looked = listOf(2), lookedSlots = listOf(0, 1)), mapOf(2 to 3)).lanes)
  }

  @Test fun primaryMemoKeepOppOwnFirstLane() {
    val piles = Lane(listOf(Pile(true)), vertical = true)
    val t = Table(listOf(piles, cards(1, 0), cards(0, 2), heads), listOf(POWER), "")
    assertEquals(Act(MEMO), Nav.primary(t.copy(actions = listOf(KEEP, MEMO)), 0))
    assertEquals(Act(KEEP), Nav.primary(t.copy(actions = listOf(POWER, KEEP)), 0))
    assertEquals(HandCard(0, 2), Nav.primary(t, 1))
    assertEquals(HandCard(1, 0), Nav.primary(t.copy(lanes = listOf(piles, cards(1, 0), heads)), 1))
    assertEquals(Pile(true), Nav.primary(t.copy(lanes = listOf(piles, heads)), 0))
    assertNull(Nav.primary(t.copy(lanes = listOf(heads)), 0))
  }
}
