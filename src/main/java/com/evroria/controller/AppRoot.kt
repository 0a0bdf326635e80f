/*
 * Builds the app's root composable inside the app theme: a DeviceListViewModel made by its factory
 * from the current context supplies a state flow. That flow's refresh flag drives the
 * pull-to-refresh spinner, and a pull calls onScanClick. The content gets the same state, the pull
 * state and the view model.
 */
package com.evroria.controller

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evroria.controller.ui.screens.DeviceListPullToRefreshContent
import com.evroria.controller.ui.theme.Aes67Theme
import com.evroria.controller.ui.viewmodel.DeviceListViewModel

/**
 * The device list screen: pulling it down starts a scan.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppRoot() {
    Aes67Theme {
        // viewModel() returns the same instance on recomposition, so the factory runs only once
        // per owner.
        val vm: DeviceListViewModel = viewModel(factory = DeviceListViewModel.factory(LocalContext.current))
        val uiState = vm.uiState.collectAsState()
        val pullToRefreshState = rememberPullToRefreshState()
        PullToRefreshBox(
            isRefreshing = uiState.value.isRefreshing,
            onRefresh = vm::onScanClick,
            state = pullToRefreshState,
        ) {
            DeviceListPullToRefreshContent(pullToRefreshState, uiState, vm)
        }
    }
}
