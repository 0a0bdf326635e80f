package com.evroria.controller

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// J7
@RunWith(RobolectricTestRunner::class)
class GainTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun buttonsAndSliderSetTheChannelGainOnTheDevice() {
        TestNetwork.request("10.167.0.11", 8999, """{"ops":"setMute","inArr":[{"index":"0","val":"0"}],"outArr":[]}""")
        TestNetwork.request("10.167.0.11", 8999, """{"ops":"setGainDb","inArr":[{"index":"0","val":"-6"}],"outArr":[]}""")
        TestNetwork.request("10.167.0.14", 9995, """{"ops":"setPhyMuteTx","id":"0","val":"0"}""")
        TestNetwork.request("10.167.0.14", 9995, """{"ops":"setPhyGainDbTx","id":"0","val":"-20.0"}""")
        rule.waitFor("Virtual Card")
        rule.onNode(header("Studio USB"), useUnmergedTree = true).performClick()
        rule.onNode(header("Virtual Card"), useUnmergedTree = true).performClick()
        rule.waitLevel("DAW L", "-6 dB")
        rule.waitLevel("ANALOG OUT 1", "-20 dB")

        rule.onNode(channelButton("Increase DAW L"), useUnmergedTree = true).performClick()
        // The table holds the gain with one decimal, so -6 plus one step reads "-5.0".
        rule.waitReal { TestNetwork.table("10.167.0.11", 8999, "getGainDbBatchIn")[0] == "-5.0" }
        rule.waitLevel("DAW L", "-5 dB")
        rule.onNode(channelButton("Decrease ANALOG OUT 1"), useUnmergedTree = true).performClick()
        rule.waitReal { TestNetwork.table("10.167.0.14", 9995, "getAllPhyGainDbTx")[0] == "-21.0" }
        rule.waitLevel("ANALOG OUT 1", "-21 dB")

        // Ends 200 px beyond the slider's right edge, so the value settles at its top, 12 dB.
        rule.slider("DAW L").performTouchInput { swipeRight(startX = centerX, endX = right + 200f) }
        rule.waitReal { TestNetwork.table("10.167.0.11", 8999, "getGainDbBatchIn")[0] == "12.0" }
        rule.waitLevel("DAW L", "12 dB")
    }
}
