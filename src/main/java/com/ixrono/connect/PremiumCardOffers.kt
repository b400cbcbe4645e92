package com.ixrono.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Extension on ColumnScope, so it must be called inside a Column, where it adds two rows and a
 * full-width button as separate children. offers is only counted, so an empty list shows "0
 * offers".
 */
@Composable
fun ColumnScope.PremiumCardOffers(offers: List<Offer>, navigate: (Screen) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f takes all width left after the count, pushing the count to the row's end.
        Text("Quick access", modifier = Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("${offers.size} offers", color = Palette.green, fontSize = 12.sp)
    }

    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both buttons carry weight 1f, so they split the row evenly after the 10 dp gap.
        OutlinedButton(
            onClick = { navigate(Screen.PAIR) },
            modifier = Modifier.weight(1f),
        ) { Text("My QR") }

        Button(
            onClick = { navigate(Screen.OFFERS) },
            modifier = Modifier.weight(1f),
        ) { Text("Scan") }
    }

    OutlinedButton(
        onClick = { navigate(Screen.FORWARDED) },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Forwarding Log") }
}
