/*
 * Robolectric tests of MainViewModel's input checks. saveOffer, choosePlan and payForSelectedPlan
 * refuse bad input by returning false or leaving state unchanged, and they explain the refusal in
 * notice. A save that passes the checks but fails later also ends with its error in notice.
 */
package com.ixrono.connect

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainViewModelInputTest {
    @Before fun setUp() { freshApp() }

    @Test fun saveOfferRefusesBadInput() {
        val vm = MainViewModel(app)
        assertFalse(vm.saveOffer("  ", "10", "d1"))
        assertEquals("Enter an offer name", vm.notice.value)
        // Zero, a negative amount, more than two decimals and non-numeric text are all refused.
        // clearNotice resets the message between cases, so each notice is checked on its own.
        listOf("0", "-1", "12.505", "abc").forEach {
            vm.clearNotice()
            assertFalse(it, vm.saveOffer("Gold", it, "d1"))
            assertEquals(it, "Enter a valid positive M-PESA amount", vm.notice.value)
        }
        // 12.50 passes the amount check, so this refusal comes from the unknown device.
        assertFalse(vm.saveOffer("Gold", "12.50", "unknown"))
        assertEquals("Select a paired Speedstar device", vm.notice.value)
    }

    @Test fun aSaveThatFailsAfterValidationEndsInANotice() {
        runBlocking { dao.saveDevices(listOf(Device("d1", "Till 1"))) }
        // Without a readable install date the reconcile after the write throws.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime = 0L
        val vm = MainViewModel(app)
        vm.viewModelScope.launch { vm.devices.collect {} }
        eventually { vm.devices.value.isNotEmpty() }
        // true only means the input passed the checks; the later failure shows up as a notice.
        assertTrue(vm.saveOffer("Gold", "10", "d1"))
        eventually { vm.notice.value.isNotEmpty() }
        assertEquals("Could not save offer: Original installation date unavailable; historical SMS import disabled", vm.notice.value)
    }

    @Test fun planAndPayingNumberAreChecked() {
        AuthStore(app).save("x")
        val vm = MainViewModel(app)
        // WEEKLY at 25 is refused and at 55 is accepted, so the plan and the price must agree.
        vm.choosePlan("WEEKLY", 25)
        assertEquals("Invalid access pass option", vm.notice.value)
        assertNull(vm.selectedAccessPass.value)
        vm.choosePlan("WEEKLY", 55)
        assertEquals("WEEKLY", vm.selectedAccessPass.value)
        // A number not starting with 07 and one that is too short are both refused without
        // starting a payment.
        listOf("0612345678", "07123").forEach {
            vm.clearNotice()
            vm.payForSelectedPlan(it)
            assertEquals(it, "Enter a valid M-PESA number, e.g. 07XXXXXXXX", vm.notice.value)
            assertFalse(vm.paymentBusy.value)
        }
        // Spaces, dashes and the +254 prefix are accepted, and the payment starts, leaving
        // paymentBusy true.
        vm.payForSelectedPlan("+254 712-345-678")
        assertTrue(vm.paymentBusy.value)
    }
}
