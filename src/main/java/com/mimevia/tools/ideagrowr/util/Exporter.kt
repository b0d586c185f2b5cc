/*
 * Turns ideas into shareable exports: the file exports build an HTML presentation through
 * IdeasPresenterHTML on the IO dispatcher, copy it into the public Downloads folder, and return an
 * ACTION_SEND intent that attaches the file through a FileProvider URI. The text export instead
 * joins every idea's text into the body of a plain-text intent and makes no file. Progress
 * percentages and the exported file name are posted to the default EventBus while the work runs.
 * The suspend functions must be called from a coroutine, and the caller is responsible for
 * starting the returned intent.
 */
package com.mimevia.tools.ideagrowr.util

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.FileProvider
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.ideas.events.ExportIdeasFeedbackEvent
import com.mimevia.tools.ideagrowr.importexport.IdeasPresenterHTML
import com.mimevia.tools.ideagrowr.importexport.events.ExportIdeaEvent
import com.mimevia.tools.ideagrowr.importexport.events.ExportIdeaFeedbackEvent
import com.mimevia.tools.ideagrowr.importexport.events.ExportIdeasEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.FileInputStream

class Exporter {

    companion object {

        fun storeInDownloadsFolder(file: File, context: Context) {

            // Android 10+ writes through MediaStore, older versions copy straight into the folder
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Rows inserted into this collection on the external volume appear in the shared
                // Downloads folder.
                val downloadContentUri: Uri =
                    MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL)

                val values = ContentValues().apply {

                    put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
                    // A pending entry stays hidden from other apps until the bytes are written;
                    // the flag is cleared only after copyFileData returns, so an exception during
                    // the copy leaves the entry pending.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }

                // A null result from insert becomes an exception that propagates out of the export
                // function that called this one.
                val uri = context.contentResolver.insert(downloadContentUri, values)
                    ?: throw RuntimeException("MediaStore failed for some reason")

                copyFileData(uri, file, context)

                // Clearing first means the update touches only IS_PENDING, not the display name
                // set earlier.
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                context.contentResolver.update(uri, values, null, null)

            } else {
                val downloadFolder = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
                )
                val newFile = File(downloadFolder, file.name)
                // Kotlin's copyTo without overwrite throws if Downloads already holds a file with
                // this name.
                file.copyTo(newFile)

            }
        }


        /**
         * The outer use block closes the descriptor after the input stream has been fully copied
         * into it.
         */
        private fun copyFileData(uri: Uri, file: File, context: Context) {
            context.contentResolver.openFileDescriptor(uri, "w").use { descriptor ->
                FileInputStream(file).use { it.copyTo(ParcelFileDescriptor.AutoCloseOutputStream(descriptor)) }
            }
        }


        private fun createEmailIntentForZip(ctx: Context, fileUri: Uri, mailSubject: String): Intent {

            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.type = "text/html"

            // The eventual share target is unknown, so every activity that can take a text/html
            // send is granted access to the URI.
            val resInfoList = ctx.packageManager.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY)

            for (resolveInfo in resInfoList) {

                val packageName: String = resolveInfo.activityInfo.packageName
                ctx.grantUriPermission(packageName, fileUri, FLAG_GRANT_WRITE_URI_PERMISSION or FLAG_GRANT_READ_URI_PERMISSION)
            }

            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(""))
            // These flags pass the URI grant on to whichever activity receives the intent.
            emailIntent.addFlags(FLAG_GRANT_READ_URI_PERMISSION)
            emailIntent.addFlags(FLAG_GRANT_WRITE_URI_PERMISSION)
            emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject)

            return emailIntent
        }


        suspend fun exportAllIdeas(ctx: Context): Intent {

            Toast.makeText(ctx, ctx.resources.getString(R.string.toastCreatingZipFile), Toast.LENGTH_SHORT).show()

            // Assigned inside the IO block and read after it; getUriForFile either returns a URI
            // or throws, so once the block completes the value is set.
            var fileUri: Uri? = null

            withContext(Dispatchers.IO) {

                EventBus.getDefault().post(ExportIdeasEvent(0))

                val ideasHTML = IdeasPresenterHTML()
                val allIdeas = Idea.getAllIdeas()
                val file = ideasHTML.makeIdeasPresentation(ctx, allIdeas, 90, "ideas")

                // The authority must match a FileProvider declared by the app, and getUriForFile
                // throws if the file lies outside that provider's configured paths.
                val authority = ctx.packageName + ".fileprovider"
                fileUri = FileProvider.getUriForFile(ctx, authority, file)

                // If this copy throws, none of the completion or feedback events below are posted.
                storeInDownloadsFolder(file, ctx)
                EventBus.getDefault().post(ExportIdeasEvent(100))
                // The feedback event carries only the file name, not its path or URI.
                EventBus.getDefault().post(ExportIdeasFeedbackEvent(file.name))
                EventBus.getDefault().post(ExportIdeasEvent(100))
            }

            val mailTitle = ctx.getString(R.string.emailTitleAllIdeasWithZip)
            return createEmailIntentForZip(ctx, fileUri!!, mailTitle)
        }

        suspend fun exportAllIdeasText(ctx: Context): Intent {

            // This header is prepended once to the body, ahead of all idea texts.
            val coverText = "Idea Growr: \n\n============================\n"
            val sb = StringBuilder()
            EventBus.getDefault().post(ExportIdeasEvent(0))
            EventBus.getDefault().post(ExportIdeasEvent(10))

            withContext(Dispatchers.IO) {

                val allIdeas = Idea.getAllIdeas()
                EventBus.getDefault().post(ExportIdeasEvent(50))

                // Each idea's text is appended in the order getAllIdeas returns, with no separator
                // added here.
                allIdeas.forEach { idea ->
                    sb.append(MyMethods.getIdeaText(ctx, idea))
                }
                EventBus.getDefault().post(ExportIdeasEvent(100))
            }
            EventBus.getDefault().post(ExportIdeasEvent(100))

            // No attachment is added; the whole export travels in EXTRA_TEXT.
            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.type = "text/plain"
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.emailAllTitle))
            emailIntent.putExtra(Intent.EXTRA_TEXT, coverText + sb.toString())
            return emailIntent
        }


        suspend fun exportSingleIdea(ctx: Context, idea: Idea): Intent {

            Toast.makeText(ctx, ctx.resources.getString(R.string.toastCreatingZipFile), Toast.LENGTH_SHORT).show()

            var fileUri: Uri? = null

            withContext(Dispatchers.IO) {

                EventBus.getDefault().post(ExportIdeaEvent(0))

                val ideasHTML = IdeasPresenterHTML()

                val file = ideasHTML.makeIdeaPresentation(ctx, idea, 90, "idea")

                val authority = ctx.packageName + ".fileprovider"
                fileUri = FileProvider.getUriForFile(ctx, authority, file)

                storeInDownloadsFolder(file, ctx)
                EventBus.getDefault().post(ExportIdeaEvent(100))
                EventBus.getDefault().post(ExportIdeaFeedbackEvent(file.name))
                EventBus.getDefault().post(ExportIdeaEvent(100))
            }

            // The idea's name is appended to the subject, for example "<title> : My idea".
            val mailTitle = ctx.getString(R.string.emailTitleIdeaWithZip) + " : " + idea.name
            return createEmailIntentForZip(ctx, fileUri!!, mailTitle)
        }
    }
}
