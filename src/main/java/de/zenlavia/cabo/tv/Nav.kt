package de.zenlavia.cabo.tv

import de.zenlavia.cabo.core.ActionId
import de.zenlavia.cabo.core.Card
import de.zenlavia.cabo.core.GameState
import de.zenlavia.cabo.core.Turn

object Nav {

    fun build(s: GameState?, revealed: Map<Int, Int>, keepArmed: Boolean, powerArmed: Boolean): Table {
        // No state yet: an empty table with no lanes, so nothing can be focused.
        if (s == null) {
            return Table(listOf(), listOf(), "PEEK")
        }
        // While waiting, the single lane holds only the summon target and no actions are offered.
        if (s.waiting) {
            return Table(listOf(Lane(listOf(Target.Summon))), listOf(), "PEEK")
        }
        val you = s.you
        val acts = Turn.actions(s, keepArmed, powerArmed)
        val canPickMine = Turn.canPickMine(s, keepArmed, powerArmed)
        val canPickOpp = Turn.canPickOpp(s, powerArmed)

        // your own cards: those that are closable, and the fresh ones
        // during setup when you may pick your own
        val hand = s.hands.getOrElse(you) { listOf() }
        val mine = mutableListOf<Target>()
        // A slot is listed when it is closable, or when it is fresh in setup and own picks are
        // allowed.
        hand.forEachIndexed { i, c ->
            val kept = closable(s, revealed, c)
            val fresh = Turn.freshInSetup(s, i)
            if (kept || (canPickMine && fresh)) mine.add(Target.HandCard(you, i))
        }

        // opponent cards, only when they may be picked
        val theirs = if (canPickOpp) {
            val oppHand = s.hands.getOrElse(s.opponent) { listOf() }
            oppHand.indices.map { i -> Target.HandCard(s.opponent, i) }
        } else listOf()

        // the piles: the deck and the discard pile
        val piles = mutableListOf<Target>()
        val canDraw = Turn.canDraw(s)
        // The deck is offered only while cards remain; the discard pile only when it has a top
        // card.
        if (canDraw && s.deckCount > 0) piles.add(Target.Pile(true))
        if (canDraw && s.discardTop != null) piles.add(Target.Pile(false))

        // Lane order is the on-screen order: piles first, then opponent cards, actions, own cards,
        // heads.
        val lanes = listOf(
            Lane(piles, true),
            Lane(theirs),
            Lane(acts.map { a -> Target.Act(a) }),
            Lane(mine),
            Lane(listOf(Target.Head(0), Target.Head(1), Target.Head(2)), isHead = true),
        )
        // empty lanes are left out; the head lane always stays
        return Table(lanes.filter { l -> l.isHead || l.items.isNotEmpty() }, acts, powerName(s))
    }

    fun closable(s: GameState, revealed: Map<Int, Int>, c: Card): Boolean {
        return Turn.closable(s, revealed, c)
    }

    /**
     * The default target: MEMO > KEEP > the first lane with an opponent
     * card > the first lane with an own card > the first non-head lane.
     * null when there is none.
     */
    fun primary(t: Table, you: Int): Target? {
        val lanes = t.lanes
        fun firstIn(f: (Lane) -> Boolean): Target? =
            lanes.firstOrNull(f)?.items?.first()
        if (ActionId.MEMO in t.actions) return Target.Act(ActionId.MEMO)
        if (ActionId.KEEP in t.actions) return Target.Act(ActionId.KEEP)
        val opp = firstIn { l -> l.items.any { it is Target.HandCard && it.owner != you } }
        if (opp != null) return opp
        val own = firstIn { l -> l.items.any { it is Target.HandCard && it.owner == you } }
        if (own != null) return own
        // Falls back to the first non-head lane; null when only the head lane is left.
        return firstIn { l -> !l.isHead }
    }

    /** True when the only non-head lane holds nothing but actions. */
    fun onlyAction(t: Table): Boolean {
        val rest = t.lanes.filterNot { it.isHead }
        // Also true when the lane is empty, since all() holds on no items.
        return rest.size == 1 && rest[0].items.all { it is Target.Act }
    }

    fun powerName(s: GameState): String = Turn.powerName(s)
}
