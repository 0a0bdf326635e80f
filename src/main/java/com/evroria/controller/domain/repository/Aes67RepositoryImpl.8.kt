package com.evroria.controller.domain.repository

import com.evroria.controller.data.network.command.UdpCommandClient
import com.evroria.controller.data.network.command.UdpCommandResult
import com.evroria.controller.data.network.protocol.CommandPayloads
import com.evroria.controller.data.network.protocol.JsonProtocolParser
import com.evroria.controller.domain.model.Channel
import com.evroria.controller.domain.model.DeviceSection

class Aes67RepositoryImpl(
    private val commandClient: UdpCommandClient
) : Aes67Repository {

    private fun DeviceRuntime.buildFixedLayoutSections(
        layout: ModelFixedLayout
    ): List<DeviceSection> {
        // Missing names, mute flags or gains fall back to a numbered label, unmuted and 0 dB, so
        // short replies from the device still give full channel lists.
        val analogInChannels = (0 until layout.analogIn).map { index ->
            Channel(
                id = "in:$index",
                name = analogInNames.getOrElse(index) { "ANALOG IN ${index + 1}" },
                muted = muteIn.getOrElse(index) { false },
                gainDb = gainIn.getOrElse(index) { 0 }
            )
        }

        val networkInChannels = (0 until layout.networkIn).map { index ->
            val channelIndex = layout.analogIn + index
            Channel(
                id = "in:$channelIndex",
                name = networkInNames.getOrElse(index) { "NETWORK IN ${index + 1}" },
                muted = muteIn.getOrElse(channelIndex) { false },
                gainDb = gainIn.getOrElse(channelIndex) { 0 }
            )
        }

        // USB inputs follow analog and network inputs in the shared input arrays. With 2 analog
        // and 8 network inputs, USB IN 1 reads mute and gain at index 10 and gets id "in:10".
        val usbInOffset = layout.analogIn + layout.networkIn
        val usbInChannels = (0 until layout.usbIn).map { index ->
            val channelIndex = usbInOffset + index
            Channel(
                id = "in:$channelIndex",
                name = "USB IN ${index + 1}",
                muted = muteIn.getOrElse(channelIndex) { false },
                gainDb = gainIn.getOrElse(channelIndex) { 0 }
            )
        }

        val analogOutChannels = (0 until layout.analogOut).map { index ->
            Channel(
                id = "out:$index",
                name = analogOutNames.getOrElse(index) { "ANALOG OUT ${index + 1}" },
                muted = muteOut.getOrElse(index) { false },
                gainDb = gainOut.getOrElse(index) { 0 }
            )
        }

        val networkOutChannels = (0 until layout.networkOut).map { index ->
            val channelIndex = layout.analogOut + index
            Channel(
                id = "out:$channelIndex",
                name = networkOutNames.getOrElse(index) { "NETWORK OUT ${index + 1}" },
                muted = muteOut.getOrElse(channelIndex) { false },
                gainDb = gainOut.getOrElse(channelIndex) { 0 }
            )
        }

        // USB outputs follow analog and network outputs in the shared output arrays, the same
        // layout as the inputs.
        val usbOutOffset = layout.analogOut + layout.networkOut
        val usbOutChannels = (0 until layout.usbOut).map { index ->
            val channelIndex = usbOutOffset + index
            Channel(
                id = "out:$channelIndex",
                name = "USB OUT ${index + 1}",
                muted = muteOut.getOrElse(channelIndex) { false },
                gainDb = gainOut.getOrElse(channelIndex) { 0 }
            )
        }

        // Sections are listed analog, network, USB, each input before its output. Kinds with a
        // count of zero produce no section.
        return buildList {
            if (analogInChannels.isNotEmpty()) {
                add(DeviceSection(id = "analog-in", title = "ANALOG IN", channels = analogInChannels))
            }
            if (analogOutChannels.isNotEmpty()) {
                add(DeviceSection(id = "analog-out", title = "ANALOG OUT", channels = analogOutChannels))
            }
            if (networkInChannels.isNotEmpty()) {
                add(DeviceSection(id = "network-in", title = "NETWORK IN", channels = networkInChannels))
            }
            if (networkOutChannels.isNotEmpty()) {
                add(DeviceSection(id = "network-out", title = "NETWORK OUT", channels = networkOutChannels))
            }
            if (usbInChannels.isNotEmpty()) {
                add(DeviceSection(id = "usb-in", title = "USB IN", channels = usbInChannels))
            }
            if (usbOutChannels.isNotEmpty()) {
                add(DeviceSection(id = "usb-out", title = "USB OUT", channels = usbOutChannels))
            }
        }
    }

    /**
     * Layout comes from the discovery counts: physical channels first, then network channels in
     * the same index space. There are no USB sections here.
     */
    private fun DeviceRuntime.buildGenericSections(): List<DeviceSection> {
        val analogInChannels = (0 until discovery.phyChNumRx).map { index ->
            Channel(
                id = "in:$index",
                name = analogInNames.getOrElse(index) {
                    "ANALOG IN ${index + 1}"
                },
                muted = muteIn.getOrElse(index) { false },
                gainDb = gainIn.getOrElse(index) { 0 }
            )
        }
        val networkInChannels = (0 until discovery.chNumRx).map { index ->
            val channelIndex = discovery.phyChNumRx + index
            Channel(
                id = "in:$channelIndex",
                name = networkInNames.getOrElse(index) {
                    "NETWORK IN ${index + 1}"
                },
                muted = muteIn.getOrElse(channelIndex) { false },
                gainDb = gainIn.getOrElse(channelIndex) { 0 }
            )
        }
        val analogOutChannels = (0 until discovery.phyChNumTx).map { index ->
            Channel(
                id = "out:$index",
                name = analogOutNames.getOrElse(index) {
                    "ANALOG OUT ${index + 1}"
                },
                muted = muteOut.getOrElse(index) { false },
                gainDb = gainOut.getOrElse(index) { 0 }
            )
        }
        val networkOutChannels = (0 until discovery.chNumTx).map { index ->
            val channelIndex = discovery.phyChNumTx + index
            Channel(
                id = "out:$channelIndex",
                name = networkOutNames.getOrElse(index) {
                    "NETWORK OUT ${index + 1}"
                },
                muted = muteOut.getOrElse(channelIndex) { false },
                gainDb = gainOut.getOrElse(channelIndex) { 0 }
            )
        }

        return buildList {
            if (analogInChannels.isNotEmpty()) {
                add(DeviceSection(id = "analog-in", title = "ANALOG IN", channels = analogInChannels))
            }
            if (analogOutChannels.isNotEmpty()) {
                add(DeviceSection(id = "analog-out", title = "ANALOG OUT", channels = analogOutChannels))
            }
            if (networkInChannels.isNotEmpty()) {
                add(DeviceSection(id = "network-in", title = "NETWORK IN", channels = networkInChannels))
            }
            if (networkOutChannels.isNotEmpty()) {
                add(DeviceSection(id = "network-out", title = "NETWORK OUT", channels = networkOutChannels))
            }
        }
    }

    // Mutes or unmutes every physical input, then every physical output; stops at the first failed reply.
    private suspend fun setAllVsndPhyMute(
        ip: String,
        inputCount: Int,
        outputCount: Int,
        target: Boolean
    ): Boolean {
        // Inputs are sent one at a time and in order. A failed reply returns early, so earlier
        // channels keep the new state while later ones keep the old one.
        for (index in 0 until inputCount) {
            val result = commandClient.request(ip, 9995, CommandPayloads.setPhyMuteRx(index, target))
            // A reply counts as success only if the transport succeeded and the parsed payload
            // reports success.
            if (result !is UdpCommandResult.Success || !JsonProtocolParser.parseResult(result.raw)) {
                return false
            }
        }
        for (index in 0 until outputCount) {
            val result = commandClient.request(ip, 9995, CommandPayloads.setPhyMuteTx(index, target))
            if (result !is UdpCommandResult.Success || !JsonProtocolParser.parseResult(result.raw)) {
                return false
            }
        }
        return true
    }

    // Channel ids have the form "in:<index>" or "out:<index>".
    private fun parseChannelId(channelId: String): ChannelRef? {
        // Ids with extra colons, a non-numeric index or another prefix yield null. Negative
        // numbers still parse.
        val parts = channelId.split(":")
        if (parts.size != 2) {
            return null
        }
        val zeroBasedIndex = parts[1].toIntOrNull() ?: return null
        return when (parts[0]) {
            "in" -> ChannelRef(isInput = true, index0 = zeroBasedIndex)
            "out" -> ChannelRef(isInput = false, index0 = zeroBasedIndex)
            else -> null
        }
    }

    /**
     * A known control address is preferred over the address seen at discovery.
     */
    private fun DeviceRuntime.controlAddressOrIp(): String {
        return controlAddress ?: discovery.ip
    }

    /**
     * A fixed model layout wins over the control path. VSND_PHY_9995 counts only physical
     * channels, GENERIC_8999 counts physical plus network, and DISCOVER_ONLY exposes none.
     */
    private fun expectedChannelCount(runtime: DeviceRuntime, isInput: Boolean): Int {
        val fixedLayout = modelFixedLayoutFor(runtime.discovery.model)
        if (fixedLayout != null) {
            return if (isInput) fixedLayout.totalIn else fixedLayout.totalOut
        }
        return when (modelPolicyFor(runtime.discovery.model).controlPath) {
            ModelControlPath.VSND_PHY_9995 ->
                if (isInput) runtime.discovery.phyChNumRx else runtime.discovery.phyChNumTx
            ModelControlPath.GENERIC_8999 ->
                if (isInput) {
                    runtime.discovery.phyChNumRx + runtime.discovery.chNumRx
                } else {
                    runtime.discovery.phyChNumTx + runtime.discovery.chNumTx
                }
            ModelControlPath.DISCOVER_ONLY -> 0
        }
    }

    /**
     * Trims or pads with false to exactly the given size. A size of zero or less gives an empty
     * list, so padToSize(3) on [true] gives [true, false, false].
     */
    private fun List<Boolean>.padToSize(size: Int): List<Boolean> {
        if (size <= 0) {
            return emptyList()
        }
        if (this.size >= size) {
            return take(size)
        }
        return this + List(size - this.size) { false }
    }

}
