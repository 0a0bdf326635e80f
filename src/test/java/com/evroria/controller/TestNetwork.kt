package com.evroria.controller

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import android.os.Looper
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Shadows.shadowOf

/** Test helpers: the test's own requests to the stand-in's devices, and announcements of its own. */
internal object TestNetwork {
    /**
     * Sends one datagram and blocks for a single reply. Two seconds of silence throw
     * SocketTimeoutException and fail the test.
     */
    fun request(ip: String, port: Int, payload: String): String = DatagramSocket().use { socket ->
        socket.soTimeout = 2_000
        val bytes = payload.toByteArray()
        socket.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(ip), port))
        // Replies longer than 8192 bytes are cut off.
        val reply = DatagramPacket(ByteArray(8192), 8192)
        socket.receive(reply)
        String(reply.data, 0, reply.length)
    }

    /** The whole table of a batch read, from its first page on. */
    fun table(ip: String, port: Int, op: String): List<String> {
        val values = mutableListOf<String>()
        var idStart = 0
        while (true) {
            // Each page is asked for from idStart, and the reply names the next start.
            val page = Json.parseToJsonElement(request(ip, port, """{"ops":"$op","idStart":"$idStart"}""")).jsonObject
            values += page["arr"]!!.jsonArray.map { it.jsonPrimitive.content }
            val idNext = page["idNext"]!!.jsonPrimitive.content.toInt()
            // The last page echoes idStart as idNext: pages 0→2 then 2→2 end after two requests. A
            // missing "arr" or "idNext" throws.
            if (idNext == idStart) return values
            idStart = idNext
        }
    }

    fun announce(payload: String) = DatagramSocket().use { socket ->
        val bytes = payload.toByteArray()
        // The multicast group and port the app listens on for announcements.
        socket.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName("239.0.0.188"), 9996))
    }
}

/**
 * Waits in real time, as the app's network loops run; Robolectric holds the main looper's clock
 * still, so it is moved along too (the app's delays on the main thread, such as the refresh's).
 */
internal fun ComposeTestRule.waitReal(timeoutMs: Long = 20_000, condition: () -> Boolean) =
    waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); condition() }

/**
 * Searches the unmerged tree so that texts nested inside merged buttons are found too.
 */
internal fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 20_000) =
    waitReal(timeoutMs) { onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

internal fun ComposeTestRule.waitFor(text: String, timeoutMs: Long = 20_000) = waitFor(hasText(text), timeoutMs)

internal fun ComposeTestRule.waitGone(matcher: SemanticsMatcher, timeoutMs: Long = 20_000) =
    waitReal(timeoutMs) { onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }

/** The clickable header row of a device's card. */
internal fun header(device: String) = hasClickAction() and hasAnyChild(hasText(device))

/**
 * A clickable node beside the device's name that holds the device mute icon.
 */
internal fun deviceMuteButton(device: String) =
    hasClickAction() and hasAnySibling(hasText(device)) and hasAnyChild(hasContentDescription("Device mute status"))

/**
 * Matches by the icon's content description inside the clickable, such as "Mute channel DAW R".
 */
internal fun channelButton(description: String) = hasClickAction() and hasAnyChild(hasContentDescription(description))

/** The nodes right of a channel's mute button: -, slider, + and what it shows ("-6 dB" or "MUTED"). */
internal fun ComposeTestRule.rowAfterMuteButton(channel: String): List<SemanticsNode> {
    val button = onAllNodes(channelButton("Mute channel $channel"), useUnmergedTree = true).fetchSemanticsNodes()
        .firstOrNull() ?: return emptyList()
    // Relies on the mute button and its controls sharing one parent row. !! throws if the button
    // has no parent.
    val row = button.parent!!.children
    return row.drop(row.indexOfFirst { it.id == button.id } + 1)
}

/**
 * The first text after the mute button, or "" when the channel is not shown.
 */
internal fun ComposeTestRule.level(channel: String): String =
    rowAfterMuteButton(channel).firstOrNull { SemanticsProperties.Text in it.config }
        ?.config?.get(SemanticsProperties.Text)?.get(0)?.text.orEmpty()

/**
 * first throws when the row has no node with SetProgress.
 */
internal fun ComposeTestRule.slider(channel: String) = rowAfterMuteButton(channel)
    .first { SemanticsActions.SetProgress in it.config }.id
    .let { id -> onNode(SemanticsMatcher("slider of $channel") { it.id == id }, useUnmergedTree = true) }

/**
 * The level is polled, since it changes only after a device reply.
 */
internal fun ComposeTestRule.waitLevel(channel: String, expected: String, timeoutMs: Long = 20_000) =
    waitReal(timeoutMs) { level(channel) == expected }

/** The header's chip count, such as 2 for "2 OFFLINE". */
internal fun ComposeTestRule.chipCount(label: String): Int =
    onNode(hasText(" $label", substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text][0].text.substringBefore(" ").toInt()
