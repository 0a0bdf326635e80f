package com.evroria.controller.domain.repository

import com.evroria.controller.domain.model.DeviceStatus
import kotlin.math.roundToInt
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Aes67RepositoryImpl : Aes67Repository {
    private val mutex = Mutex()
    private val runtimeById = LinkedHashMap<String, DeviceRuntime>()

    // Reads the device's batch values, converts them to gains and mute flags,
    // resolves channel names and stores the updated runtime.
    private suspend fun fetchSnapshot(deviceId: String, includeNames: Boolean) {
        // Only the map lookup holds the lock; the network calls below run unlocked so other
        // callers are not blocked by slow devices.
        val runtime = mutex.withLock { runtimeById[deviceId] } ?: return
        if (runtime.status == DeviceStatus.Offline) return
        val policy = modelPolicyFor(runtime.discovery.model)
        if (!policy.controllable) return

        val (analogInGains, analogOutGains, analogInMutes, analogOutMutes) = when (policy.controlPath) {
            ModelControlPath.VSND_PHY_9995 -> {
                val ip = runtime.controlAddressOrIp()
                // Any failed batch read aborts the whole snapshot, so stored gains and mutes are
                // never a mix of old and new values.
                val ig = fetchBatchValues(ip, 9995, "getAllPhyGainDbRx") ?: return
                val og = fetchBatchValues(ip, 9995, "getAllPhyGainDbTx") ?: return
                val im = fetchBatchValues(ip, 9995, "getAllPhyMuteRx") ?: return
                val om = fetchBatchValues(ip, 9995, "getAllPhyMuteTx") ?: return
                Quad(ig, og, im, om)
            }
            ModelControlPath.GENERIC_8999 -> {
                val ip = runtime.controlAddressOrIp()
                val ig = fetchBatchValues(ip, 8999, "getGainDbBatchIn") ?: return
                val og = fetchBatchValues(ip, 8999, "getGainDbBatchOut") ?: return
                val im = fetchBatchValues(ip, 8999, "getMuteBatchIn") ?: return
                val om = fetchBatchValues(ip, 8999, "getMuteBatchOut") ?: return
                Quad(ig, og, im, om)
            }
            ModelControlPath.DISCOVER_ONLY -> return
        }
        // Unparseable values become 0 and the rest are rounded and clamped to -60..12 dB, e.g.
        // "-7.6" gives -8 and "20" gives 12.
        val igOk = analogInGains.map { it.toDoubleOrNull()?.roundToInt()?.coerceIn(-60, 12) ?: 0 }
        val ogOk = analogOutGains.map { it.toDoubleOrNull()?.roundToInt()?.coerceIn(-60, 12) ?: 0 }
        // Only the exact string "1" counts as muted; anything else, including "true", reads as
        // unmuted.
        val imOk = analogInMutes.map { it == "1" }
        val omOk = analogOutMutes.map { it == "1" }

        val names = when (policy.controlPath) {
            ModelControlPath.VSND_PHY_9995 -> ChannelNames(
                analogIn = buildDefaultNames("ANALOG IN", runtime.discovery.phyChNumRx.coerceAtLeast(igOk.size), emptyMap()),
                analogOut = buildDefaultNames("ANALOG OUT", runtime.discovery.phyChNumTx.coerceAtLeast(ogOk.size), emptyMap()),
                networkIn = emptyList(),
                networkOut = emptyList()
            )
            ModelControlPath.GENERIC_8999 -> {
                // Names are fetched again only when asked for or never loaded; otherwise the
                // stored names are reused to save requests.
                if (includeNames || !runtime.namesLoaded) {
                    fetchOrBuildNames(runtime.discovery, runtime.controlAddressOrIp())
                } else {
                    ChannelNames(
                        runtime.analogInNames,
                        runtime.analogOutNames,
                        runtime.networkInNames,
                        runtime.networkOutNames
                    )
                }
            }
            ModelControlPath.DISCOVER_ONLY -> return
        }
        // The mutex is released during the network fetches, so the entry is re-read here; copying
        // from the latest runtime keeps changes made meanwhile, and a device removed meanwhile is
        // not re-added.
        mutex.withLock {
            val latest = runtimeById[deviceId] ?: return
            runtimeById[deviceId] = latest.copy(
                analogInGains = igOk,
                analogOutGains = ogOk,
                analogInMutes = imOk,
                analogOutMutes = omOk,
                analogInNames = names.analogIn,
                analogOutNames = names.analogOut,
                networkInNames = names.networkIn,
                networkOutNames = names.networkOut,
                namesLoaded = true
            )
            emitDevicesLocked()
        }
    }

}
