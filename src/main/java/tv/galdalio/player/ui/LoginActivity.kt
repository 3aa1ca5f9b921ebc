package tv.galdalio.player.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import tv.galdalio.player.BuildConfig
import tv.galdalio.player.GaldalioApp
import tv.galdalio.player.R
import tv.galdalio.player.data.ApiClient
import tv.galdalio.player.data.PairRequest
import tv.galdalio.player.databinding.ActivityLoginBinding

/**
 * Pairs the device with a station: the username field holds the station code and the password
 * field the pairing token.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    private val session by lazy { (application as GaldalioApp).session }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.txtVersion.text = getString(R.string.login_version_hint, BuildConfig.VERSION_NAME)
        binding.btnLogin.setOnClickListener { login() }
    }

    private fun login() {
        val code = binding.inputUsername.text.toString().trim()
        val token = binding.inputPassword.text.toString().trim()
        // Nothing is sent while either field is empty.
        if (code.isEmpty() || token.isEmpty()) {
            binding.txtStatus.setText(R.string.login_error_empty)
            return
        }
        binding.txtStatus.text = ""
        binding.progress.visibility = View.VISIBLE
        binding.btnLogin.isEnabled = false
        lifecycleScope.launch {
            try {
                val serverUrl = session.getServerUrl()
                val paired = withContext(Dispatchers.IO) {
                    ApiClient.create(serverUrl, null).pair(PairRequest(code, token))
                }
                session.savePair(serverUrl, paired.deviceToken, paired.config.code, paired.config, code)
                binding.txtStatus.setText(R.string.login_success)
                startActivity(Intent(this@LoginActivity, PlayerActivity::class.java))
                finish()
            } catch (e: Exception) {
                binding.txtStatus.setText(errorMessage(e))
                binding.btnLogin.isEnabled = true
            } finally {
                binding.progress.visibility = View.GONE
            }
        }
    }

    private fun errorMessage(e: Exception): Int = when (e) {
        is HttpException -> if (e.code() in listOf(400, 401, 403, 404)) R.string.login_error_credentials else R.string.login_error_network
        is SocketTimeoutException -> R.string.login_error_timeout
        is UnknownHostException, is ConnectException -> R.string.login_error_unreachable
        else -> R.string.login_error_network
    }
}
