@file:JvmName("PlaybackLogStoreKt")

package tv.galdalio.player.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate makes one DataStore per file, shared by every PlaybackLogStore.
 */
internal val Context.logStore: DataStore<Preferences> by preferencesDataStore(name = "galdalio_playback_logs")
