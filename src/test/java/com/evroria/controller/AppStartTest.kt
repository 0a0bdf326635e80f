package com.evroria.controller

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsHeaderAndCountChips() {
        rule.onNodeWithText("DEVICES FOUND").assertExists()
        rule.onNodeWithText("0 ONLINE").assertExists()
        rule.onNodeWithText("0 OFFLINE").assertExists()
    }
}
