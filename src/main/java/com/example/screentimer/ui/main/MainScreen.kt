/*
 * Renders a single status screen with Jetpack Compose: a session minute count, an optional loading
 * spinner, one row per permission or setting, a quick-actions count and a refresh button.
 * MainScreen holds no state of its own and gets every value and callback from its caller. After a
 * callback changes a permission, the caller must recompose it with new values. Each status line
 * goes through PermissionRow, which shows either a status text or an action button. The three
 * label lambdas above it give bold white button labels to three of those rows.
 */
package com.example.screentimer.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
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
 * Granted is checked first, so a row shows "Allowed" even when a callback is passed. A button
 * appears only when the row is not granted and onClick is non-null. Otherwise the row shows "Not
 * allowed". The default buttonContent is an unstyled "Grant".
 */
@Composable
internal fun PermissionRow(
    label: String,
    granted: Boolean,
    onClick: (() -> Unit)? = null,
    buttonContent: @Composable RowScope.() -> Unit = { Text("Grant") }
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label the leftover width, which pushes the status or button to the
        // row's end.
        Text(label, Modifier.weight(1f))
        when {
            granted -> Text("Allowed")
            onClick != null -> Button(onClick = onClick, content = buttonContent)
            else -> Text("Not allowed")
        }
    }
}

@Composable
fun MainScreen(
    sessionMinutes: Int,
    hasOverlayPermission: Boolean,
    hasAccessibilityPermission: Boolean,
    quickActionsCount: Int,
    hasUsageAccessPermission: Boolean,
    hasNotificationPermission: Boolean,
    hasBatteryOptimizationIssue: Boolean,
    isLoading: Boolean,
    onTemporaryRefresh: () -> Unit,
    onRequestOverlayPermission: () -> Unit,
    onRequestAccessibilityPermission: () -> Unit,
    onManageQuickActions: () -> Unit,
    onRequestUsageAccessPermission: () -> Unit,
    onRequestBatteryOptimizationFix: () -> Unit
) {
    // safeDrawingPadding comes before padding, so the 24dp is added inside the system-bar insets
    // rather than overlapping them.
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("$sessionMinutes min this session", style = MaterialTheme.typography.headlineMedium)
        // The spinner is added above the rows, not in place of them, so the rows stay visible
        // while loading.
        if (isLoading) CircularProgressIndicator()
        PermissionRow("Draw over other apps", hasOverlayPermission, onRequestOverlayPermission, overlayGrantButtonContent)
        PermissionRow(
            "Accessibility", hasAccessibilityPermission, onRequestAccessibilityPermission,
            accessibilityGrantButtonContent
        )
        // No buttonContent is passed, so this button uses the unstyled default "Grant" label.
        PermissionRow("Usage access", hasUsageAccessPermission, onRequestUsageAccessPermission)
        // No callback is passed, so a missing notification permission shows "Not allowed" and
        // offers no button.
        PermissionRow("Notifications", hasNotificationPermission)
        // The flag is inverted to mean granted. For example, hasBatteryOptimizationIssue = true
        // gives granted = false, which shows the "Fix" button.
        PermissionRow(
            "Battery optimisation", !hasBatteryOptimizationIssue, onRequestBatteryOptimizationFix,
            batteryOptimizationFixButtonContent
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Quick actions: $quickActionsCount", Modifier.weight(1f))
            Button(onClick = onManageQuickActions) { Text("Manage") }
        }
        Button(onClick = onTemporaryRefresh) { Text("Refresh") }
    }
}

@Preview(showBackground = true)
@Composable
private fun MainScreenPreview() {
    // With everything granted and no battery issue, every row reads "Allowed", so only the Manage
    // and Refresh buttons appear. All callbacks are no-ops.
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
