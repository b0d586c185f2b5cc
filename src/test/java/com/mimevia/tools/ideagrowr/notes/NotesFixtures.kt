package com.mimevia.tools.ideagrowr.notes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.mimevia.tools.ideagrowr.AppTestSupport
import com.mimevia.tools.ideagrowr.data.Answer
import com.mimevia.tools.ideagrowr.data.Idea
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.FileInputStream
import java.time.Duration
import java.util.Date

/** Ideas, notes and media made for the notes tests, and the screens they open. */
object NotesFixtures {
    private val started = ArrayList<ActivityController<*>>()
    private const val DAY = 24 * 3600 * 1000L

    /**
     * Spinners report a selection only when it changes, as on a device. The manifest's content
     * providers are created as the system would at start (Robolectric leaves that to the test).
     */
    fun setUp() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        AppTestSupport.startProviders()
        val files = app().packageManager.resolveContentProvider("com.mimevia.tools.ideagrowr.fileprovider", PackageManager.GET_META_DATA)!!
        Robolectric.buildContentProvider(FileProvider::class.java).create(files)
    }

    fun app() = AppTestSupport.app()

    /** An idea last changed [daysAgo] days ago. */
    fun idea(name: String, daysAgo: Int = 0): Idea {
        val date = Date(System.currentTimeMillis() - daysAgo * DAY)
        return Idea(name, "About $name", date, date, "", 0).also { it.save() }
    }

    /** A standalone note created [daysAgo] days ago and changed [changedDaysAgo] days ago. */
    fun note(idea: Idea, text: String, daysAgo: Int, changedDaysAgo: Int = daysAgo): Answer {
        val now = System.currentTimeMillis()
        return Answer(idea, text, Date(now - daysAgo * DAY), Date(now - changedDaysAgo * DAY)).also { it.save() }
    }

    /** A note with media as the editor saves it (files in the media folder). */
    fun mediaNote(idea: Idea, text: String, daysAgo: Int, picture: Int = 0, audioMs: Int = 0): Answer {
        val answer = note(idea, text, daysAgo)
        if (audioMs > 0) {
            answer.filename = writeAmr(File(mediaDir(), "audio_${answer.id}.amr"), audioMs).path
            answer.type = "audio"
        }
        if (picture > 0) {
            answer.pictureFilename = writePng(File(mediaDir(), "picture_${answer.id}.png"), picture, picture * 3 / 4).path
            answer.width = picture
            answer.height = picture * 3 / 4
            answer.type = if (audioMs > 0) "picture audio" else "picture"
        }
        answer.save()
        return answer
    }

    /** A real PNG of the given size, as a camera or gallery app would leave it. */
    fun writePng(file: File, width: Int, height: Int): File {
        file.parentFile?.mkdirs()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val random = java.util.Random(width * 31L + height)
        bitmap.setPixels(IntArray(width * height) { Color.rgb(random.nextInt(256), 160, 90) }, 0, width, 0, 0, width, height)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** A real AMR-NB file ("#!AMR\n" and 20 ms frames of mode 12.2k), as the microphone would record. */
    fun writeAmr(file: File, durationMs: Int): File {
        file.parentFile?.mkdirs()
        val frame = ByteArray(32).also { it[0] = 0x3C }
        file.outputStream().use { out ->
            out.write("#!AMR\n".toByteArray())
            repeat(durationMs / 20) { out.write(frame) }
        }
        return file
    }

    /** The shadow retriever reads an AMR file's length from its frames; players play [paths] for [ms]. */
    fun audioKnown(ms: Int, vararg paths: String) {
        DataSource.setFileDescriptorTransform { fd, _ -> "amr:" + (FileInputStream(fd).readBytes().size - 6) / 32 * 20 }
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("amr:$ms"),
            MediaMetadataRetriever.METADATA_KEY_DURATION, ms.toString())
        for (path in paths) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(ms, 0))
    }

    /** The players the app creates from now on, with their shadows. */
    fun players(): List<ShadowMediaPlayer> {
        val list = ArrayList<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> list.add(shadow) }
        return list
    }

    fun intent(type: Class<*>, vararg extras: Pair<String, Any>): Intent {
        val intent = Intent(app(), type)
        for ((key, value) in extras) if (value is Long) intent.putExtra(key, value) else intent.putExtra(key, value.toString())
        return intent
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent): T {
        val controller = Robolectric.buildActivity(type, intent).setup()
        started.add(controller)
        idle()
        return controller.get()
    }

    fun controller(activity: Activity): ActivityController<*> = started.first { it.get() === activity }

    /** The screen [from] started last (the one on top). */
    fun next(from: Activity): Intent = shadowOf(from).nextStartedActivity

    /** Starts the activity that [from] started last, as the system would. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val next = next(from)
        assertEquals(type.name, next.component?.className)
        return start(type, next)
    }

    fun click(screen: Activity, id: Int) {
        screen.findViewById<View>(id).performClick()
        idle()
    }

    fun shown(screen: Activity, id: Int) = screen.findViewById<View>(id).visibility

    /** Answers the latest question dialog (androidx AlertDialog) with [button]. */
    fun answer(button: Int) {
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(button).performClick()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Waits for a worker thread (Picasso, a Filter), then runs what it posted to the main thread. */
    fun waitFor(done: () -> Boolean) {
        repeat(300) {
            idleFor(20)
            if (done()) return
            Thread.sleep(20)
        }
    }

    /** The texts of a RecyclerView's chips, laid out as on a phone screen. */
    fun chips(rv: RecyclerView): List<String> {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, rv.measuredHeight)
        return (0 until rv.childCount).map { (rv.getChildAt(it) as TextView).text.toString() }
    }

    fun mediaDir(): File = app().getDir("media", Context.MODE_PRIVATE)

    /** Ends the screens of a test (EventBus outlives it). */
    fun release() {
        for (controller in started.reversed()) {
            val state = (controller.get() as LifecycleOwner).lifecycle.currentState
            if (state == Lifecycle.State.RESUMED) controller.pause()
            if (state.isAtLeast(Lifecycle.State.STARTED)) controller.stop()
            if (state != Lifecycle.State.DESTROYED) controller.destroy()
        }
        started.clear()
        AppTestSupport.release()
        System.clearProperty("robolectric.useRealSpinnerSelection")
    }
}
