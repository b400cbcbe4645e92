/*
 * Supplies the inner labels for two buttons, each swapping its text for a small spinner while a
 * flag read from vm is true. PairButtonLabel reads pairingInProgress and the current payload,
 * while PairRefreshLabel reads refreshingDevices.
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
fun RowScope.PairButtonLabel(vm: MainViewModel, payload: String) {
    if (vm.pairingInProgress.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
            color = Palette.background,
        )
        Spacer(Modifier.width(8.dp))
        Text("Requesting QR…")
    } else {
        // A blank payload means no QR has been issued yet, so "" shows "Generate pairing QR" and
        // any non-blank payload shows "Generate a new QR".
        Text(if (payload.isBlank()) "Generate pairing QR" else "Generate a new QR")
    }
}

@Composable
fun RowScope.PairRefreshLabel(vm: MainViewModel) {
    if (vm.refreshingDevices.value) {
        // While refreshing, the spinner alone replaces both the icon and the text.
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
    } else {
        // The description is null because the "Refresh" text beside the icon already labels the
        // button.
        Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(17.dp))
        Spacer(Modifier.width(4.dp))
        Text("Refresh")
    }
}
