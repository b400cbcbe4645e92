/*
 * Hosts the Compose UI, showing LoginScreen or MainShell depending on the view model's logged-in
 * flag. It also handles the permissions the signed-in flow needs. When the user becomes logged in,
 * it starts the floating overlay service if overlay access is already granted, or otherwise opens
 * the overlay settings screen at most once. It then either requests SMS read and receive
 * permissions or scans the inbox. Each resume repeats the state sync, and for a logged-in user the
 * inbox scan and overlay start. Resume and pause also tell the overlay service whether the app is
 * visible.
 */
package com.ixrono.connect

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()
    /**
     * This is an in-memory guard against opening overlay settings twice while the screen is still
     * open. It is cleared when the settings result returns, and it starts false again if the
     * activity is recreated.
     */
    private var overlayPermissionScreenOpened = false

    /**
     * Both conditions are required: the user must be logged in and the app must have overlay
     * access. An exception from starting the foreground service becomes a toast instead of a
     * crash.
     */
    private fun startFloatingIfAllowed() {
        if (viewModel.loggedIn.value && Settings.canDrawOverlays(this)) {
            try {
                ContextCompat.startForegroundService(this, Intent(this, FloatingOverlayService::class.java))
            } catch (error: Exception) {
                // The message is cut to its first 80 characters, and a null message leaves the
                // text after the colon empty.
                Toast.makeText(this, "Floating control unavailable: ${(error.message ?: "").take(80)}", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The app is marked visible before anything else on resume, and onPause clears the flag
        // before super.onPause.
        FloatingOverlayService.setAppVisible(true)
        // The sync runs even when logged out, while the scan and overlay start happen only for a
        // logged-in user.
        viewModel.syncProcessingState()
        if (viewModel.loggedIn.value) {
            viewModel.scanInboxIfPermitted()
            startFloatingIfAllowed()
        }
    }

    override fun onPause() {
        FloatingOverlayService.setAppVisible(false)
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            SpeedstarTheme {
                val overlayPermissionLauncher = rememberLauncherForActivityResult(
                    contract = ActivityResultContracts.StartActivityForResult()
                ) {
                    // Back from the overlay settings page: start the overlay if access was granted.
                    overlayPermissionScreenOpened = false
                    // The result code is not used; whether access was granted is read back from
                    // Settings.canDrawOverlays.
                    if (Settings.canDrawOverlays(this)) {
                        startFloatingIfAllowed()
                    }
                }

                val requestMultiplePermissionsLauncher = rememberLauncherForActivityResult(
                    contract = ActivityResultContracts.RequestMultiplePermissions()
                ) {
                    // The per-permission grant map is ignored, and the scan is attempted whatever
                    // the user chose.
                    viewModel.scanInboxIfPermitted()
                }

                // Both SMS permissions are always requested together, and the same lambda is
                // passed to MainShell.
                val requestSms: () -> Unit = {
                    requestMultiplePermissionsLauncher.launch(
                        arrayOf(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS)
                    )
                }

                // The overlay permission screen is opened only once, so repeated
                // activity resumes cannot reopen Settings in a loop.
                LaunchedEffect(viewModel.loggedIn.value) {
                    // The effect restarts whenever loggedIn changes, and a run for a logged-out
                    // state does nothing.
                    if (viewModel.loggedIn.value) {
                        if (Settings.canDrawOverlays(this@MainActivity)) {
                            startFloatingIfAllowed()
                        } else {
                            // asked_once is stored in private preferences, so the automatic trip
                            // to settings happens once per install; after that, the user must
                            // grant access manually.
                            val prefs = getSharedPreferences("speedstarconnect_overlay_permission", MODE_PRIVATE)
                            val alreadyAsked = prefs.getBoolean("asked_once", false)
                            if (!alreadyAsked && !overlayPermissionScreenOpened) {
                                prefs.edit().putBoolean("asked_once", true).apply()
                                overlayPermissionScreenOpened = true
                                overlayPermissionLauncher.launch(
                                    Intent(
                                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:$packageName")
                                    )
                                )
                            }
                        }

                        // Both permissions must be granted; if either one is missing, both are
                        // requested again.
                        val smsPermissionsGranted = listOf(
                            Manifest.permission.READ_SMS,
                            Manifest.permission.RECEIVE_SMS
                        ).all {
                            ContextCompat.checkSelfPermission(this@MainActivity, it) == PackageManager.PERMISSION_GRANTED
                        }
                        if (!smsPermissionsGranted) {
                            requestSms()
                        } else {
                            viewModel.scanInboxIfPermitted()
                        }
                    }
                }

                if (viewModel.loggedIn.value) {
                    MainShell(viewModel, requestSms)
                } else {
                    LoginScreen(viewModel)
                }
            }
        }
    }
}
