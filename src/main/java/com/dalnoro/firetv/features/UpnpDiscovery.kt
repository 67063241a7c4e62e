/*
 * Sends an SSDP M-SEARCH query over UDP multicast and reports each successful reply to a listener.
 * discoverDevices runs on an IO coroutine: it calls onStart, holds a Wi-Fi multicast lock, binds a
 * reusable socket, sends the query, then reads replies until the deadline or a receive timeout.
 * Found devices and errors go to the listener on the main dispatcher, and the finally block closes
 * the socket and releases the lock. stopDiscovery closes the shared socket, so a blocked receive
 * throws a SocketException, which reaches onError.
 */
package com.dalnoro.firetv.features

import android.app.Activity
import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException

class UpnpDiscovery(
    private val activity: Activity,
    private val listener: OnDiscoveryListener,
    private val customQuery: String = DEFAULT_QUERY,
    private val internetAddress: String = DEFAULT_ADDRESS,
    private val defaultPort: Int = 1900
) {

    interface OnDiscoveryListener {
        fun onStart()
        fun onFoundNewDevice(device: DeviceModel?)
        fun onError(e: Exception?)
    }

    var lock: WifiManager.MulticastLock? = null
    /**
     * Replaced on each run and shared with stopDiscovery, so stopDiscovery closes only the most
     * recent run's socket.
     */
    var socket: DatagramSocket? = null

    fun discoverDevices() = CoroutineScope(Dispatchers.IO).launch {
        listener.onStart()
        // If no WifiManager is available, the run ends after onStart with no further callback.
        val wifi =
            activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return@launch

        // Created once, acquired on every run, as the finally block releases it on every run.
        lock ?: run {
            lock = wifi.createMulticastLock("The Lock")
        }
        lock?.acquire()

        try {
            val address = InetAddress.getByName(internetAddress)
            // Created unbound so that reuseAddress can be set before bind, letting the port be
            // shared with other SSDP users.
            socket = DatagramSocket(null)
            socket?.reuseAddress = true
            socket?.broadcast = true
            // Listens on the same port the query is sent to, 1900 by default, on all local
            // addresses.
            socket?.bind(InetSocketAddress(defaultPort))
            socket?.soTimeout = 20000

            val requestData: ByteArray = customQuery.toByteArray()
            val request = DatagramPacket(requestData, requestData.size, address, defaultPort)

            socket?.send(request)

            val startTime: Long = System.currentTimeMillis()
            // The deadline is checked only between receives, so a quiet network can keep the loop
            // waiting up to soTimeout (20 s) past DISCOVER_TIMEOUT. A receive timeout throws and
            // ends the run without an error.
            while (System.currentTimeMillis() - startTime < DISCOVER_TIMEOUT) {
                // A reply longer than 1024 bytes is cut to its first 1024 bytes.
                val buffer = ByteArray(1024)
                val packet = DatagramPacket(buffer, 1024)
                socket?.receive(packet)

                // Decodes only the bytes received, not the whole 1024-byte buffer.
                val data: String = String(packet.getData(), 0, packet.length)
                // Skips everything except success responses, such as other hosts' M-SEARCH
                // queries.
                if (data.startsWith("HTTP/1.1 200", ignoreCase = true)) {
                    Log.d(TAG, data)
                    val device = UPnPDevice(packet.getAddress().hostAddress, data)
                    withContext(Dispatchers.Main) {
                        listener.onFoundNewDevice(
                            DeviceModel(
                                device.location,
                                packet.address.hostAddress!!
                            )
                        )
                    }
                }
            }
        } catch (e: SocketTimeoutException) {
            // No reply within soTimeout: discovery is done.
        } catch (e: IOException) {
            withContext(Dispatchers.Main) {
                listener.onError(e)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                listener.onError(e)
            }
        } finally {
            socket?.close()
            lock?.release()
        }
    }

    /**
     * Safe to call when no run has started, because socket is then null.
     */
    fun stopDiscovery() {
        socket?.close()
    }

    companion object {
        private const val TAG: String = "UpnpDiscovery"
        /**
         * 20,000 ms, which matches soTimeout.
         */
        private const val DISCOVER_TIMEOUT = (1000 * 20).toLong()
        private const val LINE_END: String = "\r\n"
        private const val DEFAULT_QUERY =
            "M-SEARCH * HTTP/1.1" + LINE_END + "HOST: 239.255.255.250:1900" + LINE_END + "MAN: \"ssdp:discover\"" + LINE_END + "MX: 1" + LINE_END + "ST: urn:dial-multiscreen-org:service:dial:1" + LINE_END + LINE_END
        private const val DEFAULT_ADDRESS = "239.255.255.250"
    }
}
