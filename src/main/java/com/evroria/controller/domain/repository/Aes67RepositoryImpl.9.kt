package com.evroria.controller.domain.repository

import com.evroria.controller.data.network.protocol.DiscoveryPacket
import com.evroria.controller.domain.model.DeviceStatus

/**
 * Nested value types used by the repository to track channel names, channel references,
 * device runtime state and DMX 1616p control details.
 */
class Aes67RepositoryImpl : Aes67Repository {

    private data class ChannelNames(
        val analogIn: List<String>,
        val analogOut: List<String>,
        val networkIn: List<String>,
        val networkOut: List<String>,
    )

    /**
     * Names a channel by direction and position: isInput picks the input or output side, index
     * selects within it.
     */
    private data class ChannelRef(
        val isInput: Boolean,
        val index: Int
    )

    /**
     * Per-device state keyed off the last discovery packet; lastSeenMs records when it was last
     * heard. List fields default to empty and namesLoaded to false, so empty lists mean nothing
     * has been read yet.
     */
    private data class DeviceRuntime(
        val discovery: DiscoveryPacket,
        val lastSeenMs: Long,
        val status: DeviceStatus,
        val expanded: Boolean = false,
        val displayName: String,
        val controlAddress: String? = null,
        val displayIp: String,
        val gainIn: List<Int> = emptyList(),
        val gainOut: List<Int> = emptyList(),
        val muteIn: List<Boolean> = emptyList(),
        val muteOut: List<Boolean> = emptyList(),
        val analogInNames: List<String> = emptyList(),
        val analogOutNames: List<String> = emptyList(),
        val networkInNames: List<String> = emptyList(),
        val networkOutNames: List<String> = emptyList(),
        val namesLoaded: Boolean = false
    )

    /**
     * Control endpoint resolved for a DMX 1616p, stamped with resolvedAtMs.
     */
    private data class Dmx1616pControlInfo(
        val displayName: String,
        val controlAddress: String,
        val controlIp: String,
        val resolvedAtMs: Long
    )
}
