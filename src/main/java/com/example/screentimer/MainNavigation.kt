/*
 * Lays out the timer screen as one scrolling column: the elapsed time, the screen state, the timer
 * and always-on switches, the alert limit stepper and three permission rows. It holds no state of
 * its own, since every value comes in as a parameter and every change goes out through a callback,
 * so the caller owns the state and must pass back new values before anything on screen changes.
 */
package com.example.screentimer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.example.screentimer.ui.main.PermissionRow
import com.example.screentimer.ui.main.batteryOptimizationFixButtonContent
import com.example.screentimer.ui.main.overlayGrantButtonContent

@Composable
fun MainNavigation(
    elapsedSeconds: Int,
    isScreenOn: Boolean,
    isServiceRunning: Boolean,
    alertLimitMinutes: Int,
    isNotificationPermissionGranted: Boolean,
    isOverlayPermissionGranted: Boolean,
    runAllTime: Boolean,
    isBatteryOptimizationIgnored: Boolean,
    onToggleService: (Boolean) -> Unit,
    onUpdateLimit: (Int) -> Unit,
    onToggleRunAllTime: (Boolean) -> Unit,
    onRequestNotificationPermission: () -> Unit,
    onRequestOverlayPermission: () -> Unit,
    onRequestIgnoreBatteryOptimization: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Splits the seconds into minutes and seconds, each padded to two digits; for example, 65
        // shows as "01:05" and 600 as "10:00".
        Text(
            text = "%02d:%02d".format(elapsedSeconds / 60, elapsedSeconds % 60),
            style = MaterialTheme.typography.displayMedium
        )
        Text(if (isScreenOn) "Screen on" else "Screen off")
        SwitchRow("Screen timer", isServiceRunning, onToggleService)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Alert after $alertLimitMinutes min", Modifier.weight(1f))
            // The limit never goes below 1, so at 1 this button passes 1 again; the "+" button has
            // no upper bound.
            Button(onClick = { onUpdateLimit((alertLimitMinutes - 1).coerceAtLeast(1)) }) { Text("-") }
            Button(onClick = { onUpdateLimit(alertLimitMinutes + 1) }) { Text("+") }
        }
        SwitchRow("Run all the time", runAllTime, onToggleRunAllTime)
        PermissionRow("Notifications", isNotificationPermissionGranted, onRequestNotificationPermission)
        PermissionRow(
            "Draw over other apps", isOverlayPermissionGranted, onRequestOverlayPermission,
            overlayGrantButtonContent
        )
        PermissionRow(
            "Ignore battery optimisation", isBatteryOptimizationIgnored,
            onRequestIgnoreBatteryOptimization, batteryOptimizationFixButtonContent
        )
    }
}

/**
 * Makes the whole row one toggleable target with the switch role, so a click on the label flips
 * the value just as the switch does.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.weight(1f))
        // With a null onCheckedChange the switch is not a click target of its own and only shows
        // the state, so every toggle goes through the row's toggleable modifier.
        Switch(checked = checked, onCheckedChange = null)
    }
}
