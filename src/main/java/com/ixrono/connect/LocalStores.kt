package com.ixrono.connect

import android.content.Context

// The session token, kept in SharedPreferences.
class AuthStore(context: Context) {
    private val prefs = context.getSharedPreferences("speedstarconnect_auth", Context.MODE_PRIVATE)

    fun token(): String? = prefs.getString("token", null)?.takeIf { it.isNotBlank() }
    fun save(token: String) { prefs.edit().putString("token", token).apply() }
    fun logout() { prefs.edit().remove("token").apply() }
}

// The unmatched-payments destination; null keeps them locally (IGNORE).
object LocalSettings {
    private fun prefs(context: Context) = context.getSharedPreferences("speedstarconnect_settings", Context.MODE_PRIVATE)

    fun fallback(context: Context): String? = prefs(context).getString("fallback_device_id", null)
    fun setFallback(context: Context, id: String?) {
        prefs(context).edit().apply { if (id == null) remove("fallback_device_id") else putString("fallback_device_id", id) }.apply()
    }
}

// The saved run/pause/stop state; a fresh install reads STOPPED.
object ForwardingControl {
    private fun prefs(context: Context) = context.getSharedPreferences("speedstarconnect_forwarding_control", Context.MODE_PRIVATE)

    fun state(context: Context): ProcessingState =
        ProcessingState.entries.firstOrNull { it.name == prefs(context).getString("forwarding_state", null) } ?: ProcessingState.STOPPED
    fun setState(context: Context, next: ProcessingState): Boolean =
        prefs(context).edit().putString("forwarding_state", next.name).commit()
    fun isRunning(context: Context): Boolean = state(context) == ProcessingState.RUNNING
}
