/*
 * Fetches the list of zip files in the configured server folder over FTP or SFTP and passes it to
 * the activity. Like the download, it runs on the IO dispatcher and reports each stage as a
 * FtpDownloadZipsListStatusEvent: the login outcome first, then either NO_ZIPS_FOUND or SUCCESS.
 * The list itself does not travel through EventBus. It is handed to onFtpDownloadZipsLoaded on the
 * UI thread instead.
 */
package com.mimevia.tools.ideagrowr.importexport

import org.greenrobot.eventbus.EventBus
import com.mimevia.tools.ideagrowr.importexport.events.FtpDownloadZipsListStatus
import com.mimevia.tools.ideagrowr.importexport.events.FtpDownloadZipsListStatusEvent
import com.mimevia.tools.ideagrowr.util.NetworkUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * FTP Haal een lijst met ideaZips op, gelegen op de server
 * @param sftp of SFTP verbinding gebruik moet worden
 * @param port het poortnummer
 */
fun ImportExportActivity.ftpLoadZips(sftp : Boolean, port : Int) {
    // netwerkverkeer op de achtergrond
    CoroutineScope(Dispatchers.IO).launch {
        // The same sftp flag selects the protocol here and for the listing call below.
        val connection = if(sftp)
                NetworkUtil.sftpVerifyConnection(etFtpServer.text.toString(), etFtpFolder.text.toString(), port, etFtpUsername.text.toString(), etFtpPassword.text.toString())
            else
                NetworkUtil.ftpVerifyConnection(etFtpServer.text.toString(), etFtpFolder.text.toString(), port, etFtpUsername.text.toString(), etFtpPassword.text.toString())
        // Returning here skips the listing call entirely, so a bad login never leads to
        // NO_ZIPS_FOUND.
        if(!connection) {
            EventBus.getDefault().post(FtpDownloadZipsListStatusEvent(FtpDownloadZipsListStatus.LOGIN_FAILED))
            return@launch
        }
        EventBus.getDefault().post(FtpDownloadZipsListStatusEvent(FtpDownloadZipsListStatus.LOGIN_SUCCESS))
        val zips = if(sftp)
                NetworkUtil.sftpListZips(etFtpServer.text.toString(), etFtpFolder.text.toString(), port, etFtpUsername.text.toString(), etFtpPassword.text.toString())
            else
                NetworkUtil.ftpListZips(etFtpServer.text.toString(), etFtpFolder.text.toString(), port, etFtpUsername.text.toString(), etFtpPassword.text.toString())
        // An empty list ends the run with NO_ZIPS_FOUND, and onFtpDownloadZipsLoaded is not
        // called.
        if(zips.isEmpty()) {
            EventBus.getDefault().post(FtpDownloadZipsListStatusEvent(FtpDownloadZipsListStatus.NO_ZIPS_FOUND))
            return@launch
        }
        EventBus.getDefault().post(FtpDownloadZipsListStatusEvent(FtpDownloadZipsListStatus.SUCCESS))
        // The callback goes through runOnUiThread because this block runs on an IO thread. It is
        // only reached with a non-empty list and after SUCCESS has been posted.
        runOnUiThread{onFtpDownloadZipsLoaded(zips)}
    }
}
