/*
 * Unpacks an archive chosen by URI into a scratch folder, reads the JSON file inside it with Gson
 * and reports progress over EventBus. importFromUri clears the folder, unzips through Decompress,
 * parses a list of collections and keeps the first element. Each step posts an
 * ImportUpdateStatusEvent with a percentage, and loadStringFromFile supplies the file text as one
 * string.
 */
package com.mimevia.tools.ideagrowr.util

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mimevia.tools.ideagrowr.importexport.IdeasPresenterHTML
import com.mimevia.tools.ideagrowr.importexport.events.ImportUpdateStatusEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

class Importer {

	companion object {
		const val unzipBufferSize = 1024

		suspend fun importFromUri(context:Context, uri: Uri, unzipLocation:String) {
			var resultCollectionForJson: IdeasPresenterHTML.CollectionForJson? = null

			// Every progress event carries the result so far, which stays null until the final 100
			// event.
			EventBus.getDefault().post(ImportUpdateStatusEvent(0, resultCollectionForJson))

			withContext(Dispatchers.IO) {
				EventBus.getDefault().post(ImportUpdateStatusEvent(20, resultCollectionForJson))
				if(!File(unzipLocation).exists()) {
					File(unzipLocation).mkdir()
				}
				// Clearing old contents first keeps a file left by an earlier import from being
				// read as this import's JSON.
				FileUtils.deleteAllInFolder(File(unzipLocation))
				val decompressor = Decompress(unzipLocation, unzipBufferSize)
				EventBus.getDefault().post(ImportUpdateStatusEvent(30, resultCollectionForJson))

				decompressor.unzipFromUri(context, uri)
				EventBus.getDefault().post(ImportUpdateStatusEvent(40, resultCollectionForJson))

				// The path is joined by plain concatenation, so unzipLocation must already end
				// with whatever separator JSON_FILENAME needs.
				val importedJsonFile = File(unzipLocation + IdeasPresenterHTML.JSON_FILENAME)
				if(importedJsonFile.exists()) {
					try {
						val json = loadStringFromFile(importedJsonFile)
						EventBus.getDefault().post(ImportUpdateStatusEvent(50, resultCollectionForJson))

						val type = object : TypeToken<List<IdeasPresenterHTML.CollectionForJson>>() {}.type
						val collection = Gson().fromJson<List<IdeasPresenterHTML.CollectionForJson>>(json, type)
						EventBus.getDefault().post(ImportUpdateStatusEvent(95, resultCollectionForJson))

						// Only the first collection is kept; malformed, empty or empty-array JSON
						// fails here and leaves the result null.
						resultCollectionForJson = collection[0]
					} catch(e: Exception) {
						e.printStackTrace()
					}
				}
			}

			// Posted after leaving the IO context, whether or not the file existed or parsing
			// succeeded; listeners get null in the failing cases.
			EventBus.getDefault().post(ImportUpdateStatusEvent(100, resultCollectionForJson))
		}
		@Throws(IOException::class)
		fun loadStringFromFile(file: File): String {
			val inputStream: InputStream = FileInputStream(file)
			val inputStreamReader = InputStreamReader(inputStream)
			val bufferedReader = BufferedReader(inputStreamReader)
			var receiveString: String?
			var finished = false
			val stringBuilder = StringBuilder()
			// readLine drops line terminators and nothing adds them back, so a file with lines "a"
			// and "b" becomes "ab"; the bytes are decoded with the platform default charset.
			while (!finished) {
				receiveString = bufferedReader.readLine()

				finished = receiveString == null

				receiveString?.let {
					stringBuilder.append(it)
				}
			}
			bufferedReader.close()
			inputStream.close()
			return stringBuilder.toString()
		}
	}
}
