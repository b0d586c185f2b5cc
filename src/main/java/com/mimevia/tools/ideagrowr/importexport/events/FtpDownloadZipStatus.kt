package com.mimevia.tools.ideagrowr.importexport.events

/**
 * Steps of downloading one zip from the FTP/SFTP server.
 */
enum class FtpDownloadZipStatus {
    TASK_STARTED,
    NO_INTERNET,
    LOGIN_FAILED,
    LOGIN_SUCCESS,
    DOWNLOAD_FAILED,
    DOWNLOAD_SUCCESS,
}
