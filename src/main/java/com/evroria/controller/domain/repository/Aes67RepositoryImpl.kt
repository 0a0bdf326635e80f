package com.evroria.controller.domain.repository

import android.content.Context
import com.evroria.controller.data.network.command.UdpCommandClient
import com.evroria.controller.data.network.discovery.UdpDiscoveryService
import com.evroria.controller.domain.model.Device
import com.evroria.controller.domain.model.DeviceStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Aes67RepositoryImpl(
    context: Context,
    private val discoveryService: UdpDiscoveryService = UdpDiscoveryService(context),
    private val commandClient: UdpCommandClient = UdpCommandClient()
) : Aes67Repository {

    @Volatile
    private var started = false

    private val _devices = MutableStateFlow<List<Device>>(emptyList())
    override val devices: StateFlow<List<Device>>
        get() = _devices.asStateFlow()
    private val _isRefreshing = MutableStateFlow(false)
    override val isRefreshing: StateFlow<Boolean>
        get() = _isRefreshing.asStateFlow()

    /**
     * SupervisorJob keeps one failed loop from cancelling the other two.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()

    /**
     * Insertion order is kept so the emitted list keeps discovery order.
     */
    private val runtimeById = LinkedHashMap<String, DeviceRuntime>()
    private val lastGainSentAtMs = mutableMapOf<String, Long>()
    private val pendingGainByDevice = mutableMapOf<String, GainCommand>()
    private val gainDispatchJobByDevice = mutableMapOf<String, Job>()
    private val dmx1616pControlInfoByDeviceId = mutableMapOf<String, Dmx1616pControlInfo>()
    private val dmx1616pControlInfoTtlMs = 60_000L

    override fun start() {
        // The flag is volatile but the check and set are not atomic, so start is expected to be
        // called from one thread.
        if (started) return
        started = true
        scope.launch {
            while (isActive) {
                try {
                    // If collection ends or throws, the loop resubscribes, after a 1 s pause on
                    // errors.
                    discoveryService.discoveryFlow().collect { discovery ->
                        upsertDiscovery(discovery)
                    }
                } catch (e: Exception) {
                    // Keep scanning running after transient socket/network failures.
                    delay(1_000)
                }
            }
        }

        scope.launch {
            while (isActive) {
                delay(1_000)
                sweepOfflineDevices()
            }
        }

        scope.launch {
            while (isActive) {
                delay(5_000)
                pollExpandedOnlineDevices()
            }
        }
    }

    override suspend fun refresh() {
        _isRefreshing.value = true
        mutex.withLock {
            // Clearing the runtimes empties the list until discovery announces devices again; the
            // 900 ms delay keeps the refreshing indicator visible for that window.
            runtimeById.clear()
            dmx1616pControlInfoByDeviceId.clear()
            emitDevicesLocked()
        }
        delay(900)
        _isRefreshing.value = false
    }

    override suspend fun toggleExpanded(deviceId: String) {
        var includeNames = false
        val shouldExpand = mutex.withLock {
            // The early returns exit toggleExpanded from inside withLock, releasing the lock;
            // offline, unknown or non-expandable devices are never toggled or fetched.
            val runtime = runtimeById[deviceId] ?: return
            if (runtime.status == DeviceStatus.Offline) return
            val modelPolicy = modelPolicyFor(runtime.discovery.model)
            if (!modelPolicy.expandable) return

            // Names are only requested when expanding a device whose names are not loaded yet.
            includeNames = !runtime.expanded && !runtime.namesLoaded
            runtime.copy(expanded = !runtime.expanded).also {
                runtimeById[deviceId] = it
                emitDevicesLocked()
            }.expanded
        }

        if (!shouldExpand) {
            return
        }

        // Runs outside the lock so the network round trip does not block discovery, sweeps or
        // other callers.
        fetchSnapshot(deviceId, includeNames = includeNames)
    }
}
