package com.evroria.controller.ui.screens

import com.evroria.controller.domain.model.Device
import com.evroria.controller.ui.viewmodel.DeviceListViewModel

/**
 * Passes the gain in dB on unchanged; nothing here clamps it to a range.
 */
internal class DeviceSetVolumeAction(
    private val vm: DeviceListViewModel,
    private val device: Device,
) : (String, String, Int) -> Unit
{
    override fun invoke(sectionId: String, channelId: String, db: Int)
    {
        vm.setVolume(device.id, sectionId, channelId, db)
    }
}
