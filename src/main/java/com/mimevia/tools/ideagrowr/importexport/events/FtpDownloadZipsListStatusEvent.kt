package com.mimevia.tools.ideagrowr.importexport.events

/**
 * Carries one FtpDownloadZipsListStatus step.
 */
class FtpDownloadZipsListStatusEvent(
    val status: FtpDownloadZipsListStatus
)
