/*
 * Robolectric tests that run SplashActivity against a local MockWebServer and check its effects:
 * preferences written, dialogs shown and activities started. The splash helper queues two
 * responses, an HTML page and a JSON body, points the update.url property at the server, then
 * pumps the main looper until the activity finishes. Each test then reads the stored preferences,
 * the latest dialog or the started-activity queue from that finished activity.
 */
package com.lorbedex.smartphoneupgrader2017

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.view.WindowManager
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own server, which shutDown
     * closes afterwards.
     */
    private val server = MockWebServer()

    @After
    fun shutDown() = server.shutdown()

    /** Serves the update page, with the address of [json] between the markers when it is given, and
     *  runs the splash until it finishes. */
    private fun splash(json: String?): SplashActivity {
        // The JSON address sits between the markers; the null case has no markers at all.
        val page = if (json == null) "no update" else "[abc]${server.url("/info.json")}[xyz]"
        // MockWebServer serves queued responses in order, not by path, so the page must be queued
        // before the JSON.
        server.enqueue(MockResponse().setBody("<html><body>$page</body></html>"))
        server.enqueue(MockResponse().setBody(json ?: ""))
        System.setProperty("update.url", server.url("/").toString())
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Network work runs in real time while the paused main looper only runs posted tasks when
        // idled, so the loop sleeps and idles until finishing or ten seconds pass.
        val deadline = System.currentTimeMillis() + 10_000
        while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return activity
    }

    /**
     * Yields link, title and message in that order, with null for any key never written.
     */
    private fun stored(activity: SplashActivity) = PreferenceManager.getDefaultSharedPreferences(activity).let { pref ->
        listOf(R.string.update_link, R.string.update_title, R.string.update_message).map { pref.getString(activity.getString(it), null) }
    }

    private fun json(update: Boolean) =
        """{"update":$update,"update_title":"New","update_message":"Get it","update_cancelable":true,"update_link":"http://localhost/new.apk"}"""

    @Test
    fun storesUpdateInfoThenOpensMainThroughTheAd() {
        val activity = splash(json(false))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertNull(activity.supportActionBar)
        assertEquals(listOf("http://localhost/new.apk", "New", "Get it"), stored(activity))
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageWithoutMarkersOpensMainOnceThroughTheAd() {
        val activity = splash(null)
        // One more idle runs anything posted late, so a second start would be caught below.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(null, null, null), stored(activity))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // nextStartedActivity removes each start it returns, so a null here means MainActivity was
        // started only once.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun announcedUpdateIsOfferedByADialogWhoseButtonOpensTheLink() {
        val activity = splash(json(true))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("New", dialog.findViewById<TextView>(android.support.v7.appcompat.R.id.alertTitle)!!.text)
        assertEquals("Get it", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The click's work is posted, so the looper must run before the started intent can be
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("http://localhost/new.apk", opened.dataString)
    }
}
