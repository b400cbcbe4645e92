/*
 * Fills the status-check button's row with an indicator, a gap and the label. The indicator is a
 * spinner while busy and a refresh icon otherwise. Both are 18dp, so the text keeps its place when
 * busy changes.
 */
package com.ixrono.connect

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.StatusCheckLabel(busy: Boolean) {
  if (busy) {
    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
  } else {
    Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
  }
  // The gap is always present, so the spacing between indicator and text stays the same in both
  // states.
  Spacer(Modifier.width(8.dp))
  Text("CHECK PAYMENT STATUS")
}
