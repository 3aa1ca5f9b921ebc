/*
 * Holds what pairing returns: a device token and a station config.
 */
package tv.galdalio.player.data

import com.google.gson.annotations.SerializedName

data class PairResponse(
    @SerializedName("device_token") val deviceToken: String,
    val config: StationConfig,
)
