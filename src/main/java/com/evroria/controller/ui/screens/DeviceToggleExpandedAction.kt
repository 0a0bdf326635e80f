/*
 * Binds one device so a no-argument callback calls toggleExpanded on the view model with that
 * device's id.
 */
package com.evroria.controller.ui.screens

import com.evroria.controller.domain.model.Device
import com.evroria.controller.ui.viewmodel.DeviceListViewModel

internal class DeviceToggleExpandedAction(
    private val vm: DeviceListViewModel,
    private val device: Device,
) : () -> Unit
{
    override fun invoke()
    {
        vm.toggleExpanded(device.id)
    }
}
