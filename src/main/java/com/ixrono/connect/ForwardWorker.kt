package com.ixrono.connect

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters

// Sends routed PENDING transactions to the server while forwarding is RUNNING.
class ForwardWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val context = applicationContext
        if (!ForwardingControl.isRunning(context) || AuthStore(context).token() == null) return Result.success()
        val api = SpeedstarApi(context)
        // Internet and active access pass required.
        val expiry = try { api.activeAccessPassExpiryMs() } catch (_: Exception) { return Result.retry() }
        if (expiry == null) return Result.success()
        val dao = ConnectDb.get(context).dao()
        var failed = false
        for (tx in dao.routedPending()) {
            if (!ForwardingControl.isRunning(context)) break
            val receipt = try { api.send(tx) } catch (exception: Exception) {
                dao.markFailed(tx.id, exception.message.orEmpty().take(200))
                failed = true
                continue
            }
            dao.markSent(tx.id, receipt, System.currentTimeMillis())
        }
        return if (failed) Result.retry() else Result.success()
    }

    // Expedited work runs as a foreground service before Android 12.
    override suspend fun getForegroundInfo() = ForegroundInfo(2, FloatingOverlayService.notification(applicationContext))

    companion object {
        private const val WORK_NAME = "speedstarconnect_forwarding"

        fun schedule(context: Context, expedited: Boolean = false) {
            val request = OneTimeWorkRequestBuilder<ForwardWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .apply { if (expedited) setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST) }
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request)
        }

        fun cancelForwarding(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
