/*
 * Compares DeviceRuntime entries with a wrapped comparator, so ordering rules can be chained with
 * names as the final tiebreak.
 */
package com.evroria.controller.domain.repository

import kotlin.comparisons.compareValues

// Falls back to the display name when the base comparator ties.
internal class DeviceDisplayNameComparator(
    private val comparator: Comparator<Aes67RepositoryImpl.DeviceRuntime>,
) : Comparator<Aes67RepositoryImpl.DeviceRuntime> {
    override fun compare(
        o1: Aes67RepositoryImpl.DeviceRuntime,
        o2: Aes67RepositoryImpl.DeviceRuntime,
    ): Int {
        val baseCompare = comparator.compare(o1, o2)
        if (baseCompare != 0) return baseCompare
        // For example, two devices the base comparator ties on, named "Amp" and "Mic", give a
        // negative result, so "Amp" sorts first.
        return compareValues(o1.displayName, o2.displayName)
    }
}
