/*
 * Starts MainActivity under Robolectric with native graphics and checks that the list header and
 * both count chips show, then draws the window to a bitmap to check that the background is dark.
 */
package com.evroria.controller

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

// J1
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsDarkListWithHeaderAndCountChips() {
        rule.onNodeWithText("DEVICES FOUND").assertExists()
        // Substring match, as each chip's text puts its count before the label.
        rule.onNodeWithText(" ONLINE", substring = true).assertExists()
        rule.onNodeWithText(" OFFLINE", substring = true).assertExists()
        val view = rule.activity.window.decorView
        val bitmap = rule.runOnIdle {
            Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        }
        val pixel = bitmap.getPixel(view.width / 2, view.height - 10)
        // A pixel at mid-width, 10 px above the bottom, must be under 40 in red, green and blue.
        assertTrue(Color.red(pixel) < 40 && Color.green(pixel) < 40 && Color.blue(pixel) < 40)
    }
}
