/*
 * Holds file helpers: one empties a folder tree, the other maps a media file path onto the app's
 * private "media" directory.
 */
package com.mimevia.tools.ideagrowr.util

import android.content.Context
import com.mimevia.tools.ideagrowr.App
import java.io.File

class FileUtils {

    companion object {

        /**
         * Children are deleted depth-first so each subdirectory is empty when its own delete runs;
         * parentDir itself is kept, and a null, missing or unlistable folder is left alone.
         */
        fun deleteAllInFolder(parentDir: File?) {

            if (parentDir == null || !parentDir.exists()) {
                return
            }

            val fileArray = parentDir.listFiles()
            if (fileArray != null) {
                for (f in fileArray) {
                    if (f.isDirectory) {
                        deleteAllInFolder(f)
                    }
                    f.delete()
                }
            }
        }

        /**
         * Only the file name is kept, so "/a/b/pic.jpg" maps to "<media dir>/pic.jpg"; blank input
         * returns an empty string.
         */
        fun getCurrentMediaFilePath(fullPath: String): String {

            if (fullPath.isBlank()) return ""

            val ctx = App.context
            val cacheFolderDir = ctx?.getDir("media", Context.MODE_PRIVATE)
            val cacheFolderPath = cacheFolderDir?.path

            val mediaFile = File(fullPath)
            return cacheFolderPath + File.separator + mediaFile.name
        }
    }
}
