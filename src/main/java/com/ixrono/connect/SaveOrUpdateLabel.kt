/*
 * Button label that reads SAVE when source is null and UPDATE otherwise, so one button serves both
 * cases.
 */
package com.ixrono.connect

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SaveOrUpdateLabel(
              private val source: Offer?,
            ) : @Composable ((RowScope) -> Unit) {
              @Composable
              override fun invoke(scope: RowScope) {
                Text(text = if (source == null) "SAVE" else "UPDATE")
              }
            }
