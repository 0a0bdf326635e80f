/*
 * Checks card expansion. Tapping Wall Panel's header shows its four section titles and its
 * channels, and its levels follow gain changes made on the device while it is open. Matrix 636U
 * shows neither an expand icon nor a device mute button, and a second tap on Wall Panel hides its
 * channels.
 */
package com.evroria.controller

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// J5
@RunWith(RobolectricTestRunner::class)
class ExpandTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun headerTapShowsTheModelsSectionsThatFollowTheDevice() {
        // Primes input 1, which the level checks read as Aux In, unmuted at -7 dB before the card
        // is opened.
        TestNetwork.request("10.167.0.15", 8999, """{"ops":"setMute","inArr":[{"index":"1","val":"0"}],"outArr":[]}""")
        TestNetwork.request("10.167.0.15", 8999, """{"ops":"setGainDb","inArr":[{"index":"1","val":"-7"}],"outArr":[]}""")
        rule.waitFor("Wall Panel")
        rule.onNode(header("Wall Panel"), useUnmergedTree = true).performClick()
        for (text in listOf("ANALOG IN", "ANALOG OUT", "NETWORK IN", "NETWORK OUT", "Podium Mic", "Stream In", "Record")) {
            rule.waitFor(text)
        }
        rule.waitLevel("Aux In", "-7 dB")

        // Changed on the device with the card left open; the shown level must follow without
        // another tap.
        TestNetwork.request("10.167.0.15", 8999, """{"ops":"setGainDb","inArr":[{"index":"1","val":"-21"}],"outArr":[]}""")
        rule.waitLevel("Aux In", "-21 dB")

        rule.onNode(header("Matrix 636U"), useUnmergedTree = true).performClick()
        rule.onNode(hasContentDescription("Expand device") and hasAnySibling(hasText("Matrix 636U")), useUnmergedTree = true)
            .assertDoesNotExist()
        rule.onNode(deviceMuteButton("Matrix 636U"), useUnmergedTree = true).assertDoesNotExist()
        rule.onNode(header("Wall Panel"), useUnmergedTree = true).performClick()
        rule.waitGone(hasText("Podium Mic"))
        rule.onNode(hasText("In 1")).assertDoesNotExist()
    }
}
