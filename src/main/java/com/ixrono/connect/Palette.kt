/*
 * Fully opaque colours for a dark green theme with green, amber and red accents.
 */
package com.ixrono.connect

import androidx.compose.ui.graphics.Color

internal object Palette {
    val background = Color(0xFF071310)
    val surface = Color(0xFF10241D)
    val surfaceElevated = Color(0xFF17382D)
    val green = Color(0xFF37E5A1)
    val greenDark = Color(0xFF124631)
    val text = Color(0xFFF4FFF9)
    val muted = Color(0xFFA4BDB0)
    val line = Color(0xFF2A4A3E)
    val amber = Color(0xFFFFCF7F)
    val red = Color(0xFFFF6B6B)
}
