/*
 * Packs a list of file paths into one zip archive and posts integer progress events on the default
 * EventBus while it works. zip posts a starting value, then picks a reporting interval and a step
 * size from the file count. It copies each file into its own entry through one shared byte buffer,
 * and posts the advanced value at each interval. The multiExport flag chooses which event class
 * carries the value. Any exception is caught and printed, so the caller gets no error back.
 */
package com.mimevia.tools.ideagrowr.util

import com.mimevia.tools.ideagrowr.importexport.events.ExportIdeaEvent
import com.mimevia.tools.ideagrowr.importexport.events.ExportIdeasEvent
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.greenrobot.eventbus.EventBus

class Compress(private val _files: Array<String>, private val _zipFile: String) {

    companion object {
        private const val BUFFER = 4048
    }

    /**
     * Posts ExportIdeasEvent when multiExport is true and ExportIdeaEvent otherwise, both wrapping
     * the same integer.
     */
    private fun postProgress(multiExport: Boolean, exportProgress: Int) {
        if (multiExport)
            EventBus.getDefault().post(ExportIdeasEvent(exportProgress))
        else
            EventBus.getDefault().post(ExportIdeaEvent(exportProgress))
    }

    /**
     * The sum of exportProgress and recordsProgress is the starting value, and the steps are sized
     * from what remains up to 100.
     */
    fun zip(exportProgress: Int, recordsProgress: Int, multiExport: Boolean = true) {
        try {
            var fileIndex = 0
            var origin: BufferedInputStream? = null
            val dest = FileOutputStream(_zipFile)
            val out = ZipOutputStream(BufferedOutputStream(dest))
            val events = 10
            var progress = exportProgress + recordsProgress
            postProgress(multiExport, progress)
            val data = ByteArray(BUFFER)
            // Progress is reported once every `report` files, advancing by `factor` each time
            val factor: Int
            val report: Int
            // Integer division after the multiplication, so many files still advance. E.g. progress
            // 30 with 50 files: report 10, factor 70*10/50 = 14, posted at files 0,10,…,40, ending at 100.
            if (_files.size < events) {
                // With fewer than 10 files, every file reports. For example, starting at 40 with 4
                // files gives a factor of 60/4 = 15, posted four times, ending at 100.
                report = 1
                factor = (100 - progress) / _files.size
            } else if (_files.size < 100) {
                report = events
                factor = (100 - progress) * events / _files.size
            } else if (_files.size < (events * 100)) {
                // From 100 to 999 files, a post is made every 100 files.
                report = 100
                factor = (100 - progress) * report / _files.size
            } else if (_files.size < (events * 1000)) {
                report = 1000
                factor = (100 - progress) * report / _files.size
            } else {
                // At 10000 files or more, a post is made every 10000 files.
                report = (10 * 1000)
                factor = (100 - progress) * report / _files.size
            }

            for (file in _files) {
                val fi = FileInputStream(file)
                origin = BufferedInputStream(fi, BUFFER)

                // Only the part after the last '/' is kept, so the archive is flat and two paths
                // with the same file name give a duplicate entry, which ZipOutputStream rejects.
                val entryName = file.substring(file.lastIndexOf("/") + 1)
                // The file name must contain a '.', or substring(0, -1) throws and the catch ends
                // the whole archive.
                val name = entryName.substring(0, entryName.lastIndexOf('.'))
                val extension = entryName.substring(entryName.lastIndexOf('.') + 1)
                var entry = entryName
                // Only the entry name changes for .amr files. Their bytes are copied unchanged
                // under a .mp4 name.
                if (extension == "amr")
                    entry = "$name.mp4"

                val entryZip = ZipEntry(entry)
                out.putNextEntry(entryZip)
                var count: Int = 0
                while (true) {
                    count = origin.read(data, 0, BUFFER)
                    if (count == -1) break
                    out.write(data, 0, count)
                }
                origin.close()

                // The check uses the index before it is incremented, so the first file (index 0)
                // always triggers a post.
                if ((fileIndex++).rem(report) == 0) {
                    progress += factor
                    postProgress(multiExport, progress)
                }
            }
            // Closing writes the zip directory. It is reached only if every file was copied
            // without error.
            out.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
