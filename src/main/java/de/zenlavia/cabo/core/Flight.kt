package de.zenlavia.cabo.core

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.roundToInt

const val TRAVEL_MS = 780

/**
 * Spielt die [Leg]s der Reihe nach ab: je Bein wartet die Schicht bis zu 1,2 s,
 * bis [geo] Start und Ziel auflösen kann (sonst wird das Bein übersprungen),
 * setzt das Spotlight und lässt die Karte in [TRAVEL_MS] vom Start zum Ziel
 * fliegen; parallel flippt sie in der Luft. [bringIntoView] scrollt zur Seite
 * des Beins, [onLand] meldet jede Landung. Beine ohne Ortswechsel zeigen nur
 * die Seite und halten [Leg.holdMs]. Am Ende wird das Spotlight gelöscht und
 * [onDone] gerufen.
 */
@Composable
fun FlightLayer(
    legs: List<Leg>,
    art: Map<String, ImageBitmap>,
    geo: Geometry,
    onSpotlight: (Ref?) -> Unit = {},
    bringIntoView: suspend (page: Int) -> Unit = {},
    /** Nach jeder Landung einer fliegenden Karte. */
    onLand: () -> Unit = {},
    onDone: () -> Unit,
) {
    // An empty list has nothing to fly or draw: it only reports that it is done.
    if (legs.isEmpty()) { LaunchedEffect(legs) { onDone() }; return }
    // Both states are keyed on legs, so a new list restarts from -1 and 0 while the old effect is
    // cancelled.
    val idx = remember(legs) { mutableStateOf(-1) }
    val prog = remember(legs) { Animatable(0f) }
    LaunchedEffect(legs) {
        legs.forEachIndexed { i, leg ->
            // Auf auflösbare Geometrie warten; ohne sie wird das Bein übersprungen.
            val ready = withTimeoutOrNull(1_200) {
                // geo.resolve is read inside snapshotFlow, so changes to snapshot state it reads,
                // such as layout positions, re-run the check until it yields non-null.
                snapshotFlow { geo.resolve(leg) != null }
                    .first { it }
            }
            if (ready != null) {
                onSpotlight(leg.spotlight)
                // Progress must be reset before idx changes, so the new leg is never drawn for one
                // frame at the previous leg's end position.
                prog.snapTo(0f)
                idx.value = i
                if (leg.from == leg.to) {
                    // Kein Ortswechsel: nur Seite zeigen und halten, ohne Reise.
                    leg.page?.let { bringIntoView(it) }
                    delay(leg.holdMs)
                } else {
                    // Seitenwechsel parallel zur Reise starten.
                    coroutineScope {
                        // The scroll runs as a sibling job, and coroutineScope returns only when
                        // both it and the flight have finished, so onLand can wait on a slow
                        // scroll.
                        launch { leg.page?.let { bringIntoView(it) } }
                        prog.animateTo(1f, tween(TRAVEL_MS, easing = FastOutSlowInEasing))
                    }
                    onLand()
                    // Kurze Pause vor dem nächsten Bein.
                    delay(260)
                }
            }
        }
        // Setting -1 makes getOrNull return null, so the layer stops drawing before onDone is
        // called.
        idx.value = -1
        onSpotlight(null)
        onDone()
    }
    // While the effect is still waiting on the first leg, idx is -1 and nothing is drawn.
    val leg = legs.getOrNull(idx.value) ?: return
    // Beine ohne Ortswechsel zeichnen keine fliegende Karte.
    if (leg.from == leg.to) return
    Box(Modifier.fillMaxSize()) {
        FlyingCard(leg, prog.value, art, geo)
        // Tausch-Partner fliegt gleichzeitig mit.
        leg.twin?.let { FlyingCard(it, prog.value, art, geo) }
    }
}

/** Reise-Flug: interpoliert Position/Größe der Karte und flippt sie
 *  in der Luft. [t] ∈ [0,1]. Fehlende Geometrie → nichts gezeichnet. */
@Composable
private fun FlyingCard(
    leg: Leg,
    t: Float,
    art: Map<String, ImageBitmap>,
    geometry: Geometry,
) {
    val (from, to) = geometry.resolve(leg) ?: return
    val d = LocalDensity.current
    val left = from.left + (to.left - from.left) * t
    val top = from.top + (to.top - from.top) * t
    val height = from.height + (to.height - from.height) * t
    // Der Flip läuft zwischen 20 % und 70 % der Reise.
    val angle = (if (leg.flip) ((t - 0.2f) / 0.5f).coerceIn(0f, 1f) else 0f) * 180f
    val front = angle <= 90f
    Box(
        Modifier.offset { IntOffset(left.roundToInt(), top.roundToInt()) },
    ) {
        Box(
            Modifier.graphicsLayer {
                // Past 90° the face is swapped, so the rotation is shifted by 180° to show it
                // unmirrored. For example, an angle of 135° draws at −45°.
                rotationY = if (front) angle else angle - 180f
                // A larger camera distance, scaled with density, keeps the 3D rotation from
                // looking distorted up close.
                cameraDistance = 14f * density
            },
        ) {
            // Bis 90° die Startseite, danach die Endseite.
            CardFace(
                art, leg.value, if (front) leg.faceUp else leg.faceEnd,
                with(d) { height.toDp() },
                highlighted = true,
            )
        }
    }
}

/**
 * Karte, die beim Wechsel von [faceUp] in 460 ms um die Y-Achse dreht. Der
 * zuletzt bekannte [value] bleibt gemerkt, damit die Vorderseite nicht leer
 * wird, wenn [value] wieder null ist.
 */
@Composable
fun FlipCard(
    art: Map<String, ImageBitmap>,
    value: Int?,
    faceUp: Boolean,
    height: Dp,
    selected: Boolean = false,
    dim: Boolean = false,
    badge: Int? = null,
    highlighted: Boolean = false,
    tint: Color = Ink.gold,
    tag: String? = null,
    modifier: Modifier = Modifier,
) {
    // Letzter nicht-null Wert.
    val cached = remember { mutableStateOf(value) }
    // Null never overwrites the cache, so the front keeps the last known value while the card
    // turns back.
    if (value != null) cached.value = value
    val t = animateFloatAsState(
        if (faceUp) 1f else 0f, tween(460), label = "dreh",
    ).value
    val angle = t * 180f
    // The face switches exactly at 90°, where the card is edge-on and the swap is not visible.
    val turned = angle > 90f
    Box(
        modifier,
    ) {
        Box(
            Modifier.graphicsLayer {
                rotationY = if (turned) angle - 180f else angle
                cameraDistance = 14f * density
            },
        ) {
            CardFace(art, cached.value, turned, height, selected, dim, badge, highlighted, tint, tag)
        }
    }
}

/**
 * Dreht die Karte einmal auf, sobald [value] bekannt ist; jeder neue Wert
 * startet den Dreh von vorn. Ohne Wert liegt die Karte verdeckt.
 */
@Composable
fun FlipInPlace(
    art: Map<String, ImageBitmap>,
    value: Int?,
    height: Dp,
    modifier: Modifier,
) {
    if (value == null) {
        CardFace(art, null, false, height, highlighted = true, modifier = modifier)
        return
    }
    // Keying on value gives each new value a fresh Animatable at 0, so the turn starts again from
    // the hidden side.
    val prog = remember(value) { Animatable(0f) }
    LaunchedEffect(value) {
        prog.animateTo(1f, tween(460))
    }
    val angle = prog.value * 180f
    val turned = angle > 90f
    Box(
        Modifier.graphicsLayer {
            rotationY = if (turned) angle - 180f else angle
            cameraDistance = 14f * density
        },
    ) { CardFace(art, value, turned, height, highlighted = true, modifier = modifier) }
}
