/*
 * Wraps content in Material 3 with the light colour scheme, using the same primary colour value as
 * the overlay's background.
 */
package com.example.screentimer.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun ScreenTimerTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = lightColorScheme(primary = Color(0xFF3F51B5)), content = content)
}
