/*
 * UI tests for MainActivity under Robolectric. Each test seeds rows through the shared dao or
 * pairs phones with the shared test server, drives the screens by their visible text and content
 * descriptions, and then checks what is shown, what is in the database, the local settings,
 * WorkManager or the server. The rule chain runs freshApp before the activity starts, so each test
 * begins logged in, with empty server devices and payments, a new database instance and a
 * synchronous test WorkManager. Network and database work finish on other threads, so checks wait
 * with waitUntil, waitForText or eventually instead of asserting at once.
 */
package com.ixrono.connect

import android.app.DownloadManager
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import androidx.work.WorkInfo
import java.io.ByteArrayInputStream
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = appRule(compose)
    /**
     * This is a getter, so each use asks the current activity's ViewModelProvider. It must not be
     * read before the activity is up.
     */
    private val vm get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    /**
     * Opens the drawer, taps the entry with exactly that text, and waits for idle so the new
     * screen is composed before the caller asserts.
     */
    private fun open(item: String) {
        compose.onNodeWithContentDescription("Open menu").performClick()
        compose.onNodeWithText(item).performClick()
        compose.waitForIdle()
    }

    /** A phone pairs with the account and the app's device list picks it up. */
    private fun paired(name: String): String {
        val id = pairDevice(name)
        // Lets any device refresh already running finish first. The refresh below then starts
        // after pairDevice has added the phone on the server, so its result includes the phone.
        compose.waitUntil(20_000) { !vm.refreshingDevices.value }
        compose.runOnUiThread { vm.refreshDevices(silent = true) }
        // Returns only once the server-issued id is in the view model's list. Callers can then use
        // the id in rows and settings, and a 20 s timeout fails the test instead.
        compose.waitUntil(20_000) { vm.devices.value.any { it.id == id } }
        return id
    }

    /**
     * Collects every node whose text contains the given text, joining each node's text parts into
     * one string. The nodes come in the order the semantics tree yields them, and the transactions
     * test relies on this to check screen order.
     */
    private fun texts(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].joinToString() }

    @Test fun dashboardShowsPassSmsDeviceOffersAndTotals() {
        val now = System.currentTimeMillis()
        runBlocking {
            // queuedAt = now puts the sent row into today's totals. The two WAIT rows keep the
            // default PENDING status with a device, and the three UNMATCHED rows have no device.
            dao.insert(tx("SENT000001", status = "SENT").copy(queuedAt = now))
            listOf("WAIT000001", "WAIT000002").forEach { dao.insert(tx(it, deviceId = "till-1")) }
            listOf("LOCAL00001", "LOCAL00002", "LOCAL00003").forEach { dao.insert(tx(it, status = "UNMATCHED")) }
        }
        // The server has no paid payment for this account, because freshApp cleared them all.
        // After the check the pass must read INACTIVE.
        compose.waitUntil(20_000) { vm.accessPassChecked.value }
        compose.waitForText("INACTIVE")
        compose.onNodeWithText("No active access pass. Forwarding needs one.").assertExists()
        // A fresh Robolectric app has no SMS grant, no paired device, no offers and forwarding
        // stopped. Each of these states shows its own card text.
        compose.onNodeWithText("SMS access needed").assertExists()
        compose.onNodeWithText("No Speedstar device paired").assertExists()
        compose.onNodeWithText("0 offers").assertExists()
        compose.onNodeWithText("STOPPED").assertExists()
        // Sent and sent today 1, waiting and pending today 2, unmatched 3.
        compose.waitUntil(10_000) { listOf("1", "2", "3").map { compose.onAllNodesWithText(it).fetchSemanticsNodes().size } == listOf(2, 2, 1) }
    }

    @Test fun pairingShowsTheServerQrAndAnnouncesTheNewDevice() {
        open("My QR / Devices")
        compose.onNodeWithText("Generate pairing QR").performClick()
        // The QR image appears only after the server has answered the pairing-session request with
        // a payload.
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Server-issued Speedstar pairing QR")).fetchSemanticsNodes().isNotEmpty() }
        // Scans the payload the app received, as a phone would. The server removes the session on
        // scan, so the same payload cannot pair a second device.
        pairDevice("Till 7", vm.qrPayload.value)
        // Refresh makes the app fetch the device list again, and the server now includes Till 7.
        compose.onNodeWithText("Refresh").performClick()
        compose.waitForText("Till 7 paired. Generate a new QR for another device.")
        compose.onNodeWithText("Till 7").assertExists()
        compose.onNodeWithText("Generate pairing QR").assertExists()
        // The paired device is also written to the local database, not only shown.
        assertEquals(listOf("Till 7"), runBlocking { dao.allDevices() }.map { it.name })
    }

    @Test fun offersAreAddedCheckedEditedAndDeleted() {
        // The offer saved below is shown with this device as its destination, "Send to: Counter
        // A".
        paired("Counter A")
        open("My offers")
        compose.onNodeWithText("ADD").performClick()
        compose.onNodeWithText("Offer name").performTextInput("Daily bundle")
        // A price with a third decimal place, 12.505, is refused with the validation message.
        // After clearing the field, 50 saves and shows as KSh 50.00.
        compose.onNodeWithText("Price (KSh)").performTextInput("12.505")
        compose.onNodeWithText("SAVE").performClick()
        compose.onNodeWithText("Enter a valid positive M-PESA amount").assertExists()
        compose.onNodeWithText("Price (KSh)").performTextClearance()
        compose.onNodeWithText("Price (KSh)").performTextInput("50")
        compose.onNodeWithText("SAVE").performClick()
        compose.waitForText("Send to: Counter A")
        compose.onNodeWithText("KSh 50.00").assertExists()
        compose.onNodeWithText("ADD").performClick()
        compose.onNodeWithText("Offer name").performTextInput("Weekly bundle")
        compose.onNodeWithText("Price (KSh)").performTextInput("50")
        compose.onNodeWithText("SAVE").performClick()
        // A second offer at the same price, 50, is saved but raises the duplicate-amount warning.
        compose.waitForText("Same amount on multiple offers")

        // Index 0 is the first offer's button. The final database check, which leaves only Weekly
        // bundle, shows it was Daily bundle that got renamed and then deleted.
        compose.onAllNodesWithContentDescription("Edit offer")[0].performClick()
        compose.onNodeWithText("Offer name").performTextClearance()
        compose.onNodeWithText("Offer name").performTextInput("Daily XL")
        compose.onNodeWithText("UPDATE").performClick()
        compose.waitForText("Daily XL")
        compose.onAllNodesWithContentDescription("Delete offer")[0].performClick()
        // Deleting asks for confirmation, and DELETE confirms it.
        compose.onNodeWithText("DELETE").performClick()
        compose.waitUntil(10_000) { texts("Daily XL").isEmpty() }
        // With one offer left at 50, the duplicate warning disappears.
        compose.onNodeWithText("Same amount on multiple offers", substring = true).assertDoesNotExist()
        // Offers and devices are kept in the database file: a new instance reads them back.
        forgetDb()
        assertEquals(listOf("Weekly bundle"), runBlocking { dao.allOffers() }.map { it.name })
        assertEquals(listOf("Counter A"), runBlocking { dao.allDevices() }.map { it.name })
    }

    @Test fun transactionsListNewestFirstWithStatusDestinationAndRetry() {
        val till = paired("Front till")
        runBlocking {
            // The arguments are by position: received a minute ago, 10_000 cents (KSh 100.00),
            // sent to the paired till, status SENT.
            dao.insert(tx("OLDER00001", System.currentTimeMillis() - 60_000, 10_000, till, "SENT"))
            // This row has the current time, 20_000 cents (KSh 200.00) and no device, so it shows
            // as kept on this phone along with its last error.
            dao.insert(tx("NEWER00001", amountCents = 20_000, status = "UNMATCHED").copy(lastError = "Server busy"))
        }
        open("Transactions")
        compose.waitForText("2 captured, newest first")
        // Newest first: the 200.00 row, received later, is listed before the 100.00 row.
        assertEquals(listOf("KSh 200.00", "KSh 100.00"), texts("KSh "))
        listOf("SENT", "UNMATCHED", "Front till", "Kept on this phone", "Last error: Server busy").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        // Forwarding is cancelled, so the first RETRY is refused with the hint to start
        // forwarding. The second RETRY, after the view model is set RUNNING, schedules the unique
        // forwarding work.
        ForwardWorker.cancelForwarding(app)
        compose.onNodeWithText("RETRY").performClick()
        compose.onNodeWithText("Start forwarding with a long press on Play before retrying.").assertExists()
        compose.runOnUiThread { vm.setProcessingState(ProcessingState.RUNNING) }
        compose.onNodeWithText("RETRY").performClick()
        assertTrue(forwardingWork().any { it.state == WorkInfo.State.ENQUEUED })
    }

    @Test fun settingsChooseTheUnmatchedDestinationAndClearTheOldQueueOnce() {
        val office = paired("Back office")
        runBlocking {
            dao.insert(tx("SENT000002", status = "SENT"))
            dao.insert(tx("LOCAL00004", amountCents = 12_300, status = "UNMATCHED"))
        }
        open("Settings")
        // Tapping a paired device makes it the destination for unmatched messages, and its id is
        // stored as the fallback.
        compose.onNodeWithText("Back office").performClick()
        compose.waitForText("Unmatched messages will go to Back office")
        assertEquals(office, LocalSettings.fallback(app))
        // Choosing the destination routes the UNMATCHED row to that device, leaving nothing
        // unresolved. This happens off the UI thread, so the check polls.
        eventually { runBlocking { dao.unresolved() }.isEmpty() }
        // IGNORE clears the stored fallback.
        compose.onNodeWithText("IGNORE (keep on this phone)").performClick()
        assertNull(LocalSettings.fallback(app))
        // The button is below the fold, so it is scrolled into view before the tap. The message
        // reports one record cleared.
        compose.onNodeWithText("CLEAR OLD QUEUE").performScrollTo().performClick()
        compose.waitForText("1 old Server Queued records cleared. New messages are unaffected.")
        // After one use the button is gone, so the clear cannot run twice.
        compose.onNodeWithText("CLEAR OLD QUEUE").assertDoesNotExist()
        // Switching to IGNORE did not undo the earlier routing. LOCAL00004 is still pending with
        // the office device.
        assertEquals(listOf("LOCAL00004" to office), runBlocking { dao.routedPending() }.map { it.id to it.deviceId })
    }

    @Test fun appUpdateIsCheckedDownloadedVerifiedAndInstalled() {
        open("Settings")
        compose.onNodeWithText("CHECK FOR UPDATES").performScrollTo().performClick()
        // The shared server publishes version 1.1 with version code 2, which the app offers as an
        // update.
        compose.waitForText("Update available: 1.1")
        compose.onNodeWithText("DOWNLOAD UPDATE").performScrollTo().performClick()
        // The device's download manager: fetch the requested file and report it done.
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        // Robolectric's DownloadManager only records requests, so the test plays the download
        // itself: it waits for the single enqueue, fetches the file and marks it done.
        eventually { downloads.requestCount == 1 }
        val request = shadowOf(downloads.getRequest(0))
        // Reads the APK from the URL the app asked for, which the shared test server serves from
        // its published file.
        val apk = URL(request.uri.toString()).openStream().use { it.readBytes() }
        // Exposes those bytes at the download's content URI. Id 0 matches getRequest(0), so the
        // app can read the file and check it against the SHA-256 the server published.
        shadowOf(app.contentResolver).registerInputStream(
            ContentUris.withAppendedId(Uri.parse("content://downloads/all_downloads"), 0), ByteArrayInputStream(apk),
        )
        request.status = DownloadManager.STATUS_SUCCESSFUL
        compose.waitForText("Verified download ready. Tap INSTALL UPDATE.")
        // Grants permission to install packages, so INSTALL UPDATE starts the installer activity
        // checked below.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("INSTALL UPDATE").performScrollTo().performClick()
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
    }

    @Test fun accessPassRequestsThePromptAndChecksItsStatus() {
        open("Access pass")
        // The second SELECT is the weekly plan, which the server prices at 55.
        compose.onAllNodesWithText("SELECT")[1].performClick()
        compose.waitForText("Weekly selected. Enter the M-PESA paying number to request payment.")
        // The number is typed with a space and a dash, and CONFIRM NUMBER accepts it.
        compose.onNodeWithText("M-PESA number").performScrollTo().performTextInput("0712 345-678")
        compose.onNodeWithText("CONFIRM NUMBER").performScrollTo().performClick()
        compose.onNodeWithText("SEND PROMPT").performClick()
        compose.waitForText("M-PESA prompt requested for KSh 55.")
        // Exactly one payment must exist on the server, created by SEND PROMPT.
        val payment = server.payments.values.single()
        assertEquals(listOf("WEEKLY", 55, "PENDING"), listOf(payment.plan, payment.amount, payment.status))
        compose.onNodeWithText("CHECK PAYMENT STATUS").performScrollTo().performClick()
        // The server never marks a payment paid, so the status check keeps reporting pending.
        compose.waitForText("Payment is still pending. Do not send another STK request.")
        // The refresh control checks the pass again. With no successful payment the server reports
        // it inactive with no expiry, so the expiry stays null.
        compose.onNodeWithText("↻").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("No active pass").assertExists()
        assertNull(vm.accessPassExpiresAtMs.value)
    }
}
