/*
 * Per-model capability flags and control path, produced by modelPolicyFor.
 */
package com.evroria.controller.domain.repository

data class DeviceModelPolicy(
    val expandable: Boolean,
    val controllable: Boolean,
    val showDeviceMuteButton: Boolean,
    val controlPath: ModelControlPath,
)
