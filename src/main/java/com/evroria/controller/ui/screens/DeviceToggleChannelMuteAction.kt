/*
 * Binds one device so a channel mute toggle needs only section and channel ids. It forwards both,
 * with the device id, to the view model.
 */
package com.evroria.controller.ui.screens

import com.evroria.controller.domain.model.Device
import com.evroria.controller.ui.viewmodel.DeviceListViewModel

internal class DeviceToggleChannelMuteAction(
    private val vm: DeviceListViewModel,
    private val device: Device,
) : (String, String) -> Unit
{
    override fun invoke(sectionId: String, channelId: String)
    {
        vm.toggleMute(device.id, sectionId, channelId)
    }
}
