package com.mimevia.tools.ideagrowr.importexport.events

/**
 * Carries one FtpDownloadZipStatus step.
 */
class FtpDownloadZipStatusEvent(
    val status: FtpDownloadZipStatus
)
