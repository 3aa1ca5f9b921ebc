package tv.galdalio.player.data

import com.google.gson.annotations.SerializedName

/**
 * One ad as the backend sends it. Every field has a default, so Gson keeps these values for keys
 * missing from the JSON. mediaSize is in bytes; mediaChecksum is a hex SHA-256.
 */
data class DeviceAd(
    val id: Int = 0,
    val title: String = "",
    @SerializedName("media_type") val mediaType: String = "",
    val url: String? = null,
    @SerializedName("display_text") val displayText: String? = null,
    @SerializedName("link_url") val linkUrl: String? = null,
    @SerializedName("bg_color") val bgColor: String? = null,
    @SerializedName("text_color") val textColor: String? = null,
    @SerializedName("title_color") val titleColor: String? = null,
    val thumbnail: String? = null,
    @SerializedName("media_size") val mediaSize: Long? = null,
    @SerializedName("media_checksum") val mediaChecksum: String? = null,
    @SerializedName("duration_seconds") val durationSeconds: Int = 0,
)
