package com.mimevia.tools.ideagrowr

import org.junit.runner.Description
import org.junit.runner.notification.RunListener
import java.nio.file.spi.FileSystemProvider

/**
 * Loads the installed file system providers before any Robolectric sandbox exists. Otherwise the
 * first unpacking of Robolectric's native runtime (a zip file system) loads them from inside the
 * sandbox, where sshd-sftp's provider mixes classes of two class loaders and fails.
 */
class FileSystemProvidersListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        FileSystemProvider.installedProviders()
    }
}
