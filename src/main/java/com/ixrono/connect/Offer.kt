package com.ixrono.connect

/**
 * Price is held in cents as a whole Long.
 */
internal data class Offer(val id: String, val name: String, val priceCents: Long, val deviceId: String)
