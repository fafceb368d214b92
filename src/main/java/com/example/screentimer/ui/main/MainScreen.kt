package com.example.screentimer.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.sp

// Label of the button that grants the overlay permission
internal val overlayGrantButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Grant",
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}

// Label of the button that grants the accessibility permission
internal val accessibilityGrantButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Grant",
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}

// Label of the button that fixes the battery optimization issue
internal val batteryOptimizationFixButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Fix",
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Preview only, private so it stays out of the module's API; showBackground draws a plain
 * background behind the screen in the IDE.
 */
@Preview(showBackground = true)
@Composable
private fun MainScreenPreview() {
    // Fixed sample state with every permission granted, no battery optimization issue and loading
    // off; the callbacks are empty lambdas, so taps in an interactive preview do nothing.
    MainScreen(
        sessionMinutes = 45,
        hasOverlayPermission = true,
        hasAccessibilityPermission = true,
        quickActionsCount = 5,
        hasUsageAccessPermission = true,
        hasNotificationPermission = true,
        hasBatteryOptimizationIssue = false,
        isLoading = false,
        onTemporaryRefresh = {},
        onRequestOverlayPermission = {},
        onRequestAccessibilityPermission = {},
        onManageQuickActions = {},
        onRequestUsageAccessPermission = {},
        onRequestBatteryOptimizationFix = {}
    )
}
