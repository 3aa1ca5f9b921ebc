/*
 * Holds the status a device reports in a heartbeat: when it was last seen, its app version,
 * optional CPU, memory and free-storage readings, and extra string pairs.
 */
package tv.galdalio.player.data

import com.google.gson.annotations.SerializedName

data class HeartbeatBody(
    @SerializedName("seen_at") val lastSeenAt: String,
    @SerializedName("app_version") val appVersion: String,
    @SerializedName("cpu_percent") val cpuPercent: Float? = null,
    @SerializedName("memory_percent") val memoryPercent: Float? = null,
    @SerializedName("storage_free_mb") val storageFreeMb: Int? = null,
    val extra: Map<String, String> = emptyMap(),
)
