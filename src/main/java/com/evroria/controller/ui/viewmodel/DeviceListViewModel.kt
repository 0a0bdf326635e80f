/*
 * Builds the device list screen state from a repository's device and refresh flows, and forwards
 * each user action to that repository. Construction starts the repository and collects both flows
 * for the view model's lifetime. Actions launch coroutines in the view model scope, so their
 * effects reach the screen only through the repository flows. The companion factory supplies the
 * repository from the app container.
 */
package com.evroria.controller.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.evroria.controller.di.AppContainer
import com.evroria.controller.domain.repository.Aes67Repository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class DeviceListViewModel(
    private val repository: Aes67Repository
) : ViewModel() {

    /**
     * Only the collector in init writes this state.
     */
    private val _uiState = MutableStateFlow(DeviceListUiState())
    val uiState: StateFlow<DeviceListUiState> = _uiState.asStateFlow()

    init {
        // Runs once per view model instance, before collection begins.
        repository.start()
        viewModelScope.launch {
            // Combine emits only after both flows have emitted once; thisDeviceIp and subnet are
            // copied from the current state, so they keep the DeviceListUiState() defaults.
            combine(
                repository.devices,
                repository.isRefreshing
            ) { devices, isRefreshing ->
                DeviceListUiState(
                    isRefreshing = isRefreshing,
                    thisDeviceIp = _uiState.value.thisDeviceIp,
                    subnet = _uiState.value.subnet,
                    devices = devices
                )
            }.collect { state ->
                _uiState.value = state
            }
        }
    }

    fun onScanClick() {
        viewModelScope.launch {
            repository.refresh()
        }
    }

    fun toggleExpanded(deviceId: String) {
        viewModelScope.launch {
            repository.toggleExpanded(deviceId)
        }
    }

    fun toggleMute(deviceId: String, sectionId: String, channelId: String) {
        viewModelScope.launch {
            repository.toggleMute(deviceId, sectionId, channelId)
        }
    }

    fun toggleDeviceMuteAll(deviceId: String) {
        viewModelScope.launch {
            repository.toggleDeviceMuteAll(deviceId)
        }
    }

    /**
     * The db value goes to setGain as is, with no clamping here.
     */
    fun setVolume(deviceId: String, sectionId: String, channelId: String, db: Int) {
        viewModelScope.launch {
            repository.setGain(deviceId, sectionId, channelId, db)
        }
    }

    companion object {
        fun factory(context: Context): ViewModelProvider.Factory {
            return viewModelFactory {
                initializer {
                    DeviceListViewModel(
                        repository = AppContainer.provideRepository(context.applicationContext)
                    )
                }
            }
        }
    }
}
