/*
 * Moves zip archives between the app and a remote server, either over plain FTP through Apache
 * Commons Net or over SFTP through JSch, and also checks whether the device has a network. Each
 * public FTP method builds its own FTPClient and closes it in a finally block, logout first and
 * then disconnect. Most of them go through setupFtpClient to connect, log in, change folder and
 * switch to binary mode. The SFTP methods get a session, channel and ChannelSftp bundle from
 * setupSftpServer and disconnect all three themselves. Failures are logged, and the setup and
 * verify paths also post FtpConnectionStatusEvent values on the default EventBus, starting with
 * RESET so listeners clear an earlier status.
 */
package com.mimevia.tools.ideagrowr.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log
import com.jcraft.jsch.Channel
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.Session
import com.jcraft.jsch.SftpException
import com.mimevia.tools.ideagrowr.importexport.events.FtpConnectionStatus
import com.mimevia.tools.ideagrowr.importexport.events.FtpConnectionStatusEvent
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Properties
import org.apache.commons.net.MalformedServerReplyException
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPFile
import org.apache.commons.net.ftp.FTPReply
import org.greenrobot.eventbus.EventBus

class NetworkUtil {

    companion object {

        /**
         * Returns the names of the entries in folder whose names end in .zip in any letter case,
         * in the order the server lists them; every entry is also logged with its size and
         * timestamp. On an IOException the names collected so far are returned, so an empty list
         * can mean either no zips or a failed connection.
         */
        fun ftpListZips(server: String, folder: String, port: Int, user: String, password: String): List<String> {
            Log.v("NetworkUtil", "list zips")
            val zipList: MutableList<String> = ArrayList()
            val client = FTPClient()
            Log.v("NetworkUtil", "client created")

            try {
                client.connect(server, port)
                client.login(user, password)
                client.enterLocalPassiveMode()
                client.changeWorkingDirectory(folder)
                // binary file type
                client.setFileType(FTP.BINARY_FILE_TYPE)

                Log.v("NetworkUtil", "client setup done")

                // listFiles reads the current working directory; changeWorkingDirectory reports a
                // rejected folder by its return value rather than by throwing, so after a
                // rejection this lists the login directory.
                val ftpFiles: Array<FTPFile> = client.listFiles()
                Log.v("NetworkUtil", "nr files: " + ftpFiles.size)
                // Only the log line below uses this pattern; the returned list holds bare file
                // names.
                val formater = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

                for (file: FTPFile in ftpFiles) {
                    val details = StringBuffer()
                    val name = file.name
                    // The brackets mark directories only in the log text, as [name]; they never
                    // reach the returned list.
                    if (file.isDirectory) {
                        details.append("[")
                        details.append(name)
                        details.append("]")
                    } else {
                        details.append(name)
                    }
                    details.append("\t\t")
                    details.append(file.size)
                    details.append("\t\t")
                    details.append(formater.format(file.timestamp.time))
                    Log.v("NetworkUtil", "details: " + details.toString())

                    val filename = file.name
                    if (filename.endsWith(".zip", ignoreCase = true)) {
                        zipList.add(file.name)
                    }
                }
            } catch (e: IOException) {
                Log.v("NetworkUtil", "error: $e")
                e.printStackTrace()
            } finally {
                try {
                    if (client.isConnected) {
                        Log.v("NetworkUtil", "disconnecting ftp")
                        client.logout()
                        client.disconnect()
                    }
                } catch (e: IOException) {
                    Log.v("NetworkUtil", "error: $e")
                }
            }
            return zipList
        }

        /**
         * Downloads filename from folder into the app cache directory and returns that local File.
         * The local name puts a millisecond timestamp in the pattern yyyy-MM-dd_HH-mm-ss-SSS, then
         * an underscore, in front of filename, so repeated downloads of the same remote file get
         * separate local files. On a failed transfer or an IOException the local file is deleted,
         * but the same File object is still returned, so a caller can tell failure only by
         * checking whether it exists.
         */
        fun ftpDownloadFile(context: Context, server: String, folder: String, filename: String,
                            port: Int, user: String, password: String) : File {
            // local file to download into
            val file: File = File(context?.getCacheDir(),
                SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.getDefault()).format(Date()) + "_" + filename)
            // setup ftp client
            val client = FTPClient()

            try {
                // A false result means setupFtpClient has already posted a failure event; in that
                // case no local file is created.
                if (setupFtpClient(client, server, port, folder, user, password)) {

                    if (!file.exists()) {
                        file.createNewFile()
                    }

                    // use closes the buffered stream, and so flushes it, before the result is
                    // checked and a failed file is deleted.
                    val success = BufferedOutputStream(FileOutputStream(file)).use { out -> client.retrieveFile(filename, out) }

                    if (!success) {
                        Log.v("NetworkUtil", "download failed")
                        file.delete()
                    } else {
                        Log.v("NetworkUtil", "download success")
                    }
                }
            } catch (e: IOException) {
                Log.v("NetworkUtil", "error: $e")
                e.printStackTrace()
                file.delete()
            } finally {
                try {
                    if (client.isConnected) {
                        client.logout()
                        client.disconnect()
                    }
                } catch (e: IOException) {
                    Log.v("NetworkUtil", "error: $e")
                }
            }
            return file
        }

        /**
         * Uploads the local file at filePath into folder under its own file name and returns true
         * only when storeFile reports success. A failed setup returns false at once, though the
         * finally block still logs out and disconnects. An IOException during that cleanup also
         * makes the result false, even after a successful upload, because the return inside
         * finally replaces the normal return.
         */
        fun ftpUploadFile(server: String, folder: String, filePath: String, port: Int, user: String, password: String): Boolean {
            Log.v("NetworkUtil", "Test testFTP")
            // setup ftp client
            val client = FTPClient()
            var success = false

            try {
                if (!setupFtpClient(client, server, port, folder, user, password)) return false

                // Read to upload file
                val file = File(filePath)
                val inputStream: InputStream = FileInputStream(file)

                Log.v("NetworkUtil", "Uploading file..")
                // The remote name is the last path segment, e.g. filePath /x/y/a.zip is stored as
                // a.zip in the working directory chosen by setup.
                success = client.storeFile(file.name, inputStream)
                inputStream.close()

                if (success) {
                    Log.v("NetworkUtil", "upload success")
                } else {
                    Log.v("NetworkUtil", "upload failed")
                }
            } catch (e: IOException) {
                Log.v("NetworkUtil", "error: $e")
                e.printStackTrace()
            } finally {
                try {
                    if (client.isConnected) {
                        client.logout()
                        client.disconnect()
                    }
                } catch (e: IOException) {
                    Log.v("NetworkUtil", "error: $e" )
                    return false
                }
            }
            return success
        }

        /**
         * Runs the same connect, login and folder steps as a transfer and returns whether they all
         * passed, without moving any file. RESET is posted first. setupFtpClient posts the
         * specific failure for refused credentials or a missing folder, and an IOException, such
         * as an unreachable host, becomes FAIL_CONNECT_ADDRESS_AND_PORT. No event is posted on
         * success.
         */
        fun ftpVerifyConnection(server: String, folder: String, port: Int, user: String, password: String) : Boolean{
            // force reset status
            EventBus.getDefault().post(FtpConnectionStatusEvent(FtpConnectionStatus.RESET))

            // setup ftp client
            val ftpClient = FTPClient()
            var success = false
            try {
               // setupFtpClient posts its own events for credential and folder failures, so a
               // false return here needs no further event.
               success = setupFtpClient(ftpClient, server, port, folder, user, password)
            } catch (e: IOException) {
                EventBus.getDefault().post(FtpConnectionStatusEvent(FtpConnectionStatus.FAIL_CONNECT_ADDRESS_AND_PORT))
                Log.v("NetworkUtil", "error: $e")
            } finally {
                try {
                    if (ftpClient.isConnected) {
                        ftpClient.logout()
                        ftpClient.disconnect()
                    }
                } catch (e: IOException) {
                    Log.v("NetworkUtil", "ftpVerify error: $e" )
                }
            }
            return success
        }

        /**
         * Connects, logs in, enters passive mode, changes into folder and selects binary mode,
         * posting a status event and returning false at the first check that fails. Reply 530
         * (NOT_LOGGED_IN) after connect or after login means refused credentials. Reply 550
         * (FILE_UNAVAILABLE) after the directory change means a missing folder. A login refused
         * with any other code still goes through the folder and binary steps and then returns the
         * false login result. IOExceptions are not caught and reach the caller.
         */
        private fun setupFtpClient(ftpClient: FTPClient, server: String, port: Int, folder: String, user: String, password: String) : Boolean {
            // setup ftp
            ftpClient.connect(server, port)
            if (ftpClient.replyCode == FTPReply.NOT_LOGGED_IN) {
                EventBus.getDefault().post(FtpConnectionStatusEvent(FtpConnectionStatus.FAIL_CREDENTIALS))
                return false
            }
            var success = ftpClient.login(user, password)
            if (ftpClient.replyCode == FTPReply.NOT_LOGGED_IN) {
                EventBus.getDefault().post(FtpConnectionStatusEvent(FtpConnectionStatus.FAIL_CREDENTIALS))
                return false
            }
            ftpClient.enterLocalPassiveMode()
            try {
                ftpClient.changeWorkingDirectory(folder)
                if (ftpClient.replyCode == FTPReply.FILE_UNAVAILABLE) {
                    EventBus.getDefault().post(FtpConnectionStatusEvent(FtpConnectionStatus.FAIL_FOLDER))
                    return false
                }
            } catch (e : MalformedServerReplyException) {
                EventBus.getDefault().post(FtpConnectionStatusEvent(FtpConnectionStatus.FAIL_FOLDER))
                return false
            }
            // binary file type
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE)

            return success
        }

        /**
         * Lists the zip names in the SFTP folder, skipping hidden names that start with a dot. An
         * exception of any kind is logged and returns the names gathered so far, which is an empty
         * list when it happens before or during ls.
         */
        fun sftpListZips(server: String, folder: String, port: Int, user: String, password: String) : List<String>{
            val zipList: MutableList<String> = ArrayList()

            try {
                val (session: Session, channel: Channel, sftp: ChannelSftp) = setupSftpServer(user, server, port, password, folder)

                // list files
                val folderPath: String
                // setupSftpServer has already changed into folder, so for a relative or blank
                // folder the current remote directory is its absolute form; for example, folder
                // backups under home /home/u resolves to /home/u/backups. An absolute folder is
                // used as given.
                if (!folder.startsWith("/")) {
                    folderPath = sftp.pwd()
                } else {
                    folderPath = folder
                }
                val files = sftp.ls(folderPath)
                for (entry in files) {
                    if (!entry.filename.startsWith(".") && entry.filename.endsWith(".zip", ignoreCase = true)) {
                        zipList.add(entry.filename)
                        Log.v("NetworkUtil", "sftp - zips add: " + entry.filename)
                    }
                }

                Log.v("NetworkUtil", "sftp - zips size: " + zipList.size)

                sftp.disconnect()
                channel.disconnect()
                session.disconnect()
            } catch (e: Exception) {
                Log.v("NetworkUtil", "sftp error: $e")
                e.printStackTrace()
            }

            return zipList
        }

        /**
         * @return Session, Channel, ChannelSftp
         */
        private fun setupSftpServer(user: String, host: String, port: Int,
                    pass: String, remoteDestinationPath: String) : SftpSetup {
            // Opens a password-authenticated session with a 10000 ms timeout, then opens and
            // connects an sftp channel, then changes into remoteDestinationPath unless it is
            // blank. JSchException from the session or channel and SftpException from cd reach the
            // caller, and sftpVerifyConnection maps them to different status events. The caller
            // owns all three returned handles and disconnects them.
            val jsch = JSch()

            // setup session
            val session = jsch.getSession(user, host, port)
            session.setPassword(pass)
            session.timeout = 10000

            // disable strict host key checking, so the host key does not have to be verified
            val config = Properties()
            config["StrictHostKeyChecking"] = "no"
            session.setConfig(config)

            // make session connection
            session.connect()

            //open sftp channel
            val channel = session.openChannel("sftp")
            channel.connect()
            val sftp = channel as ChannelSftp

            if (remoteDestinationPath.trim().isNotEmpty()) {
                sftp.cd(remoteDestinationPath)
            }
            return  SftpSetup(session, channel, sftp)
        }

        /**
         * Groups the three handles so callers can destructure them in one line, as sftpListZips
         * does.
         */
        data class SftpSetup(val session: Session, val channel: Channel, val sftp: ChannelSftp)

        /**
         * Follows the same local naming and return rule as ftpDownloadFile: on any exception the
         * local file is deleted, and the File object is still returned.
         */
        fun sftpDownloadFile(context: Context, server: String, folder: String, filename: String,
                             port: Int, user: String, password: String) : File {
            // local file to download into
            val file = File(context?.getCacheDir(),
                SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.getDefault()).format(Date()) + "_" + filename)

            try {
                // setup sftp client
                val sftpSetup = setupSftpServer(user, server, port, password, folder)
                val session = sftpSetup.session
                val channel = sftpSetup.channel
                val sftp = sftpSetup.sftp

                // download
                val folderPath: String
                if (!folder.startsWith("/")) {
                    folderPath = sftp.pwd()
                } else {
                    folderPath = folder
                }
                // Joins with a slash, e.g. folderPath /data and filename a.zip give /data/a.zip.
                val pathToFile = "$folderPath/$filename"

                if (!file.exists()) {
                    file.createNewFile()
                }

                sftp.get(pathToFile, file.path)

                val fileSizeInBytes: Long = file.length();
                // Integer division drops the remainder, so a 1500-byte file is logged as 1.
                val fileSizeInKB: Long = fileSizeInBytes / 1024;
                Log.v("NetworkUtil", "SFTP download zip size: " + fileSizeInKB.toString().toInt())

                // close
                sftp.disconnect()
                channel.disconnect()
                session.disconnect()

            } catch (e: Exception) {
                Log.v("NetworkUtil", "error: $e")
                e.printStackTrace()
                file.delete()
            }
            return file
        }

        /**
         * Reports whether an SFTP session can be opened and folder entered, after posting RESET.
         * JSchException, which covers connection and authentication, becomes
         * FAIL_CONNECT_AND_LOGIN. SftpException, which only the cd into folder throws here,
         * becomes FAIL_FOLDER, and IOException becomes FAIL_GENERAL. port defaults to 22, the
         * standard SSH port.
         */
        fun sftpVerifyConnection(server: String, folder: String, port: Int=22, user: String, password: String) : Boolean {
            // force reset status
            EventBus.getDefault().post(FtpConnectionStatusEvent(FtpConnectionStatus.RESET))

            return try {
                    val sftpSetup = setupSftpServer(user, server, port, password, folder)
                    val channel = sftpSetup.channel
                    val session = sftpSetup.session
                    val sftp = sftpSetup.sftp
                    channel.disconnect()
                    session.disconnect()
                    sftp.disconnect()
                    true
                } catch (e: JSchException) {
                    Log.v("NetworkUtil", "error: $e")
                    EventBus.getDefault().post(FtpConnectionStatusEvent(FtpConnectionStatus.FAIL_CONNECT_AND_LOGIN))
                    false
                } catch (e: SftpException) {
                    Log.v("NetworkUtil", "error: $e")
                    EventBus.getDefault().post(FtpConnectionStatusEvent(FtpConnectionStatus.FAIL_FOLDER))
                    false
                } catch (e: IOException) {
                    Log.v("NetworkUtil", "error: $e")
                    EventBus.getDefault().post(FtpConnectionStatusEvent(FtpConnectionStatus.FAIL_GENERAL))
                    false
                } finally {
                }
        }

        /**
         * Puts the local file at filePath into folder under its own name, resolving folder the
         * same way as the list and download methods. Returns true once put completes without
         * throwing; any exception is printed and gives false.
         */
        fun sftpUploadFile(server: String, folder: String, filePath: String, port: Int, user: String, password: String) : Boolean {
            var success = false
            try {
                val sftpSetup = setupSftpServer(user, server, port, password, folder)
                val channel = sftpSetup.channel
                val session = sftpSetup.session
                val sftp = sftpSetup.sftp

                // upload file
                val file = File(filePath)
                val filename = file.name

                val folderPath: String
                if (!folder.startsWith("/")) {
                    folderPath = sftp.pwd()
                } else {
                    folderPath = folder
                }
                val pathToFile = "$folderPath/$filename"

                Log.v("NetworkUtil", "Uploading file..")
                sftp.put(file.path, pathToFile)
                success = true

                // session disconnect
                session.disconnect()
                channel.disconnect()
                sftp.disconnect()
                Log.v("NetworkUtil", "upload success")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return success
        }

        /**
         * True when ConnectivityManager reports an active network that is connected or still
         * connecting; no active network gives false.
         */
        fun isOnline(context: Context): Boolean {
            val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo: NetworkInfo? = connMgr.getActiveNetworkInfo()
            return networkInfo != null && networkInfo.isConnectedOrConnecting
        }
    }
}
