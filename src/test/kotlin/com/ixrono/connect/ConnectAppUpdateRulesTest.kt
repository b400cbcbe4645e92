/*
 * Robolectric tests of the update checks. fetchPublishedUpdate parses release JSON from a scripted
 * server and rejects bad download locations, checksums or version data, each with its own message.
 * verifyDownloadedApk compares a file's SHA-256 with the expected hex digest.
 */
package com.ixrono.connect

import android.net.Uri
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectAppUpdateRulesTest {
    /**
     * 64 upper-case hex characters, the length of a SHA-256 digest; the accepted release returns
     * it lowercased.
     */
    private val sha = "AB".repeat(32)

    @Before fun setUp() { freshApp() }

    private fun release(url: String, sha: String = this.sha, code: Int = 2) =
        """{"success":true,"version_code":$code,"version_name":"1.1","apk_url":"$url","sha256":"$sha"}"""

    @Test fun acceptsOnlyOfficialHttpsReleases() = withScriptedServer { script ->
        val untrusted = "Update download must use the official Acme HTTPS server"
        // Each body differs from an accepted release in one way: plain http, another host, a
        // non-default port, user info in the URL, a 62-character checksum, or version code 0.
        mapOf(
            release("http://api.acme.example/a.apk") to untrusted,
            release("https://downloads.example/a.apk") to untrusted,
            release("https://api.acme.example:8443/a.apk") to untrusted,
            release("https://user@api.acme.example/a.apk") to untrusted,
            release("https://api.acme.example/a.apk", sha = "ab".repeat(31)) to "Update checksum missing or invalid",
            release("https://api.acme.example/a.apk", code = 0) to "Update information is incomplete",
        ).forEach { (body, expected) ->
            script.reply(200, body)
            // runCatching turns each failure into its message. The body serves as the assertion
            // label, so a failing case shows which release was wrong.
            assertEquals(body, expected, runCatching { runBlocking { fetchPublishedUpdate() } }.exceptionOrNull()?.message)
        }
        // Host case and an explicit :443 are accepted, and apkUrl comes back exactly as published.
        script.reply(200, release("https://API.acme.example:443/a.apk"))
        val update = runBlocking { fetchPublishedUpdate() }
        assertEquals("https://API.acme.example:443/a.apk", update.apkUrl)
        assertEquals(sha.lowercase(), update.sha256)
    }

    @Test fun downloadMustMatchChecksum() {
        val file = File(app.cacheDir, "update.apk").apply { writeBytes(ByteArray(70_000) { it.toByte() }) }
        val right = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        // The comparison ignores case, so the upper-cased digest passes, while a digest that does
        // not match the file fails.
        assertTrue(runBlocking { verifyDownloadedApk(app, Uri.fromFile(file), right.uppercase()) })
        assertFalse(runBlocking { verifyDownloadedApk(app, Uri.fromFile(file), "0".repeat(64)) })
    }
}
