package com.evroria.controller.domain.repository

import com.evroria.controller.data.network.command.UdpCommandClient
import com.evroria.controller.data.network.command.UdpCommandResult
import com.evroria.controller.data.network.protocol.CommandPayloads
import com.evroria.controller.data.network.protocol.DiscoveryPacket
import com.evroria.controller.data.network.protocol.JsonProtocolParser
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Channel names are fetched on port 9995 with
 * getAllChNameRx, getAllChNameTx, getAllPhyChNameRx, getAllPhyChNameTx.
 */
class Aes67RepositoryImpl(
    private val commandClient: UdpCommandClient,
) : Aes67Repository {

    private val mutex = Mutex()
    private val dmx1616pControlInfoByDeviceId = mutableMapOf<String, Dmx1616pControlInfo>()
    private val dmx1616pControlInfoTtlMs: Long

    /**
     * Resolve DMX1616P control info by send/receive UDP broadcast probe.
     *
     * Flow:
     * 1) Return the cached entry for the device id while it is younger than the TTL.
     * 2) Otherwise probe; a hit is cached with the current time and returned.
     * 3) A miss is cached as a blank entry and null is returned.
     */
    private suspend fun resolveDmx1616pControlInfo(discovery: DiscoveryPacket): Dmx1616pControlInfo? {
        val now = System.currentTimeMillis()
        // The lock covers only the map access, not the probe, so two concurrent calls for the same
        // device can both probe; the later write wins.
        val cached = mutex.withLock { dmx1616pControlInfoByDeviceId[discovery.devId] }
        if (cached != null && now - cached.resolvedAtMs < dmx1616pControlInfoTtlMs) {
            return cached
        }

        val discovered = discoverDmx1616pControlInfo(discovery)
        if (discovered != null) {
            // The probe returns resolvedAtMs = 0; the stamp is the time taken before probing, so
            // the TTL also counts the probe's own duration.
            val cachedResult = discovered.copy(resolvedAtMs = now)
            mutex.withLock {
                dmx1616pControlInfoByDeviceId[discovery.devId] = cachedResult
            }
            return cachedResult
        }

        mutex.withLock {
            // A miss stores a blank entry stamped with now, so later calls within the TTL return
            // that blank entry instead of null and skip the broadcast until it expires.
            dmx1616pControlInfoByDeviceId[discovery.devId] = Dmx1616pControlInfo("", "", "", now)
        }
        return null
    }

    /**
     * Perform one UDP broadcast discovery probe at runtime via socket send/receive.
     *
     * Flow:
     * - Send "AreYouDigisynLink?" to 255.255.255.255:9999.
     * - Listen on local port 9999 for up to [timeoutMs].
     * - Require board_model=dmx1616p (case-insensitive) and hostname suffix == device id suffix.
     * - Use the hostname prefix (or the first reported ip) as control name.
     */
    private suspend fun discoverDmx1616pControlInfo(discovery: DiscoveryPacket): Dmx1616pControlInfo? {
        // For a device id like "dmx-a1b2", the suffix is "a1b2"; an id with no dash gives a blank
        // suffix, so no probe is sent.
        val targetSuffix = discovery.devId.substringAfterLast("-", "").lowercase()
        if (targetSuffix.isBlank()) return null

        val timeoutMs = 2_000
        val sendSocket = try {
            // Sending and listening share one socket bound to port 9999, so replies sent back to
            // port 9999 land here; if the port is already taken, discovery returns null.
            DatagramSocket(9999)
        } catch (_: Exception) {
            return null
        }
        return try {
            sendSocket.broadcast = true
            sendSocket.soTimeout = 500
            val probePayload = "AreYouDigisynLink?".toByteArray(Charsets.UTF_8)
            val broadcastAddress = InetAddress.getByName("255.255.255.255")
            sendSocket.send(DatagramPacket(probePayload, probePayload.size, broadcastAddress, 9999))

            val receiveBuffer = ByteArray(2048)
            val endAtMs = System.currentTimeMillis() + timeoutMs
            // Each receive waits at most the 500 ms socket timeout, so the 2 s deadline is checked
            // at least that often; a steady stream of non-matching replies can stretch one pass
            // past it by a single receive.
            while (System.currentTimeMillis() < endAtMs) {
                val packet = DatagramPacket(receiveBuffer, receiveBuffer.size)
                try {
                    sendSocket.receive(packet)
                } catch (_: SocketTimeoutException) {
                    continue
                }

                val raw = String(packet.data, 0, packet.length, Charsets.UTF_8)
                val parsed = parseDmx1616pReply(raw) ?: continue
                if (!parsed.boardModel.equals("dmx1616p", ignoreCase = true)) continue
                if (parsed.hostnameSuffix != targetSuffix) continue

                // A blank hostname prefix falls back to the first reported ip, and a reply with
                // neither is skipped.
                val resolvedControlName = parsed.controlName.ifBlank { parsed.replyIps.firstOrNull().orEmpty() }
                if (resolvedControlName.isBlank()) continue

                // The reply's source address is preferred over the ips it reports; those are only
                // a fallback.
                val responseIp = packet.address.hostAddress
                    ?: parsed.replyIps.firstOrNull()
                    ?: continue

                return Dmx1616pControlInfo(
                    hostname = parsed.hostname,
                    controlName = resolvedControlName,
                    controlIp = responseIp,
                    resolvedAtMs = 0L,
                )
            }
            null
        } catch (_: Exception) {
            null
        } finally {
            sendSocket.close()
        }
    }

    private fun parseDmx1616pReply(raw: String): ParsedDmx1616pReply? {
        val kvMap = mutableMapOf<String, String>()
        val ipList = mutableListOf<String>()
        // Replies are line-based key=value text; only the first "=" splits a line, so values may
        // contain "=".
        raw.trim().replace("\r", "").split("\n").forEach { line ->
            val item = line.trim()
            if (!item.contains("=")) return@forEach
            val parts = item.split("=", limit = 2)
            if (parts.size != 2) return@forEach
            val key = parts[0].trim()
            val value = parts[1].trim()
            if (key == "ip") {
                val pureIp = value.substringBefore("/").trim()
                if (pureIp.isNotBlank()) ipList.add(pureIp)
            } else {
                kvMap[key] = value
            }
        }
        val boardModel = kvMap["board_model"] ?: return null
        val hostname = kvMap["hostname"] ?: return null
        val hostnameSuffix = hostname.substringAfterLast("-", "").lowercase()
        if (hostnameSuffix.isBlank()) return null
        // For "dmx1616p-a1b2" the prefix is "dmx1616p"; a leading dash falls back to the whole
        // hostname.
        val hostnamePrefix = hostname.substringBefore("-").ifBlank { hostname }
        return ParsedDmx1616pReply(
            boardModel = boardModel,
            hostname = hostname,
            controlName = hostnamePrefix,
            hostnameSuffix = hostnameSuffix,
            replyIps = ipList,
        )
    }

    /**
     * Fetch one complete batch list from the control service by idnext loop.
     */
    private suspend fun fetchBatchValues(
        controlIp: String,
        controlPort: Int,
        op: String,
    ): List<String>? {
        val merged = mutableListOf<String>()
        var idnext = 0
        var safety = 0
        while (true) {
            val request = CommandPayloads.getBatch(op, idnext)
            // Any failed page discards the pages already merged and returns null.
            val payload = (commandClient.request(controlIp, controlPort, request) as? UdpCommandResult.Success)
                ?.raw ?: return null

            val parsed = JsonProtocolParser.parseBatchArray(payload, op) ?: return null
            merged.addAll(parsed.arr)

            // The service ends paging by returning the same idnext that was requested.
            if (parsed.idNext == idnext) {
                break
            }

            idnext = parsed.idNext
            safety += 1
            // Caps paging at 64 requests so a service that keeps moving idnext cannot loop
            // forever; whatever was merged so far is returned.
            if (safety >= 64) {
                break
            }
        }
        return merged
    }

    private suspend fun fetchOrBuildNames(discovery: DiscoveryPacket, commandIp: String): ChannelNames {
        val fetchedNetRx = fetchNameMap(commandIp, 9995, "getAllChNameRx")
        val fetchedNetTx = fetchNameMap(commandIp, 9995, "getAllChNameTx")
        val fetchedPhyRx = fetchNameMap(commandIp, 9995, "getAllPhyChNameRx")
        val fetchedPhyTx = fetchNameMap(commandIp, 9995, "getAllPhyChNameTx")

        // Names are built from the counts in the discovery packet, with fetched names merged in by
        // buildDefaultNames.
        val analogIn = buildDefaultNames("ANALOG IN", discovery.phyChNumRx, fetchedPhyRx)
        val analogOut = buildDefaultNames("ANALOG OUT", discovery.phyChNumTx, fetchedPhyTx)
        val networkIn = buildDefaultNames("NETWORK IN", discovery.chNumRx, fetchedNetRx)
        val networkOut = buildDefaultNames("NETWORK OUT", discovery.chNumTx, fetchedNetTx)

        return ChannelNames(
            analogIn = analogIn,
            analogOut = analogOut,
            networkIn = networkIn,
            networkOut = networkOut,
        )
    }
}
