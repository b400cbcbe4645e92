package com.ixrono.connect

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The caller supplies the permission request. This card only invokes it on click and never checks
 * whether access was granted.
 */
@Composable
fun ColumnScope.PremiumCardSmsPermission(requestPermissions: () -> Unit) {
    Text("SMS access needed", color = Palette.amber, fontWeight = FontWeight.Bold)
    Text("Allow reading and receiving SMS so SpeedstarConnect can capture M-PESA messages.", color = Palette.muted, fontSize = 12.sp)
    Button(
        onClick = requestPermissions,
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Grant SMS Permissions") }
}
