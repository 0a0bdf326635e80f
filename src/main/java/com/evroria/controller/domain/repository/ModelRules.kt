/*
 * Derives device behaviour from a model string. Matching is case-insensitive because the model is
 * lowercased first, so "USB2D" matches "usb2d". Models without an entry still get a policy, but
 * get a fixed layout only if listed.
 */
package com.evroria.controller.domain.repository

fun modelPolicyFor(model: String): DeviceModelPolicy {
    // Any unlisted model falls to the else branch and is fully controllable via GENERIC_8999. Only
    // xeb32, 636u and usb24 are discover-only.
    return when (model.lowercase()) {
        "xeb32" -> DeviceModelPolicy(
            expandable = false,
            controllable = false,
            showDeviceMuteButton = false,
            controlPath = ModelControlPath.DISCOVER_ONLY,
        )

        "usb2d" -> DeviceModelPolicy(
            expandable = true,
            controllable = true,
            showDeviceMuteButton = true,
            controlPath = ModelControlPath.GENERIC_8999,
        )

        "vsndcard" -> DeviceModelPolicy(
            expandable = true,
            controllable = true,
            showDeviceMuteButton = true,
            controlPath = ModelControlPath.VSND_PHY_9995,
        )

        "636u", "usb24" -> DeviceModelPolicy(
            expandable = false,
            controllable = false,
            showDeviceMuteButton = false,
            controlPath = ModelControlPath.DISCOVER_ONLY,
        )

        else -> DeviceModelPolicy(
            expandable = true,
            controllable = true,
            showDeviceMuteButton = true,
            controlPath = ModelControlPath.GENERIC_8999,
        )
    }
}

/**
 * Returns null for every model except dmx0808 and dmx1616p, so callers must handle a missing
 * layout.
 */
fun modelFixedLayoutFor(model: String): ModelFixedLayout? = when (model.lowercase()) {
    "dmx0808" -> ModelFixedLayout(
        analogIn = 8,
        networkIn = 8,
        usbIn = 4,
        analogOut = 8,
        networkOut = 8,
        usbOut = 4,
    )

    "dmx1616p" -> ModelFixedLayout(
        analogIn = 16,
        networkIn = 16,
        usbIn = 4,
        analogOut = 16,
        networkOut = 16,
        usbOut = 4,
    )

    else -> null
}

/**
 * Gives the channels left after network channels, clamped at zero. For example, total 20 and
 * network 8 give 12, and total 4 and network 8 give 0, not -4.
 */
fun splitUsbChannelCount(totalCount: Int, networkCount: Int): Int = (totalCount - networkCount).coerceAtLeast(0)
