@file:JvmName("PlaylistStoreKt")

package tv.galdalio.player.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * A top-level delegate gives one DataStore per process for this file name.
 */
internal val Context.playlistStore by preferencesDataStore(name = "galdalio_playlist_cache")
