package com.dalnoro.firetv.features

import android.app.Activity
import android.net.wifi.WifiManager
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class UpnpDiscoveryTest {
    /**
     * Takes a free port from the OS and closes that socket at once, so device can bind the same
     * port.
     */
    private val ssdpPort = DatagramSocket(0).use { it.localPort }
    /**
     * Created unbound so reuseAddress can be set before bind.
     */
    private val device = DatagramSocket(null).apply {
        reuseAddress = true
        bind(InetSocketAddress("127.0.0.2", ssdpPort))
        // Makes receive in answer throw instead of blocking forever if no M-SEARCH arrives.
        soTimeout = 5000
    }
    /**
     * An ephemeral port is enough here, because this socket only sends replies.
     */
    private val otherDevice = DatagramSocket(InetSocketAddress("127.0.0.3", 0))
    private val found = mutableListOf<DeviceModel>()
    private val errors = mutableListOf<Exception?>()
    private val listener = object : UpnpDiscovery.OnDiscoveryListener {
        override fun onStart() {}
        override fun onFoundNewDevice(device: DeviceModel?) { found += device!! }
        override fun onError(e: Exception?) { errors += e }
    }

    @After
    fun closeSockets() {
        device.close()
        otherDevice.close()
    }

    /**
     * Polls until done is true or ms runs out, so the assertions that follow still run after a
     * timeout.
     */
    private fun idleUntil(ms: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Receives the M-SEARCH and returns it; [replies] are sent back to its sender. */
    private fun answer(vararg replies: Pair<DatagramSocket, String>): DatagramPacket {
        val query = DatagramPacket(ByteArray(1024), 1024)
        device.receive(query)
        for ((socket, text) in replies) {
            val bytes = text.toByteArray()
            // Sends to the query's source address, which is where the discovery socket listens for
            // replies.
            socket.send(DatagramPacket(bytes, bytes.size, query.socketAddress))
        }
        return query
    }

    /**
     * Writes the header as "Location" so the test checks case-insensitive parsing.
     */
    private fun reply(location: String) = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nLocation: $location\r\n\r\n"

    @Test
    fun findsEachDeviceThatAnswersWith200() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val search = "M-SEARCH * HTTP/1.1\r\nST: urn:dial-multiscreen-org:service:dial:1\r\nX-ROOM: Küche\r\n\r\n"
        val job = UpnpDiscovery(activity, listener, search, "127.0.0.2", ssdpPort).discoverDevices()
        // The non-HTTP line and the 404 reply must yield nothing, even though the 404 carries a
        // LOCATION; only the two 200 replies count.
        val query = answer(
            device to "hi",
            device to "HTTP/1.1 404 Not Found\r\nLOCATION: http://127.0.0.2/none\r\n\r\n",
            device to reply("http://127.0.0.2:8008/dd.xml"),
            otherDevice to reply("http://127.0.0.3:8008/dd.xml"),
        )
        // A quiet network after the replies ends the run at its deadline, with no error.
        idleUntil(30000) { job.isCompleted }

        // The search text, including its non-ASCII header, must arrive unchanged.
        assertEquals(search, String(query.data, 0, query.length))
        assertEquals(
            listOf(
                DeviceModel("http://127.0.0.2:8008/dd.xml", "127.0.0.2"),
                DeviceModel("http://127.0.0.3:8008/dd.xml", "127.0.0.3"),
            ),
            found,
        )
        assertEquals(listOf<Exception?>(), errors)
    }

    @Test
    fun stopEndsTheRunAndReleasesTheLockSoASecondRunWorks() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val wifi = shadowOf(activity.applicationContext.getSystemService(WifiManager::class.java))
        val discovery = UpnpDiscovery(activity, listener, internetAddress = "127.0.0.2", defaultPort = ssdpPort)
        for (run in 1..2) {
            val job = discovery.discoverDevices()
            answer(device to reply("http://127.0.0.2:8008/dd.xml"))
            idleUntil { found.size == run }
            discovery.stopDiscovery()
            idleUntil { job.isCompleted }

            // Each stopDiscovery adds one error, yet the job completes without being cancelled and
            // no Wi-Fi lock stays held.
            assertEquals(run, errors.size)
            assertEquals(0, wifi.activeLockCount)
            assertFalse(job.isCancelled)
        }
        assertEquals(2, found.size)
    }
}
