/*
 * Device snapshot grouping channel sections; defaults leave it collapsed yet expandable,
 * controllable and with its mute button shown.
 */
package com.evroria.controller.domain.model

data class Device(
    val id: String,
    val name: String,
    val ip: String,
    val status: DeviceStatus,
    val sections: List<DeviceSection>,
    val expanded: Boolean = false,
    val expandable: Boolean = true,
    val controllable: Boolean = true,
    val showDeviceMuteButton: Boolean = true
)
