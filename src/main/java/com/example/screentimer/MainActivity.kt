/*
 * Reads saved settings, starts and binds the timer service, copies the service's flows into
 * Compose state and hands callbacks to MainNavigation. The "service_enabled" preference decides
 * whether onCreate starts and binds the service and whether onStart binds it again, and onStop
 * unbinds. Once connected, coroutines collect elapsed seconds and screen state into mutableState
 * fields, so the UI recomposes on each emission. Permission and battery checks rerun in onCreate,
 * onStart and onResume, which refreshes the flags after the user returns from a settings screen.
 */
package com.example.screentimer

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.example.screentimer.theme.ScreenTimerTheme
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private var screenTimerService: ScreenTimerService? = null
    /**
     * Each mutableStateOf field is read inside setContent, so assigning to it recomposes
     * MainNavigation.
     */
    private var elapsedSeconds by mutableStateOf(0)
    private var isScreenOn by mutableStateOf(false)
    private var isServiceRunning by mutableStateOf(false)
    /**
     * The default of 5 matches the fallback used when reading "alert_limit_minutes" in onCreate.
     */
    private var alertLimitMinutes by mutableStateOf(5)
    private var notificationPermissionGranted by mutableStateOf(false)
    private var drawOverlaysPermissionGranted by mutableStateOf(false)
    private var runAllTime by mutableStateOf(false)
    private var isBatteryOptimizationIgnored by mutableStateOf(false)
    
    /**
     * Set to true only inside onServiceConnected, which arrives asynchronously after bindService,
     * and cleared by cleanupBinding.
     */
    private var isBound by mutableStateOf(false)

    /**
     * Plain field, not UI state: it is true while a bindService call is outstanding, so
     * unbindService runs only when there is a binding to undo; unbinding an unregistered
     * connection throws IllegalArgumentException.
     */
    private var isBindRequested = false

    /**
     * Registered as a property initializer so the registration happens before the activity starts,
     * which the Activity Result API requires.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            notificationPermissionGranted = isGranted
        }
    private lateinit var sharedPreferences: SharedPreferences

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast assumes the service returns its LocalBinder, which only works when the
            // service runs in the same process.
            val svc = (service as ScreenTimerService.LocalBinder).getService()
            screenTimerService = svc
            isBound = true
            isServiceRunning = true 
            
            // Mirror the service's flows into the UI state
            serviceCollectorJob = lifecycleScope.launch {
                launch {
                    svc.elapsedSeconds.collectLatest {
                        elapsedSeconds = it
                    }
                }
                launch {
                    svc.isScreenOn().collectLatest {
                        isScreenOn = it
                    }
                }
            }
        }

        // The binding is still registered at this point, so isBindRequested stays true and onStop
        // still calls unbindService.
        override fun onServiceDisconnected(name: ComponentName?) {
            cleanupBinding()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        sharedPreferences = getSharedPreferences("screen_timer_prefs", MODE_PRIVATE)
        alertLimitMinutes = sharedPreferences.getInt("alert_limit_minutes", 5)
        val isServiceEnabled = sharedPreferences.getBoolean("service_enabled", false)
        runAllTime = sharedPreferences.getBoolean("run_all_time", false)
        
        checkNotificationPermission()
        checkDrawOverlaysPermission()
        checkBatteryOptimization()

        enableEdgeToEdge()
        
        // When enabled, the service is started before the UI is set up, but isServiceRunning stays
        // false until the connection callback fires.
        if (isServiceEnabled) {
            startAndBindService()
        }

        setContent {
            ScreenTimerTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    MainNavigation(
                        elapsedSeconds = elapsedSeconds,
                        isScreenOn = isScreenOn,
                        isServiceRunning = isServiceRunning,
                        alertLimitMinutes = alertLimitMinutes,
                        isNotificationPermissionGranted = notificationPermissionGranted,
                        isOverlayPermissionGranted = drawOverlaysPermissionGranted,
                        runAllTime = runAllTime,
                        isBatteryOptimizationIgnored = isBatteryOptimizationIgnored,
                        onToggleService = { enable -> toggleService(enable) },
                        onUpdateLimit = { limit -> updateAlertLimit(limit) },
                        onToggleRunAllTime = { enable -> toggleRunAllTime(enable) },
                        onRequestNotificationPermission = { requestNotificationPermission() },
                        onRequestOverlayPermission = { requestDrawOverlaysPermission() },
                        onRequestIgnoreBatteryOptimization = { requestIgnoreBatteryOptimization() }
                    )
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        checkNotificationPermission()
        checkDrawOverlaysPermission()
        checkBatteryOptimization()
        
        // The preference is re-read on every start because onStop unbinds, so returning to the
        // activity needs a fresh bind. This path binds only and does not start the service.
        val isServiceEnabled = sharedPreferences.getBoolean("service_enabled", false)
        if (isServiceEnabled && !isBound) {
            val intent = Intent(this, ScreenTimerService::class.java)
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            isBindRequested = true
        }
    }

    /**
     * Overlay and battery settings are changed in other activities, so the flags are refreshed
     * when control comes back here.
     */
    override fun onResume() {
        super.onResume()
        checkNotificationPermission()
        checkDrawOverlaysPermission()
        checkBatteryOptimization()
    }

    override fun onStop() {
        super.onStop()
        // Collectors are cancelled before unbinding so no further emissions write into state after
        // the activity is stopped.
        if (isBindRequested) {
            cleanupBinding()
            unbindService(serviceConnection)
            isBindRequested = false
        }
    }

    private fun checkNotificationPermission() {
        // Below API 33 notifications need no runtime permission, so the flag is set to true.
        notificationPermissionGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else true
    }

    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun checkDrawOverlaysPermission() {
        drawOverlaysPermissionGranted = Settings.canDrawOverlays(this)
    }

    /**
     * The settings screen returns no result, and the flag is updated by
     * checkDrawOverlaysPermission in onResume.
     */
    private fun requestDrawOverlaysPermission() {
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:$packageName")
        )
        startActivity(intent)
    }

    private fun checkBatteryOptimization() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        isBatteryOptimizationIgnored = pm.isIgnoringBatteryOptimizations(packageName)
    }

    private fun requestIgnoreBatteryOptimization() {
        val intent = Intent().apply {
            action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            data = Uri.parse("package:$packageName")
        }
        // The direct request can fail on devices that do not handle it. The generic settings
        // screen is tried next, and a failure there is only printed.
        try {
            startActivity(intent)
        } catch (e: Exception) {
            // Fall back to the general battery optimization settings screen
            try {
                startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    private fun startAndBindService() {
        val serviceIntent = Intent(this, ScreenTimerService::class.java)
        // Starting the service, not just binding it, lets it keep running after onStop unbinds.
        // With BIND_AUTO_CREATE alone its lifetime would end with the binding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
        isBindRequested = true
    }

    private fun toggleService(enable: Boolean) {
        // Saved first so that later onCreate and onStart calls see the choice even if binding
        // fails.
        sharedPreferences.edit().putBoolean("service_enabled", enable).apply()
        
        if (enable) {
            startAndBindService()
        } else {
            // The service has to be unbound as well as stopped, since stopService does not destroy
            // a service that is still bound.
            if (isBindRequested) {
                cleanupBinding()
                unbindService(serviceConnection)
                isBindRequested = false
            }
            stopService(Intent(this, ScreenTimerService::class.java))
            // The collectors are already cancelled, so the displayed values are reset here
            // directly.
            isServiceRunning = false
            elapsedSeconds = 0
        }
    }

    private fun updateAlertLimit(limit: Int) {
        sharedPreferences.edit().putInt("alert_limit_minutes", limit).apply()
        alertLimitMinutes = limit
        // The service is notified only while bound. The new limit itself is passed only through
        // the saved preference, because updateLimit takes no argument.
        if (isBound) screenTimerService?.updateLimit()
    }

    private fun toggleRunAllTime(enable: Boolean) {
        sharedPreferences.edit().putBoolean("run_all_time", enable).apply()
        runAllTime = enable
        // Unlike updateLimit, this call passes the new value to the service directly.
        if (isBound) screenTimerService?.updateRunAllTime(enable)
    }

    /**
     * Shared by onServiceDisconnected, onStop and toggleService. It clears local state only and
     * never calls unbindService itself.
     */
    private fun cleanupBinding() {
        serviceCollectorJob?.cancel()
        serviceCollectorJob = null
        screenTimerService = null
        isBound = false
    }

    /**
     * Stays null between bindings. Each onServiceConnected replaces it with the job that
     * cleanupBinding later cancels.
     */
    private var serviceCollectorJob: Job? = null
}
