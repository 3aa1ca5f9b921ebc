@file:JvmName("SessionStoreKt")

package tv.galdalio.player.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate makes one DataStore per process for the session file, shared by every SessionStore.
 */
internal val Context.dataStore by preferencesDataStore(name = "galdalio_session")
