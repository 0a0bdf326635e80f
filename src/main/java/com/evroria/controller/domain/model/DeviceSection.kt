/*
 * Named group of a device's channels, kept in the given list order.
 */
package com.evroria.controller.domain.model

data class DeviceSection(
    val id: String,
    val title: String,
    val channels: List<Channel>
)
