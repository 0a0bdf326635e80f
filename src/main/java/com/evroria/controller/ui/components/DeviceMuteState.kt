package com.evroria.controller.ui.components

/**
 * How many of a device's channels are muted: none, some, or every one.
 */
enum class DeviceMuteState { Normal, Partial, Full }
