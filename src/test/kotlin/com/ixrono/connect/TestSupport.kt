package com.ixrono.connect

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.ixrono.connect.stubs.StandInServer
import java.io.File
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf

const val EMAIL = "agent@speedstar.example"
const val PASSWORD = "correct-horse"
const val PAYMENT_SMS = "TKA1B2C3D4 Confirmed. You have received Ksh500.00 from JANE WANJIKU 0712345678 on 16/12/26 at 9:15 AM New M-PESA balance is Ksh7,500.00."

// One stand-in server for the whole run, with a published update newer than the app.
val server: StandInServer by lazy {
    val apk = File("target/standin-update.apk").apply { parentFile.mkdirs(); writeBytes(ByteArray(4096) { (it * 31).toByte() }) }
    StandInServer(mapOf(EMAIL to PASSWORD), apk, apkVersionCode = 2, apkVersionName = "1.1").start()
}

val app: Application get() = ApplicationProvider.getApplicationContext()
val dao: ConnectDao get() = ConnectDb.get(app).dao()

/** Drops the process's ConnectDb instance; the next ConnectDb.get opens the file anew. */
fun forgetDb() = ConnectDb::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

/** A fresh app and account: its own database file, a test WorkManager, installed an hour ago. */
fun freshApp(loggedIn: Boolean = false): Application {
    server.devices.clear()
    server.payments.clear()
    // Process-wide singletons outlive a Robolectric test's application: start them afresh.
    forgetDb()
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime = System.currentTimeMillis() - 3_600_000L
    if (loggedIn) AuthStore(app).save(runBlocking { SpeedstarApi(app).login(EMAIL, PASSWORD) })
    return app
}

/** freshApp() before the activity of [compose] starts. */
fun appRule(compose: TestRule, loggedIn: Boolean = true): RuleChain =
    RuleChain.outerRule(object : ExternalResource() { override fun before() { freshApp(loggedIn) } }).around(compose)

/** A phone scanning a fresh pairing QR of the account: it joins the server's device list. */
fun pairDevice(name: String, payload: String = runBlocking { SpeedstarApi(app).pairingPayload() }): String {
    val connection = URL("https://api.relay-service.example/api/speedstarconnect/pairing/scan").openConnection() as HttpsURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.outputStream.use { it.write(JSONObject().put("qr_payload", payload).put("name", name).toString().toByteArray()) }
    return JSONObject(connection.inputStream.bufferedReader().readText()).getJSONObject("device").getString("id")
}

fun tx(id: String, receivedAt: Long = System.currentTimeMillis(), amountCents: Long? = 50_000, deviceId: String? = null, status: String = "PENDING") =
    Transaction(id, "MPESA:$id", id, "MPESA", "body $id", amountCents, true, "JANE", "0712345678", null, receivedAt, deviceId = deviceId, status = status)

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

fun forwardingWork(): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfosForUniqueWork("speedstarconnect_forwarding").get()

/** Waits on a condition that background threads make true. */
fun eventually(timeoutMs: Long = 20_000, check: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!check()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        Thread.sleep(50)
    }
}
