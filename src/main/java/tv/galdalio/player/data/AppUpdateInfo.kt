package tv.galdalio.player.data

import com.google.gson.annotations.SerializedName

/**
 * The app_update object of the sync reply. sha256 may be absent, and then the download is not
 * checked against it.
 */
data class AppUpdateInfo(
    @SerializedName("update_available") val updateAvailable: Boolean = false,
    @SerializedName("version_code") val versionCode: Int = 0,
    @SerializedName("apk_url") val apkUrl: String? = null,
    val sha256: String? = null,
)
