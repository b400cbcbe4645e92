package com.ixrono.connect

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Telephony
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Imports M-PESA messages from the SMS inbox received since install, then routes them once.
object InboxImporter {
    suspend fun scan(context: Context) = withContext(Dispatchers.IO) {
        val cutoff = SmsInstallBoundary.cutoff(context)
        context.contentResolver.query(
            Telephony.Sms.Inbox.CONTENT_URI,
            arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE),
            "${Telephony.Sms.DATE} >= ?",
            arrayOf(cutoff.toString()),
            "${Telephony.Sms.DATE} ASC",
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                Router.capture(context, cursor.getString(0).orEmpty(), cursor.getString(1).orEmpty(), cursor.getLong(2), reconcileAfter = false)
            }
        }
        Router.reconcile(context)
    }

    fun ensurePeriodicRecovery(context: Context) {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "speedstarconnect_inbox_recovery",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<RecoveryWorker>(15, TimeUnit.MINUTES).build(),
        )
    }

    // Runs the same scan periodically while READ_SMS is granted.
    class RecoveryWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        override suspend fun doWork(): Result {
            if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                return Result.success()
            }
            return try { scan(applicationContext); Result.success() } catch (_: Exception) { Result.retry() }
        }
    }
}
