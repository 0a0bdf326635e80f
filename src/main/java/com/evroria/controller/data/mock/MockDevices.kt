package com.evroria.controller.data.mock

import com.evroria.controller.domain.model.Channel
import com.evroria.controller.domain.model.Device
import com.evroria.controller.domain.model.DeviceSection
import com.evroria.controller.domain.model.DeviceStatus

/**
 * Fixed sample data of four devices. Section and channel ids carry a per-device prefix (d1-, d2-),
 * so every id is unique across the whole list, not just within its device. Only device-1 sets
 * expanded; the rest use the Device default. The two offline devices have empty sections, so any
 * view of their channels must cope with an empty list. Every channel starts unmuted, with levelDb
 * as a whole number at or below zero, from -30 up to -3.
 */
fun mockDevices(): List<Device> = listOf(
    Device(
        id = "device-1",
        name = "Studio Mixer A",
        ip = "192.168.1.105",
        status = DeviceStatus.Online,
        expanded = true,
        sections = listOf(
            DeviceSection(
                id = "d1-analog",
                title = "ANALOG I/O",
                channels = listOf(
                    Channel(id = "d1-a1", name = "Mic 1", muted = false, levelDb = -18),
                    Channel(id = "d1-a2", name = "Mic 2", muted = false, levelDb = -24),
                    Channel(id = "d1-a3", name = "Line L", muted = false, levelDb = -6),
                    Channel(id = "d1-a4", name = "Line R", muted = false, levelDb = -6)
                )
            ),
            DeviceSection(
                id = "d1-network",
                title = "NETWORK I/O",
                channels = listOf(
                    Channel(id = "d1-n1", name = "AES67 In", muted = false, levelDb = -12),
                    Channel(id = "d1-n2", name = "AES67 Out", muted = false, levelDb = -3),
                    Channel(id = "d1-n3", name = "Dante In", muted = false, levelDb = -18)
                )
            ),
            DeviceSection(
                id = "d1-usb",
                title = "USB I/O",
                channels = listOf(
                    Channel(id = "d1-u1", name = "USB L", muted = false, levelDb = -18),
                    Channel(id = "d1-u2", name = "USB R", muted = false, levelDb = -18)
                )
            )
        )
    ),
    Device(
        id = "device-2",
        name = "Stage Monitor B",
        ip = "192.168.1.112",
        status = DeviceStatus.Online,
        sections = listOf(
            DeviceSection(
                id = "d2-analog",
                title = "ANALOG I/O",
                channels = listOf(
                    Channel(id = "d2-a1", name = "Mon L", muted = false, levelDb = -9),
                    Channel(id = "d2-a2", name = "Mon R", muted = false, levelDb = -9),
                    Channel(id = "d2-a3", name = "Aux 1", muted = false, levelDb = -30)
                )
            ),
            DeviceSection(
                id = "d2-network",
                title = "NETWORK I/O",
                channels = listOf(
                    Channel(id = "d2-n1", name = "AES67 In", muted = false, levelDb = -15),
                    Channel(id = "d2-n2", name = "AES67 Out", muted = false, levelDb = -20)
                )
            ),
            DeviceSection(
                id = "d2-usb",
                title = "USB I/O",
                channels = listOf(
                    Channel(id = "d2-u1", name = "USB L", muted = false, levelDb = -18),
                    Channel(id = "d2-u2", name = "USB R", muted = false, levelDb = -18)
                )
            )
        )
    ),
    Device(
        id = "device-3",
        name = "FOH Console",
        ip = "192.168.1.203",
        status = DeviceStatus.Offline,
        sections = emptyList()
    ),
    Device(
        id = "device-4",
        name = "Rack Preamp C",
        ip = "192.168.1.218",
        status = DeviceStatus.Offline,
        sections = emptyList()
    )
)
