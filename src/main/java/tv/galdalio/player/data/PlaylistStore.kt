/*
 * Caches one device playlist in a Preferences DataStore as Gson JSON, together with its revision,
 * the local date of the save and a comma-joined list of ad ids. saveCached writes all four keys in
 * one edit, loadCached rebuilds them from the current snapshot, and clearCached removes every key
 * in the store.
 */
package tv.galdalio.player.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

internal val Context.playlistStore by preferencesDataStore(name = "galdalio_playlist_cache")

class PlaylistStore(private val context: Context) {
    private val gson = Gson()
    private val keyJson = stringPreferencesKey("playlist_json")
    private val keyRevision = stringPreferencesKey("revision")
    private val keyOrderDate = stringPreferencesKey("order_date")
    private val keyOrderIds = stringPreferencesKey("order_ad_ids")

    data class CachedPlaylist(
        val playlist: DevicePlaylist,
        val revision: String,
        val orderDate: String,
        val orderedAdIds: List<Int>,
    )

    suspend fun loadCached(): CachedPlaylist? {
        // first() takes a single snapshot and stops collecting, so this reads the stored state
        // once rather than observing changes.
        val prefs = context.playlistStore.data.map {
            Triple(
                it[keyJson],
                it[keyRevision],
                it[keyOrderDate] to it[keyOrderIds],
            )
        }.first()

        // Missing JSON means nothing is cached; JSON that Gson cannot parse also yields null
        // rather than a partial result.
        val json = prefs.first ?: return null
        val playlist = try {
            gson.fromJson(json, DevicePlaylist::class.java)
        } catch (e: Exception) {
            return null
        }
        // Parsing is lenient: "3, 7,x" gives [3, 7], and a missing key gives an empty list.
        val ids = prefs.third.second?.split(",")?.mapNotNull { it.trim().toIntOrNull() } ?: emptyList()
        return CachedPlaylist(
            playlist = playlist,
            revision = prefs.second.orEmpty(),
            orderDate = prefs.third.first.orEmpty(),
            orderedAdIds = ids,
        )
    }

    suspend fun saveCached(playlist: DevicePlaylist, orderedAdIds: List<Int>) {
        context.playlistStore.edit { prefs ->
            prefs[keyJson] = gson.toJson(playlist)
            // A null revision is stored as empty, which loadCached cannot tell apart from a
            // missing key.
            prefs[keyRevision] = playlist.revision.orEmpty()
            prefs[keyOrderDate] = LocalDate.now().toString()
            prefs[keyOrderIds] = orderedAdIds.joinToString(",")
        }
    }

    suspend fun clearCached() {
        context.playlistStore.edit { it.clear() }
    }
}
