/*
 * Reports whether the device has internet through onChanged. start registers for networks with the
 * internet capability and reports the current state at once. Each available, lost or
 * capabilities-changed event re-checks the active network through isOnline rather than the event's
 * own network, so the callback can fire repeatedly with the same value. stop unregisters and
 * swallows errors such as calling it without start.
 */
package tv.galdalio.player.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

class NetworkMonitor(
    context: Context,
    private val onChanged: (Boolean) -> Unit
) {
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = dispatch()
        override fun onLost(network: Network) = dispatch()
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = dispatch()
    }

    fun start() {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivity.registerNetworkCallback(request, callback)
        dispatch()
    }

    fun stop() {
        try {
            connectivity.unregisterNetworkCallback(callback)
        } catch (_: Exception) {
        }
    }

    fun isOnline(): Boolean {
        return try {
            val active = connectivity.activeNetwork
            if (active != null) {
                val caps = connectivity.getNetworkCapabilities(active)
                if (caps != null) return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
            // The deprecated activeNetworkInfo is used when there is no active network or its
            // capabilities are null.
            @Suppress("DEPRECATION")
            connectivity.activeNetworkInfo?.isConnected == true
        } catch (_: Exception) {
            // Any error while querying is reported as offline.
            false
        }
    }

    private fun dispatch() {
        onChanged(isOnline())
    }
}
