package com.evroria.controller

import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import com.evroria.controller.domain.model.Channel
import com.evroria.controller.domain.model.Device
import com.evroria.controller.domain.model.DeviceSection
import com.evroria.controller.domain.model.DeviceStatus
import com.evroria.controller.ui.components.DeviceCard
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// J6
@RunWith(RobolectricTestRunner::class)
class MuteChannelTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun muteButtonMutesTheChannelOnTheDevice() {
        // Both channels start unmuted, so each tap below mutes.
        TestNetwork.request("10.167.0.11", 8999, """{"ops":"setMute","inArr":[{"index":"1","val":"0"}],"outArr":[]}""")
        TestNetwork.request("10.167.0.14", 9995, """{"ops":"setPhyMuteRx","id":"0","val":"0"}""")
        rule.waitFor("Virtual Card")
        rule.onNode(header("Studio USB"), useUnmergedTree = true).performClick()
        rule.onNode(header("Virtual Card"), useUnmergedTree = true).performClick()
        // The test sets no gain here, so these are the levels the devices already hold.
        rule.waitLevel("DAW R", "-6 dB")
        rule.waitLevel("ANALOG IN 1", "-8 dB")

        rule.onNode(channelButton("Mute channel DAW R"), useUnmergedTree = true).performClick()
        rule.onNode(channelButton("Mute channel ANALOG IN 1"), useUnmergedTree = true).performClick()
        rule.waitLevel("DAW R", "MUTED")
        rule.waitLevel("ANALOG IN 1", "MUTED")
        assertEquals("1", TestNetwork.table("10.167.0.11", 8999, "getMuteBatchIn")[1])
        assertEquals("1", TestNetwork.table("10.167.0.14", 9995, "getAllPhyMuteRx")[0])
    }

    @Test
    fun channelsOfAFullyMutedDeviceWithoutItsMuteButtonCanStillBeUnmuted() {
        // The device's only channel, already muted, so the device counts as fully muted.
        val mic = Channel(id = "in-0", name = "Desk Mic", muted = true, levelDb = -6)
        val device = Device(
            id = "panel-1", name = "Desk Panel", ip = "10.167.0.30", status = DeviceStatus.Online,
            sections = listOf(DeviceSection(id = "in", title = "ANALOG IN", channels = listOf(mic))),
            expanded = true, showDeviceMuteButton = false,
        )
        // Swaps the activity's content for this one card with no-op callbacks, so the check sees
        // only this device.
        rule.runOnUiThread { rule.activity.setContent { DeviceCard(device, {}, {}, { _, _ -> }, { _, _, _ -> }) } }
        rule.onNode(channelButton("Mute channel Desk Mic"), useUnmergedTree = true).assertIsEnabled()
    }
}
