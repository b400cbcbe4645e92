package com.ixrono.connect

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import kotlinx.coroutines.flow.Flow

// A paired Speedstar destination.
@Entity(tableName = "devices")
data class Device(@PrimaryKey val id: String, val name: String)

// Dashboard totals by delivery state.
data class DeliveryCounts(val sent: Int = 0, val pending: Int = 0, val unmatched: Int = 0)

/**
 * Statuses: PENDING (waiting to be sent, routed once deviceId is set), UNMATCHED (kept locally),
 * SENT (acknowledged by the server) and ARCHIVED (received before the install cutoff).
 */
@Dao
interface ConnectDao {
    @Query("SELECT * FROM offers ORDER BY priceCents, name")
    fun offers(): Flow<List<Offer>>

    @Query("SELECT * FROM devices ORDER BY name")
    fun devices(): Flow<List<Device>>

    @Query("SELECT * FROM transactions ORDER BY receivedAt DESC LIMIT 300")
    fun recentTransactions(): Flow<List<Transaction>>

    @Query(
        "SELECT COALESCE(SUM(status = 'SENT'), 0) AS sent, COALESCE(SUM(status = 'PENDING'), 0) AS pending, " +
            "COALESCE(SUM(status = 'UNMATCHED'), 0) AS unmatched FROM transactions",
    )
    fun deliveryCounts(): Flow<DeliveryCounts>

    @Query("SELECT COUNT(*) FROM transactions WHERE status = 'SENT' AND queuedAt >= :startMs AND queuedAt < :nextStartMs")
    fun queuedToday(startMs: Long, nextStartMs: Long): Flow<Int>

    @Query("SELECT COUNT(*) FROM transactions WHERE status = 'PENDING' AND receivedAt >= :startMs AND receivedAt < :nextStartMs")
    fun pendingToday(startMs: Long, nextStartMs: Long): Flow<Int>

    @Query("SELECT * FROM offers")
    suspend fun allOffers(): List<Offer>

    @Query("SELECT * FROM devices")
    suspend fun allDevices(): List<Device>

    @Query("SELECT * FROM transactions WHERE deviceId IS NULL AND status IN ('PENDING', 'UNMATCHED') ORDER BY receivedAt")
    suspend fun unresolved(): List<Transaction>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(transaction: Transaction): Long

    @Query("UPDATE transactions SET offerId = :offerId, deviceId = :deviceId, status = :status WHERE id = :id")
    suspend fun route(id: String, offerId: String?, deviceId: String?, status: String)

    @Query("UPDATE transactions SET status = 'ARCHIVED' WHERE receivedAt < :boundary AND deviceId IS NULL AND status IN ('PENDING', 'UNMATCHED')")
    suspend fun archivePreInstallBacklog(boundary: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveOffer(offer: Offer)

    @Query("DELETE FROM offers WHERE id = :id")
    suspend fun removeOffer(id: String)

    @Query("DELETE FROM devices")
    suspend fun clearDevices()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveDevices(devices: List<Device>)

    @Query("DELETE FROM transactions WHERE status = 'SENT'")
    suspend fun clearOldServerQueued(): Int

    @Query("SELECT * FROM transactions WHERE status = 'PENDING' AND deviceId IS NOT NULL ORDER BY receivedAt")
    suspend fun routedPending(): List<Transaction>

    @Query("UPDATE transactions SET status = 'SENT', receiptId = :receiptId, queuedAt = :queuedAt, lastError = NULL WHERE id = :id")
    suspend fun markSent(id: String, receiptId: String, queuedAt: Long)

    @Query("UPDATE transactions SET attempts = attempts + 1, lastError = :error WHERE id = :id")
    suspend fun markFailed(id: String, error: String)
}

@Database(entities = [Offer::class, Device::class, Transaction::class], version = 1, exportSchema = false)
abstract class ConnectDb : RoomDatabase() {
    abstract fun dao(): ConnectDao

    companion object {
        @Volatile private var instance: ConnectDb? = null

        fun get(context: Context): ConnectDb = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, ConnectDb::class.java, "speedstarconnect.db")
                .build().also { instance = it }
        }
    }
}
