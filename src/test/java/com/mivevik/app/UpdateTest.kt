/*
 * Checks the forced-update path: once launched, MainActivity compares its version with the
 * per-flavour minimum that portal serves and, when below it, finishes and starts
 * UpdateRequiredActivity. updateScreen waits for that finish, then builds the update screen from
 * the very intent MainActivity started.
 */
package com.mivevik.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val portal = PortalStandIn()

    private fun updateScreen(): UpdateRequiredActivity {
        val main = launch().get()
        idleUntil("update screen") { main.isFinishing }
        val next = shadowOf(main).nextStartedActivity
        assertEquals(UpdateRequiredActivity::class.java.name, next.component?.className)
        return Robolectric.buildActivity(UpdateRequiredActivity::class.java, next).setup().get()
    }

    @Test
    fun versionBelowMinimumIsSentToTheStore() {
        // With 1.0.0 below the 1.0.10 minimum, the message names the installed and latest
        // versions, and the button opens portal.storeUrl.
        portal.minVersion["player"] = "1.0.10"; portal.latestVersion = "1.2.0"
        val u = updateScreen()
        assertEquals("Version 1.0.0 is no longer supported. Please update to 1.2.0.", u.findViewById<TextView>(R.id.updateMessage).text)
        assertEquals("Latest version: 1.2.0", u.findViewById<TextView>(R.id.updateVersion).text)
        u.findViewById<View>(R.id.updateBtn).performClick()
        val store = shadowOf(u).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action); assertEquals(portal.storeUrl, store.dataString)
        @Suppress("DEPRECATION") u.onBackPressed()
        assertTrue(u.isFinishing)
    }

    @Test
    fun noStoreUrlShowsTheNoLinkText() {
        // An empty store URL hides the button and shows the no-link text instead.
        portal.minVersion["player"] = "2"; portal.storeUrl = ""
        val u = updateScreen()
        assertEquals(View.GONE, u.findViewById<View>(R.id.updateBtn).visibility)
        assertEquals(View.VISIBLE, u.findViewById<View>(R.id.updateNoLink).visibility)
    }

    @Test
    fun currentVersionStays() {
        val main = launch().get()
        idleUntil("version check") { portal.requestCount >= 2 }
        // About half a second of further looper runs gives a late update decision time to appear
        // before asserting that the activity stays open and starts nothing.
        repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertFalse(main.isFinishing); assertNull(shadowOf(main).nextStartedActivity)
    }
}
