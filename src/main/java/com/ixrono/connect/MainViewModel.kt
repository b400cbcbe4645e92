/*
 * Holds the screen state for login, device pairing, offers, fallback routing, access-pass payment
 * and forwarding control, turning user actions into calls on the remote API, the Room database and
 * background scheduling. Database queries are exposed as StateFlows shared while collected, and
 * one-off UI values live in Compose mutable state that screens read and these methods write. Each
 * network or database action runs in viewModelScope and reports its outcome, or an error message
 * trimmed to a fixed length, through notice or pairingMessage. Most of these actions also guard
 * against a repeat with a busy flag. Forwarding state is mirrored from shared preferences by a
 * listener registered in init and removed in onCleared. The start-up work in init runs only when a
 * saved login token is present.
 */
package com.ixrono.connect

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import java.math.BigDecimal
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(app: Application) : AndroidViewModel(app) {
    internal val context = getApplication<Application>()
    internal val dao = ConnectDb.get(context).dao()
    private val auth = AuthStore(context)
    private val api = SpeedstarApi(context)

    /**
     * Each query stays collected for 5 seconds after its last subscriber leaves, so a quick screen
     * change keeps the same upstream. Until the first emission the value is the initial empty list
     * or empty counts, which is also what the .value lookups in setFallback and saveOffer see.
     */
    val offers = dao.offers().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val devices = dao.devices().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val transactions = dao.recentTransactions().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val deliveryCounts = dao.deliveryCounts().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), DeliveryCounts())
    /**
     * Both daily queries are passed straight through with caller-chosen bounds, so the caller
     * decides where a day starts and ends.
     */
    fun queuedToday(startMs: Long, nextStartMs: Long) = dao.queuedToday(startMs, nextStartMs)
    fun pendingToday(startMs: Long, nextStartMs: Long) = dao.pendingToday(startMs, nextStartMs)

    /**
     * Starts logged in when a non-blank token is already stored, which is what lets init resume
     * work without a fresh login.
     */
    val loggedIn = mutableStateOf(!auth.token().isNullOrBlank())
    val loading = mutableStateOf(false)
    val notice = mutableStateOf("")
    val qrPayload = mutableStateOf("")
    val pairingInProgress = mutableStateOf(false)
    val refreshingDevices = mutableStateOf(false)
    val pairingMessage = mutableStateOf("")
    /**
     * Ids of devices that were stored locally when the current QR was issued; refreshDevices
     * treats the first refreshed id outside this set as the newly paired device.
     */
    private var idsBeforePairing = setOf<String>()
    val inboxImported = mutableStateOf(false)
    val fallbackId = mutableStateOf<String?>(LocalSettings.fallback(context))
    val processingState = mutableStateOf(ForwardingControl.state(context))
    private val forwardingPrefs = context.getSharedPreferences("speedstarconnect_forwarding_control", Context.MODE_PRIVATE)
    /**
     * Keeps processingState in step when the forwarding state is written elsewhere. Writes made
     * off the main thread are posted to the main looper so the Compose state is only changed on
     * the main thread. The listener is held in a field so it stays reachable while registered,
     * because shared preferences does not keep a strong reference to it.
     */
    private val forwardingStateListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "forwarding_state") {
            val state = ForwardingControl.state(context)
            if (Looper.myLooper() == Looper.getMainLooper()) {
                processingState.value = state
            } else {
                Handler(Looper.getMainLooper()).post { processingState.value = state }
            }
        }
    }
    private val accessPreferences = context.getSharedPreferences(
        "speedstarconnect_access_pass_selection",
        Context.MODE_PRIVATE,
    )
    /**
     * Elapsed-realtime milliseconds of the last inbox scan start, used by scanInboxIfPermitted for
     * its 20-second throttle.
     */
    private var lastInboxScanStartedAt = 0L
    /**
     * Restores a saved plan only if it is DAILY, WEEKLY or MONTHLY; any other stored string yields
     * null, so the user has to choose again.
     */
    val selectedAccessPass = mutableStateOf(
        accessPreferences.getString("selected_plan", null)
            ?.takeIf { it == "DAILY" || it == "WEEKLY" || it == "MONTHLY" },
    )

    val accessPayment = mutableStateOf<SpeedstarApi.AccessPassPayment?>(null)
    val paymentBusy = mutableStateOf(false)
    val accessPassExpiresAtMs = mutableStateOf<Long?>(null)
    val accessPassChecked = mutableStateOf(false)
    val accessPassCheckError = mutableStateOf(false)
    private val queueResetPrefs = context.getSharedPreferences(
        "speedstarconnect_queue_reset_20261118",
        Context.MODE_PRIVATE,
    )
    /**
     * Read once at construction from a separate preferences file, so a completed cleanup stays
     * hidden across restarts.
     */
    val oldQueueCleanupDone = mutableStateOf(queueResetPrefs.getBoolean("completed", false))
    val oldQueueCleanupBusy = mutableStateOf(false)

    /**
     * Registration comes first, so later state changes are observed. The logged-in work only
     * launches coroutines and schedules the worker; it does not wait for any of them.
     */
    init {
        forwardingPrefs.registerOnSharedPreferenceChangeListener(forwardingStateListener)
        if (loggedIn.value) {
            refreshDevices()
            scanInboxIfPermitted()
            refreshAccessPass()
            ForwardWorker.schedule(context)
        }
    }

    fun syncProcessingState() { processingState.value = ForwardingControl.state(context) }

    /**
     * The in-memory state changes only after ForwardingControl reports a successful save, so the
     * UI never shows a state that was not stored. RUNNING asks for expedited work. PAUSED and
     * STOPPED both cancel forwarding and differ only in the message.
     */
    fun setProcessingState(next: ProcessingState) {
        if (!ForwardingControl.setState(context, next)) {
            notice.value = "Unable to save forwarding state. Nothing changed."
            return
        }
        processingState.value = next
        if (next == ProcessingState.RUNNING) {
            notice.value = "Forwarding RUNNING. Internet and active access pass required."
            ForwardWorker.schedule(context, expedited = true)
        } else {
            ForwardWorker.cancelForwarding(context)
            notice.value = if (next == ProcessingState.PAUSED) {
                "Forwarding PAUSED. Incoming M-PESA messages still save offline."
            } else {
                "Forwarding STOPPED. Incoming M-PESA messages still save offline."
            }
        }
    }

    fun clearNotice() { notice.value = "" }

    /**
     * Blank input is rejected before any network call. The email is trimmed but the password is
     * sent as typed. The follow-up refresh, scan, pass check and scheduling run only after the
     * token is saved and loggedIn is set, because refreshDevices and refreshAccessPass return
     * early while loggedIn is false.
     */
    fun logIn(email: String, password: String) {
        if (email.isBlank() || password.isBlank()) {
            notice.value = "Enter your existing Speedstar email and password"
            return
        }
        viewModelScope.launch {
            loading.value = true
            try {
                auth.save(api.login(email.trim(), password))
                loggedIn.value = true
                refreshDevices()
                scanInboxIfPermitted()
                refreshAccessPass()
                ForwardWorker.schedule(context, expedited = true)
            } catch (exception: Exception) {
                notice.value = exception.message ?: "Login unsuccessful"
            } finally {
                loading.value = false
            }
        }
    }

    /**
     * Stops forwarding and the overlay before the token is removed, then clears every payment,
     * plan and pairing value, including the persisted plan choice. Locally stored messages and
     * offers are left in the database.
     */
    fun logOut() {
        setProcessingState(ProcessingState.STOPPED)
        context.stopService(Intent(context, FloatingOverlayService::class.java))
        auth.logout()
        loggedIn.value = false
        selectedAccessPass.value = null
        accessPayment.value = null
        accessPassExpiresAtMs.value = null
        accessPassChecked.value = false
        accessPassCheckError.value = false
        accessPreferences.edit().remove("selected_plan").apply()
        qrPayload.value = ""
        idsBeforePairing = emptySet()
        pairingMessage.value = ""
        notice.value = "Logged out. Locally queued messages are retained for your next login."
    }

    /**
     * refreshingDevices blocks overlapping refreshes. When silent is true, failures and the
     * "Device list updated" message are suppressed, but pairing completion is still reported.
     */
    fun refreshDevices(silent: Boolean = false) {
        if (!loggedIn.value || refreshingDevices.value) return
        viewModelScope.launch {
            refreshingDevices.value = true
            try {
                // Keeps the first entry per id, so refreshDevicesSave never receives duplicate ids.
                val refreshedDevices = api.devices().distinctBy { it.id }
                // Saving inside one Room transaction means observers of the devices flow do not
                // see a half-applied list.
                ConnectDb.get(context).withTransaction {
                    refreshDevicesSave(refreshedDevices)
                }
                val refreshedIds = refreshedDevices.mapTo(mutableSetOf()) { it.id }
                val savedFallback = LocalSettings.fallback(context)
                // Drop a fallback destination that is no longer paired.
                val currentFallback = savedFallback?.takeIf { it in refreshedIds }
                if (currentFallback != savedFallback) {
                    LocalSettings.setFallback(context, currentFallback)
                    fallbackId.value = currentFallback
                }
                // Reconcile runs after the fallback is corrected, so routing works from the pruned
                // destination.
                Router.reconcile(context)

                // Pairing completes only while a QR is showing. For example, with a snapshot of
                // {a, b} and a refresh that returns a, b and c, device c is announced, and the QR
                // and snapshot are cleared.
                if (qrPayload.value.isNotEmpty()) {
                    val newlyRegistered = refreshedDevices.firstOrNull { it.id !in idsBeforePairing }
                    if (newlyRegistered != null) {
                        qrPayload.value = ""
                        idsBeforePairing = emptySet()
                        pairingMessage.value = "${newlyRegistered.name} paired. Generate a new QR for another device."
                    }
                } else if (!silent && pairingMessage.value.isBlank()) {
                    pairingMessage.value = "Device list updated."
                }
            } catch (exception: Exception) {
                if (!silent) {
                    pairingMessage.value = "Unable to refresh devices: ${exception.message.orEmpty().take(140)}"
                }
            } finally {
                refreshingDevices.value = false
            }
        }
    }

    /**
     * Clears the old QR and message before the request, so a failure never leaves a stale code on
     * screen.
     */
    fun generateQr() {
        if (!loggedIn.value || pairingInProgress.value) return
        viewModelScope.launch {
            pairingInProgress.value = true
            pairingMessage.value = ""
            qrPayload.value = ""
            try {
                // The snapshot is taken from the local table before the server call, so a device
                // that registers after this point counts as new.
                val pairedDeviceIdsBeforePairing = dao.allDevices().mapTo(mutableSetOf()) { it.id }
                val generatedPayload = api.pairingPayload()
                if (generatedPayload.isBlank()) {
                    error("Server returned an empty pairing QR")
                }
                // The snapshot is stored only once a non-blank payload arrives; the catch resets
                // it, so a failed attempt cannot match against an old set.
                idsBeforePairing = pairedDeviceIdsBeforePairing
                qrPayload.value = generatedPayload
                pairingMessage.value = "Scan this code in the main Speedstar app. Waiting for device confirmation."
            } catch (exception: Exception) {
                idsBeforePairing = emptySet()
                pairingMessage.value = "Cannot generate QR: ${exception.message.orEmpty().take(140)}"
            } finally {
                pairingInProgress.value = false
            }
        }
    }

    /**
     * Setting and UI state change at once. Only the queue reconcile runs in the background, and if
     * it fails the saved choice is kept and the notice says so.
     */
    fun setFallbackIgnore() {
        LocalSettings.setFallback(context, null)
        fallbackId.value = null
        notice.value = "Unmatched transactions will be kept locally, not forwarded"
        viewModelScope.launch {
            try {
                Router.reconcile(context)
            } catch (exception: Exception) {
                notice.value = "IGNORE saved. Queue update failed: ${exception.message.orEmpty().take(120)}"
            }
        }
    }

    /**
     * Only an id in the current devices list is accepted, so a device removed on the last refresh
     * cannot become the fallback.
     */
    fun setFallback(deviceId: String) {
        val device = devices.value.firstOrNull { it.id == deviceId }
        if (device == null) {
            notice.value = "Select a currently paired Speedstar device"
            return
        }
        LocalSettings.setFallback(context, device.id)
        fallbackId.value = device.id
        notice.value = "Unmatched messages will go to ${device.name}"
        viewModelScope.launch {
            try {
                Router.reconcile(context)
            } catch (exception: Exception) {
                notice.value = "Destination saved. Queue update failed: ${exception.message.orEmpty().take(120)}"
            }
        }
    }

    /**
     * Returns true once validation passes and the save has been launched; the save itself finishes
     * later, and its outcome is not part of the return value.
     */
    fun saveOffer(
        name: String,
        price: String,
        deviceId: String,
        existingId: String? = null,
    ): Boolean {
        val cleanName = name.trim()
        val amountCents = try {
            // Converts the decimal price to whole cents. For example, "12.5" gives 1250. "12.345"
            // gives 1234.5, which longValueExact rejects, and text that is not a number fails
            // parsing; both become null.
            BigDecimal(price.trim()).movePointRight(2).longValueExact()
        } catch (_: Exception) { null }
        if (cleanName.isBlank()) {
            notice.value = "Enter an offer name"
            return false
        }
        if (amountCents == null || amountCents <= 0L) {
            notice.value = "Enter a valid positive M-PESA amount"
            return false
        }
        val selectedDevice = devices.value.firstOrNull { it.id == deviceId }
        if (selectedDevice == null) {
            notice.value = "Select a paired Speedstar device"
            return false
        }
        // Editing an offer that was removed meanwhile would make the save recreate it under the
        // old id.
        if (existingId != null && offers.value.none { it.id == existingId }) {
            notice.value = "Offer no longer exists. Refresh My offers."
            return false
        }
        viewModelScope.launch {
            saveOfferAndReconcile(existingId, cleanName, amountCents, deviceId)
        }
        return true
    }

    /**
     * Returns the Job so a caller can wait for the removal and reconcile to finish.
     */
    fun deleteOffer(id: String): Job = viewModelScope.launch {
        try {
            dao.removeOffer(id)
            Router.reconcile(context)
            notice.value = "Offer removed"
        } catch (exception: Exception) {
            notice.value = "Could not remove offer: ${exception.message.orEmpty().take(120)}"
        }
    }

    /**
     * The plan name and its amount must match this table: ("WEEKLY", 55) is accepted, while
     * ("WEEKLY", 25) or an unknown plan name is rejected because the lookup differs from the
     * amount or is null.
     */
    fun choosePlan(plan: String, amount: Int) {
        val acceptedAmounts = mapOf("DAILY" to 25, "WEEKLY" to 55, "MONTHLY" to 200)
        if (acceptedAmounts[plan] != amount) {
            notice.value = "Invalid access pass option"
            return
        }
        if (paymentBusy.value) return
        val payment = accessPayment.value
        // A pending or under-review payment blocks changing the plan, so a second prompt cannot be
        // requested while the first is unresolved.
        if (payment?.isPending == true || payment?.requiresReview == true) {
            notice.value = "Check your existing M-PESA payment status before requesting another prompt."
            return
        }
        selectedAccessPass.value = plan
        accessPreferences.edit().putString("selected_plan", plan).apply()
        accessPayment.value = null
        notice.value = "${plan.lowercase().replaceFirstChar(Char::uppercase)} selected. Enter the M-PESA paying number to request payment."
    }

    fun payForSelectedPlan(phoneNumber: String) {
        val plan = selectedAccessPass.value
        if (!loggedIn.value) {
            notice.value = "Log in before purchasing an access pass"
            return
        }
        if (plan == null) {
            notice.value = "Choose an access pass first"
            return
        }
        // Spaces and hyphens are stripped before matching. "0712 345-678" becomes "0712345678" and
        // matches the 0 prefix, then 7, then eight digits; "+254712345678" matches the
        // country-code form.
        val phone = phoneNumber.trim().replace(" ", "").replace("-", "")
        if (!phone.matches(Regex("(?:\\+?254|0)[17]\\d{8}"))) {
            notice.value = "Enter a valid M-PESA number, e.g. 07XXXXXXXX"
            return
        }
        if (paymentBusy.value) return
        if (accessPayment.value?.isPending == true || accessPayment.value?.requiresReview == true) {
            notice.value = "A payment is already pending. Check its status first."
            return
        }
        viewModelScope.launch {
            paymentBusy.value = true
            try {
                val payment = api.requestAccessPass(plan, phone)
                accessPayment.value = payment
                notice.value = when (payment.status) {
                    "PENDING" -> "M-PESA prompt requested for KSh ${payment.amount}. Enter your PIN on your phone, then check payment status."
                    "SUCCESS" -> "Payment confirmed. Checking your active access pass."
                    "FAILED" -> payment.resultDescription.ifBlank { "M-PESA request failed" }
                    else -> "Payment requires checking. Do not pay again until its status is resolved."
                }
                // A successful result immediately checks for the new expiry, which may also
                // trigger forwarding.
                if (payment.isSuccessful) refreshAccessExpiry()
            } catch (exception: Exception) {
                notice.value = "Could not confirm payment request: ${exception.message.orEmpty().take(120)}. Check M-PESA and your payment history before trying again."
            } finally {
                paymentBusy.value = false
            }
        }
    }

    /**
     * Polls the status of the last payment by its id and replaces the stored payment with the
     * server's current copy, so later guards see the new status.
     */
    fun checkAccessPaymentStatus() {
        val payment = accessPayment.value ?: run {
            notice.value = "No payment to check yet"
            return
        }
        if (!loggedIn.value || paymentBusy.value) return
        viewModelScope.launch {
            paymentBusy.value = true
            try {
                val current = api.accessPassPaymentStatus(payment.paymentId)
                accessPayment.value = current
                notice.value = when (current.status) {
                    "PENDING" -> "Payment is still pending. Do not send another STK request."
                    "SUCCESS" -> "Payment confirmed. Checking access pass activation."
                    "FAILED" -> current.resultDescription.ifBlank { "Payment failed or cancelled" }
                    else -> "Payment needs review or reconciliation. Do not pay again yet."
                }
                if (current.isSuccessful) refreshAccessExpiry()
            } catch (exception: Exception) {
                notice.value = "Unable to check payment: ${exception.message.orEmpty().take(120)}"
            } finally {
                paymentBusy.value = false
            }
        }
    }

    fun refreshAccessPass() {
        if (!loggedIn.value) return
        viewModelScope.launch {
            try {
                refreshAccessExpiry()
            } catch (exception: Exception) {
                accessPassCheckError.value = true
                notice.value = "Unable to refresh access pass: ${exception.message.orEmpty().take(120)}"
            }
        }
    }

    /**
     * Exceptions propagate to the caller, so accessPassChecked and the cleared error flag are only
     * set after a successful fetch. Expedited forwarding is requested only when an expiry is
     * returned and forwarding is already RUNNING.
     */
    private suspend fun refreshAccessExpiry() {
        accessPassExpiresAtMs.value = api.activeAccessPassExpiryMs()
        accessPassChecked.value = true
        accessPassCheckError.value = false
        if (accessPassExpiresAtMs.value != null && processingState.value == ProcessingState.RUNNING) {
            ForwardWorker.schedule(context, expedited = true)
        }
    }

    /**
     * Both the in-memory state and ForwardingControl must show forwarding is not running, so the
     * cleanup never runs alongside the worker.
     */
    fun clearOldServerQueueOnce() {
        if (!loggedIn.value || processingState.value != ProcessingState.STOPPED || ForwardingControl.isRunning(context)) {
            notice.value = "Set processing to STOPPED before clearing the old queue."
            return
        }
        if (oldQueueCleanupDone.value || oldQueueCleanupBusy.value) return
        viewModelScope.launch {
            oldQueueCleanupBusy.value = true
            try {
                val deleted = dao.clearOldServerQueued()
                // commit() writes synchronously, so the done flag is set only after it is known to
                // be stored; if the write fails, the error leaves oldQueueCleanupDone false and
                // the cleanup can be run again.
                if (!queueResetPrefs.edit().putBoolean("completed", true).commit()) {
                    error("Queue cleared, but completion flag could not be saved")
                }
                oldQueueCleanupDone.value = true
                notice.value = "$deleted old Server Queued records cleared. New messages are unaffected."
            } catch (exception: Exception) {
                notice.value = "Old queue cleanup error: ${exception.message.orEmpty().take(120)}"
            } finally {
                oldQueueCleanupBusy.value = false
            }
        }
    }

    /**
     * Does nothing without READ_SMS. inboxImported doubles as the in-progress flag, and the
     * 20-second throttle uses elapsedRealtime, so wall-clock changes do not affect it; a call
     * 15,000 ms after the last start is skipped.
     */
    fun scanInboxIfPermitted() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) return
        val now = SystemClock.elapsedRealtime()
        if (inboxImported.value || now - lastInboxScanStartedAt < 20_000L) return
        lastInboxScanStartedAt = now
        inboxImported.value = true
        // Periodic recovery is requested on every scan that passes the guards, before the one-off
        // scan is launched.
        InboxImporter.ensurePeriodicRecovery(context)
        viewModelScope.launch {
            try { InboxImporter.scan(context) } catch (exception: Exception) {
                notice.value = "SMS import: ${exception.message}"
            } finally { inboxImported.value = false }
        }
    }

    /**
     * Unregisters the listener added in init so the preferences file stops calling into a cleared
     * ViewModel.
     */
    override fun onCleared() {
        forwardingPrefs.unregisterOnSharedPreferenceChangeListener(forwardingStateListener)
        super.onCleared()
    }

    /**
     * Only RUNNING is allowed to trigger an expedited run; in any other state the user is told to
     * start forwarding first.
     */
    fun retryNow() {
        if (processingState.value != ProcessingState.RUNNING) {
            notice.value = "Start forwarding with a long press on Play before retrying."
            return
        }
        ForwardWorker.schedule(context, expedited = true)
    }
}
