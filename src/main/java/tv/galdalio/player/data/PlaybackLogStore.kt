package tv.galdalio.player.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The delegate makes one DataStore per file, shared by every PlaybackLogStore.
 */
internal val Context.logStore: DataStore<Preferences> by preferencesDataStore(name = "galdalio_playback_logs")

/**
 * Durable queue of pending playback logs, persisted as a single JSON array.
 * Bounded to the most recent 500 entries.
 */
class PlaybackLogStore(context: Context) {

    private val ds: DataStore<Preferences> = context.logStore
    private val key: Preferences.Key<String> = stringPreferencesKey("pending")
    private val gson = Gson()

    suspend fun enqueue(log: PlaybackLogBody) = queueLock.withLock {
        val list = load()
        list.add(log)
        // Cap the queue: keep the most recent 500 entries.
        val capped = if (list.size > 500) list.takeLast(500).toMutableList() else list
        save(capped)
    }

    /** Remove the first [count] entries, which have been sent. */
    suspend fun dropSent(count: Int) = queueLock.withLock {
        // A zero or negative count leaves the stored queue unwritten.
        if (count <= 0) return@withLock
        val list = load()
        // A count at or beyond the size empties the queue.
        val remaining = if (count >= list.size) mutableListOf() else list.drop(count).toMutableList()
        save(remaining)
    }

    suspend fun load(): MutableList<PlaybackLogBody> {
        // A missing key means nothing is queued yet.
        val raw = ds.data.map { it[key] }.first() ?: return mutableListOf()
        return try {
            // The TypeToken keeps the element type; without it Gson yields maps.
            val type = object : TypeToken<List<PlaybackLogBody>>() {}.type
            gson.fromJson<MutableList<PlaybackLogBody>>(raw, type) ?: mutableListOf()
        } catch (e: Exception) {
            // Unreadable JSON reads as empty, so the next save discards it.
            mutableListOf()
        }
    }

    suspend fun replaceAll(logs: List<PlaybackLogBody>) = queueLock.withLock { save(logs.toMutableList()) }

    private suspend fun save(list: List<PlaybackLogBody>) {
        ds.edit { it[key] = gson.toJson(list) }
    }

    companion object {
        /** One lock for the shared file, so an enqueue and a drop never save over each other. */
        private val queueLock = Mutex()
    }
}
