package tv.galdalio.player

import android.app.Application
import androidx.work.Configuration
import tv.galdalio.player.data.SessionStore

/**
 * Holds the one SessionStore of the process. As a Configuration.Provider it lets WorkManager
 * initialise on first use, so no startup provider is needed.
 */
class GaldalioApp : Application(), Configuration.Provider {
    val session: SessionStore by lazy { SessionStore(this) }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
