/*
 * Unit test of Router.destination, which picks an offer id and device for an amount or falls back
 * to the given device.
 */
package com.ixrono.connect

import org.junit.Assert.assertEquals
import org.junit.Test

class RouterDestinationTest {
    private val offers = listOf(Offer("a", "A", 5000, "d1"), Offer("b", "B", 7000, "d2"), Offer("c", "C", 7000, "d1"))

    @Test fun routesOnlyUnambiguousPairedMatches() {
        // 7000 matches two offers, so it falls back. A match on an unpaired device also falls
        // back, and a null paired set skips the pairing check.
        assertEquals("a" to "d1", Router.destination(5000, offers, "fb", setOf("d1", "d2")))
        assertEquals(null to "fb", Router.destination(7000, offers, "fb", setOf("d1", "d2")))
        assertEquals(null to "fb", Router.destination(5000, offers, "fb", setOf("d2")))
        assertEquals(null to "fb", Router.destination(null, offers, "fb", setOf("d1")))
        assertEquals(null to null, Router.destination(1234, offers, null, setOf("d1")))
        assertEquals("a" to "d1", Router.destination(5000, offers, "fb", null))
    }
}
