package com.evroria.controller.domain.repository

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class Aes67RepositoryImpl @Inject constructor(
    private val sapClient: SapClient,
    private val rtspClient: RtspClient,
    private val oscClient: OscClient,
    private val dmx256Client: Dmx256Client
) : Aes67Repository {

    /**
     * Private, so these families are visible only inside this repository.
     */
    private enum class ScanFamily {
        DMX_1616,
        DMX_1616P,
        DEXON_DSC,
        DEXON_PRESENCE
    }

    /**
     * Holds the address to try first and an optional second one; a null fallbackIp means there is
     * no other address to try.
     */
    private data class ScanTarget(
        val info: SapStreamInfo,
        val primaryIp: String,
        val fallbackIp: String?
    )

    /**
     * ip defaults to null, so a result can report success or failure without naming an address.
     */
    private data class OperationResult(
        val success: Boolean,
        val ip: String? = null
    )

    private data class GainCommand(
        val deviceId: String,
        val isInput: Boolean,
        val index: Int,
        val value: Int
    )

    /**
     * All four fields share the single type T, so mixed types cannot be grouped here.
     */
    private data class Quad<T>(
        val first: T,
        val second: T,
        val third: T,
        val fourth: T
    )

    private data class ParsedDmx1616pReply(
        val boardModel: String,
        val hostname: String,
        val controlName: String,
        val hostnameSuffix: String,
        val replyIps: List<String>
    )

}
