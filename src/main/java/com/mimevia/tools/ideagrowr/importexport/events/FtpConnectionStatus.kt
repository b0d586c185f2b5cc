package com.mimevia.tools.ideagrowr.importexport.events

import com.mimevia.tools.ideagrowr.R

/**
 * Outcome of an FTP/SFTP connection check; stringId is the toast text, 0 (RESET) shows no toast.
 */
enum class FtpConnectionStatus(val stringId: Int) {
    RESET(0),
    OK(R.string.success),
    FAIL_NO_INTERNET(R.string.no_internet),
    FAIL_CONNECT_AND_LOGIN(R.string.could_not_log_in),
    FAIL_CREDENTIALS(R.string.ftp_fail_credentials),
    FAIL_CONNECT_ADDRESS_AND_PORT(R.string.ftp_fail_connect_address_and_port),
    FAIL_FOLDER(R.string.ftp_fail_folder),
    FAIL_GENERAL(R.string.ftp_fail_general),
}
