/*
 * Renders the device list inside a pull-to-refresh box as a lazy column that slides down with the
 * pull gesture. The column holds one leading item produced from the UI state, then one card per
 * device. Each card's callbacks are action objects bound to the view model and that device. Each
 * is remembered on the (vm, device) pair, so it is rebuilt only when either changes.
 */
package com.evroria.controller.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import com.evroria.controller.domain.model.Device
import com.evroria.controller.ui.components.DeviceCard
import com.evroria.controller.ui.viewmodel.DeviceListUiState
import com.evroria.controller.ui.viewmodel.DeviceListViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BoxScope.DeviceListPullToRefreshContent(
    pullToRefreshState: PullToRefreshState,
    uiState: State<DeviceListUiState>,
    vm: DeviceListViewModel,
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            // Shift the list down while the refresh indicator is being pulled
            .graphicsLayer {
                // The fraction can exceed 1 once the pull passes its threshold, so it is capped
                // before scaling. For example, 0.5 shifts the list by 60 pixels, while 1.8 stops
                // at 120.
                translationY = minOf(1f, pullToRefreshState.distanceFraction) * 120f
            },
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            DeviceListItemContent(uiState).invoke(this)
        }
        // The list is read from the current state on each recomposition, and both the item count
        // and the index lookup below use this same snapshot.
        val devices = uiState.value.devices
        // Keys are derived from device ids, so rows follow their device when the list reorders;
        // the lazy list needs these keys to be unique.
        items(
            count = devices.size,
            key = DeviceListItemKey({ device: Device -> device.id }, devices),
            contentType = DeviceListContentType(DeviceListNullItemKey, devices),
        ) { index ->
            val device = devices[index]
            // Horizontal padding is applied per card because the column's contentPadding adds only
            // vertical space.
            Column(Modifier.padding(horizontal = 16.dp)) {
                DeviceCard(
                    device = device,
                    onToggleExpand = remember(vm, device) { DeviceToggleExpandedAction(vm, device) },
                    onToggleDeviceMuteAll = remember(vm, device) { DeviceToggleMuteAllAction(vm, device) },
                    onToggleMute = remember(vm, device) { DeviceToggleChannelMuteAction(vm, device) },
                    onVolumeChange = remember(vm, device) { DeviceSetVolumeAction(vm, device) },
                )
            }
        }
    }
}
