/*
 * Trims server and media URLs and upgrades plain http to https only for the listed hosts.
 */
package tv.galdalio.player.data

object ServerUrl {
    // Hosts whose plain http URLs are upgraded to https.
    private val HTTPS_HOSTS = listOf("mediaplayer.example", "www.mediaplayer.example", "api.mediaplayer.example", "www.api.mediaplayer.example")

    fun resolve(stored: String?): String {
        var url = stored?.trim()?.trimEnd('/') ?: "https://mediaplayer.example"
        if (url.startsWith("http://")) {
            val host = url.removePrefix("http://").substringBefore('/').substringBefore(':')
            if (host in HTTPS_HOSTS) {
                url = "https://" + url.removePrefix("http://")
            }
        }
        return url
    }

    fun default(): String = resolve(null)

    fun normalizeMediaUrl(url: String?): String? {
        // Unlike resolve, trailing slashes stay, and null or blank input returns null.
        if (url.isNullOrBlank()) return null
        var result = url.trim()
        if (result.startsWith("http://")) {
            val host = result.removePrefix("http://").substringBefore('/').substringBefore(':')
            if (host in HTTPS_HOSTS) {
                result = "https://" + result.removePrefix("http://")
            }
        }
        return result
    }
}
