/*
 * Shared Compose building blocks and formatters for the screens. The composables apply a dark
 * Material theme built from Palette and draw cards, rows and a status banner. The plain functions
 * turn cents, epoch milliseconds and text into display strings or a QR bitmap. None of the
 * composables keeps state of its own: the banner reads forwarding and pass state from
 * MainViewModel on each composition, and the plan row leaves selection and refresh to its
 * callbacks.
 */
package com.ixrono.connect

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Maps Palette colours into a dark Material scheme and wraps the content in a full-size Surface
 * painted with the background colour. Screens placed under it therefore pick up these text and
 * control colours by default.
 */
@Composable
fun SpeedstarTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Palette.green, onPrimary = Palette.background, primaryContainer = Palette.greenDark,
            secondary = Palette.green, background = Palette.background, onBackground = Palette.text,
            surface = Palette.surface, onSurface = Palette.text, onSurfaceVariant = Palette.muted,
            outline = Palette.line, error = Palette.red,
        ),
    ) { Surface(Modifier.fillMaxSize(), color = Palette.background, content = content) }
}

/**
 * A card with 21 dp corners, a 1 dp border in the line colour and Palette surface colours. Its
 * content goes into a Column padded by 18 dp with 10 dp between children, which is why content is
 * a ColumnScope lambda.
 */
@Composable
fun PremiumCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier,
        shape = RoundedCornerShape(21.dp),
        colors = CardDefaults.cardColors(containerColor = Palette.surface, contentColor = Palette.text),
        border = BorderStroke(1.dp, Palette.line),
    ) { Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content) }
}

// Placeholder mark: a solid green tile with the initial.
@Composable
fun BrandMark(modifier: Modifier = Modifier) {
    Box(modifier.background(Palette.green, RoundedCornerShape(16.dp)), contentAlignment = Alignment.Center) {
        // The letter uses the background colour, so it reads as a cut-out on the green tile.
        Text("S", color = Palette.background, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
    }
}

// Cents as "KSh 1,250.00".
fun Long.money(): String = String.format(Locale.US, "KSh %,.2f", BigDecimal(this).movePointLeft(2))

/**
 * Formats in the device's default time zone and locale, so month names follow the locale. A new
 * SimpleDateFormat is built on each call, so no instance of that non-thread-safe class is shared.
 */
fun date(ms: Long): String = SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(Date(ms))

/**
 * Only null counts as no pass; the text does not compare the expiry with the current time.
 */
fun accessExpiryText(expiry: Long?): String = if (expiry == null) "No active pass" else "Active until ${date(expiry)}"

/**
 * The label takes all spare width through weight(1f), which pushes the value to the right edge at
 * its natural width.
 */
@Composable
fun KeyValue(key: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(key, color = Palette.muted, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

// Forwarding state and access pass at a glance.
@Composable
fun GlobalStatusBanner(vm: MainViewModel) {
    val running = vm.processingState.value == ProcessingState.RUNNING
    val passActive = vm.accessPassExpiresAtMs.value != null
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The dot is green only when processing is RUNNING and a pass expiry is set. Every other
        // combination shows amber, including running without a pass.
        Box(Modifier.size(10.dp).background(if (running && passActive) Palette.green else Palette.amber, CircleShape))
        Spacer(Modifier.width(8.dp))
        // Uses the enum constant name as it stands; for example, RUNNING with a pass reads
        // "Forwarding RUNNING · pass active".
        Text(
            "Forwarding ${vm.processingState.value.name}" + if (passActive) " · pass active" else " · no active pass",
            fontSize = 13.sp, fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * One plan row. The icon turns green when this plan is selected, and the caption prints
 * plan.amount after "KSh" without the cents conversion that money() applies. The SELECT button is
 * disabled while busy or once this plan is the selected one.
 */
@Composable
internal fun PlanSelectionCard(plan: PassPlan, isSelected: Boolean, busy: Boolean, onSelect: () -> Unit, hasPayment: Boolean, onRefresh: () -> Unit) {
    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(plan.icon, null, tint = if (isSelected) Palette.green else Palette.muted, modifier = Modifier.size(28.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(plan.title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("${plan.duration} · KSh ${plan.amount}", color = Palette.green, fontSize = 13.sp)
        }
        // The refresh button appears only on the selected plan and only once a payment exists.
        // Like the select button, it is disabled while busy.
        if (isSelected && hasPayment) TextButton(onClick = onRefresh, enabled = !busy) { Text("↻") }
        OutlinedButton(onClick = onSelect, enabled = !busy && !isSelected) { Text(if (isSelected) "SELECTED" else "SELECT") }
    }
}

@Composable
fun PrivacyRow() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Lock, null, tint = Palette.green, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(9.dp))
        Text("Payment is approved on your phone with M-PESA. This app never asks for your PIN.", color = Palette.muted, fontSize = 12.sp)
    }
}

/**
 * Encodes the text as a QR code with ZXing and copies the module matrix into an ARGB bitmap of
 * size by size pixels.
 */
fun qrBitmap(text: String, size: Int = 512): Bitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    // Index it maps to column it % size and row it / size, matching the bitmap's row-major pixel
    // order; with size 512, index 513 is column 1 of row 1.
    val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) AndroidColor.BLACK else AndroidColor.WHITE }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}
