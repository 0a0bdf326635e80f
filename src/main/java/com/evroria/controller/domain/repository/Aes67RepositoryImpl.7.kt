package com.evroria.controller.domain.repository

import com.evroria.controller.data.network.command.UdpCommandClient
import com.evroria.controller.data.network.command.UdpCommandResult
import com.evroria.controller.data.network.protocol.CommandPayloads
import com.evroria.controller.data.network.protocol.JsonProtocolParser
import com.evroria.controller.domain.model.Channel
import com.evroria.controller.domain.model.Device
import com.evroria.controller.domain.model.DeviceSection
import kotlinx.coroutines.flow.MutableStateFlow

class Aes67RepositoryImpl(
    private val commandClient: UdpCommandClient,
) : Aes67Repository {

    private val _devices = MutableStateFlow<List<Device>>(emptyList())
    private val runtimeById = LinkedHashMap<String, DeviceRuntime>()

    // Pages through the device's name table: each reply carries the id to request next,
    // and paging stops when that id repeats, on any failure, or after 64 batches.
    private suspend fun fetchNameMap(
        ip: String,
        port: Int,
        op: String,
    ): Map<Int, String> {
        val out = linkedMapOf<Int, String>()
        var idx = 0
        var guard = 0
        while (guard < 64) {
            val cmd = CommandPayloads.getBatch(op, idx)
            val res = commandClient.request(ip, port, cmd)
            // A failed or unparsable reply keeps what was already collected instead of discarding
            // it, so callers may receive a partial map.
            if (res !is UdpCommandResult.Success) return out
            val raw = res.raw ?: return out
            val parsed = JsonProtocolParser.parseNameBatch(raw, op) ?: return out
            for (entry in parsed.arr) {
                // A later batch repeating an id overwrites the earlier name for it.
                out[entry.id] = entry.name
            }
            // A reply whose next id equals the id just requested marks the end of the table;
            // without this check the loop would re-request the same batch until the guard ran out.
            if (parsed.idNext == idx) break
            idx = parsed.idNext
            guard++
        }
        return out
    }

    private fun buildDefaultNames(prefix: String, count: Int, custom: Map<Int, String>): List<String> {
        // A custom name wins; otherwise channels are numbered from 1, e.g. channel 0 with prefix
        // "IN" becomes "IN 1".
        return (0 until count).map { ch -> custom[ch] ?: "$prefix ${ch + 1}" }
    }

    private fun emitDevicesLocked() {
        val list = runtimeById.values
            .sortedWith(compareBy<DeviceRuntime> { it.discovery.ip }.thenBy { it.discovery.devId })
            .map { toUiDevice(it) }
        _devices.value = list
    }

    private fun toUiDevice(runtime: DeviceRuntime): Device {
        val policy = modelPolicyFor(runtime.discovery.model)
        val modelLayout = modelFixedLayoutFor(runtime.discovery.model)
        val sections = when (policy.controlPath) {
            ModelControlPath.VSND_PHY_9995 -> buildAnalogSectionsOnly(runtime)
            ModelControlPath.GENERIC_8999 -> {
                when {
                    // The model name is matched case-insensitively and checked before any fixed
                    // layout, so usb2d always uses its own layout.
                    runtime.discovery.model.equals("usb2d", ignoreCase = true) -> buildUsb2dSections(runtime)
                    modelLayout != null -> buildFixedLayoutSections(runtime, modelLayout)
                    else -> buildGenericSections(runtime)
                }
            }
            ModelControlPath.DISCOVER_ONLY -> emptyList()
        }
        return Device(
            id = runtime.discovery.devId,
            name = runtime.displayName,
            ip = runtime.displayIp,
            status = runtime.status,
            sections = sections,
            expanded = runtime.expanded && policy.expandable,
            canExpand = policy.expandable,
            interactive = policy.controllable,
            showDeviceMuteButton = policy.showDeviceMuteButton,
        )
    }

    private fun buildAnalogSectionsOnly(runtime: DeviceRuntime): List<DeviceSection> {
        // The count takes the largest of the discovered channel count and the gain and mute list
        // sizes, so no reported value is hidden; missing entries fall back to unmuted and 0.
        val inCount = maxOf(runtime.discovery.phyChNumRx, runtime.gainIn.size, runtime.muteIn.size)
        val outCount = maxOf(runtime.discovery.phyChNumTx, runtime.gainOut.size, runtime.muteOut.size)
        val inputs = (0 until inCount).map { ch ->
            Channel(
                id = "in:$ch",
                name = runtime.analogInNames.getOrNull(ch) ?: "ANALOG IN ${ch + 1}",
                muted = runtime.muteIn.getOrElse(ch) { false },
                volume = runtime.gainIn.getOrElse(ch) { 0 },
            )
        }
        val outputs = (0 until outCount).map { ch ->
            Channel(
                id = "out:$ch",
                name = runtime.analogOutNames.getOrNull(ch) ?: "ANALOG OUT ${ch + 1}",
                muted = runtime.muteOut.getOrElse(ch) { false },
                volume = runtime.gainOut.getOrElse(ch) { 0 },
            )
        }
        // Empty sections are left out, so a device with no channels ends up with an empty list.
        return buildList {
            if (inputs.isNotEmpty()) add(DeviceSection("analog-in", "ANALOG IN", inputs))
            if (outputs.isNotEmpty()) add(DeviceSection("analog-out", "ANALOG OUT", outputs))
        }
    }

    private fun buildUsb2dSections(runtime: DeviceRuntime): List<DeviceSection> {
        // inCh is capped at the shorter of the gain and mute lists, so every network channel below
        // has both values; a discovery count above that is ignored.
        val inCh = runtime.discovery.chNumRx.coerceAtMost(minOf(runtime.gainIn.size, runtime.muteIn.size))
        // Physical (USB) channels sit after the network ones in the same gain/mute lists, so their
        // indices start at inCh; e.g. 10 entries with inCh 8 gives USB IN indices 8 and 9.
        val inPhy = splitUsbChannelCount(minOf(runtime.gainIn.size, runtime.muteIn.size), inCh)
        val outCh = runtime.discovery.chNumTx.coerceAtMost(minOf(runtime.gainOut.size, runtime.muteOut.size))
        val outPhy = splitUsbChannelCount(minOf(runtime.gainOut.size, runtime.muteOut.size), outCh)

        val networkIn = (0 until inCh).map { ch ->
            Channel("in:$ch", runtime.networkInNames.getOrNull(ch) ?: "NETWORK IN ${ch + 1}", runtime.muteIn.getOrElse(ch) { false }, runtime.gainIn.getOrElse(ch) { 0 })
        }
        val usbIn = (0 until inPhy).map { ph ->
            val phyIdx = inCh + ph
            // Names are looked up by ph, the USB position, but mute and gain by phyIdx, the
            // combined index; swapping them would show another channel's state.
            Channel("in:$phyIdx", runtime.analogInNames.getOrNull(ph) ?: "USB IN ${ph + 1}", runtime.muteIn.getOrElse(phyIdx){false}, runtime.gainIn.getOrElse(phyIdx){0})
        }
        val networkOut = (0 until outCh).map { ch ->
            Channel("out:$ch", runtime.networkOutNames.getOrNull(ch) ?: "NETWORK OUT ${ch + 1}", runtime.muteOut.getOrElse(ch) { false }, runtime.gainOut.getOrElse(ch) { 0 })
        }
        val usbOut = (0 until outPhy).map { ph ->
            val phyIdx = outCh + ph
            Channel("out:$phyIdx", runtime.analogOutNames.getOrNull(ph) ?: "USB OUT ${ph + 1}", runtime.muteOut.getOrElse(phyIdx){false}, runtime.gainOut.getOrElse(phyIdx){0})
        }

        return buildList {
            if (networkIn.isNotEmpty()) add(DeviceSection("network-in", "NETWORK IN", networkIn))
            if (networkOut.isNotEmpty()) add(DeviceSection("network-out", "NETWORK OUT", networkOut))
            if (usbIn.isNotEmpty()) add(DeviceSection("usb-in", "USB IN", usbIn))
            if (usbOut.isNotEmpty()) add(DeviceSection("usb-out", "USB OUT", usbOut))
        }
    }

}
