package com.mimevia.tools.ideagrowr.importexport.events

/**
 * Carries one FtpConnectionStatus step.
 */
class FtpConnectionStatusEvent(
    val status: FtpConnectionStatus
)
