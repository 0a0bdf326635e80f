/*
 * Orders DeviceRuntime entries by offline status only.
 */
package com.evroria.controller.domain.repository

import com.evroria.controller.domain.model.DeviceStatus
import kotlin.comparisons.compareValues

// Sorts online devices before offline ones.
internal class DeviceOfflineComparator : Comparator<Aes67RepositoryImpl.DeviceRuntime> {
    /**
     * Booleans compare false before true, so online devices come first. Any two non-Offline
     * statuses compare equal and return 0.
     */
    override fun compare(
        o1: Aes67RepositoryImpl.DeviceRuntime,
        o2: Aes67RepositoryImpl.DeviceRuntime,
    ): Int = compareValues(o1.status == DeviceStatus.Offline, o2.status == DeviceStatus.Offline)
}
