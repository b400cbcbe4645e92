package com.ixrono.connect

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A private top-level class, so it is visible only in this file.
 */
private data class PassPlan(val id: String, val title: String, val duration: String, val amount: Int, val icon: ImageVector)
