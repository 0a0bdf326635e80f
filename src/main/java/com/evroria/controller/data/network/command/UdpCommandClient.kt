/*
 * Sends one UTF-8 text payload to a host by UDP and waits for a single reply datagram, running on
 * the IO dispatcher so the blocking socket calls stay off the caller's thread. Each attempt opens
 * a fresh socket. A timed-out attempt is retried after a growing pause, while any other exception
 * ends the request as an Error.
 */
package com.evroria.controller.data.network.command

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class UdpCommandClient(
    private val timeoutMs: Int = 800,
    private val retryCount: Int = 2
) {
    suspend fun request(ip: String, port: Int, payload: String): UdpCommandResult = withContext(Dispatchers.IO) {
        // Backoff doubles after every timed-out attempt
        var backoffMs = 200L
        repeat(retryCount + 1) { attempt ->
            try {
                DatagramSocket().use { socket ->
                    socket.soTimeout = timeoutMs
                    val bytes = payload.toByteArray(Charsets.UTF_8)
                    val packet = DatagramPacket(bytes, bytes.size, InetAddress.getByName(ip), port)
                    socket.send(packet)

                    val buffer = ByteArray(8192)
                    val response = DatagramPacket(buffer, buffer.size)
                    socket.receive(response)
                    return@withContext UdpCommandResult.Success(
                        String(response.data, 0, response.length, Charsets.UTF_8)
                    )
                }
            } catch (_: SocketTimeoutException) {
                // With retryCount 2 there are three attempts, with waits of 200 ms and then 400 ms
                // between them, and the third timeout returns Timeout.
                if (attempt == retryCount) return@withContext UdpCommandResult.Timeout
                delay(backoffMs)
                backoffMs *= 2
            } catch (ex: Exception) {
                return@withContext UdpCommandResult.Error(ex.message ?: "udp_error")
            }
        }
        UdpCommandResult.Timeout
    }
}
