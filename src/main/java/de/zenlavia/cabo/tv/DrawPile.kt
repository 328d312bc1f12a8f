package de.zenlavia.cabo.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.zenlavia.cabo.core.Card
import de.zenlavia.cabo.core.FlipInPlace
import de.zenlavia.cabo.core.CardFace
import de.zenlavia.cabo.core.EmptySlot
import de.zenlavia.cabo.core.GameState
import de.zenlavia.cabo.core.Geometry
import de.zenlavia.cabo.core.Ink
import de.zenlavia.cabo.core.Label

/** The draw pile: the drawn card held in place, the deck with its count, or an empty slot. */
@Composable
internal fun DrawPile(
    drawn: Card?,
    fromDiscard: Boolean,
    art: Map<String, ImageBitmap>,
    cardH: Dp,
    geo: Geometry,
    s: GameState,
    focus: Target?,
) {
    // A card drawn from the discard pile is shown on the discard pile instead, so the deck falls
    // back to its back or an empty slot. The pile counts as focused only for Target.Pile(true);
    // Target.Pile(false) is the discard pile.
    if (drawn != null && !fromDiscard) DrawnHeld(drawn, art, cardH, geo)
    else if (s.deckCount > 0) DeckPile(s.deckCount, art, cardH, focus == Target.Pile(true))
    else EmptySlot(cardH)
}

/** The card drawn from the deck, flipped in place; its bounds are reported as the table target. */
@Composable
private fun DrawnHeld(card: Card, art: Map<String, ImageBitmap>, cardH: Dp, geo: Geometry) {
    // The held card's bounds go to geo.markTable, not to a pile mark, so the drawn card is tracked
    // as the table target while it is held.
    FlipInPlace(art, card.value, cardH, Modifier.onGloballyPositioned { geo.markTable(it.boundsInRoot()) })
}

/** The deck pile: card back with a count bubble. */
@Composable
private fun DeckPile(count: Int, art: Map<String, ImageBitmap>, cardH: Dp, focused: Boolean) {
    // BottomCenter alignment keeps the count bubble overlaid at the foot of the card back, 8 dp
    // above its lower edge.
    Box(contentAlignment = Alignment.BottomCenter) {
        // A null value draws the card back.
        CardFace(art, null, false, cardH, selected = focused)
        // RoundedCornerShape(50) is a percentage, so the bubble is a pill at any count width.
        Box(
            Modifier
                .padding(bottom = 8.dp)
                .clip(RoundedCornerShape(50))
                .background(Color(0xCC0A0F18))
                .padding(horizontal = 9.dp, vertical = 3.dp),
        ) { Label("$count", 12.dp, Ink.text, FontWeight.Bold) }
    }
}
