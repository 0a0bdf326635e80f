/*
 * One channel id paired with its name from a name batch.
 */
package com.evroria.controller.data.network.protocol

data class NameEntry(
    val id: Int,
    val name: String,
)
