/*
 * Checks pull-to-refresh: with Wall Panel expanded, swiping the list down shows the refresh
 * indicator and clears the cards. After the indicator goes, the devices return collapsed.
 */
package com.evroria.controller

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// J4
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun pullingTheListDownClearsItAndDevicesComeBack() {
        // The indicator reports an indeterminate progress range while refreshing.
        val refreshing = SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate)
        rule.waitFor("Wall Panel")
        rule.onNode(header("Wall Panel"), useUnmergedTree = true).performClick()
        rule.waitFor("Podium Mic")

        rule.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        rule.waitFor(refreshing, 5_000)
        // The old cards go during the refresh, taking Podium Mic with them.
        rule.waitGone(hasText("Podium Mic"), 5_000)
        rule.waitGone(refreshing, 5_000)
        rule.waitFor("Wall Panel")
        rule.waitFor("Stage Rack")
        // Wall Panel is back but its channels aren't, so expansion does not survive a scan.
        rule.onNode(hasText("Podium Mic")).assertDoesNotExist()
    }
}
