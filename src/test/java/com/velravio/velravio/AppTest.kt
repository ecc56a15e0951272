/*
 * Robolectric tests that drive MainActivity through its lifecycle with an ActivityController, and
 * MuzicaWidgetProvider through a real update broadcast. The activity tests check the audio wake
 * lock it keeps across pause and resume, and the WebViews it resumes. The widget tests write the
 * shared preferences the provider reads, broadcast an update and inspect the view inflated from
 * the resulting RemoteViews.
 */
package com.velravio.velravio

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock
import org.robolectric.util.ReflectionHelpers.getField
import java.time.Duration.ofSeconds

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so every test starts from a fresh activity already
     * taken through setup, which includes resume.
     */
    private val controller = buildActivity(MainActivity::class.java).setup()

    @Test
    fun resumeHoldsOneWakeLockUntilItsTimeout() {
        // The lock taken during setup's resume.
        val lock = getLatestWakeLock()
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK, getField<Int>(lock, "mFlags"))
        assertEquals("Velravio:WebViewAudio", shadowOf(lock).tag)
        assertFalse(shadowOf(lock).isReferenceCounted)
        controller.pause().resume()
        // Pausing and resuming while the lock is still held must reuse this object and not take a
        // new lock.
        assertSame(lock, getLatestWakeLock())
        assertEquals(1, shadowOf(lock).timesHeld)
        val looper = shadowOf(Looper.getMainLooper())
        // 15 × 60 − 1 = 899 s is one second short of the 15-minute timeout. Two more seconds reach
        // 901 s, so only the timeout can have released the lock.
        looper.idleFor(ofSeconds(15 * 60 - 1))
        assertTrue(lock.isHeld)
        looper.idleFor(ofSeconds(2))
        assertFalse(lock.isHeld)
        controller.pause().resume()
        // Once the old lock has expired, resuming takes a new lock object.
        assertTrue(getLatestWakeLock() !== lock && getLatestWakeLock().isHeld)
    }

    @Test
    fun pauseAndStopResumeNestedWebViews() {
        val activity = controller.get()
        // Each step gets fresh WebViews, so an onResume recorded during the pause step cannot
        // satisfy the stop step.
        for (step in listOf({ controller.pause() }, { controller.stop() })) {
            val views = List(2) { WebView(activity) }
            // The two WebViews are children of a FrameLayout, so the activity has to find them
            // inside the view tree.
            activity.setContentView(FrameLayout(activity).apply { views.forEach(::addView) })
            step()
            views.forEach { assertTrue(shadowOf(it).wasOnResumeCalled()) }
        }
    }

    @Test
    fun destroyReleasesTheWakeLock() {
        controller.pause().stop().destroy()
        assertFalse(getLatestWakeLock().isHeld)
    }
}

@RunWith(RobolectricTestRunner::class)
class MuzicaWidgetProviderTest {
    private val context = RuntimeEnvironment.getApplication()

    // Writes the widget data and updates a widget through the manifest's receiver.
    private fun widgetWith(vararg data: Pair<String, String>): View {
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        val id = manager.createWidget(MuzicaWidgetProvider::class.java, R.layout.muzica_widget)
        // clear() drops keys left by an earlier call in the same test. commit() writes
        // synchronously, so the data is stored before the broadcast.
        context.getSharedPreferences("home_widget", Context.MODE_PRIVATE).edit().clear()
            .apply { data.forEach { putString(it.first, it.second) } }.commit()
        // setPackage sends the broadcast to the app's own manifest receiver. Delivery runs on the
        // main looper, which is why the next line idles it.
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.packageName)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        shadowOf(Looper.getMainLooper()).idle()
        return manager.getViewFor(id)
    }

    private fun View.texts() = listOf(R.id.widget_title, R.id.widget_artist)
        .map { findViewById<TextView>(it)!!.text.toString() }
    /**
     * Gives the resource id the cover drawable was loaded from, so a bitmap loaded from a file
     * differs from the placeholder resource.
     */
    private fun View.cover() = shadowOf(findViewById<ImageView>(R.id.widget_cover)!!.drawable).createdFromResId

    @Test
    fun showsWhatPlays() {
        // The path is the placeholder's own PNG file, so the assertion passes only if the image is
        // loaded from the path.
        val cover = "src/main/res/drawable/widget_cover_placeholder.png"
        val view = widgetWith("title" to "Doina", "artist" to "Maria", "cover_path" to cover)
        assertEquals(listOf("Doina", "Maria"), view.texts())
        assertNotEquals(R.drawable.widget_cover_placeholder, view.cover())
    }

    @Test
    fun tapOpensTheApp() {
        val view = widgetWith()
        for (id in intArrayOf(R.id.widget_root, R.id.widget_play_icon, R.id.widget_cover)) {
            view.findViewById<View>(id)!!.performClick()
            // Takes the intent off the queue, so each pass checks only its own click.
            val intent = shadowOf(context).nextStartedActivity
            assertEquals(MainActivity::class.java.name, intent.component?.className)
            assertEquals("velravio://widget", intent.dataString)
        }
    }

    @Test
    fun placeholdersStandInForMissingData() {
        // With an empty title, both lines show the placeholder strings even though the artist is
        // "Maria". A path to a file that does not exist falls back to the placeholder cover.
        val view = widgetWith("title" to "", "artist" to "Maria", "cover_path" to "/gone.png")
        assertEquals(listOf(R.string.widget_empty_title, R.string.widget_empty_artist)
            .map(context::getString), view.texts())
        assertEquals(R.drawable.widget_cover_placeholder, view.cover())
        // A title with no artist key shows an empty artist line rather than the placeholder.
        assertEquals(listOf("Doina", ""), widgetWith("title" to "Doina").texts())
    }
}
