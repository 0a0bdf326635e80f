/*
 * Exposes the device list and a refreshing flag as StateFlows. Start is a plain call, while
 * refresh and the expand, mute and gain changes suspend and address targets by device, section and
 * channel ids.
 */
package com.evroria.controller.domain.repository

import com.evroria.controller.domain.model.Device
import kotlinx.coroutines.flow.StateFlow

interface Aes67Repository {
    val devices: StateFlow<List<Device>>
    val isRefreshing: StateFlow<Boolean>

    fun start()

    suspend fun refresh()

    suspend fun toggleExpanded(deviceId: String)

    suspend fun toggleMute(
        deviceId: String,
        sectionId: String,
        channelId: String,
    )

    suspend fun setGain(
        deviceId: String,
        sectionId: String,
        channelId: String,
        db: Int,
    )

    suspend fun toggleDeviceMuteAll(deviceId: String)
}
