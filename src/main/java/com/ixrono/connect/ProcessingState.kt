package com.ixrono.connect

/**
 * Reordering these changes ordinal and compareTo results.
 */
internal enum class ProcessingState { RUNNING, PAUSED, STOPPED }
