/*
 * Shows an existing access-pass payment: its id and amount, a readable status, any result
 * description, and a warning until it succeeds. The button asks the view model to recheck the
 * status. Its content comes from StatusCheckLabel, which turns into a spinner while busy.
 */
package com.ixrono.connect

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.PaymentStatus(payment: SpeedstarApi.AccessPassPayment, busy: Boolean, vm: MainViewModel) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    Icon(Icons.Default.ReceiptLong, contentDescription = null, tint = Palette.green)
    Spacer(Modifier.width(9.dp))
    Text("Payment status", fontSize = 18.sp, fontWeight = FontWeight.Bold)
  }
  Text(
    "Payment #${payment.paymentId} · KSh ${payment.amount}",
    color = Palette.muted,
    fontSize = 12.sp
  )
  // Underscores become spaces, so a status "X_Y" reads "X Y". Green is used only when isSuccessful
  // is true, and amber for every other status.
  Text(
    payment.status.replace('_', ' '),
    color = if (payment.isSuccessful) Palette.green else Palette.amber,
    fontWeight = FontWeight.Bold
  )
  if (payment.resultDescription.isNotBlank()) {
    Text(payment.resultDescription, color = Palette.muted, fontSize = 12.sp)
  }
  // The warning depends only on isSuccessful, so it also shows for statuses that are neither
  // pending nor under review.
  if (!payment.isSuccessful) {
    Text(
      "Do not submit another payment while this one is pending or under review.",
      color = Palette.muted,
      fontSize = 12.sp
    )
  }
  // Being disabled while busy means no second status check can be started until the current one
  // clears busy.
  OutlinedButton(
    onClick = { vm.checkAccessPaymentStatus() },
    modifier = Modifier.fillMaxWidth(),
    enabled = !busy
  ) {
    StatusCheckLabel(busy)
  }
}
