package tv.galdalio.player

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import tv.galdalio.player.data.dataStore
import tv.galdalio.player.ui.LoginActivity
import tv.galdalio.player.ui.PlayerActivity

/**
 * The start: Robolectric is the host here, and this does the host's part and no more. It points the
 * stored server setting at -Dserver, starts the launcher activity as Android would, types -Dcode and
 * -Dtoken into the login screen when it comes up, starts whatever activity is started next, runs the
 * main looper for -Dseconds and prints each change of what the screen shows; at the end it saves a
 * PNG of the screen to -Dpng. Not a test: `mvn test` skips it (see README, Run).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    private var controller: ActivityController<out Activity>? = null
    private val activity get() = controller?.get()
    private var elapsedMs = 0L
    private val shown = mutableMapOf<String, String>()

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication() as GaldalioApp
        val server = System.getProperty("server") ?: error("give -Dserver=http://127.0.0.1:8765")
        // Frames follow the clock, as a display's vsync does, instead of pushing it on.
        ShadowChoreographer.setPaused(true)
        runBlocking { app.dataStore.edit { it[stringPreferencesKey("server_url")] = server } }
        // The machine is online: the host reports its network as having internet access.
        TestHost.online(true)
        start(Intent(app, PlayerActivity::class.java).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))

        val endMs = System.getProperty("seconds", "60").toLong() * 1000
        while (elapsedMs < endMs) {
            Thread.sleep(STEP_MS)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            elapsedMs += STEP_MS
            report()
            shadowOf(app).nextStartedActivity?.let { start(it) }
        }
        System.getProperty("png")?.let { savePng(File(it)) }
        controller?.pause()?.stop()?.destroy()
    }

    private fun start(intent: Intent) {
        val component = intent.component?.className
        if (component == null || !component.startsWith(javaClass.`package`!!.name)) {
            println("[%6.1f s] started outside the app: %s %s %s".format(elapsedMs / 1000.0, intent.action, intent.data, intent.type))
            return
        }
        println("[%6.1f s] start %s".format(elapsedMs / 1000.0, component.substringAfterLast('.')))
        @Suppress("UNCHECKED_CAST")
        controller = Robolectric.buildActivity(Class.forName(component) as Class<Activity>, intent).setup()
        val started = controller!!.get()
        if (started is LoginActivity) {
            started.findViewById<EditText>(R.id.inputUsername).setText(System.getProperty("code", ""))
            started.findViewById<EditText>(R.id.inputPassword).setText(System.getProperty("token", ""))
            started.findViewById<Button>(R.id.btnLogin).performClick()
        }
    }

    private fun report() {
        val current = activity ?: return
        val now = mutableMapOf<String, String>()
        fun text(id: Int) = current.findViewById<TextView>(id)?.text?.toString().orEmpty()
        fun visible(id: Int) = current.findViewById<View>(id)?.isShown == true
        if (current is LoginActivity) now["login status"] = text(R.id.txtStatus)
        if (current is PlayerActivity && !current.isFinishing) {
            now["network panel"] = if (visible(R.id.panelNetworkStatus)) text(R.id.txtNetworkStatus) else "hidden"
            now["welcome overlay"] = if (visible(R.id.panelWelcomeOverlay)) "showing" else "gone"
            now["fallback video"] = if (current.inFallbackMode) "on" else "off"
            now["overlay"] = if (visible(R.id.panelAdRow)) "${text(R.id.overlayTitle)} | ${text(R.id.overlaySubtitle)}" else "hidden"
            now["update panel"] = if (visible(R.id.panelUpdateProgress)) "${text(R.id.txtUpdateStatus)} ${text(R.id.txtUpdateProgressPercent)}" else "hidden"
        }
        for ((key, value) in now) {
            if (shown[key] != value) println("[%6.1f s] %s: %s".format(elapsedMs / 1000.0, key, value))
        }
        shown.clear()
        shown.putAll(now)
    }

    private fun savePng(file: File) {
        try {
            val root = activity!!.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen saved to $file")
        } catch (e: Throwable) {
            println("no screen PNG: native graphics failed here ($e)")
        }
    }

    private companion object {
        const val STEP_MS = 20L
    }
}
