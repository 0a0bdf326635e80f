package com.evroria.controller.domain.repository

import com.evroria.controller.data.network.command.UdpCommandClient
import com.evroria.controller.data.network.command.UdpCommandResult
import com.evroria.controller.data.network.protocol.CommandPayloads
import com.evroria.controller.data.network.protocol.JsonProtocolParser
import java.util.LinkedHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Aes67RepositoryImpl(
    private val commandClient: UdpCommandClient,
    private val scope: CoroutineScope,
) : Aes67Repository {

    private val mutex = Mutex()
    private val runtimeById = LinkedHashMap<String, DeviceRuntime>()
    private val lastGainSentAtMs = mutableMapOf<String, Long>()
    private val pendingGainByDevice = mutableMapOf<String, GainCommand>()
    private val gainDispatchJobByDevice = mutableMapOf<String, Job>()

    override suspend fun setGain(deviceId: String, sectionId: String, channelId: String, db: Int) {
        val ref = parseChannelId(channelId) ?: return
        // Gain is held to -60..12 dB before it is queued, so 20 becomes 12.
        val clampedDb = db.coerceIn(-60, 12)

        val runtime = mutex.withLock { runtimeById[deviceId] } ?: return
        val policy = modelPolicyFor(runtime.discovery.model)
        if (!policy.controllable) return

        mutex.withLock {
            // Each device keeps only its latest pending command, and a new one overwrites any
            // unsent value, even for another channel.
            pendingGainByDevice[deviceId] = GainCommand(
                deviceId = deviceId,
                isInput = ref.isInput,
                index = ref.index,
                value = clampedDb,
            )
        }
        ensureGainDispatcher(deviceId)
    }

    // Sends at most one gain command per device every 334 ms, always the latest pending value.
    private fun ensureGainDispatcher(deviceId: String) {
        val existing = gainDispatchJobByDevice[deviceId]
        // Only one dispatcher runs per device, and a running one will pick up the new pending
        // value, so there is nothing to start.
        if (existing != null && existing.isActive) return

        gainDispatchJobByDevice[deviceId] = scope.launch {
            while (isActive) {
                val pending = mutex.withLock { pendingGainByDevice[deviceId] }
                if (pending == null) {
                    // With no queued command the job ends; the next setGain starts a new one
                    // through ensureGainDispatcher.
                    return@launch
                }

                val now = System.currentTimeMillis()
                val lastSentAt = mutex.withLock { lastGainSentAtMs[deviceId] ?: 0L }
                // With no prior send, lastSentAt is 0, so the delay is 0 and the first command
                // goes out at once; 100 ms after a send the wait is 234 ms.
                val delayMs = (334L - (now - lastSentAt)).coerceAtLeast(0)
                if (delayMs > 0) {
                    delay(delayMs)
                }

                // The pending value is read again after the delay so that any newer gain set
                // during the wait replaces the older one; if none remains, the loop checks again
                // and then exits.
                val nextCommand = mutex.withLock { pendingGainByDevice.remove(deviceId) } ?: continue
                sendGainNow(nextCommand)
                mutex.withLock { lastGainSentAtMs[deviceId] = System.currentTimeMillis() }
            }
        }
    }

    private suspend fun sendGainNow(command: GainCommand) {
        // The device can be removed or its policy changed while a command waits, so both are
        // checked again at send time.
        val runtime = mutex.withLock { runtimeById[command.deviceId] } ?: return
        val policy = modelPolicyFor(runtime.discovery.model)
        if (!policy.controllable) return

        val raw = when (policy.controlPath) {
            ModelControlPath.VSND_PHY_9995 -> {
                val payload = if (command.isInput) {
                    CommandPayloads.setPhyGainDbRx(command.index, command.value)
                } else {
                    CommandPayloads.setPhyGainDbTx(command.index, command.value)
                }
                commandClient.request(
                    ip = runtime.controlAddressOrIp(),
                    port = 9995,
                    payload = payload,
                )
            }

            ModelControlPath.GENERIC_8999 -> {
                val payload = if (command.isInput) {
                    CommandPayloads.setGainDb(inputs = mapOf(command.index to command.value), outputs = emptyMap())
                } else {
                    CommandPayloads.setGainDb(inputs = emptyMap(), outputs = mapOf(command.index to command.value))
                }
                commandClient.request(
                    ip = runtime.controlAddressOrIp(),
                    port = 8999,
                    payload = payload,
                )
            }

            ModelControlPath.DISCOVER_ONLY -> return
        }

        if (raw !is UdpCommandResult.Success) return
        val ok = JsonProtocolParser.parseResult(raw.raw)
        if (!ok) return

        // Local gain state changes only after the device confirms success, and it is applied to
        // the latest runtime so concurrent changes are kept.
        mutex.withLock {
            val latest = runtimeById[command.deviceId] ?: return
            val updated = if (command.isInput) {
                latest.copy(
                    gainIn = latest.gainIn.updated(command.index, command.value),
                )
            } else {
                latest.copy(
                    gainOut = latest.gainOut.updated(command.index, command.value),
                )
            }
            runtimeById[command.deviceId] = updated
            emitDevicesLocked()
        }
    }
}
