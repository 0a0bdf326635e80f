package com.evroria.controller.domain.repository

import com.evroria.controller.data.network.command.UdpCommandClient
import com.evroria.controller.data.network.command.UdpCommandResult
import com.evroria.controller.data.network.protocol.CommandPayloads
import com.evroria.controller.data.network.protocol.JsonProtocolParser
import com.evroria.controller.domain.model.DeviceStatus
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * All reads and writes of runtimeById go through mutex; emitDevicesLocked is only called while it
 * is held.
 */
class Aes67RepositoryImpl(
    private val commandClient: UdpCommandClient,
) : Aes67Repository {
    private val mutex = Mutex()
    private val runtimeById = LinkedHashMap<String, DeviceRuntime>()

    override suspend fun toggleMute(deviceId: String, sectionId: String, channelId: String) {
        val channel = parseChannelId(channelId) ?: run {
            return
        }
        // The snapshot is taken under the lock, but the command is sent without holding it so
        // other device operations are not blocked by network latency.
        val runtime = mutex.withLock { runtimeById[deviceId] } ?: return
        if (runtime.status == DeviceStatus.Offline) return
        val policy = modelPolicyFor(runtime.discovery.model)
        if (!policy.controllable) {
            return
        }
        val nextValue = if (channel.isInput) {
            // A channel with no recorded state counts as unmuted, so the first toggle sends mute =
            // true.
            !runtime.muteIn.getOrElse(channel.index) { false }
        } else {
            !runtime.muteOut.getOrElse(channel.index) { false }
        }
        val result = when (policy.controlPath) {
            ModelControlPath.VSND_PHY_9995 -> {
                val payload = if (channel.isInput) {
                    CommandPayloads.setPhyMuteRx(channel.index, nextValue)
                } else {
                    CommandPayloads.setPhyMuteTx(channel.index, nextValue)
                }
                commandClient.request(
                    deviceIp = controlAddressOrIp(runtime),
                    port = 9995,
                    payload = payload,
                )
            }

            ModelControlPath.GENERIC_8999 -> {
                val payload = if (channel.isInput) {
                    CommandPayloads.setMute(
                        muteIn = mapOf(channel.index to nextValue),
                        muteOut = emptyMap(),
                    )
                } else {
                    CommandPayloads.setMute(
                        muteIn = emptyMap(),
                        muteOut = mapOf(channel.index to nextValue),
                    )
                }
                commandClient.request(
                    deviceIp = controlAddressOrIp(runtime),
                    port = 8999,
                    payload = payload,
                )
            }

            // Discover-only models accept no control commands; this path leaves state unchanged.
            ModelControlPath.DISCOVER_ONLY -> return
        }
        // Local mute state changes only after a Success whose payload parses as ok; any other
        // outcome leaves the cached state and emitted devices untouched.
        if (result !is UdpCommandResult.Success) return
        val ok = JsonProtocolParser.parseResult(result.raw)
        if (!ok) return

        // The lock is released during the network call, so the entry is looked up again here; a
        // device removed meanwhile gets no write and no emit.
        mutex.withLock {
            val current = runtimeById[deviceId] ?: return
            val updated = if (channel.isInput) {
                current.copy(
                    muteIn = updated(current.muteIn, channel.index, nextValue),
                )
            } else {
                current.copy(
                    muteOut = updated(current.muteOut, channel.index, nextValue),
                )
            }
            runtimeById[deviceId] = updated
            emitDevicesLocked()
        }
    }

    override suspend fun toggleDeviceMuteAll(deviceId: String) {
        val initial = mutex.withLock { runtimeById[deviceId] } ?: return
        if (initial.status == DeviceStatus.Offline) return
        val policy = modelPolicyFor(initial.discovery.model)
        if (!policy.controllable) {
            return
        }
        // Without any known mute state, load it from the device first.
        val runtime = if (initial.muteIn.isEmpty() && initial.muteOut.isEmpty()) {
            fetchSnapshot(
                deviceId = deviceId,
                includeNames = false,
            )
            // Re-read after the fetch because fetchSnapshot replaces the entry; if the device
            // vanished meanwhile, nothing is sent.
            mutex.withLock { runtimeById[deviceId] } ?: return
        } else {
            initial
        }

        val inCount = expectedChannelCount(runtime, true)
        val outCount = expectedChannelCount(runtime, false)
        // Padding covers channels the device reports but the cache lacks, so they also get the new
        // value.
        val inState = padToSize(runtime.muteIn, inCount)
        val outState = padToSize(runtime.muteOut, outCount)
        // Toggle-all mutes everything unless every channel is already muted; one unmuted channel
        // (including padded unknown ones) makes the target true.
        val allMutedNow = (inState + outState).all { it }
        val nextValue = !allMutedNow

        val applied = when (policy.controlPath) {
            ModelControlPath.VSND_PHY_9995 -> {
                setAllVsndPhyMute(
                    ip = controlAddressOrIp(runtime),
                    inputCount = inCount,
                    outputCount = outCount,
                    target = nextValue,
                )
            }

            ModelControlPath.GENERIC_8999 -> {
                val payload = CommandPayloads.setMute(
                    muteIn = (0 until inCount).associateWith { nextValue },
                    muteOut = (0 until outCount).associateWith { nextValue },
                )
                val result = commandClient.request(
                    deviceIp = controlAddressOrIp(runtime),
                    port = 8999,
                    payload = payload,
                )
                result is UdpCommandResult.Success && JsonProtocolParser.parseResult(result.raw)
            }

            ModelControlPath.DISCOVER_ONLY -> {
                return
            }
        }

        if (!applied) {
            return
        }

        mutex.withLock {
            val current = runtimeById[deviceId] ?: return
            // Lists are rebuilt to exactly inCount/outCount entries, dropping any extra cached
            // entries beyond the expected counts.
            runtimeById[deviceId] = current.copy(
                muteIn = MutableList(inCount) { nextValue },
                muteOut = MutableList(outCount) { nextValue },
            )
            emitDevicesLocked()
        }
    }

}
