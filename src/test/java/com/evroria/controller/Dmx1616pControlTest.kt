/*
 * Exercises a dmx1616p end to end. The test primes Lead Vox, channel 0, as unmuted at -14 dB on
 * 10.167.0.113. It expands Main Console once its announced ip is listed, then mutes Lead Vox
 * through the UI.
 */
package com.evroria.controller

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// J9: the stand-in serves the dmx1616p's commands only at 10.167.0.113, the address its probe reply
// comes from, not at 10.167.0.13, the ip it announces.
@RunWith(RobolectricTestRunner::class)
class Dmx1616pControlTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun commandsGoToTheAddressOfTheProbeReply() {
        TestNetwork.request("10.167.0.113", 8999, """{"ops":"setMute","inArr":[{"index":"0","val":"0"}],"outArr":[]}""")
        TestNetwork.request("10.167.0.113", 8999, """{"ops":"setGainDb","inArr":[{"index":"0","val":"-14"}],"outArr":[]}""")
        rule.waitFor("10.167.0.13")
        rule.onNode(header("Main Console"), useUnmergedTree = true).performClick()
        rule.waitLevel("Lead Vox", "-14 dB")

        rule.onNode(channelButton("Mute channel Lead Vox"), useUnmergedTree = true).performClick()
        rule.waitLevel("Lead Vox", "MUTED")
        assertEquals("1", TestNetwork.table("10.167.0.113", 8999, "getMuteBatchIn")[0])
    }
}
