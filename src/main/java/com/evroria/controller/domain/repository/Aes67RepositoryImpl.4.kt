package com.evroria.controller.domain.repository

import com.evroria.controller.data.network.protocol.DiscoveryPacket
import com.evroria.controller.domain.model.DeviceStatus
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This part of Aes67RepositoryImpl holds the code that records discovery packets, sweeps
// devices that have gone silent, and polls expanded online devices.
// Members used here and declared in other parts:
//   private suspend fun fetchSnapshot(deviceId: String, includeNames: Boolean)
//   private suspend fun resolveDmx1616pControlInfo(packet: DiscoveryPacket): Dmx1616pControlInfo?
//   private fun emitDevicesLocked()
//   class DeviceRuntime
//   private class Dmx1616pControlInfo
class Aes67RepositoryImpl : Aes67Repository {
    private val mutex = Mutex()

    private val runtimeById = linkedMapOf<String, DeviceRuntime>()

    internal suspend fun upsertDiscovery(packet: DiscoveryPacket) {
        val normalizedModel = packet.model.lowercase()
        // Packets from xeb32 models are dropped entirely, so such devices never enter the runtime
        // map or the emitted list.
        if (normalizedModel == "xeb32") {
            return
        }

        val dmx1616pInfo = when (normalizedModel) {
            "dmx1616p" -> resolveDmx1616pControlInfo(packet)
            else -> null
        }

        val now = System.currentTimeMillis()
        // The control-info lookup runs before the lock, so a slow resolve never blocks sweeps or
        // polls; only the map update is serialized.
        mutex.withLock {
            val existing = runtimeById[packet.devId]
            // For dmx1616p the name from each packet wins; other models keep the name already
            // stored and use the packet name only on first sight.
            val displayName = when (normalizedModel) {
                "dmx1616p" -> packet.name
                else -> existing?.displayName ?: packet.name
            }

            // Blank strings count as absent, so an empty resolved address never overwrites a
            // previously known one.
            val controlAddress = when (normalizedModel) {
                "dmx1616p" ->
                    dmx1616pInfo?.controlIp?.takeIf { it.isNotBlank() }
                        ?: dmx1616pInfo?.controlAddress?.takeIf { it.isNotBlank() }
                        ?: existing?.controlAddress
                else ->
                    dmx1616pInfo?.controlAddress?.takeIf { it.isNotBlank() }
                        ?: existing?.controlAddress
            }

            runtimeById[packet.devId] = if (existing == null) {
                DeviceRuntime(
                    discovery = packet,
                    lastSeenMs = now,
                    status = DeviceStatus.Online,
                    displayName = displayName,
                    controlAddress = controlAddress,
                    configCommandAddress = packet.ip
                )
            } else {
                existing.copy(
                    discovery = packet,
                    lastSeenMs = now,
                    status = DeviceStatus.Online,
                    displayName = displayName,
                    controlAddress = controlAddress,
                    configCommandAddress = packet.ip
                )
            }
            emitDevicesLocked()
        }
    }

    private suspend fun sweepOfflineDevices() {
        val now = System.currentTimeMillis()
        var changed = false
        mutex.withLock {
            runtimeById.forEach { (id, runtime) ->
                val nextStatus = if (now - runtime.lastSeenMs > 12_000) {
                    DeviceStatus.Offline
                } else {
                    DeviceStatus.Online
                }
                if (nextStatus != runtime.status) {
                    // Replacing the value of an existing key does not change the structure of the
                    // linked map, so writing during forEach is allowed here.
                    runtimeById[id] = runtime.copy(status = nextStatus)
                    changed = true
                }
            }
            if (changed) emitDevicesLocked()
        }
    }

    private suspend fun pollExpandedOnlineDevices() {
        // Ids are copied under the lock and snapshots fetched after it is released, since
        // fetchSnapshot is suspending and may need the mutex itself.
        val deviceIds = mutex.withLock {
            runtimeById.values
                .filter { it.expanded && it.status == DeviceStatus.Online }
                .map { it.discovery.devId }
        }
        for (deviceId in deviceIds) {
            fetchSnapshot(deviceId, includeNames = false)
        }
    }

}
