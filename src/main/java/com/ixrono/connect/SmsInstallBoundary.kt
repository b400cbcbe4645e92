/*
 * Decides whether an SMS timestamp falls inside the capture window: not before the app's first
 * install and at most five minutes ahead of the clock. The install time is read once, saved in
 * private preferences and reused afterwards.
 */
package com.ixrono.connect

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.util.concurrent.TimeUnit

object SmsInstallBoundary {
    private const val PREFS = "speedstarconnect_sms_install_boundary"
    private const val KEY = "original_install_millis"

    fun cutoff(context: Context): Long {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = prefs.getLong(KEY, 0L)
        if (stored > 0L) return stored
        val first = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            app.packageManager.getPackageInfo(app.packageName, PackageManager.PackageInfoFlags.of(0))
        else @Suppress("DEPRECATION") app.packageManager.getPackageInfo(app.packageName, 0))
            .firstInstallTime
        // Throws IllegalStateException when the install time is zero, negative or in the future,
        // so nothing is saved.
        check(first > 0L && first <= System.currentTimeMillis()) {
            "Original installation date unavailable; historical SMS import disabled"
        }
        check(prefs.edit().putLong(KEY, first).commit()) { "Unable to save original installation cutoff" }
        return first
    }

    fun isEligible(context: Context, timestamp: Long): Boolean {
        // Non-positive timestamps are refused before the cutoff is looked up.
        if (timestamp <= 0L || timestamp < cutoff(context)) return false
        val skewLimit = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5)
        return timestamp <= skewLimit
    }
}
