/*
 * Robolectric tests that drive MainActivity against a real ScreenTimerService instance, created
 * directly and registered as the target of any bind to that component. Advancing the main looper's
 * clock fires the service's one-second ticks, so a test controls elapsed time exactly. The tests
 * check saved settings on launch, starting and stopping the timer, limit alerts and overlays, and
 * where each permission button leads.
 */
package com.example.screentimer

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import android.widget.TextView
import androidx.core.view.drawToBitmap
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val shadowApp = shadowOf(app)
    private val prefs = app.getSharedPreferences("screen_timer_prefs", Context.MODE_PRIVATE)
    /**
     * One service is created and started per test instance, so it is already in the foreground
     * before the activity binds to it.
     */
    private val service = Robolectric.buildService(ScreenTimerService::class.java).create().startCommand(0, 1).get()
    private val serviceName = ComponentName(app, ScreenTimerService::class.java)

    init {
        // Every bind to this component gets this binder, so the activity talks to the same service
        // object the assertions inspect.
        shadowApp.setComponentNameAndServiceForBindService(serviceName, service.onBind(Intent()))
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * idleFor runs every task that falls due in the span, so seconds(65) lets 65 ticks run.
     */
    private fun seconds(count: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(count))

    /** The app's start, with the timer left on; writes what it shows to target/screen.png. */
    @Test
    fun opensWithSavedSettingsAndRestartsTheTimerLeftOn() {
        prefs.edit().putInt("alert_limit_minutes", 7).putBoolean("service_enabled", true).apply()
        val controller = launch()
        val activity = controller.get()
        seconds(2)
        val screen = activity.window.decorView.drawToBitmap()
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // With the enabled flag saved, launch restarts the timer, and two idle seconds show as
        // "00:02".
        assertTrue(activity.texts().containsAll(listOf("00:02", "Alert after 7 min", "Screen timer")))
        assertEquals(serviceName, shadowApp.nextStartedService.component)
        controller.stop()
        assertEquals(1, shadowApp.unboundServiceConnections.size)
        controller.restart().resume()
        seconds(1)
        // The count goes on from 2 to 3 because the service kept running while the activity was
        // unbound.
        assertTrue("00:03" in activity.texts())
        // Off while the rebind awaits its connection: that bind is undone too.
        controller.stop().restart()
        activity.click("Screen timer")
        assertEquals(1, shadowApp.unboundServiceConnections.size)
    }

    @Test
    fun switchStartsAndStopsTheTimer() {
        val activity = launch().get()
        activity.click("Screen timer")
        assertEquals(serviceName, shadowApp.nextStartedService.component)
        assertTrue(shadowOf(service).lastForegroundNotification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        seconds(65)
        assertTrue(activity.texts().containsAll(listOf("01:05", "Screen on")))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        seconds(1)
        // Screen-off with run-all-the-time unset resets the count to 0.
        assertTrue(activity.texts().containsAll(listOf("00:00", "Screen off")))
        activity.click("Screen timer")
        assertEquals(serviceName, shadowApp.nextStoppedService.component)
        assertEquals(1, shadowApp.unboundServiceConnections.size)
        assertTrue("00:00" in activity.texts())
    }

    @Test
    fun settingsReachTheServiceWhichAlertsAtEachLimit() {
        prefs.edit().putBoolean("service_enabled", true).apply()
        val activity = launch().get()
        activity.click("+")
        // The default limit of 5 becomes 6 and is written to the preferences.
        assertEquals(6, prefs.getInt("alert_limit_minutes", 0))
        // Six presses from 6 give 5, 4, 3, 2, 1 and 1, since the limit stops at 1.
        repeat(6) { activity.click("-") }
        assertTrue("Alert after 1 min" in activity.texts())
        // With a 1-minute limit, 60 ticks give 60 % 60 == 0, so alert(1) notifies; no overlay is
        // shown yet because drawing over apps has not been allowed at this point.
        seconds(60)
        val alerts = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(alerts.any { it.extras.getString(Notification.EXTRA_TEXT) == "You have used the screen for 1 min" })
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        val overlays = { windows.views.filterIsInstance<TextView>() }
        assertTrue(overlays().isEmpty())
        activity.click("Run all the time")
        assertTrue(prefs.getBoolean("run_all_time", false))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        ShadowSettings.setCanDrawOverlays(true)
        // With run-all-the-time set, the screen-off broadcast does not reset the count, so it
        // reaches 120 and alert(2) adds the overlay now that overlays are allowed.
        seconds(60)
        assertEquals("You have used the screen for 2 min", overlays().single().text)
        overlays().single().performClick()
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun eachMissingPermissionOpensItsRequest() {
        val activity = launch().get()
        activity.click("Grant", 0)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        activity.click("Grant", 1)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowApp.nextStartedActivity.action)
        // Nothing handles the exemption request: the settings list opens.
        shadowApp.checkActivities(true)
        // checkActivities(true) makes starting an unresolvable intent fail, so only the
        // settings-list intent registered here can open.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings" } }
        )
        activity.click("Fix")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowApp.nextStartedActivity.action)
    }
}
