/*
 * Builds the scrollable body of the access-pass screen from the values passed in: a header, a
 * status card with the pass expiry, one bordered card per plan, a payment form once a plan is
 * selected, a payment-status card once a payment exists, and a privacy row. Plan taps and
 * refreshes go to the view model. The phone number and confirmation flag are written to
 * MutableState holders that the caller owns.
 */
package com.ixrono.connect

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The plain vals are read each time Content composes, so the caller must pass current values. Only
 * payingNumber and paymentConfirmation are mutable holders shared with the form.
 */
internal class PassesScreenContent(
    private val plans: List<PassPlan>,
    private val selected: String?,
    private val payment: SpeedstarApi.AccessPassPayment?,
    private val vm: MainViewModel,
    private val expiry: Long?,
    private val busy: Boolean,
    private val payingNumber: MutableState<String>,
    private val paymentConfirmation: MutableState<Boolean>,
) {
    /**
     * Content is declared on ColumnScope because weight(1f) is only available inside a column's
     * scope.
     */
    @Composable
    fun ColumnScope.Content() {
        // weight(1f) takes the parent column's remaining height, and verticalScroll scrolls the
        // content within that height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(13.dp),
        ) {
        Spacer(Modifier.height(9.dp))
        Row(verticalAlignment = Alignment.CenterVertically) { Surface(shape = RoundedCornerShape(16.dp), color = Palette.greenDark) { Icon(Icons.Default.Star, null, Modifier.padding(13.dp), Color.White) }; Spacer(Modifier.width(13.dp)); Column { Text("Access pass", fontSize = 24.sp, fontWeight = FontWeight.Bold); Text("SPEEDSTARCONNECT", color = Palette.green, fontSize = 11.sp) } }
        PremiumCard(Modifier.fillMaxWidth()) {
            GlobalStatusBanner(vm)
            KeyValue("Vendor", "SpeedstarConnect")
            KeyValue("Access pass", accessExpiryText(expiry))
            Text("Free manual connection through SpeedstarConnect.", color = Palette.muted, fontSize = 13.sp)
        }
        Text("Choose a package, then enter the M-PESA number that will pay.", color = Palette.muted, fontSize = 13.sp)
        plans.forEach { plan ->
            val isSelected = selected == plan.id
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(21.dp), colors = CardDefaults.cardColors(containerColor = if (isSelected) Palette.surfaceElevated else Palette.surface), border = BorderStroke(if (isSelected) 2.dp else 1.dp, if (isSelected) Palette.green else Palette.line)) {
                // Tapping a card passes the plan's id and amount to choosePlan. The flag after it
                // tells the card whether a payment already exists, and the trailing lambda
                // refreshes the access pass.
                PlanSelectionCard(plan, isSelected, busy, {
                    vm.choosePlan(plan.id, plan.amount)
                }, payment != null) { vm.refreshAccessPass() }
            }
        }
        selected?.let { chosenId ->
            PremiumCard(Modifier.fillMaxWidth()) {
                // If chosenId matches no plan, firstOrNull gives null, and the form still receives
                // the id.
                PaymentForm(plans.firstOrNull { it.id == chosenId }, chosenId, busy, payment, payingNumber, paymentConfirmation)
            }
        }
        // The status card appears only while payment is non-null.
        payment?.let { PremiumCard(Modifier.fillMaxWidth()) { PaymentStatus(it, busy, vm) } }
        PremiumCard(Modifier.fillMaxWidth()) { PrivacyRow() }
        Spacer(Modifier.height(20.dp))
        }
    }
}
