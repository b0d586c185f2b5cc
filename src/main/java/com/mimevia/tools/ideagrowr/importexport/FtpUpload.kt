/*
 * Builds an HTML presentation of either every idea or the one selected idea, then uploads the
 * resulting file to an FTP or SFTP server. Everything after the call runs in an IO coroutine, so
 * the function returns before any step finishes. The caller's success reference is written later,
 * from that background thread. Events follow a fixed sequence: the login result, then ZIP_SUCCESS
 * or ZIP_FAILED for the generated file, then a final SUCCESS or UPLOAD_FAILED decided by the value
 * held in success.
 */
package com.mimevia.tools.ideagrowr.importexport

import org.greenrobot.eventbus.EventBus
import com.activeandroid.Model
import com.mimevia.tools.ideagrowr.data.Idea
import com.mimevia.tools.ideagrowr.importexport.events.FtpUploadStatus
import com.mimevia.tools.ideagrowr.importexport.events.FtpUploadStatusEvent
import com.mimevia.tools.ideagrowr.util.NetworkUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Upload naar de gevraagde FTP server
 * @param sftp of SFTP verbinding gebruik moet worden
 * @param port het poortnummer
 * @param success een mutable referentie naar de boolean die gebruikt moet worden om te checken of de upload is geslaagd
 * @param all of alle ideas geupload moeten worden
 */
fun ImportExportActivity.ftpUpload(sftp : Boolean, port : Int, success : Ref.BooleanRef, all : Boolean) {
    // netwerkverkeer op de achtergrond
    CoroutineScope(Dispatchers.IO).launch {
        val connection = if(sftp)
                NetworkUtil.sftpVerifyConnection(etFtpServer.text.toString(), etFtpFolder.text.toString(), port, etFtpUsername.text.toString(), etFtpPassword.text.toString())
            else
                NetworkUtil.ftpVerifyConnection(etFtpServer.text.toString(), etFtpFolder.text.toString(), port, etFtpUsername.text.toString(), etFtpPassword.text.toString())
        // A failed login returns before any presentation file is built and leaves success
        // untouched.
        if(!connection) {
            EventBus.getDefault().post(FtpUploadStatusEvent(FtpUploadStatus.LOGIN_FAILED))
            return@launch
        }
        EventBus.getDefault().post(FtpUploadStatusEvent(FtpUploadStatus.LOGIN_SUCCESS))
        val presenter = IdeasPresenterHTML()
        var filePath = ""
        // The all flag chooses between a presentation of Idea.getAllIdeas() with "ideas" as its
        // last argument and one for the single idea whose id is in uploadSelectedIdeaId, with
        // "idea". Both calls pass the same 90.
        val ideaFile = if(all)
                presenter.makeIdeasPresentation(applicationContext, Idea.getAllIdeas(), 90, "ideas")
            else {
                val thisIdea = Model.load(Idea::class.java, uploadSelectedIdeaId)
                presenter.makeIdeaPresentation(applicationContext, thisIdea, 90, "idea")
            }
        // The upload is attempted only when the presentation file exists on disk. Its absolute
        // path is what the upload call receives.
        if(!ideaFile.exists())
            EventBus.getDefault().post(FtpUploadStatusEvent(FtpUploadStatus.ZIP_FAILED))
        else {
            EventBus.getDefault().post(FtpUploadStatusEvent(FtpUploadStatus.ZIP_SUCCESS))
            filePath = ideaFile.absolutePath
            if(sftp)
                // The upload result is stored in the caller's BooleanRef so it stays readable
                // after the coroutine ends. The final event below is chosen from that value.
                success.element = NetworkUtil.sftpUploadFile(etFtpServer.text.toString(), etFtpFolder.text.toString(), filePath, port, etFtpUsername.text.toString(), etFtpPassword.text.toString())
            else
                success.element = NetworkUtil.ftpUploadFile(etFtpServer.text.toString(), etFtpFolder.text.toString(), filePath, port, etFtpUsername.text.toString(), etFtpPassword.text.toString())
        }
        if(success.element)
            EventBus.getDefault().post(FtpUploadStatusEvent(FtpUploadStatus.SUCCESS))
        else
            EventBus.getDefault().post(FtpUploadStatusEvent(FtpUploadStatus.UPLOAD_FAILED))
    }
}
