/*
 * Checks the offline sweep with a device the test announces only once. After a spell of silence it
 * turns OFFLINE within 20 s and the offline count rises. Its name is struck through, its header
 * and mute button are disabled, its expand icon disappears and it sorts below online cards. A new
 * announcement brings it back online and into name order.
 */
package com.evroria.controller

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextDecoration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// J3
@RunWith(RobolectricTestRunner::class)
class OfflineSweepTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun silentDeviceTurnsOfflineAndBackOnline() {
        val ghost = """{"ops":"iAmDigisyn","devId":"aio44-bb01","name":"Ghost Amp","ip":"10.167.0.94","model":"aio44"}"""
        rule.waitFor("Wall Panel")
        TestNetwork.announce(ghost)
        rule.waitFor(hasText("ONLINE") and hasAnySibling(hasText("10.167.0.94")))
        val offlineBefore = rule.chipCount("OFFLINE")

        rule.waitFor(hasText("OFFLINE") and hasParent(hasAnySibling(hasText("10.167.0.94"))), 20_000)
        assertTrue(rule.chipCount("OFFLINE") > offlineBefore)
        val layouts = mutableListOf<TextLayoutResult>()
        // The action passes the name's text layout into the list, giving the style it was drawn
        // with.
        rule.onNodeWithText("Ghost Amp").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        assertEquals(TextDecoration.LineThrough, layouts[0].layoutInput.style.textDecoration)
        rule.onNode(header("Ghost Amp"), useUnmergedTree = true).assertIsNotEnabled()
        rule.onNode(deviceMuteButton("Ghost Amp"), useUnmergedTree = true).assertIsNotEnabled()
        rule.onNode(hasContentDescription("Expand device") and hasAnySibling(hasText("Ghost Amp")), useUnmergedTree = true)
            .assertDoesNotExist()
        val top = { name: String -> rule.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
        // Ghost sorts before Wall by name, so being below it shows that offline cards come after
        // online ones.
        assertTrue(top("Ghost Amp") > top("Wall Panel"))

        TestNetwork.announce(ghost)
        rule.waitFor(hasText("ONLINE") and hasAnySibling(hasText("10.167.0.94")))
        // Online again, it takes its name-order place, above Main Console.
        assertTrue(top("Ghost Amp") < top("Main Console"))
    }
}
