package de.zenlavia.cabo.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp

import de.zenlavia.cabo.core.GameState

@Composable
internal fun BoxWithConstraintsScope.TableScreenBoxContent(
    state: GameState,
    art: Map<String, ImageBitmap>,
    focus: Target?,
    app: AppState,
    revealed: Map<Int, Int>,
    table: Table,
    keepArmed: Boolean,
    powerArmed: Boolean,
) {
    // Height of the turn band, subtracted before the hand panels split the rest. While the room
    // waits, the band holds the invite button, which needs about 86dp with its label.
    val bandHeight = if (state.waiting) 90.dp else 58.dp
    // Each hand panel gets half of the height left over after the turn band.
    val rowHeight = (maxHeight - bandHeight) / 2
    // Cards are 20dp shorter than their row; with a 400dp box, rowHeight is (400 - 58) / 2 =
    // 171dp and cardHeight is 151dp.
    val cardHeight = rowHeight - 20.dp
    Row(
        Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        PileColumn(state, art, focus, cardHeight, rowHeight, bandHeight, app.geo, app.moves)

        Spacer(Modifier.width(18.dp))

        // Takes all width left after the pile column and the 18dp gap.
        Column(
            Modifier.fillMaxHeight().weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Both hand panels take weight 1f, so they split the height left after the band
            // equally, matching rowHeight. They also get cardHeight so hand cards match the pile
            // size.
            HandPanel(state, art, focus, revealed, state.opponent, cardHeight, app.geo, Modifier.weight(1f))
            TurnBand(state, table, focus, keepArmed, powerArmed, Modifier.height(bandHeight))
            HandPanel(state, art, focus, revealed, state.you, cardHeight, app.geo, Modifier.weight(1f))
        }
    }
}
