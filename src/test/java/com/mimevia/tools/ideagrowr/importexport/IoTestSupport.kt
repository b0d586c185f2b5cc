package com.mimevia.tools.ideagrowr.importexport

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import com.activeandroid.query.Delete
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import com.mimevia.tools.ideagrowr.AppTestSupport
import com.mimevia.tools.ideagrowr.data.Answer
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.data.IdeaQset
import com.mimevia.tools.ideagrowr.data.Qset
import com.mimevia.tools.ideagrowr.data.Question
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.util.Date

/** Helpers for the import/export tests: waiting for background work, sample ideas, a Downloads store. */
object IoTestSupport {

    /** The screens this test opened, in order; [closeScreens] takes them down when it ends. */
    private val screens = ArrayList<ActivityController<*>>()

    fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T {
        val c = Robolectric.buildActivity(cls, intent).setup()
        screens.add(c)
        AppTestSupport.idle()
        return c.get()
    }

    fun closeScreens() {
        screens.forEach { it.pause().stop().destroy() }
        screens.clear()
        AppTestSupport.release()
    }

    /** Runs main-looper work until [done] holds; background threads (IO, AsyncTask, servers) go on meanwhile. */
    fun waitFor(what: String, seconds: Int = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            AppTestSupport.idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** A media file in the app's media folder, as the note editor leaves one. */
    fun mediaFile(name: String, bytes: ByteArray): File {
        val file = File(AppTestSupport.app().getDir("media", Context.MODE_PRIVATE), name)
        file.writeBytes(bytes)
        return file
    }

    /**
     * Three ideas: "Garden" (starred, serious, with a text note, a picture note, an audio note recorded as .amr
     * and an answer to a question of an app set), "Bakery" (a text note) and "Zoo" (no notes).
     */
    fun makeIdeas(): List<Idea> {
        val garden = Idea("Garden", "Grow herbs on the roof", Date(1_600_000_000_000L), Date(1_600_000_500_000L), "star", 1)
        garden.save()
        Qset.addAllToIdea(garden)
        Answer(garden, "Ask the neighbours first", Date(1_600_000_100_000L), Date(1_600_000_200_000L)).save()
        val picture = mediaFile("roof.png", byteArrayOf(1, 2, 3, 4, 5))
        Answer(garden, null, Date(1_600_000_300_000L), Date(1_600_000_300_000L), "", "picture", "The roof",
            "", 0, picture.path, 5, 40, 30).save()
        val audio = mediaFile("memo.amr", byteArrayOf(9, 8, 7))
        Answer(garden, null, Date(1_600_000_400_000L), Date(1_600_000_400_000L), "", "audio", "Birds at dawn",
            audio.path, 3, "", 0, 0, 0).save()
        val question = Question.loadLabelled().first { it.qset.providedByApp }
        Answer(garden, question, "Everyone who cooks").save()
        val bakery = Idea("Bakery", "Bread at night")
        bakery.save()
        Qset.addAllToIdea(bakery)
        bakery.addAnswer("Sourdough only")
        val zoo = Idea("Zoo", "")
        zoo.save()
        Qset.addAllToIdea(zoo)
        return listOf(garden, bakery, zoo)
    }

    /** MediaStore's Downloads as the device keeps it: each inserted row becomes a file in the Downloads folder. */
    class DownloadsStore : ContentProvider() {
        private val names = HashMap<String, String>()
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val row = Uri.withAppendedPath(uri, (names.size + 1).toString())
            names[row.toString()] = values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
            return row
        }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val file = File(folder(), names[uri.toString()]!!)
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
        }
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 1
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

        companion object {
            fun folder(): File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
            /**
             * Also gives the app the providers a device starts with (AppTestSupport.startProviders).
             */
            fun install() {
                AppTestSupport.startProviders()
                Robolectric.setupContentProvider(DownloadsStore::class.java, MediaStore.AUTHORITY)
            }
        }
    }

    /** The app as freshly installed: no ideas, notes, answers or media. */
    fun freshApp() {
        Delete().from(Answer::class.java).execute<Answer>()
        Delete().from(IdeaQset::class.java).execute<IdeaQset>()
        Delete().from(Idea::class.java).execute<Idea>()
        AppTestSupport.app().getDir("media", Context.MODE_PRIVATE).listFiles()!!.forEach { it.delete() }
    }
}
