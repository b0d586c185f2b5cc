package com.mimevia.tools.ideagrowr

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.greenrobot.eventbus.EventBus
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helpers: the App that Robolectric created for this test, and reading a screen. */
object AppTestSupport {

    fun app(): App = RuntimeEnvironment.getApplication() as App

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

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
