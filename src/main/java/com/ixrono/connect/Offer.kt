/*
 * Room entity stored in the "offers" table, keyed by id, with price in cents.
 */
package com.ixrono.connect

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "offers")
data class Offer(@PrimaryKey val id: String, val name: String, val priceCents: Long, val deviceId: String)
