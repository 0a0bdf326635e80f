/*
 * Immutable result of one parsed batch reply carrying plain string values.
 */
package com.evroria.controller.data.network.protocol

data class BatchArrayResponse(
    val idStart: Int,
    val idNext: Int,
    val arr: List<String>,
)
