/*
 * Extracts a zip archive, read from a content Uri, into a directory path. The constructor makes
 * sure the target directory exists. unzipFromUri walks the entries, skips any whose resolved path
 * falls outside that directory, creates directories for directory entries and streams file entries
 * through a buffer of the configured size. Errors are logged and stop the extraction.
 */
package com.mimevia.tools.ideagrowr.util

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * Entry names are appended directly to _location, so it needs a trailing separator; without one,
 * every entry resolves beside the directory and is skipped.
 */
class Decompress(private val _location: String, private val _unzipBufferSize: Int) {

    init {
        dirChecker("")
    }

    private fun dirChecker(dir: String) {
        val f = File(_location + dir)
        if(!f.isDirectory) {
            f.mkdirs()
        }
    }

    fun unzipFromUri(context: Context, uri: Uri) {
        try {
            val fin = context.contentResolver.openInputStream(uri)
            val zin = ZipInputStream(fin)
            val buffer = ByteArray(_unzipBufferSize)
            // The added separator stops a sibling path such as "out2" from passing the prefix test
            // for "out".
            val baseDir = File(_location).canonicalPath + File.separator
            var ze: ZipEntry? = null
            while ((zin.nextEntry).also { ze = it } != null) {
                // Skip entries that would end up outside the target location
                if (!File(_location + ze!!.name).canonicalPath.startsWith(baseDir)) {
                    continue
                }
                if(ze!!.isDirectory) {
                    dirChecker(ze!!.name)
                } else {
                    // The parent directories must already exist, normally from earlier directory
                    // entries. Otherwise opening the file throws and the catch ends the
                    // extraction.
                    val fout = FileOutputStream(_location + ze!!.name)
                    var count: Int
                    while ((zin.read(buffer)).also { count = it }  > 0) {
                        fout.write(buffer, 0, count);
                    }
                    zin.closeEntry();
                    fout.close();
                }
            }
            zin.close();
        } catch(e: Exception) {
            Log.e("Decompress", "unzip", e);
        }
    }
}
