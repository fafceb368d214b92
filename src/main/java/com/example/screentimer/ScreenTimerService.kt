/*
 * Counts the seconds the screen is on and raises a notification, plus an overlay when allowed,
 * each time the count reaches a multiple of the stored limit. The count and the screen state are
 * exposed as StateFlows to in-process clients bound through LocalBinder. onCreate loads the
 * settings, takes the current screen state, registers the on/off receiver and starts a
 * once-a-second tick on the main looper. The receiver and the tick both run on the main thread and
 * share the flows and flags. Callers change settings by saving them first and then calling
 * updateLimit, or by passing the new flag to updateRunAllTime.
 */
package com.example.screentimer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import android.widget.TextView
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Counts how long the screen stays on and alerts when the saved limit is reached. */
class ScreenTimerService : Service() {

    /**
     * Hands back the service object itself, so a bound client in the same process calls its
     * methods directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): ScreenTimerService = this@ScreenTimerService
    }

    /**
     * Posting to the main looper keeps the tick on the same thread as the receiver's onReceive, so
     * both touch the counters in turn.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val prefs by lazy { getSharedPreferences("screen_timer_prefs", MODE_PRIVATE) }
    private val seconds = MutableStateFlow(0)
    private val screenOn = MutableStateFlow(false)
    private var limitMinutes = 5
    private var runAllTime = false
    private var overlay: TextView? = null
    private val notificationManager by lazy { getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }
    private val windowManager by lazy { getSystemService(Context.WINDOW_SERVICE) as WindowManager }

    val elapsedSeconds: StateFlow<Int> = seconds

    fun isScreenOn(): StateFlow<Boolean> = screenOn

    /**
     * Reads the saved value instead of taking one, so the preference must be written before this
     * is called; the new limit applies at the next tick's check.
     */
    fun updateLimit() {
        limitMinutes = prefs.getInt("alert_limit_minutes", 5)
    }

    fun updateRunAllTime(enable: Boolean) {
        runAllTime = enable
    }

    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The filter registers only the on and off actions, so any action other than screen-on
            // means the screen is off.
            screenOn.value = intent.action == Intent.ACTION_SCREEN_ON
            // Unless it runs all the time, a new session starts when the screen comes on.
            if (!screenOn.value && !runAllTime) seconds.value = 0
        }
    }

    /**
     * Uptime at which the next tick is due, moved on by exactly one second each run.
     */
    private var nextTick = 0L
    private val tick = object : Runnable {
        override fun run() {
            if (screenOn.value || runAllTime) {
                seconds.value += 1
                // The alert fires at every multiple of the limit; for example, with a limit of 5
                // minutes it fires at 300 seconds as alert(5) and again at 600 as alert(10).
                if (seconds.value % (limitMinutes * 60) == 0) alert(seconds.value / 60)
            }
            // Stepping from the planned time instead of the current one keeps the ticks a second
            // apart, so a late run does not push every later tick back.
            nextTick += 1000
            handler.postAtTime(this, nextTick)
        }
    }

    override fun onCreate() {
        super.onCreate()
        updateLimit()
        runAllTime = prefs.getBoolean("run_all_time", false)
        // No broadcast reports the state the screen is already in, so the starting value comes
        // from isInteractive.
        screenOn.value = (getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
        val filter = IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_SCREEN_OFF) }
        registerReceiver(screenReceiver, filter)
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
        )
        nextTick = SystemClock.uptimeMillis() + 1000
        handler.postAtTime(tick, nextTick)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs as a foreground service with an ongoing notification; START_STICKY asks the system
        // to recreate the service if it is killed, and onCreate then starts the count again from
        // zero.
        startForeground(ONGOING_ID, notification("Counting screen time").setOngoing(true).build())
        return START_STICKY
    }

    /**
     * Each bind gets a new binder, but every one of them returns the same service.
     */
    override fun onBind(intent: Intent): IBinder = LocalBinder()

    override fun onDestroy() {
        // Removing pending ticks first means no further alert can add an overlay after it has been
        // torn down.
        handler.removeCallbacks(tick)
        unregisterReceiver(screenReceiver)
        removeOverlay()
        super.onDestroy()
    }

    private fun notification(text: String) = Notification.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.app_logo)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(text)

    /**
     * Every alert uses the same notification ID, so a new alert replaces the last one. Any earlier
     * overlay is removed before a new one is added, so at most one overlay is shown, and tapping
     * it removes it.
     */
    private fun alert(minutes: Int) {
        val text = "You have used the screen for $minutes min"
        notificationManager.notify(ALERT_ID, notification(text).build())
        if (!Settings.canDrawOverlays(this)) return
        removeOverlay()
        overlay = TextView(this).apply {
            this.text = text
            setTextColor(Color.WHITE)
            setBackgroundColor(0xFF3F51B5.toInt())
            setPadding(48, 48, 48, 48)
            setOnClickListener { removeOverlay() }
        }
        // The window wraps its text and is not focusable, so key input keeps going to whatever is
        // underneath.
        windowManager.addView(
            overlay,
            LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_APPLICATION_OVERLAY,
                LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
            )
        )
    }

    /**
     * When no overlay is shown, this only clears the field, so alert and onDestroy can call it
     * without checking first.
     */
    private fun removeOverlay() {
        overlay?.let { windowManager.removeView(it) }
        overlay = null
    }

    private companion object {
        const val CHANNEL_ID = "screen_timer"
        const val ONGOING_ID = 1
        const val ALERT_ID = 2
    }
}
