/*
 * Replaces one element in a copy of the list.
 */
package com.evroria.controller.domain.repository

internal fun List<Boolean>.updated(index: Int, value: Boolean): List<Boolean> {
    // An out-of-range index returns the original list unchanged instead of throwing.
    if (index !in indices) return this
    return toMutableList().also { it[index] = value }
}

internal fun List<Int>.updated(index: Int, value: Int): List<Int> {
    if (index !in indices) return this
    return toMutableList().also { it[index] = value }
}
