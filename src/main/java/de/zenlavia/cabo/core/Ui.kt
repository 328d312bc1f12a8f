/*
 * Draws the playing-card pieces of the Compose UI: a text helper, two ring modifiers painted
 * behind a card, the card itself and an empty placeholder of the same size. CardFace picks an
 * image by card value, scales up when selected and stacks an optional dim layer, label pill and
 * number badge over the image. The halo and ring modifiers draw outside the card's bounds, so they
 * must come before any clip in the modifier chain. CardFace and EmptySlot share the same
 * proportions, width = height × 0.6667 and corner = height × 0.065, so a slot lines up with a
 * card.
 */
package de.zenlavia.cabo.core

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Moves each colour channel toward 1 by the fraction amount and keeps alpha: red 0.5 with the
 * default 0.32 becomes 0.5 + 0.5 × 0.32 = 0.66. An amount of 0 leaves the colour unchanged and 1
 * gives white.
 */
fun Color.lighten(amount: Float = 0.32f): Color = Color(
    red = red + (1f - red) * amount,
    green = green + (1f - green) * amount,
    blue = blue + (1f - blue) * amount,
    alpha = alpha,
)

/**
 * The Dp's raw number is reused as sp, so 14.dp becomes a 14.sp font that also follows the user's
 * font scale.
 */
private fun style(size: Dp, color: Color, weight: FontWeight): TextStyle =
    TextStyle(color = color, fontSize = size.value.sp, fontWeight = weight)

@Composable
fun Label(
    text: String,
    size: Dp = 14.dp,
    color: Color = Ink.text,
    weight: FontWeight = FontWeight.Normal,
    align: TextAlign = TextAlign.Start,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
) {
    // Alignment is applied through copy because style() only sets colour, size and weight.
    BasicText(
        text,
        modifier = modifier,
        style = style(size, color, weight).copy(textAlign = align),
        maxLines = maxLines,
    )
}

/** Leuchtring um eine Karte. Nur gemalt — die Überlagerung nimmt keine Eingaben an. */
fun Modifier.halo(color: Color, intensity: Float, corner: Dp): Modifier = drawBehind {
    // Sixteen rings are drawn from the outermost (step 16, grow = 5% of height) inward, with alpha
    // 0.70 × intensity × (1 − t)². The outermost ring is therefore invisible and step 1 reaches
    // about 0.62 × intensity. For a 200 px card, the rings are 0.625 px apart with 1.5 px strokes,
    // so they overlap into a soft glow.
    val radius = corner.toPx()
    val start = size.height * 0.05f
    val steps = 16
    for (step in steps downTo 1) {
        val t = step / steps.toFloat()
        val grow = start * t
        val falloff = 1f - t
        drawRoundRect(
            color = color.copy(alpha = 0.70f * intensity * falloff * falloff),
            topLeft = Offset(-grow, -grow),
            size = Size(size.width + grow * 2f, size.height + grow * 2f),
            cornerRadius = CornerRadius(radius + grow, radius + grow),
            style = Stroke(width = (start / steps) * 2.4f),
        )
    }
    // A crisp outline sits 1.3% of the height outside the card, 2.6 px on a 200 px card. Its alpha
    // is 0.70 + 0.30 × intensity, so it is opaque at intensity 1.
    val accent = size.height * 0.013f
    drawRoundRect(
        color = color.copy(alpha = 0.70f + 0.30f * intensity),
        topLeft = Offset(-accent, -accent),
        size = Size(size.width + accent * 2f, size.height + accent * 2f),
        cornerRadius = CornerRadius(radius + accent, radius + accent),
        style = Stroke(width = accent * 1.7f),
    )
}

/** Goldener Ring für eine ausgewählte Karte — verbreitert sich optisch, springt nichts. */
fun Modifier.ringed(active: Boolean, corner: Dp): Modifier = drawBehind {
    // When inactive the modifier stays in the chain but paints nothing.
    if (!active) return@drawBehind
    val radius = corner.toPx()
    // The path is pushed out by one stroke width and the stroke is centred on it, so the gold band
    // lies between 1.5 dp and 4.5 dp outside the edge. Its corner radius grows by the same amount
    // to stay concentric.
    val width = 3.dp.toPx()
    drawRoundRect(
        color = Ink.goldLight,
        topLeft = Offset(-width, -width),
        size = Size(size.width + width * 2f, size.height + width * 2f),
        cornerRadius = CornerRadius(radius + width, radius + width),
        style = Stroke(width = width),
    )
}

/** Eine Karte: Bild, optional ausgegraut, mit Beschriftung und verdeckter Zahl. */
@Composable
fun CardFace(
    art: Map<String, ImageBitmap>,
    value: Int?,            // null zeigt die Rückseite
    faceUp: Boolean,
    height: Dp,
    selected: Boolean = false,
    dim: Boolean = false,   // ausgegraut
    badge: Int? = null,     // dunkle Zahl links oben (verdeckte Karten)
    highlighted: Boolean = false, // pulsiert in Akzentfarbe
    accent: Color = Ink.gold,
    tag: String? = null,    // Beschriftung oben auf der Karte
    modifier: Modifier = Modifier,
) {
    // Example: a 120 dp card is 80 dp wide with a 7.8 dp corner.
    val width = height * 0.6667f
    val corner = height * 0.065f
    // The value is zero-padded to two digits, so 7 looks up "card-07". A missing image falls back
    // to the dark fill below.
    val key = if (faceUp && value != null) String.format("card-%02d", value) else "card-back"
    val asset = art[key]

    // Scaling happens in the graphics layer, so a selected card draws 5% larger without changing
    // its layout size or moving its neighbours.
    val scale by animateFloatAsState(if (selected) 1.05f else 1f, label = "karte")
    // Swings between 0.42 and 1 over 900 ms each way. It only has a visible effect while a halo is
    // drawn.
    val breathe by rememberInfiniteTransition(label = "schein").animateFloat(
        initialValue = 0.42f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "schein",
    )

    Box(
        modifier = modifier
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .size(width, height)
            .then(
                if (selected || highlighted) {
                    // A selected card pulses with intensity 0.42 to 1. A card that is only
                    // highlighted pulses more faintly, at 0.294 to 0.7.
                    Modifier.halo(accent, if (selected) breathe else breathe * 0.7f, corner)
                } else {
                    Modifier
                }
            )
            .clip(RoundedCornerShape(corner))
            .background(if (asset != null) Color.Transparent else Color(0xFF141026))
            .border(1.dp, Color(0x2BF0D59A), RoundedCornerShape(corner)),
        contentAlignment = Alignment.Center,
    ) {
        if (asset != null) {
            Image(asset, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }

        // The dim layer is drawn after the image but before the tag and badge, so those stay at
        // full brightness.
        if (dim) Box(Modifier.fillMaxSize().background(Color(0x66040810)))

        // Beschriftung oben mittig, in Akzentfarbe
        if (tag != null) {
            // RoundedCornerShape(50) means 50 percent, giving the pill fully round ends. The pill
            // starts 10% of the height from the top.
            Box(Modifier.fillMaxWidth().padding(top = height * 0.10f), contentAlignment = Alignment.TopCenter) {
                Box(
                    modifier = Modifier
                        .background(accent.copy(alpha = 0.92f), RoundedCornerShape(50))
                        .border(1.dp, Color(0xE6FFFFFF), RoundedCornerShape(50))
                        .padding(horizontal = height * 0.07f, vertical = height * 0.022f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Label(tag, size = height * 0.095f, color = Color(0xFF1A1220), weight = FontWeight.Bold)
                }
            }
        }

        // The badge shows only on face-down cards. A badge passed with faceUp true is not drawn.
        if (!faceUp && badge != null) {
            Box(Modifier.fillMaxSize().padding(height * 0.035f), contentAlignment = Alignment.TopStart) {
                Box(
                    modifier = Modifier
                        .size(height * 0.13f)
                        .background(Color(0x8C0A081A), RoundedCornerShape(50))
                        .border(1.dp, Color(0x59E8C46A), RoundedCornerShape(50)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The number is sized at 6% of the height and sits inside a circle 13% of the
                    // height across.
                    Label("$badge", size = height * 0.06f, color = Ink.text, weight = FontWeight.Bold)
                }
            }
        }
    }
}

/** Leerer Kartenplatz in Kartengröße. */
@Composable
fun EmptySlot(height: Dp, modifier: Modifier = Modifier) {
    // It has no scaling, halo or image, only a faint fill and border in the card's footprint.
    val corner = height * 0.065f
    Box(
        modifier = modifier
            .size(height * 0.6667f, height)
            .clip(RoundedCornerShape(corner))
            .background(Color(0x1AFFFFFF))
            .border(1.dp, Color(0x1FF0D59A), RoundedCornerShape(corner)),
    )
}
