package com.ixrono.connect

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PixelFormat
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

/**
 * Foreground service showing FloatingProcessorControl over other apps while overlay permission is
 * granted and the app itself is not visible.
 */
class FloatingOverlayService : Service(), LifecycleOwner, SavedStateRegistryOwner {
    // The overlay is live for as long as the service runs.
    private val registry = LifecycleRegistry(this)
    override val lifecycle get() = registry
    private val savedStateController = SavedStateRegistryController.create(this)
    override val savedStateRegistry get() = savedStateController.savedStateRegistry
    private val state = mutableStateOf(ProcessingState.STOPPED)
    private var overlay: ComposeView? = null
    private val prefs by lazy { getSharedPreferences("speedstarconnect_forwarding_control", MODE_PRIVATE) }
    // Kept in a field because SharedPreferences holds change listeners weakly.
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "forwarding_state") state.value = ForwardingControl.state(this)
    }

    override fun onCreate() {
        super.onCreate()
        savedStateController.performRestore(null)
        registry.currentState = Lifecycle.State.RESUMED
        startForeground(NOTIFICATION_ID, notification(this))
        state.value = ForwardingControl.state(this)
        prefs.registerOnSharedPreferenceChangeListener(listener)
        instance = this
        updateOverlay()
    }

    override fun onDestroy() {
        instance = null
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        overlay?.let { getSystemService(WindowManager::class.java)!!.removeView(it) }
        overlay = null
        registry.currentState = Lifecycle.State.DESTROYED
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun updateOverlay() {
        val show = !appVisible && Settings.canDrawOverlays(this)
        val windows = getSystemService(WindowManager::class.java)!!
        if (show && overlay == null) {
            val view = ComposeView(this).apply {
                setViewTreeLifecycleOwner(this@FloatingOverlayService)
                setViewTreeSavedStateRegistryOwner(this@FloatingOverlayService)
                setContent {
                    FloatingProcessorControl(
                        state.value,
                        onRun = { setState(ProcessingState.RUNNING) },
                        onPause = { setState(ProcessingState.PAUSED) },
                        onStop = { setState(ProcessingState.STOPPED) },
                    )
                }
            }
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
            ).apply { gravity = Gravity.CENTER_VERTICAL or Gravity.END }
            windows.addView(view, params)
            overlay = view
        } else if (!show && overlay != null) {
            windows.removeView(overlay)
            overlay = null
        }
    }

    // Same change as MainViewModel.setProcessingState: save, then schedule or cancel the worker.
    private fun setState(next: ProcessingState) {
        if (!ForwardingControl.setState(this, next)) return
        if (next == ProcessingState.RUNNING) ForwardWorker.schedule(this, expedited = true) else ForwardWorker.cancelForwarding(this)
    }

    companion object {
        private const val NOTIFICATION_ID = 1
        @Volatile private var appVisible = false
        private var instance: FloatingOverlayService? = null

        // Called by MainActivity on resume and pause: the overlay hides while the app is visible.
        fun setAppVisible(visible: Boolean) {
            appVisible = visible
            instance?.updateOverlay()
        }

        internal fun notification(context: Context): Notification {
            context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
                NotificationChannel("speedstarconnect_forwarding", "Forwarding control", NotificationManager.IMPORTANCE_LOW),
            )
            return Notification.Builder(context, "speedstarconnect_forwarding")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("SpeedstarConnect")
                .setContentText("M-PESA forwarding control is available")
                .setOngoing(true)
                .build()
        }
    }
}
