/*
 * The three states processing can be in: running, paused or stopped.
 */
package com.ixrono.connect

enum class ProcessingState { RUNNING, PAUSED, STOPPED }
