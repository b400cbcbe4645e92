package com.ixrono.connect

// An available release: the APK to download and the SHA-256 it must match.
internal data class PublishedUpdate(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val notes: String
)
