package com.mimevia.tools.ideagrowr.importexport.events

/**
 * Steps of loading the list of zips on the FTP/SFTP server.
 */
enum class FtpDownloadZipsListStatus {
    TASK_STARTED,
    NO_INTERNET,
    LOGIN_FAILED,
    LOGIN_SUCCESS,
    DOWNLOAD_FAILED,
    NO_ZIPS_FOUND,
    SUCCESS,
}
