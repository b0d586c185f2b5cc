package com.mimevia.tools.ideagrowr.util

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

/**
 * Resolves a content Uri to a filesystem path; each branch that cannot map the Uri returns null or
 * falls back to uri.path.
 */
object StorageAccess {

    /**
     * Returns null for a null Uri or an empty result, and reads only the first row. The cursor is
     * closed by use, and a result without the DATA column throws.
     */
    private fun getDataColumn(context: Context, uri: Uri?, selection: String?,
                              selectionArgs: Array<String>?): String? {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        if (uri == null) return null

        context.contentResolver.query(uri, projection, selection, selectionArgs, null).use { cursor ->
            if (cursor == null || !cursor.moveToFirst()) return null

            return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
        }
    }

    /**
     * Determine the file path from Uri
     * @param context the context for systems calls
     * @param uri Uri to get file path from
     * @return the file path from Uri
     */
    @JvmStatic
    @SuppressLint("NewApi")
    fun getPath(context: Context, uri: Uri): String? {
        // Handle Document Uris (file/content Uris of media ProviderContract)
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // Handle External Storage docs


            if (isExternalStorageDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                // The document id has the form "volume:relative/path", e.g. "primary:DCIM/a.jpg"
                // becomes "<external storage dir>/DCIM/a.jpg".
                val splitList = docId.split(":")

                // Non-primary volumes leave this chain and reach the generic query at the end.
                if ("primary".equals(splitList[0], ignoreCase = true))
                    return "${Environment.getExternalStorageDirectory()}/${splitList[1]}"

            // Handle downloads docs
            } else if (isDownloadsDocument(uri)) {
                val id = DocumentsContract.getDocumentId(uri)
                val downloadUri = Uri.parse("content://downloads/public_downloads")
                // Only a numeric id maps to a row there; any other id (e.g. "raw:/..." or
                // "msf:12") cannot be mapped, so null is returned.
                val downloadUriAppended = ContentUris.withAppendedId(downloadUri, id.toLongOrNull() ?: return null)

                return getDataColumn(context, downloadUriAppended, null, null)

            // Handle Media docs
            } else if (isMediaDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                val splitList = docId.split(":")
                var contentUri: Uri? = null

                // Any other type leaves contentUri null, so getDataColumn returns null.
                when (splitList[0]) {
                    "image" -> contentUri =  MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    "video" -> contentUri =  MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    "audio" -> contentUri =  MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                }

                // The part after ':' is the row _id, bound through the selection argument.
                return getDataColumn(context, contentUri, "_id=?", arrayOf(splitList[1]))
            }

        // Handle ContentProvider based Uris
        } else if ("content".equals(uri.scheme, ignoreCase = true)) {
            // For Google Photos the last path segment is returned as is, without a query.
            return if (isGooglePhotosUri(uri)) uri.lastPathSegment
                else getDataColumn(context, uri, null, null)

        // Handle File Uris
        } else if ("file".equals(uri.scheme, ignoreCase = true))
            return uri.path

        // Handle Other Uris
        val cursor = context.contentResolver.query(uri, null, null, null, null)

        // A null cursor, one without a _data column or one without rows falls back to uri.path.
        if (cursor != null && cursor.columnCount != 0 && cursor.getColumnIndex("_data") != -1 && cursor.moveToFirst()) {
            val path = cursor.getString(cursor.getColumnIndex("_data"))
            cursor.close()
            return path
        }
        cursor?.close()

        return uri.path
    }

    /**
     * @return Whether the Uri authority is DocumentProvider
     */
    private fun isExternalStorageDocument(uri: Uri): Boolean =
        "com.android.externalstorage.documents" == uri.authority

    /**
     * @return Whether the Uri authority is DocumentProvider
     */
    private fun isDownloadsDocument(uri: Uri): Boolean =
        "com.android.providers.downloads.documents" == uri.authority

    /**
     * @return Whether the Uri authority is DocumentProvider
     */
    private fun isMediaDocument(uri: Uri): Boolean =
        "com.android.providers.media.documents" == uri.authority

    /**
     * @return Whether the Uri authority is Google Photos
     */
    private fun isGooglePhotosUri(uri: Uri): Boolean =
        "com.google.android.apps.photos.content" == uri.authority

}
