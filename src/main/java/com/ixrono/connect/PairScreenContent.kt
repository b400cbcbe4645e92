/*
 * Lays out the pairing screen inside a column. It shows a heading and instructions, then either
 * the supplied QR bitmap or a placeholder icon, an optional status message, an expiry hint and a
 * full-width button that calls vm.generateQr(). The button's enabled state and its PairButtonLabel
 * both follow vm.pairingInProgress, so no second request can be started while one is running.
 * Whether the image or the placeholder appears depends only on bitmap. The payload controls only
 * the hint and the button wording, so the two inputs can disagree.
 */
package com.ixrono.connect

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.PairScreenContent(vm: MainViewModel, payload: String, bitmap: Bitmap?) {
    Text("Connect your Speedstar devices", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Text(
        "Open QR scanning in the main Speedstar app and scan this QR code. Repeat with a new QR for each additional phone.",
        color = Palette.muted,
        fontSize = 13.sp,
    )
    Spacer(Modifier.height(10.dp))
    Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
        // A null bitmap shows the placeholder even when payload is non-blank.
        if (bitmap != null) {
            // The white padded backing keeps a light margin around the code regardless of the
            // palette, which QR scanners need. With 10dp of padding on each side, the box is 266dp
            // wide.
            Box(
                Modifier
                    .background(Color.White, RoundedCornerShape(16.dp))
                    .padding(10.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // asImageBitmap wraps the Android Bitmap for Compose, and the image is drawn at a
                // fixed 246dp whatever the bitmap's pixel size.
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "Server-issued Speedstar pairing QR",
                    modifier = Modifier.size(246.dp),
                )
            }
        } else {
            Box(
                Modifier
                    .size(224.dp)
                    .background(Palette.surfaceElevated, RoundedCornerShape(18.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.QrCode2,
                    contentDescription = null,
                    modifier = Modifier.size(90.dp),
                    tint = Palette.green,
                )
            }
        }
    }
    // The colour depends on the message prefix. For example, "Unable to reach server" or "Cannot
    // …" turns amber, and any other text is green.
    if (vm.pairingMessage.value.isNotBlank()) {
        Text(
            vm.pairingMessage.value,
            color = if (vm.pairingMessage.value.startsWith("Cannot") || vm.pairingMessage.value.startsWith("Unable")) Palette.amber else Palette.green,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(8.dp))
    }
    // The expiry hint appears only once a payload exists.
    if (payload.isNotBlank()) {
        Text(
            "The server controls QR expiry. Generate a fresh QR if this one expires.",
            color = Palette.muted,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(8.dp))
    }
    // The button is disabled while pairingInProgress is true, which blocks repeated generateQr
    // calls.
    Button(
        onClick = { vm.generateQr() },
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        enabled = !vm.pairingInProgress.value,
    ) {
        // PairButtonLabel is a RowScope extension, so it must be called inside the Button's
        // content lambda, which supplies that receiver.
        PairButtonLabel(vm, payload)
    }

}
