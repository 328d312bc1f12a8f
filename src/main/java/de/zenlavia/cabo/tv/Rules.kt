package de.zenlavia.cabo.tv

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.zenlavia.cabo.core.Ink
import de.zenlavia.cabo.core.Label

/**
 * Holds the dialog content as fixed lambda instances, so the same objects are reused across
 * recompositions.
 */
@Suppress("RedundantVisibilityModifier")
internal object Rules {
  // Inhalt des Regeln-Dialogs
  internal val body: @Composable ColumnScope.() -> Unit = {
    ScrollPanel(RULES, Modifier.weight(1f))
    Spacer(Modifier.height(16.dp))
    Label("OK schließen", 14.dp, Ink.goldLight, FontWeight.Bold)
  }

  /**
   * The dialog takes 72 % of the width and 82 % of the height. body fills it, with the rules
   * text taking the remaining space via weight.
   */
  internal val dialog: @Composable () -> Unit = {
    Dialog(
      "Cabo — kurz erklärt",
      Modifier.fillMaxWidth(0.72f).fillMaxHeight(0.82f),
      body,
    )
  }
}
