/*
 * start always calls stop first, so at most one registration is live, and it keeps the manager and
 * listener together so stop can undo that registration. The companion helper picks a local IPv4
 * address and never touches the registration state.
 */
package app.evnolin.androidcam.stream

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Advertises the given TCP port over mDNS/DNS-SD so a receiver can
 * auto-discover the phone on the local network. The Android NsdManager
 * publishes the service as `_androidcam._tcp`.
 */
class WifiDiscoveryAdvertiser(private val context: Context) {

    companion object {
        private const val TAG = "WifiDiscovery"
        const val SERVICE_TYPE = "_androidcam._tcp."

        /** First non-loopback IPv4 address of an interface that is up and not loopback, or null. */
        fun getLocalIpv4Address(): String? {
            // Returns the first match in the order the system lists interfaces, so with several
            // active networks the result depends on that order; any exception gives null.
            return try {
                val interfaces = NetworkInterface.getNetworkInterfaces()
                while (interfaces.hasMoreElements()) {
                    val iface = interfaces.nextElement()
                    if (!iface.isUp || iface.isLoopback) continue
                    val addrs = iface.inetAddresses
                    while (addrs.hasMoreElements()) {
                        val addr = addrs.nextElement()
                        if (addr is Inet4Address && !addr.isLoopbackAddress) {
                            return addr.hostAddress
                        }
                    }
                }
                null
            } catch (_: Exception) { null }
        }

    }

    private var nsdManager: NsdManager? = null
    private var registrationListener: NsdManager.RegistrationListener? = null

    fun start(port: Int) {
        // Clears any earlier registration first, so a repeated start replaces the old
        // advertisement instead of adding a second one.
        stop()
        try {
            val manager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
            val serviceInfo = NsdServiceInfo().apply {
                // NSD may rename the service on a name conflict; onServiceRegistered then reports
                // the name actually used.
                serviceName = "AndroidCam"
                serviceType = SERVICE_TYPE
                setPort(port)
            }

            val listener = object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(info: NsdServiceInfo) {
                    Log.i(TAG, "mDNS registered: ${info.serviceName} (${info.serviceType}) on port $port")
                }
                override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                    Log.w(TAG, "mDNS registration failed: $errorCode")
                }
                override fun onServiceUnregistered(info: NsdServiceInfo) {
                    Log.i(TAG, "mDNS unregistered")
                }
                override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                    Log.w(TAG, "mDNS unregistration failed: $errorCode")
                }
            }

            // registerService returns at once and the outcome arrives later on the listener. The
            // fields are set only after this call returns, so if it throws, stop has nothing to
            // unregister.
            manager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener)
            nsdManager = manager
            registrationListener = listener
        } catch (e: Exception) {
            Log.w(TAG, "Failed to start mDNS advertisement: ${e.message}")
        }
    }

    fun stop() {
        // Fields are cleared before unregistering, so the advertiser reads as stopped even if
        // unregisterService throws, and a second stop does nothing.
        val listener = registrationListener
        val manager = nsdManager
        registrationListener = null
        nsdManager = null
        if (listener != null && manager != null) {
            try {
                manager.unregisterService(listener)
            } catch (_: Exception) {
            }
        }
    }
}
