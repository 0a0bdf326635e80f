/*
 * Device details decoded from a discovery reply, with defaults filled for missing fields.
 */
package com.evroria.controller.data.network.protocol

data class DiscoveryPacket(
    val devId: String,
    val name: String,
    val ip: String,
    val model: String,
    val port: Int,
    val chNumRx: Int,
    val chNumTx: Int,
    val phyChNumRx: Int,
    val phyChNumTx: Int,
)
