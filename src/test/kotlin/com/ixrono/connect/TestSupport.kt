package com.ixrono.connect

import android.app.Application
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.ixrono.connect.stubs.StandInServer
import java.io.File
import org.robolectric.Shadows.shadowOf

const val EMAIL = "agent@speedstar.example"
const val PASSWORD = "correct-horse"

// One stand-in server for the whole run, with a published update newer than the app.
val server: StandInServer by lazy {
    val apk = File("target/standin-update.apk").apply { parentFile.mkdirs(); writeBytes(ByteArray(4096) { (it * 31).toByte() }) }
    StandInServer(mapOf(EMAIL to PASSWORD), apk, apkVersionCode = 2, apkVersionName = "1.1").start()
}

val app: Application get() = ApplicationProvider.getApplicationContext()

/** A fresh app: its own database file, a test WorkManager and an install time an hour ago. */
fun freshApp(): Application {
    server
    ConnectDb::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    val info: PackageInfo = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
    info.firstInstallTime = System.currentTimeMillis() - 3_600_000L
    return app
}
