package com.ixrono.connect

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The caller decides when this card shows, since it checks no pairing state itself. Its button
 * goes to Screen.PAIR, like My QR.
 */
@Composable
fun ColumnScope.PremiumCardNoDevice(navigate: (Screen) -> Unit) {
    Text("No Speedstar device paired", fontSize = 14.sp, fontWeight = FontWeight.Bold)
    Text("Connect a device using My QR to start assigning offers. Pairing requires server integration.", color = Palette.muted, fontSize = 12.sp)
    TextButton(onClick = { navigate(Screen.PAIR) }) { Text("Connect via QR") }
}
