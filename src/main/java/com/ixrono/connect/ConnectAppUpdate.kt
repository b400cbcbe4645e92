/*
 * Checks a fixed HTTPS endpoint for a newer published build, downloads its APK through the system
 * DownloadManager, compares the file's SHA-256 with the published value and hands it to the
 * Android package installer. The card composable runs these steps in order: fetchPublishedUpdate
 * fills available, startDownload returns an id that awaitDownload turns into a content Uri, and
 * verifyDownloadedApk must pass before downloadedUri is set and the install button appears. Each
 * step reports failure by throwing, and the card shows the exception message as its status text.
 */
package com.ixrono.connect

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Appended to the fixed host to form the metadata request URL in fetchPublishedUpdate.
 */
private const val UPDATE_PATH = "/api/acmeconnect/app-update/latest"
private const val TRUSTED_HOST = "api.acme.example"

// Only APK links on the trusted host over plain HTTPS (default port, no credentials) are accepted.
private fun trustedApkUrl(raw: String): String {
    // A malformed string makes the URL constructor throw MalformedURLException, which reaches the
    // card's catch block like the rejection below.
    val u = URL(raw)
    val sameHost = u.host.equals(TRUSTED_HOST, ignoreCase = true)
    val secure = u.protocol.equals("https", ignoreCase = true)
    val defaultPort = u.port == -1 || u.port == 443
    if (!secure || !sameHost || !defaultPort || u.userInfo != null) {
        throw IllegalArgumentException("Update download must use the official Acme HTTPS server")
    }
    // Returns the parsed URL re-serialised, and startDownload later passes that string to
    // Uri.parse.
    return u.toString()
}

/**
 * The card compares the published versionCode against this value, so an update is offered only
 * when versionCode is greater.
 */
internal fun currentVersion(): Long = 1L

/**
 * Runs on the IO dispatcher because the HTTP call blocks; callers on the main thread just suspend.
 */
internal suspend fun fetchPublishedUpdate(): PublishedUpdate = withContext(Dispatchers.IO) {
    val url = URL("https://$TRUSTED_HOST$UPDATE_PATH")
    val connection = url.openConnection() as HttpURLConnection
    try {
        connection.apply {
            connectTimeout = 10_000; readTimeout = 12_000; setRequestProperty("Accept", "application/json")
        }
        // Any status other than exactly 200, including redirects, is treated as failure and the
        // code appears in the message.
        if (connection.responseCode != 200) throw IllegalArgumentException("Update service unavailable (HTTP ${connection.responseCode})")
        val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        // A missing or false "success" flag is treated as an error, because optBoolean falls back
        // to false.
        if (!json.optBoolean("success", false)) throw IllegalArgumentException("Update service returned an error")
        val code = json.optLong("version_code", 0L)
        if (code <= 0L) throw IllegalArgumentException("Update information is incomplete")
        // Lowercasing first lets an uppercase hex digest pass the 64-character lowercase pattern
        // check below.
        val sha = json.optString("sha256").lowercase()
        if (!sha.matches(Regex("[a-f0-9]{64}"))) throw IllegalArgumentException("Update checksum missing or invalid")
        // Constructed positionally: version code, version name, checked APK URL, lowercase
        // checksum, release notes. trustedApkUrl runs here, so a rejected link fails the whole
        // fetch.
        PublishedUpdate(
            code,
            json.optString("version_name", "Unknown"),
            trustedApkUrl(json.optString("apk_url")),
            sha,
            json.optString("release_notes", "")
        )
    } finally {
        // Runs on success and on every throw, so the connection is released even when validation
        // fails.
        connection.disconnect()
    }
}

/**
 * Returns the DownloadManager id, which awaitDownload needs in order to follow this particular
 * download.
 */
internal fun startDownload(context: Context, update: PublishedUpdate): Long {
    val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    val request = DownloadManager.Request(Uri.parse(update.apkUrl))
        .setTitle("AcmeConnect ${update.versionName}")
        .setDescription("Verified application update")
        .setMimeType("application/vnd.android.package-archive")
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "AcmeConnect-${update.versionCode}.apk")
        .setAllowedOverMetered(true)
    // The saved file name embeds versionCode, so for example versions 5 and 6 are written to
    // different files.
    return manager.enqueue(request)
}

// Polls the download manager once a second until the download succeeds or fails.
internal suspend fun awaitDownload(context: Context, id: Long): Uri = withContext(Dispatchers.IO) {
    val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    // When the coroutine stops being active the loop ends and the throw below runs.
    while (isActive) {
        // A null cursor skips this iteration and the loop waits and queries again; statuses other
        // than successful or failed, such as pending or running, also fall through to the delay.
        manager.query(DownloadManager.Query().setFilterById(id))?.use { cursor ->
            if (!cursor.moveToFirst()) throw IllegalArgumentException("Download is no longer available")
            val statusColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
            when (cursor.getInt(statusColumn)) {
                // Returns the content Uri DownloadManager gives for the finished file;
                // verification and the installer read from that Uri rather than from a file path.
                DownloadManager.STATUS_SUCCESSFUL -> return@withContext manager.getUriForDownloadedFile(id) ?: throw IllegalStateException("Downloaded file is missing")
                DownloadManager.STATUS_FAILED -> throw IllegalStateException("Update download failed; check storage and internet")
            }
        }
        delay(1_000)
    }
    throw IllegalStateException("Update check interrupted")
}

/**
 * Hashes the downloaded file in 32 KB chunks so the whole APK never has to sit in memory, and
 * returns false instead of throwing when the stream cannot be opened.
 */
internal suspend fun verifyDownloadedApk(context: Context, uri: Uri, sha: String): Boolean = withContext(Dispatchers.IO) {
    val digest = MessageDigest.getInstance("SHA-256")
    context.contentResolver.openInputStream(uri).use { input ->
        if (input == null) return@withContext false
        val buffer = ByteArray(32 * 1024)
        while (true) {
            // read returns -1 at end of stream and can return fewer bytes than the buffer holds,
            // so only the first read bytes are hashed.
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    // Each of the 32 digest bytes is formatted as two hex digits, giving a 64-character string
    // comparable with the checksum that fetchPublishedUpdate validated.
    digest.digest().joinToString("") { "%02x".format(it) }.equals(sha, ignoreCase = true)
}

/**
 * On the first tap this can only open the unknown-sources settings screen; the user must come back
 * and tap install again.
 */
private fun openInstaller(context: Context, uri: Uri) {
    // Without this permission the installer intent would not be allowed to install, so the user is
    // sent to grant it first.
    if (!context.packageManager.canRequestPackageInstalls()) {
        context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return
    }
    // The read grant lets the installer open the content Uri, and NEW_TASK is needed when the
    // context is not an activity.
    Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK).let(context::startActivity)
}

@Composable
fun ConnectAppUpdateCard() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // checking and downloading drive both the button spinners and the enabled flags, so a new
    // check cannot start during a download.
    var checking by remember { mutableStateOf(false) }
    var downloading by remember { mutableStateOf(false) }
    var available by remember { mutableStateOf<PublishedUpdate?>(null) }
    var downloadedUri by remember { mutableStateOf<Uri?>(null) }
    var status by remember { mutableStateOf("") }

    PremiumCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Default.SystemUpdate, contentDescription = null)
            Text("App updates", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
        Text("Installed version 1.0 (${currentVersion()})")
        Text("Check for a new version published by Acme.", style = MaterialTheme.typography.bodySmall)

        // Each check clears available and downloadedUri, so a previously verified download is
        // dropped and must be fetched again.
        Button(
            onClick = {
                checking = true; available = null; downloadedUri = null; status = "Checking official update server..."
                scope.launch {
                    try {
                        val update = fetchPublishedUpdate()
                        // An equal or lower versionCode leaves available null and hides the
                        // download section.
                        if (update.versionCode > currentVersion()) {
                            available = update
                            status = "Update available: ${update.versionName}"
                        } else status = "You have the latest version."
                    } catch (e: Exception) {
                        // Messages from the validation throws in fetchPublishedUpdate become the
                        // status text shown to the user.
                        status = e.message ?: "Could not check for updates"
                    } finally {
                        checking = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !checking && !downloading
        ) {
            if (checking) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else Text("CHECK FOR UPDATES")
        }

        if (status.isNotBlank()) Text(status, style = MaterialTheme.typography.bodySmall)

        // The download and install section is shown only after a check has found a newer version.
        available?.let { update ->
            Text("Version ${update.versionName}", fontWeight = FontWeight.Bold)
            if (update.notes.isNotBlank()) Text(update.notes, style = MaterialTheme.typography.bodySmall)
            // downloadedUri is set only after the checksum matches, so the install button never
            // appears for an unverified file.
            if (downloadedUri == null) {
                OutlinedButton(
                    onClick = {
                        downloading = true; status = "Downloading update..."
                        scope.launch {
                            try {
                                val id = startDownload(context, update)
                                val uri = awaitDownload(context, id)
                                // On a mismatch the throw skips setting downloadedUri, leaving the
                                // download button in place for another try.
                                if (!verifyDownloadedApk(context, uri, update.sha256)) throw IllegalStateException("Downloaded APK failed integrity verification. Do not install it.")
                                downloadedUri = uri
                                status = "Verified download ready. Tap INSTALL UPDATE."
                            } catch (e: Exception) {
                                status = e.message ?: "Update failed"
                            } finally {
                                downloading = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !downloading
                ) {
                    if (downloading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else Text("DOWNLOAD UPDATE")
                }
            } else {
                OutlinedButton(
                    onClick = {
                        try {
                            // This branch is composed only when downloadedUri is non-null, which
                            // the assertion relies on.
                            openInstaller(context, downloadedUri!!)
                            status = "Approve installation in Android. If prompted, allow installs from this app and tap INSTALL UPDATE again."
                        } catch (e: Exception) {
                            status = e.message ?: "Could not open Android installer"
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("INSTALL UPDATE") }
            }
        }
    }
}
