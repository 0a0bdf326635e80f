/*
 * Turns multicast discovery datagrams into a cold Flow of parsed packets. Collecting it holds a
 * Wi-Fi multicast lock, opens a socket on the port and joins the group. A receive loop on the IO
 * dispatcher then decodes each datagram as UTF-8 and emits what the parser accepts. Cancelling the
 * collector runs awaitClose, which stops the loop and frees the group, socket and lock.
 */
package com.evroria.controller.data.network.discovery

import android.content.Context
import android.net.wifi.WifiManager
import com.evroria.controller.data.network.protocol.DiscoveryPacket
import com.evroria.controller.data.network.protocol.JsonProtocolParser
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch

class UdpDiscoveryService(private val context: Context) {

    fun discoveryFlow(groupIp: String = "239.0.0.188", port: Int = 9996): Flow<DiscoveryPacket> = callbackFlow {
        val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
        // With reference counting on, each acquire needs a matching release, which awaitClose
        // supplies, or the catch below when the setup fails first.
        val lock = wifi?.createMulticastLock("aes67-discovery-lock")?.apply { setReferenceCounted(true) }
        lock?.acquire()

        // A failed setup never reaches awaitClose, so it releases what it took before rethrowing.
        val socket = try {
            MulticastSocket(port)
        } catch (e: Exception) {
            lock?.release()
            throw e
        }
        val group = InetAddress.getByName(groupIp)
        try {
            socket.reuseAddress = true
            socket.joinGroup(group)
        } catch (e: Exception) {
            socket.close()
            lock?.release()
            throw e
        }

        val jobReceive = launch(Dispatchers.IO) {
            val buffer = ByteArray(8192)
            while (true) {
                val packet = DatagramPacket(buffer, buffer.size)
                socket.receive(packet)
                val raw = String(packet.data, 0, packet.length, Charsets.UTF_8)
                // Datagrams the parser rejects with null are skipped without ending the loop.
                val parsed = JsonProtocolParser.parseDiscovery(raw) ?: continue
                // trySend does not suspend, so when the flow's buffer is full the packet is
                // dropped rather than stalling the receive.
                trySend(parsed)
            }
        }

        awaitClose {
            jobReceive.cancel()
            runCatching { socket.leaveGroup(group) }
            // Closing the socket ends the blocking receive, which cancelling the job alone does
            // not interrupt.
            runCatching { socket.close() }
            runCatching { lock?.release() }
        }
    }
}
