/*
 * Tests SmsInstallBoundary against the package's first install time, which freshApp sets to an
 * hour ago before each test. The cutoff equals that time and does not change when the install time
 * changes later. Timestamps from the cutoff to a few minutes past now are eligible, and an install
 * time of 0 makes cutoff throw.
 */
package com.ixrono.connect

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsInstallBoundaryTest {
    /**
     * Robolectric's mutable package info lets tests rewrite firstInstallTime directly.
     */
    private val info get() = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)

    @Before fun setUp() { freshApp() }

    @Test fun cutoffIsTheFirstInstallTimeKept() {
        val installed = info.firstInstallTime
        assertEquals(installed, SmsInstallBoundary.cutoff(app))
        info.firstInstallTime = System.currentTimeMillis() - 60_000L
        // After the install time moves to a minute ago, cutoff still returns the value it first
        // gave.
        assertEquals(installed, SmsInstallBoundary.cutoff(app))
    }

    @Test fun eligibleFromCutoffToFiveMinutesAhead() {
        val cutoff = SmsInstallBoundary.cutoff(app)
        val now = System.currentTimeMillis()
        assertFalse(SmsInstallBoundary.isEligible(app, cutoff - 1))
        assertTrue(SmsInstallBoundary.isEligible(app, cutoff))
        assertFalse(SmsInstallBoundary.isEligible(app, 0L))
        assertTrue(SmsInstallBoundary.isEligible(app, now))
        // Six minutes ahead (360_000 ms) is refused, beyond the five-minute margin named in the
        // test.
        assertFalse(SmsInstallBoundary.isEligible(app, now + 360_000L))
    }

    @Test fun unknownInstallTimeThrows() {
        info.firstInstallTime = 0L
        val error = assertThrows(IllegalStateException::class.java) { SmsInstallBoundary.cutoff(app) }
        assertEquals("Original installation date unavailable; historical SMS import disabled", error.message)
    }
}
