/*
 * Sends to a loopback socket that never answers and expects Timeout after 100 ms per try. It then
 * reads three datagrams from that socket: the first send and two retries.
 */
package com.evroria.controller.data.network.command

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class UdpCommandClientTest {
    @Test
    fun silentPortGivesTimeoutAfterEveryRetry() = runBlocking {
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { silent ->
            val result = UdpCommandClient(timeoutMs = 100, retryCount = 2).request("127.0.0.1", silent.localPort, "{}")
            assertEquals(UdpCommandResult.Timeout, result)
            silent.soTimeout = 500
            // receive throws after 500 ms if fewer than three arrived.
            repeat(3) { silent.receive(DatagramPacket(ByteArray(64), 64)) }
        }
    }
}
