/*
 * Robolectric tests of SMS capture from three angles: a payment SMS arriving as a broadcast, the
 * inbox read through a content provider at startup and again by periodic work, and stored rows
 * being re-routed when an offer is saved. FakeInbox serves inbox rows from a shared list, and pdus
 * builds the raw PDU array carried by an SMS_RECEIVED broadcast, so the real receiver and parsing
 * code run unchanged. Capture runs on background coroutines, so each test waits inside eventually
 * before reading rows back through dao.
 */
package com.ixrono.connect

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.Telephony
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The phone's SMS inbox: (sender, body, date) rows, read as the SMS content provider serves them. */
class FakeInbox : ContentProvider() {
    override fun onCreate() = true
    /**
     * Uses only the first selection argument, as a lower bound on the date column, so a query must
     * pass at least one argument. Projection, selection text and sort order are ignored, and rows
     * come back in list order.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(arrayOf("address", "body", "date")).apply {
            messages.filter { it.third >= args!![0].toLong() }.forEach { addRow(arrayOf<Any>(it.first, it.second, it.third)) }
        }
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object { val messages = mutableListOf<Triple<String, String, Long>>() }
}

/** GSM SMS-DELIVER PDUs of [body] from an alphanumeric [sender], in UCS-2 parts joined by a header. */
fun pdus(sender: String, body: String, time: Long): Array<ByteArray> {
    // Packs the sender as 7-bit characters, so n characters take ceil(7n/8) bytes; "MPESA" is 35
    // bits in 5 bytes.
    val address = ByteArray((sender.length * 7 + 7) / 8)
    sender.forEachIndexed { i, c ->
        val bit = i * 7
        // Character i starts at bit 7i. Its low bits go into byte 7i/8 shifted by 7i%8, and when
        // that offset is above 1 the top bits spill into the next byte. For i = 2, bit 14 falls in
        // byte 1 at offset 6, so the remaining 5 bits go to byte 2 through shr 2.
        address[bit / 8] = (address[bit / 8].toInt() or (c.code shl bit % 8)).toByte()
        if (bit % 8 > 1) address[bit / 8 + 1] = (c.code shr 8 - bit % 8).toByte()
    }
    // The timestamp is written in UTC, one byte per two-digit field with the digits swapped,
    // followed by a zero byte; minute 37 becomes 0x73.
    val at = Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC)
    val stamp = listOf(at.year % 100, at.monthValue, at.dayOfMonth, at.hour, at.minute, at.second, 0)
        .map { (it % 10 shl 4 or it / 10).toByte() }.toByteArray()
    // UCS-2 takes 2 bytes per character, so 67 characters plus the 6-byte header fill 140 bytes. A
    // 150-character body becomes 3 parts.
    val parts = body.chunked(67)
    return parts.mapIndexed { index, part ->
        val data = byteArrayOf(5, 0, 3, 7, parts.size.toByte(), (index + 1).toByte()) + part.toByteArray(Charsets.UTF_16BE)
        // The length byte is (7n+3)/4, the packed sender's size in half-bytes; for "MPESA" it is
        // 9. The byte just before the payload is data.size, the header plus the chunk's bytes.
        byteArrayOf(0, 0x44, ((sender.length * 7 + 3) / 4).toByte(), 0xD0.toByte()) + address +
            byteArrayOf(0, 8) + stamp + byteArrayOf(data.size.toByte()) + data
    }.toTypedArray()
}

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    /**
     * Rounded to whole seconds because the PDU timestamp has no milliseconds; the first test
     * compares receivedAt with now exactly, so it relies on this rounding.
     */
    private val now = System.currentTimeMillis() / 1000 * 1000 - 60_000

    @Test fun anIncomingMpesaSmsIsStoredAndRoutedByItsOfferPrice() {
        freshApp()
        runBlocking {
            dao.saveDevices(listOf(Device("till-1", "Till 1")))
            dao.saveOffer(Offer("offer-1", "Bundle", 50_000, "till-1"))
        }
        // Sends the broadcast with a "pdus" array and the 3gpp format, so SmsReceiver decodes and
        // joins the parts itself.
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", pdus("MPESA", PAYMENT_SMS, now)).putExtra("format", "3gpp"))
        eventually { runBlocking { dao.routedPending() }.isNotEmpty() }
        val row = runBlocking { dao.routedPending() }.single()
        // The row carries amountCents 50_000, equal to the offer's price, along with that offer's
        // id and its device.
        assertEquals(listOf(PAYMENT_SMS, "TKA1B2C3D4", 50_000L, now, "offer-1", "till-1"), listOf(row.body, row.code, row.amountCents, row.receivedAt, row.offerId, row.deviceId))
    }

    @Test fun theInboxSinceInstallIsImportedAndRecoveredPeriodically() {
        freshApp(loggedIn = true)
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS)
        Robolectric.setupContentProvider(FakeInbox::class.java, "sms")
        // The assertion below expects only TKA1B2C3D4. The two-hour-old payment and the message
        // from a phone number must therefore both be left out.
        FakeInbox.messages += listOf(
            Triple("MPESA", PAYMENT_SMS, now),
            Triple("MPESA", PAYMENT_SMS.replace("TKA1B2C3D4", "OLDER00000"), now - 7_200_000),
            Triple("+254700000000", "Lunch at 1?", now),
        )
        // A phone that has been up for a while: the import is throttled to one per 20 s of uptime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        MainViewModel(app)
        eventually { runBlocking { dao.recentTransactions().first() }.map { it.code to it.status } == listOf("TKA1B2C3D4" to "UNMATCHED") }
        // Exactly one job may exist under this unique name; single() fails otherwise.
        val recovery = WorkManager.getInstance(app).getWorkInfosForUniqueWork("speedstarconnect_inbox_recovery").get().single()
        // This payment uses the "M-PESA" spelling and is added after the first import, so it can
        // only arrive through the periodic recovery run.
        FakeInbox.messages += Triple("M-PESA", PAYMENT_SMS.replace("TKA1B2C3D4", "TKB2C3D4E5"), now + 1_000)
        // Marks the period as elapsed so the test driver runs the recovery work now instead of
        // waiting.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(recovery.id)
        eventually { runBlocking { dao.recentTransactions().first() }.size == 2 }
    }

    @Test fun unresolvedRowsAreReroutedWhenAnOfferChanges() {
        freshApp()
        val cutoff = SmsInstallBoundary.cutoff(app)
        runBlocking {
            dao.saveDevices(listOf(Device("till-1", "Till 1")))
            // Capturing the same SMS twice leaves one row, as the next assertion shows. With no
            // offer saved yet, that row stays UNMATCHED.
            repeat(2) { Router.capture(app, "MPESA", PAYMENT_SMS, now) }
            // Inserted one second before the install cutoff, so it counts as pre-install.
            dao.insert(tx("PREINSTALL", receivedAt = cutoff - 1_000))
        }
        val captured = runBlocking { dao.unresolved() }
        assertEquals(listOf("PREINSTALL" to "PENDING", "TKA1B2C3D4" to "UNMATCHED"), captured.map { it.code to it.status })
        val vm = MainViewModel(app)
        // Collecting the flows makes their values fill in. The wait that follows matters because
        // saveOffer refuses a device it cannot find among the paired devices.
        vm.viewModelScope.launch { vm.devices.collect {} }
        vm.viewModelScope.launch { vm.offers.collect {} }
        eventually { vm.devices.value.isNotEmpty() }
        // "500" shillings is 50_000 cents, the SMS amount, so saving this offer re-routes the
        // UNMATCHED row to till-1.
        assertTrue(vm.saveOffer("Bundle", "500", "till-1"))
        eventually { runBlocking { dao.routedPending() }.isNotEmpty() }
        val rows = runBlocking { dao.recentTransactions().first() }.associate { it.code to (it.status to it.deviceId) }
        // The pre-install row is archived rather than routed, so its device stays null.
        assertEquals(mapOf("TKA1B2C3D4" to ("PENDING" to "till-1"), "PREINSTALL" to ("ARCHIVED" to null)), rows)
    }
}
