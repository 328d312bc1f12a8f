/*
 * Provides the shared Compose building blocks for the TV screens: the felt and backdrop
 * backgrounds, panels, dialogs, action tiles, header buttons, name chips and a scrolling text
 * list. Apart from the tile's scale animation and the list's scroll position, none of these
 * functions holds state, so callers set their look only through parameters such as active, muted,
 * highlighted and online. Most of them clip or fill a rounded shape and then draw a border on the
 * same shape. The inner padding comes last in the modifier chain, so it sits inside both
 * background and border. All text goes through the shared Label helper, which is given a size, a
 * colour and a weight.
 */
package de.zenlavia.cabo.tv

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.zenlavia.cabo.core.ActionId
import de.zenlavia.cabo.core.Ink
import de.zenlavia.cabo.core.Label
import de.zenlavia.cabo.core.lighten
import de.zenlavia.cabo.core.ringed

// Eine Tafel mit dunklem Verlauf; `highlighted` bekommt einen hellgrünen Rand.
@Composable
fun Panel(modifier: Modifier = Modifier, highlighted: Boolean = false, content: @Composable () -> Unit) {
    // One shape instance is used for both the background and the border, so their corners line up.
    val shape = RoundedCornerShape(18.dp)
    Box(
        modifier = modifier
            .background(Brush.verticalGradient(listOf(Color(0x73111C24), Color(0x8C090E16))), shape)
            .border(1.dp, if (highlighted) Color(0x8C82C6A1) else Ink.panelEdge, shape),
        contentAlignment = Alignment.Center,
    ) { content() }
}

// Kachel für eine Aktion: aktiv vergrößert und voll gefüllt, gedämpft nur leicht getönt.
@Composable
fun ActionTile(caption: String, kind: ActionId, active: Boolean, muted: Boolean = false) {
    // The when has no else branch, so it must cover every ActionId; a new id needs a colour here
    // before the code compiles.
    val ink = when (kind) {
        ActionId.KEEP, ActionId.POWER, ActionId.MEMO, ActionId.CABO -> Ink.gold
        ActionId.DISCARD -> Color(0xFFC06E5B)
        ActionId.SKIP -> Color(0xFF8A93A6)
    }
    // Schriftfarbe auf der gefüllten (aktiven) Kachel.
    val fill = when (kind) {
        ActionId.DISCARD -> Color(0xFFFFF2DF)
        ActionId.SKIP -> Ink.text
        else -> Color(0xFF22202A)
    }
    // Animates between 1 and 1.06 whenever active flips, so a tile that gains focus grows by 6
    // percent instead of jumping.
    val scale by animateFloatAsState(targetValue = if (active) 1.06f else 1f, label = "kachel")
    val shape = RoundedCornerShape(11.dp)
    Box(
        modifier = Modifier
            .padding(horizontal = 9.dp, vertical = 7.dp)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .ringed(active, 11.dp)
            .widthIn(min = 150.dp)
            .clip(shape)
            .background(
                when {
                    // Active is checked before muted, so a tile that is both active and muted gets
                    // the full active gradient.
                    active -> Brush.verticalGradient(listOf(ink.lighten(), ink))
                    muted -> Brush.verticalGradient(listOf(ink.copy(alpha = 0.16f), ink.copy(alpha = 0.07f)))
                    else -> Brush.verticalGradient(listOf(Color(0x0FFFFFFF), Color(0x08FFFFFF)))
                },
            )
            .border(1.dp, if (active) Ink.goldLight else if (muted) ink.copy(alpha = 0.5f) else Color(0x3DFFFFFF), shape)
            .padding(horizontal = 22.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text colour follows the same order: active uses the fill colour, then muted uses the
        // action colour, and otherwise the neutral grey is used.
        Label(
            caption, 14.dp,
            if (active) fill else if (muted) ink else Color(0xFF9AA3AE),
            FontWeight.Bold, TextAlign.Center,
        )
    }
}

// Kleine Schaltfläche für die Kopfzeile; aktiv mit Ring und hellgoldenem Rand.
@Composable
fun HeaderButton(caption: String, active: Boolean) {
    // The padding comes before ringed, so whatever ringed draws gets 4 dp of room around the
    // button.
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier = Modifier
            .padding(4.dp)
            .ringed(active, 10.dp)
            .clip(shape)
            .background(Color(0x33121A24))
            .border(1.dp, if (active) Ink.goldLight else Ink.panelEdge, shape)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Label(caption, 14.dp, if (active) Ink.goldLight else Ink.text, FontWeight.Bold)
    }
}

// Namensschild: der Punkt zeigt, ob jemand online ist; Rand und Schrift markieren den aktiven Spieler.
@Composable
fun NameChip(name: String, online: Boolean, active: Boolean) {
    // RoundedCornerShape(50) means 50 percent corners, which gives pill ends at any chip height.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Color(0x66101822))
            .border(
                1.dp,
                if (active) Color(0x8C82C6A1) else Ink.panelEdge,
                RoundedCornerShape(50),
            )
            .padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 8 dp dot uses the good colour when online and a neutral grey otherwise, whatever the
        // value of active.
        Canvas(Modifier.size(8.dp)) { drawCircle(if (online) Ink.good else Color(0xFF5A5F5A)) }
        Spacer(Modifier.width(7.dp))
        Label(name, 13.dp, if (active) Ink.good else Ink.text, FontWeight.Bold)
    }
}

// Rahmen der App: der Filz als Hintergrund.
@Composable
fun CaboTvTheme(content: @Composable () -> Unit) = Box(Modifier.fillMaxSize().background(Ink.felt)) { content() }

// Vollflächiger Hintergrund, der Inhalt liegt mittig.
@Composable
fun Backdrop(content: @Composable () -> Unit) = Box(
    modifier = Modifier.fillMaxSize().background(Ink.backdrop),
    contentAlignment = Alignment.Center,
) { content() }

// Gerahmtes Fenster mit optionalem Titel über dem Inhalt.
@Composable
fun Dialog(title: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first, so any size it sets is measured outside the 24 by 18 dp
    // inner padding.
    val shape = RoundedCornerShape(20.dp)
    Box(
        modifier = modifier
            .clip(shape)
            .background(Brush.verticalGradient(listOf(Color(0xFA203038), Color(0xFC0D121E))))
            .border(1.dp, Color(0x66F0D59A), shape)
            .padding(horizontal = 24.dp, vertical = 18.dp),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // With an empty title, both the label and its 12 dp gap are skipped, and the content
            // starts right at the top padding.
            if (title.isNotEmpty()) {
                Label(title, 17.dp, Ink.goldLight, FontWeight.Bold, TextAlign.Center)
                Spacer(Modifier.height(12.dp))
            }
            content()
        }
    }
}

// Scrollbare Liste gedimmter Textzeilen.
@Composable
fun ScrollPanel(lines: List<String>, modifier: Modifier = Modifier) {
    // The scroll position is remembered across recompositions, so a changed lines list keeps the
    // current offset.
    val scroll = rememberScrollState()
    Column(modifier = modifier.verticalScroll(scroll)) {
        // Every line, including the last one, is followed by a 6 dp spacer.
        lines.forEach { Label(it, 15.dp, Ink.dim); Spacer(Modifier.height(6.dp)) }
    }
}
