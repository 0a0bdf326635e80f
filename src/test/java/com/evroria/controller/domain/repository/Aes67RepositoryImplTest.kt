package com.evroria.controller.domain.repository

import androidx.test.core.app.ApplicationProvider
import com.evroria.controller.data.network.protocol.DiscoveryPacket
import com.evroria.controller.domain.model.Device
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The repository through its public calls, fed discovery packets as its collector does. Devices at
 * 10.167.0.x are the stand-in's; 127.0.0.1 is the test's own scripted device.
 */
@RunWith(RobolectricTestRunner::class)
class Aes67RepositoryImplTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own repository, lists and
     * ScriptedDevice.
     */
    private val repository = Aes67RepositoryImpl(ApplicationProvider.getApplicationContext())
    /**
     * Value i belongs to input i; tests change the values between reads.
     */
    private val gains = mutableListOf("-1", "-2", "-3")
    private val mutes = mutableListOf("0", "1", "0")
    private var refuse = setOf<String>()
    private val fake = ScriptedDevice { op, idStart ->
        when {
            op in refuse -> """{"ops":"$op","result":"fail"}"""
            op.startsWith("set") -> """{"ops":"$op","result":"succ"}"""
            else -> {
                val table = when (op) { "getGainDbBatchIn" -> gains; "getMuteBatchIn" -> mutes; else -> emptyList() }
                // Up to two values from idStart: with three values, idStart 0 gives -1 and -2, and
                // idStart 2 gives -3.
                val arr = table.drop(idStart).take(2).joinToString(",") { "\"$it\"" }
                // On the last page idNext repeats idStart, which is the stop signal: 0 gives 2,
                // then 2 gives 2 because 2 + 2 >= 3.
                val next = if (idStart + 2 >= table.size) idStart else idStart + 2
                """{"ops":"$op","result":"succ","idStart":"$idStart","idNext":"$next","arr":[$arr]}"""
            }
        }
    }

    /**
     * Releases ports 8999 and 9995, which the next test's ScriptedDevice binds again.
     */
    @After
    fun closeFake() = fake.close()

    private fun packet(devId: String, ip: String, model: String, ch: Int, phyRx: Int, phyTx: Int) =
        DiscoveryPacket(devId, devId, ip, model, 9995, ch, ch, phyRx, phyTx)

    private fun device(id: String): Device = repository.devices.value.first { it.id == id }

    private fun section(id: String, sectionId: String) = device(id).sections.first { it.id == sectionId }.channels

    /**
     * An aio44 with 3 physical inputs and no other channels, expanded. Callers assert straight
     * after, so they rely on the table reads being done when toggleExpanded returns.
     */
    private suspend fun expandScripted(): String {
        repository.upsertDiscovery(packet("aio44-fake", "127.0.0.1", "aio44", 0, 3, 0))
        repository.toggleExpanded("aio44-fake")
        return "aio44-fake"
    }

    @Test
    fun sectionsAndChannelIdsFollowTheModel() = runBlocking {
        repository.upsertDiscovery(packet("usb2d-0a11", "10.167.0.11", "usb2d", 2, 2, 2))
        repository.upsertDiscovery(packet("dmx0808-0b22", "10.167.0.12", "dmx0808", 8, 12, 12))
        repository.upsertDiscovery(packet("aio44-0e55", "10.167.0.15", "aio44", 2, 2, 2))
        repository.upsertDiscovery(packet("vsnd-0d44", "10.167.0.14", "vsndcard", 0, 2, 2))
        for (id in listOf("usb2d-0a11", "dmx0808-0b22", "aio44-0e55", "vsnd-0d44")) repository.toggleExpanded(id)

        val titles = { id: String -> device(id).sections.map { it.title } }
        assertEquals(listOf("NETWORK IN", "NETWORK OUT", "USB IN", "USB OUT"), titles("usb2d-0a11"))
        // USB inputs are numbered after the two network inputs: in:2 and in:3.
        assertEquals(listOf("in:2", "in:3"), section("usb2d-0a11", "usb-in").map { it.id })
        assertEquals(listOf("USB Play L", "USB Play R"), section("usb2d-0a11", "usb-in").map { it.name })

        assertEquals(listOf("ANALOG IN", "ANALOG OUT", "NETWORK IN", "NETWORK OUT", "USB IN", "USB OUT"), titles("dmx0808-0b22"))
        assertEquals((16..19).map { "out:$it" }, section("dmx0808-0b22", "usb-out").map { it.id })
        assertEquals(List(4) { -9 }, section("dmx0808-0b22", "usb-out").map { it.levelDb })
        assertEquals("Kick", section("dmx0808-0b22", "analog-in")[0].name)

        assertEquals(listOf("ANALOG IN", "ANALOG OUT", "NETWORK IN", "NETWORK OUT"), titles("aio44-0e55"))
        assertEquals(listOf("in:2", "in:3"), section("aio44-0e55", "network-in").map { it.id })
        assertEquals("Zoom In", section("aio44-0e55", "network-in")[1].name)

        assertEquals(listOf("ANALOG IN", "ANALOG OUT"), titles("vsnd-0d44"))
        assertEquals(listOf("ANALOG IN 1", "ANALOG IN 2"), section("vsnd-0d44", "analog-in").map { it.name })
        assertEquals(-8, section("vsnd-0d44", "analog-in")[1].levelDb)
    }

    @Test
    fun pagingStopsWhenIdNextRepeatsAndAFailedPageDropsTheSnapshot() = runBlocking {
        val id = expandScripted()
        assertEquals(listOf(-1, -2, -3), section(id, "analog-in").map { it.levelDb })
        assertEquals(listOf(false, true, false), section(id, "analog-in").map { it.muted })
        // Page 0 then page 2; page 2's repeated idNext ends the reads, so there is no third
        // request.
        assertEquals(listOf(0, 2), fake.requests("getGainDbBatchIn").map { it.idStart })

        gains.replaceAll { "-30" }
        refuse = setOf("getMuteBatchOut")
        repository.toggleExpanded(id)
        repository.toggleExpanded(id)
        // Two requests in all: one read per expansion, with no retry after the refusal.
        assertEquals(2, fake.requests("getMuteBatchOut").size)
        // The refused page drops the whole new snapshot, so the -30 gains never replace the old
        // levels.
        assertEquals(listOf(-1, -2, -3), section(id, "analog-in").map { it.levelDb })
    }

    @Test
    fun setsTheDeviceRefusesLeaveTheStateAsItWas() = runBlocking {
        val id = expandScripted()
        refuse = setOf("setMute", "setGainDb")
        repository.toggleMute(id, "analog-in", "in:0")
        repository.setGain(id, "analog-in", "in:0", -40)
        // The gain goes out later than the call, so wait for it, then give the reply 300 ms to be
        // handled.
        withTimeout(5_000) { while (fake.requests("setGainDb").isEmpty()) delay(20) }
        delay(300)
        // One mute request, no retry, and both values as before: unmuted and -1 dB.
        assertEquals(1, fake.requests("setMute").size)
        assertEquals(false, section(id, "analog-in")[0].muted)
        assertEquals(-1, section(id, "analog-in")[0].levelDb)
    }

    @Test
    fun gainIsClampedAndSentAtMostEvery334MsWithTheLatestValue() = runBlocking {
        val id = expandScripted()
        // 40 is above the range and goes out as 12.
        repository.setGain(id, "analog-in", "in:0", 40)
        withTimeout(5_000) { while (fake.requests("setGainDb").isEmpty()) delay(5) }
        // Both calls fall in the next sending window. Only in:1 at 5 is sent and in:0 keeps 12, so
        // the -70 reaches neither the device nor the state.
        repository.setGain(id, "analog-in", "in:0", -70)
        repository.setGain(id, "analog-in", "in:1", 5)
        withTimeout(5_000) { while (fake.requests("setGainDb").size < 2) delay(20) }
        delay(700)
        val sent = fake.requests("setGainDb")
        assertEquals(listOf("0" to "12", "1" to "5"), sent.map { it.inArr.single() })
        // At least 300 ms between sends, a margin under the 334 ms spacing.
        assertTrue(sent[1].at - sent[0].at >= 300)
        assertEquals(listOf(12, 5), section(id, "analog-in").take(2).map { it.levelDb })
    }

    @Test
    fun muteAllMutesEveryChannelUnlessAllAreMuted() = runBlocking {
        val id = expandScripted()
        // Mutes start as 0, 1, 0, with only some muted, so this toggle mutes all three; the next
        // one unmutes them.
        repository.toggleDeviceMuteAll(id)
        assertEquals(List(3) { true }, section(id, "analog-in").map { it.muted })
        repository.toggleDeviceMuteAll(id)
        assertEquals(List(3) { false }, section(id, "analog-in").map { it.muted })
        // Each toggle sends one setMute listing all three inputs, including the one already in the
        // target state.
        val sent = fake.requests("setMute").map { request -> request.inArr.map { it.second } }
        assertEquals(listOf(List(3) { "1" }, List(3) { "0" }), sent)
    }

    @Test
    fun dmx1616pTakesTheProbeReplyOnlyWhenTheHostnameSuffixMatches() = runBlocking {
        // No probe reply matches the abcd suffix, so the reads go to the packet's ip and reach the
        // scripted device.
        repository.upsertDiscovery(packet("dmx1616p-abcd", "127.0.0.1", "dmx1616p", 16, 20, 20))
        repository.toggleExpanded("dmx1616p-abcd")
        assertTrue(fake.requests("getGainDbBatchIn").isNotEmpty())

        val asked = fake.requestCount()
        repository.upsertDiscovery(packet("dmx1616p-7f3c", "127.0.0.1", "dmx1616p", 16, 20, 20))
        repository.toggleExpanded("dmx1616p-7f3c")
        // The 7f3c suffix matches a probe reply, so the reads go to that reply's address, where
        // input 0 is named Lead Vox, and none reach 127.0.0.1.
        assertEquals("Lead Vox", section("dmx1616p-7f3c", "analog-in")[0].name)
        assertEquals(asked, fake.requestCount())
    }
}

/** The test's own device on 127.0.0.1, ports 8999 and 9995: answers each request by [answer] and keeps it. */
private class ScriptedDevice(private val answer: (op: String, idStart: Int) -> String) : AutoCloseable {
    /**
     * Each raw request with its arrival time in ms; copy-on-write because the socket threads
     * append while the test thread reads.
     */
    private val received = CopyOnWriteArrayList<Pair<Long, String>>()
    /**
     * Bound to fixed ports, so a second instance can bind only after close().
     */
    private val sockets = listOf(8999, 9995).map { DatagramSocket(it, InetAddress.getByName("127.0.0.1")) }

    init {
        // One daemon thread per port, so a blocked receive doesn't keep the JVM running.
        for (socket in sockets) thread(isDaemon = true) {
            val buffer = ByteArray(8192)
            while (true) {
                val packet = DatagramPacket(buffer, buffer.size)
                // close() makes the blocked receive throw, which ends the thread.
                runCatching { socket.receive(packet) }.onFailure { return@thread }
                val raw = String(packet.data, 0, packet.length)
                received += System.currentTimeMillis() to raw
                val request = Json.parseToJsonElement(raw).jsonObject
                val reply = answer(request["ops"]!!.jsonPrimitive.content, request["idStart"]?.jsonPrimitive?.content?.toInt() ?: 0)
                // Answers to the sender's address and port, where the repository's socket waits
                // for it.
                socket.send(DatagramPacket(reply.toByteArray(), reply.toByteArray().size, packet.socketAddress))
            }
        }
    }

    fun requestCount() = received.size

    data class Request(val at: Long, val idStart: Int, val inArr: List<Pair<String, String>>)

    /** Each request of [op], in the order received; inArr as (index, val) pairs. */
    fun requests(op: String): List<Request> = received.mapNotNull { (at, raw) ->
        val request = Json.parseToJsonElement(raw).jsonObject
        if (request["ops"]!!.jsonPrimitive.content != op) return@mapNotNull null
        Request(
            at,
            request["idStart"]?.jsonPrimitive?.content?.toInt() ?: -1,
            request["inArr"]?.jsonArray.orEmpty().map {
                it.jsonObject["index"]!!.jsonPrimitive.content to it.jsonObject["val"]!!.jsonPrimitive.content
            },
        )
    }

    override fun close() = sockets.forEach { it.close() }
}
