/*
 * Renders the M-PESA payment step inside a column: a heading, the chosen plan's title and price, a
 * phone number field and a confirm button. The number lives in a MutableState owned by the caller,
 * and the button only sets the caller's paymentConfirmation flag to true, so the caller decides
 * what happens next. The field and the button lock while busy or while an existing payment is
 * pending or under review.
 */
package com.ixrono.connect

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.PaymentForm(
  plan: PassPlan?,
  selected: String,
  busy: Boolean,
  payment: SpeedstarApi.AccessPassPayment?,
  payingNumber: MutableState<String>,
  paymentConfirmation: MutableState<Boolean>
) {
  Text("Pay with M-PESA", fontSize = 20.sp, fontWeight = FontWeight.Bold)
  // With a null plan, the line falls back to the selected string and an amount of 0, giving for
  // example "X pass · KSh 0".
  Text("${plan?.title ?: selected} pass · KSh ${plan?.amount ?: 0}", color = Palette.green, fontWeight = FontWeight.SemiBold)
  Text("Enter the number that should receive the Safaricom STK Push prompt.", color = Palette.muted, fontSize = 12.sp)
  OutlinedTextField(
    value = payingNumber.value,
    onValueChange = { payingNumber.value = it.take(20) },
    modifier = Modifier.fillMaxWidth(),
    enabled = !busy && payment?.isPending != true && payment?.requiresReview != true,
    label = { Text("M-PESA number") },
    placeholder = { Text("0712345678 or 254712345678") },
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
    singleLine = true
  )
  Button(
    onClick = { paymentConfirmation.value = true },
    modifier = Modifier.fillMaxWidth().height(50.dp),
    enabled = !busy && payment?.isPending != true && payment?.requiresReview != true && payingNumber.value.isNotBlank()
  ) {
    // While busy, an 18dp spinner replaces the label.
    if (busy) {
      CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
      Text("CONFIRM NUMBER")
    }
  }
  Text("You'll authorize payment on your phone using your M-PESA PIN. Never enter your PIN in this app.", color = Palette.muted, fontSize = 12.sp)
}
