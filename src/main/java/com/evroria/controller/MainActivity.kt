/*
 * On creation, sets this activity's Compose content to AppRoot, so AppRoot builds everything the
 * activity shows.
 */
package com.evroria.controller

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppRoot()
        }
    }
}
