/*
 * Downloads the zip chosen in the activity's spinner from an FTP or SFTP server and hands it on
 * for import, reporting progress only through EventBus. The work runs in a coroutine on the IO
 * dispatcher, so the call returns at once and results arrive later as FtpDownloadZipStatusEvent
 * posts. The steps run in a fixed order: verify the login, post its outcome, download, check the
 * local file, then post the download outcome followed by an ImportIdeasFromDownloadedFileEvent
 * carrying that file.
 */
package com.mimevia.tools.ideagrowr.importexport

import org.greenrobot.eventbus.EventBus
import com.mimevia.tools.ideagrowr.importexport.events.FtpDownloadZipStatus
import com.mimevia.tools.ideagrowr.importexport.events.FtpDownloadZipStatusEvent
import com.mimevia.tools.ideagrowr.importexport.events.ImportIdeasFromDownloadedFileEvent
import com.mimevia.tools.ideagrowr.util.NetworkUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * FTP Haal een zipbestand op van de server
 * @param sftp of SFTP verbinding gebruik moet worden
 * @param port het poortnummer
 */
fun ImportExportActivity.ftpDownloadZip(sftp : Boolean, port : Int) {
    // netwerkverkeer op de achtergrond
    CoroutineScope(Dispatchers.IO).launch {
        // The sftp flag picks the protocol for both this check and the download below, so both
        // calls use the same variant with the same server, folder, port and login values.
        val connection = if(sftp)
                NetworkUtil.sftpVerifyConnection(etFtpServer.text.toString(), etFtpFolder.text.toString(), port, etFtpUsername.text.toString(), etFtpPassword.text.toString())
            else
                NetworkUtil.ftpVerifyConnection(etFtpServer.text.toString(), etFtpFolder.text.toString(), port, etFtpUsername.text.toString(), etFtpPassword.text.toString())
        // A failed check ends the coroutine before any download, so LOGIN_FAILED is the only event
        // posted on this path.
        if(!connection) {
            EventBus.getDefault().post(FtpDownloadZipStatusEvent(FtpDownloadZipStatus.LOGIN_FAILED))
            return@launch
        }
        EventBus.getDefault().post(FtpDownloadZipStatusEvent(FtpDownloadZipStatus.LOGIN_SUCCESS))
        val file = if(sftp)
                NetworkUtil.sftpDownloadFile(applicationContext, etFtpServer.text.toString(), etFtpFolder.text.toString(), spinFtpDownloadZipSelect.selectedItem.toString(), port, etFtpUsername.text.toString(), etFtpPassword.text.toString())
            else
                NetworkUtil.ftpDownloadFile(applicationContext, etFtpServer.text.toString(), etFtpFolder.text.toString(), spinFtpDownloadZipSelect.selectedItem.toString(), port, etFtpUsername.text.toString(), etFtpPassword.text.toString())
        // Success is judged by whether the returned file exists locally, not by a flag from the
        // download call.
        if(!file.exists()) {
            EventBus.getDefault().post(FtpDownloadZipStatusEvent(FtpDownloadZipStatus.DOWNLOAD_FAILED))
            return@launch
        }
        EventBus.getDefault().post(FtpDownloadZipStatusEvent(FtpDownloadZipStatus.DOWNLOAD_SUCCESS))
        // The import event is posted right after DOWNLOAD_SUCCESS and only when the file exists.
        EventBus.getDefault().post(ImportIdeasFromDownloadedFileEvent(file))
    }
}
