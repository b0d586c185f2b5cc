package com.mimevia.tools.ideagrowr.importexport.events

/**
 * Carries one FtpUploadStatus step.
 */
class FtpUploadStatusEvent(
    val status: FtpUploadStatus
)
