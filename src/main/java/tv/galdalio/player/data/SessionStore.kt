/*
 * Persists the player's session in a Preferences DataStore: pairing data written by savePair, the
 * station config and global player settings stored as Gson JSON, a fallback video URL and three
 * revision strings. Each getter reads one snapshot of the store's data flow with first(), so it
 * returns the value at call time and does not follow later changes. Each setter runs one edit
 * transaction, and savePair writes its fields together in a single edit. The Blocking variants
 * wrap the suspend getters in runBlocking for callers outside coroutines, holding the calling
 * thread until the read finishes.
 */
package tv.galdalio.player.data

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import com.google.gson.Gson

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate makes one DataStore per process for the session file, shared by every SessionStore.
 */
internal val Context.dataStore by preferencesDataStore(name = "galdalio_session")

class SessionStore(private val context: Context) {
    private val keyServer = stringPreferencesKey("server_url")
    private val keyToken = stringPreferencesKey("device_token")
    private val keyCode = stringPreferencesKey("station_code")
    // Holds StationConfig as Gson JSON; both savePair and saveConfig write it, and loadConfig
    // reads it back.
    private val keyConfig = stringPreferencesKey("station_config_json")
    private val keyUsername = stringPreferencesKey("username")
    private val keyFallbackVideo = stringPreferencesKey("fallback_video_url")
    private val keyPlayerGlobal = stringPreferencesKey("player_global_json")
    // The three revision keys are either absent or non-blank, because their save methods remove
    // the key when given null or blank.
    private val keyConfigRevision = stringPreferencesKey("config_revision")
    private val keyGlobalRevision = stringPreferencesKey("global_revision")
    private val keyPlaylistRevision = stringPreferencesKey("playlist_revision")

    fun defaultServerUrl(): String = ServerUrl.default()

    // When no URL has been stored, the literal default goes through ServerUrl.resolve the same way
    // a stored value does.
    suspend fun getServerUrl(): String =
        context.dataStore.data.map { prefs ->
            ServerUrl.resolve(prefs[keyServer] ?: "https://server.example")
        }.first()

    suspend fun getDeviceToken(): String? = context.dataStore.data.map { it[keyToken] }.first()
    suspend fun getStationCode(): String? = context.dataStore.data.map { it[keyCode] }.first()
    suspend fun getUsername(): String? = context.dataStore.data.map { it[keyUsername] }.first()

    // A token that is null, empty or only whitespace, such as "  ", counts as logged out.
    suspend fun isLoggedIn(): Boolean = !getDeviceToken().isNullOrBlank()

    fun getServerUrlBlocking(): String = runBlocking { getServerUrl() }
    fun getDeviceTokenBlocking(): String? = runBlocking { getDeviceToken() }
    fun getUsernameBlocking(): String? = runBlocking { getUsername() }
    fun isLoggedInBlocking(): Boolean = runBlocking { isLoggedIn() }

    suspend fun savePair(
        serverUrl: String,
        token: String,
        code: String,
        config: StationConfig,
        username: String? = null
    ) {
        context.dataStore.edit { prefs ->
            prefs[keyServer] = serverUrl.trimEnd('/')
            prefs[keyToken] = token
            prefs[keyCode] = code
            prefs[keyConfig] = Gson().toJson(config)
            // A null or blank username leaves any username saved earlier in place rather than
            // removing it.
            if (!username.isNullOrBlank()) {
                prefs[keyUsername] = username.trim()
            }
        }
    }

    suspend fun clear() {
        // Removes every key in the file, including the fallback video URL, the cached global
        // settings and the revisions, not only the pairing fields.
        context.dataStore.edit { it.clear() }
    }

    suspend fun saveFallbackVideoUrl(url: String) {
        context.dataStore.edit { it[keyFallbackVideo] = url }
    }

    suspend fun getFallbackVideoUrl(): String? = context.dataStore.data.map { it[keyFallbackVideo] }.first()

    suspend fun savePlayerGlobal(global: PlayerGlobalResponse) {
        context.dataStore.edit { it[keyPlayerGlobal] = Gson().toJson(global) }
    }

    suspend fun getConfigRevision(): String? = context.dataStore.data.map { it[keyConfigRevision] }.first()

    suspend fun saveConfigRevision(rev: String?) {
        context.dataStore.edit { prefs ->
            if (rev.isNullOrBlank()) {
                prefs.remove(keyConfigRevision)
            } else {
                prefs[keyConfigRevision] = rev
            }
        }
    }

    suspend fun getGlobalRevision(): String? = context.dataStore.data.map { it[keyGlobalRevision] }.first()

    suspend fun saveGlobalRevision(rev: String?) {
        context.dataStore.edit { prefs ->
            if (rev.isNullOrBlank()) {
                prefs.remove(keyGlobalRevision)
            } else {
                prefs[keyGlobalRevision] = rev
            }
        }
    }

    suspend fun getPlaylistRevision(): String? = context.dataStore.data.map { it[keyPlaylistRevision] }.first()

    suspend fun savePlaylistRevision(rev: String?) {
        context.dataStore.edit { prefs ->
            if (rev.isNullOrBlank()) {
                prefs.remove(keyPlaylistRevision)
            } else {
                prefs[keyPlaylistRevision] = rev
            }
        }
    }

    suspend fun loadPlayerGlobal(): PlayerGlobalResponse? {
        val json = context.dataStore.data.map { it[keyPlayerGlobal] }.first() ?: return null
        // A missing key and JSON that Gson cannot parse both yield null, so callers cannot tell a
        // never-saved value from an unreadable one.
        return try { Gson().fromJson(json, PlayerGlobalResponse::class.java) } catch (_: Exception) { null }
    }

    suspend fun saveConfig(config: StationConfig) {
        context.dataStore.edit { it[keyConfig] = Gson().toJson(config) }
    }

    suspend fun loadConfig(): StationConfig? {
        val json = context.dataStore.data.map { it[keyConfig] }.first() ?: return null
        // As with loadPlayerGlobal, a parse failure is swallowed and reported as null.
        return try { Gson().fromJson(json, StationConfig::class.java) } catch (_: Exception) { null }
    }
}
