package com.evroria.controller.data.network.command

/**
 * Outcome of one request: the reply text, no reply after every attempt, or a socket error.
 */
sealed class UdpCommandResult {
    data class Success(val raw: String) : UdpCommandResult()
    /**
     * Timeout is a single object, so a result can be compared to it with equals, as the client
     * test does.
     */
    data object Timeout : UdpCommandResult()
    data class Error(val message: String) : UdpCommandResult()
}
