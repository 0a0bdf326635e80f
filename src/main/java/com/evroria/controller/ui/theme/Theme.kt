/*
 * Wraps composable content in Material 3 with one fixed dark color scheme that has black
 * background and surface with white text on them, so the system's light or dark setting is never
 * consulted.
 */
package com.evroria.controller.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val DarkColorScheme = darkColorScheme(
    primary = DarkPrimary,
    secondary = DarkSecondary,
    tertiary = DarkTertiary,
    background = Color.Black,
    onBackground = Color.White,
    surface = Color.Black,
    onSurface = Color.White
)


// 应用主题
@Composable
fun Aes67Theme(
    content: @Composable () -> Unit
) {

    // Typography is read back from MaterialTheme, so the enclosing or default type set is kept
    // unchanged.
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = MaterialTheme.typography,
        content = content
    )
}
