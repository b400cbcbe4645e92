/*
 * Draws the inside of the pairing button row. While vm.pairingInProgress is true it shows only a
 * small progress spinner; otherwise it shows a QR icon, an 8 dp gap and a text label. A non-blank
 * payload switches the label to the fresh-QR wording, and a blank one gives the first-pairing
 * wording. The value is read during composition, so if it is Compose state the content redraws
 * when it changes.
 */
package com.ixrono.connect

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class PairButtonContent(
              private val vm: MainViewModel,
              private val payload: String,
            ) : @Composable ((RowScope) -> Unit) {
              @Composable
              override fun invoke(scope: RowScope) {
                // The spinner replaces both icon and text, so the row has no label while pairing
                // is in progress.
                if (vm.pairingInProgress.value) CircularProgressIndicator(
                    modifier = Modifier.size(19.dp),
                    strokeWidth = 2.dp
                  ) else {
                  Icon(imageVector = Icons.Default.QrCode2, contentDescription = null)
                  Spacer(modifier = Modifier.width(8.dp))
                  Text(
                    text =
                    if (payload.isNotBlank()) "GENERATE FRESH QR" else "GENERATE PAIRING QR"
                  )
                }
              }
            }
