/*
 * Renders the body of an access-pass card from values fixed at construction: a header row with a
 * status icon, title, label and refresh button, then the remaining-time text, an optional expiry
 * line and a button to the passes screen. The passActive flag picks green over amber or muted
 * colours, decides whether the expiry shows and sets the button wording. Content extends
 * ColumnScope, so it can only be called inside a Column, which stacks these children.
 */
package com.ixrono.connect

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every field is a read-only val, so the card cannot update itself; new pass state must arrive
 * through new constructor arguments.
 */
class PremiumCardContent(
    private val remainingText: String,
    private val passActive: Boolean,
    private val passExpiry: Long?,
    private val navigate: (Screen) -> Unit,
    private val vm: MainViewModel,
    private val passLabel: String,
) {

    @Composable
    fun ColumnScope.Content() {
        // Premium card content
        	Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Default.Stars,
                            contentDescription = null,
                            tint = if (passActive) Palette.green else Palette.amber,
                            modifier = Modifier.size(27.dp)
                        )
                        
                        Spacer(Modifier.width(12.dp))
                        
                        // Weight 1f gives this column all the width left after the 27dp icon, the
                        // 12dp spacer and the refresh button, which keeps the button at the right
                        // edge however long the label is.
                        Column(modifier = Modifier.weight(1f)) {
                            Text("Access Pass", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                            Text(
                                passLabel,
                                color = if (passActive) Palette.green else Palette.amber,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                        }
                        
                        // Only asks the view model to refresh; nothing in this class reads the
                        // outcome, so the shown values stay as passed in.
                        IconButton(
                            onClick = { vm.refreshAccessPass() }
                        ) {
                            Text("↻")
                        }
                    }
                    
                    Text(
                        remainingText,
                        color = if (passActive) Palette.green else Palette.muted,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    
                    // The expiry line needs both a non-null timestamp and an active pass, so an
                    // inactive pass with a stored expiry shows nothing here.
                    passExpiry?.let {
                        if (passActive) {
                            Text(
                                "Expires: ${date(it)}",
                                color = Palette.muted,
                                fontSize = 12.sp
                            )
                        }
                    }
                    
                    OutlinedButton(
                        onClick = { navigate(Screen.PASSES) },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Both labels lead to the same PASSES screen; only the wording depends on
                        // passActive.
                        Text(
                            if (passActive) {
                                "MANAGE PASSES 👑"
                            } else {
                                "ACTIVATE PASS"
                            }
                        )
                    }
        
    }

}
