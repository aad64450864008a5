/*
 * Checks whether the IDE home path names a directory. Files.isDirectory gives false for a missing
 * path as well as for a plain file, and either case only logs a warning, with no exception from
 * the check itself.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.Path

/** Checks the path the host is installed at. */
object CustomInstallPathHelper {
  private val logger = Logger.getInstance(CustomInstallPathHelper::class.java)

  fun checkPath() {
    val homePath = Path.of(PathManager.getHomePath())
    if (!Files.isDirectory(homePath)) {
      logger.warn("The install path is not a directory: $homePath")
    }
  }
}
