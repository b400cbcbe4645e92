package com.ixrono.connect

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * An internal top-level class, visible within this module.
 */
internal data class PassPlan(val id: String, val title: String, val duration: String, val amount: Int, val icon: ImageVector)
