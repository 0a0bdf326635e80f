/*
 * One parsed page of channel names with its id range.
 */
package com.evroria.controller.data.network.protocol

data class NameBatchResponse(
    val idStart: Int,
    val idNext: Int,
    val arr: List<NameEntry>,
)
