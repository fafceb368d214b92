/*
 * Checks that each button on MainScreen calls only its own callback. It clicks them in screen
 * order, compares the recorded names, and then reads back the texts that contain "5".
 */
package com.example.screentimer.ui.main

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.screentimer.click
import com.example.screentimer.texts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun eachButtonCallsItsCallback() {
        val calls = mutableListOf<String>()
        val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        screen.setContent {
            MainScreen(
                45, false, false, 5, false, false, true, true,
                { calls += "refresh" }, { calls += "overlay" }, { calls += "accessibility" },
                { calls += "quick actions" }, { calls += "usage" }, { calls += "battery" }
            )
        }
        screen.click("Refresh")
        // Three "Grant" buttons are clicked here in screen order.
        for (index in 0..2) screen.click("Grant", index)
        screen.click("Fix")
        screen.click("Manage")
        // The expected order follows the clicks, so the third Grant is tied to "usage", Fix to
        // "battery" and Manage to "quick actions".
        assertEquals(listOf("refresh", "overlay", "accessibility", "usage", "battery", "quick actions"), calls)
        // Only the texts that contain "5" are kept; the expected ones come from the 45 and the 5
        // passed in above.
        assertEquals(listOf("45 min this session", "Quick actions: 5"), screen.texts().filter { "5" in it })
    }
}
