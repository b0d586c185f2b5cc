package com.mimevia.tools.ideagrowr.importexport.events

/**
 * Steps of an FTP/SFTP upload, in the order they are posted.
 */
enum class FtpUploadStatus {
    TASK_STARTED,
    NO_BOOK_TO_UPLOAD,
    NO_INTERNET,
    LOGIN_FAILED,
    LOGIN_SUCCESS,
    ZIP_FAILED,
    ZIP_SUCCESS,
    UPLOAD_FAILED,
    SUCCESS,
}
