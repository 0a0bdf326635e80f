/*
 * Holds the device list screen's state in an immutable data class whose online and offline totals
 * are recounted from the devices list on every read.
 */
package com.evroria.controller.ui.viewmodel

import com.evroria.controller.domain.model.Device
import com.evroria.controller.domain.model.DeviceStatus

data class DeviceListUiState(
    val isRefreshing: Boolean = false,
    val thisDeviceIp: String = "192.168.1.100",
    val subnet: String = "192.168.1.0/24",
    val devices: List<Device> = emptyList()
) {
    /**
     * A device counts only when its status equals Online.
     */
    val onlineCount: Int
        get() = devices.count { it.status == DeviceStatus.Online }
    
    val offlineCount: Int
        get() = devices.count { it.status == DeviceStatus.Offline }
}
