/*
 * Builds GameState values for the tests from short, named defaults instead of the full positional
 * constructor.
 */
package de.zenlavia.cabo.core

/**
 * A card with no power whose id defaults to 50; v may be null for an unseen value.
 */
internal fun card(v: Int?, id: Int = 50) = Card(id, v, null)

/** On your own turn by default; hands hold card ids. */
internal fun st(
  phase: String = "draw", you: Int = 0, turn: Int = you, drawn: Card? = null,
  hands: List<List<Int>> = listOf(listOf(1, 2), listOf(3, 4)), discard: Card? = card(5, 90),
  deck: Int = 9, cabo: Int = -1, round: Int = 1, looked: List<Int> = listOf(), lookedSlots: List<Int> = listOf(),
  memorized: List<Boolean> = listOf(), waiting: Boolean = false, names: List<String> = listOf(),
) = GameState("QX7Z", you, names, listOf(), phase, turn, hands.map { h -> h.map { card(null, it) } }, deck, discard,
  drawn, "deck", cabo, null, round, listOf(), listOf(), -1, listOf(), looked, lookedSlots, null, null, memorized,
  waiting, listOf(), 100)
