/*
 * Checks Wall Panel's device mute button from a partly muted start. One tap mutes all four inputs
 * and four outputs on the device and disables Aux In's own mute button, and a second tap unmutes
 * every input.
 */
package com.evroria.controller

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// J8
@RunWith(RobolectricTestRunner::class)
class MuteAllTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun deviceButtonMutesEveryChannelThenUnmutesThem() {
        // Only input 0 is muted, which the wait below reads as Podium Mic, so the device starts
        // partly muted.
        TestNetwork.request(
            "10.167.0.15", 8999,
            """{"ops":"setMute","inArr":[{"index":"0","val":"1"},{"index":"1","val":"0"},{"index":"2","val":"0"},{"index":"3","val":"0"}],"outArr":[{"index":"0","val":"0"},{"index":"1","val":"0"},{"index":"2","val":"0"},{"index":"3","val":"0"}]}""",
        )
        rule.waitFor("Wall Panel")
        rule.onNode(header("Wall Panel"), useUnmergedTree = true).performClick()
        rule.waitLevel("Podium Mic", "MUTED")

        rule.onNode(deviceMuteButton("Wall Panel"), useUnmergedTree = true).performClick()
        // Eight MUTED labels, one for each of the four inputs and four outputs.
        rule.waitReal { rule.onAllNodes(hasText("MUTED"), useUnmergedTree = true).fetchSemanticsNodes().size == 8 }
        assertEquals(List(4) { "1" }, TestNetwork.table("10.167.0.15", 8999, "getMuteBatchIn"))
        assertEquals(List(4) { "1" }, TestNetwork.table("10.167.0.15", 8999, "getMuteBatchOut"))
        rule.onNode(channelButton("Mute channel Aux In"), useUnmergedTree = true).assertIsNotEnabled()

        // With every channel muted, the same button now unmutes.
        rule.onNode(deviceMuteButton("Wall Panel"), useUnmergedTree = true).performClick()
        rule.waitGone(hasText("MUTED"))
        assertEquals(List(4) { "0" }, TestNetwork.table("10.167.0.15", 8999, "getMuteBatchIn"))
    }
}
