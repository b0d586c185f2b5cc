package com.mimevia.tools.ideagrowr

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import com.squareup.picasso.PicassoProvider
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helpers: the App that Robolectric created for this test, and reading a screen. */
object AppTestSupport {

    fun app(): App = RuntimeEnvironment.getApplication() as App

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The state a device gives the app's process at start: the manifest's PicassoProvider is created
     * (Robolectric leaves that to the test), and FileProvider's static root cache, which still holds
     * an earlier test's data folders, is empty.
     */
    fun startProviders() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.mimevia.tools.ideagrowr.com.squareup.picasso")
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** EventBus is static across tests in one JVM: the App of a finished test must stop listening. */
    fun release() {
        val bus = EventBus.getDefault()
        if (bus.isRegistered(app())) bus.unregister(app())
    }

    /** The texts of the visible TextViews (buttons included) of an activity, top to bottom. */
    fun visibleTexts(activity: Activity): List<String> {
        val texts = ArrayList<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return texts
    }
}
