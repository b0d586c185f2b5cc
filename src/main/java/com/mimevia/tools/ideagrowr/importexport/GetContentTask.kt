package com.mimevia.tools.ideagrowr.importexport

import android.net.Uri
import com.mimevia.tools.ideagrowr.util.Importer

/**
 * Imports the zip the user picked: unzips it into the cache folder and reads its JSON; the
 * progress and the collection reach the activity as ImportUpdateStatusEvents. Does nothing when
 * no file was picked.
 */
suspend fun getContentTask(uri: Uri?, activity: ImportExportActivity) {
    if (uri == null) return
    Importer.importFromUri(activity, uri, activity.cacheDir.toString() + ImportExportActivity.UNZIPPED_FOLDER_NAME)
}
