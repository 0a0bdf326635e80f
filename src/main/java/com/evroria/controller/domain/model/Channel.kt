/*
 * Holds one channel's identity, mute flag and integer level, compared by value.
 */
package com.evroria.controller.domain.model

data class Channel(
    val id: String,
    val name: String,
    val muted: Boolean,
    val levelDb: Int
)
