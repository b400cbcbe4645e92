/*
 * Draws a floating column of controls for forwarding: a label naming the current ProcessingState,
 * a stop button that shows only while paused, and a main button that pauses when running and runs
 * otherwise. Every action fires only on a long-press and goes out through a callback. The label
 * and buttons change only when the caller passes a new processingState. The sole local state is a
 * flag that can hide the stop button. ProcessorFloatingButton gives each button the same square,
 * bordered, long-press-only shell.
 */
package com.ixrono.connect

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun FloatingProcessorControl(
    processingState: ProcessingState,
    onRun: () -> Unit,
    onPause: () -> Unit,
    onStop: () -> Unit
) {
    // Keyed on processingState, so each new state rebuilds the flag as "state is PAUSED". The
    // writes in the long-press lambdas last only until the next state change. Setting it false on
    // stop hides the stop button at once, before the caller's new state arrives.
    val stopVisibleAfterPause = remember(processingState) {
        mutableStateOf(processingState == ProcessingState.PAUSED)
    }
    val buttonBackground = Color(0xFF101811)
    // Drawn at half alpha around the status label and at full strength around the buttons.
    val borderColor = Color(0xFFA8F5B4)
    val iconColor = Color(0xFFE8EEE8)
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = buttonBackground,
            border = BorderStroke(1.dp, borderColor.copy(alpha = 0.5f))
        ) {
            Text(
                text = when (processingState) {
                    ProcessingState.RUNNING -> "RUNNING"
                    ProcessingState.PAUSED -> "PAUSED"
                    ProcessingState.STOPPED -> "STOPPED"
                },
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                color = iconColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // Needs both conditions. A PAUSED state shows the button through the rebuilt flag, and a
        // stop long-press hides it even while the state is still PAUSED.
        AnimatedVisibility(
            visible = processingState == ProcessingState.PAUSED && stopVisibleAfterPause.value,
            enter = fadeIn() + slideInVertically { it / 2 },
            exit = fadeOut() + slideOutVertically { it / 2 }
        ) {
            ProcessorFloatingButton(
                containerColor = buttonBackground,
                borderColor = borderColor,
                description = "Long-press to stop forwarding",
                onLongPress = {
                    stopVisibleAfterPause.value = false
                    onStop()
                }
            ) {
                // The 21dp square matches the 21dp total width of the pause glyph (7 + 7 + 7), so
                // the stop and pause buttons look the same size.
                Box(modifier = Modifier.size(21.dp).background(iconColor))
            }
        }
        // Only one main button is composed at a time, so its description and callback always match
        // the state shown in the label above.
        when (processingState) {
            ProcessingState.RUNNING -> {
                ProcessorFloatingButton(
                    containerColor = buttonBackground,
                    borderColor = borderColor,
                    description = "Long-press to pause forwarding",
                    onLongPress = {
                        stopVisibleAfterPause.value = true
                        onPause()
                    }
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(modifier = Modifier.width(7.dp).height(27.dp).background(iconColor))
                        Box(modifier = Modifier.width(7.dp).height(27.dp).background(iconColor))
                    }
                }
            }
            ProcessingState.PAUSED, ProcessingState.STOPPED -> {
                ProcessorFloatingButton(
                    containerColor = buttonBackground,
                    borderColor = borderColor,
                    description = if (processingState == ProcessingState.PAUSED) "Long-press to resume forwarding" else "Long-press to start forwarding",
                    onLongPress = {
                        stopVisibleAfterPause.value = false
                        onRun()
                    }
                ) {
                    Icon(
                        Icons.Default.PlayArrow,
                        contentDescription = null,
                        modifier = Modifier.size(34.dp),
                        tint = iconColor
                    )
                }
            }
        }
    }
}

/**
 * Builds a 58dp rounded, shadowed square that reacts only to long-press. The caller supplies the
 * glyph drawn at its centre.
 */
@Composable
private fun ProcessorFloatingButton(
    containerColor: Color,
    borderColor: Color,
    description: String,
    onLongPress: () -> Unit,
    content: @Composable () -> Unit
) {
    Surface(
        modifier = Modifier.size(58.dp),
        shape = RoundedCornerShape(18.dp),
        color = containerColor,
        shadowElevation = 8.dp,
        border = BorderStroke(2.dp, borderColor)
    ) {
        Box(
            modifier = Modifier.combinedClickable(
                onLongClickLabel = description,
                onLongClick = onLongPress,
                onClick = {}
            ),
            contentAlignment = Alignment.Center
        ) {
            content()
        }
    }
}
