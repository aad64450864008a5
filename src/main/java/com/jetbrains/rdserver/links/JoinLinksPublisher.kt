package com.jetbrains.rdserver.links

import com.intellij.openapi.application.PathManager
import java.nio.file.Files

/** Publishes the links to join this host in a file of the config directory, for tools on this machine. */
class JoinLinksPublisher {
  fun publishLinks(webLink: String, clientLink: String) {
    val linksFile = PathManager.getConfigDir().resolve("join-links.txt")
    Files.createDirectories(linksFile.parent)
    // Overwrites the file: the web link on the first line, the client link on the second.
    Files.write(linksFile, listOf(webLink, clientLink))
  }

  companion object {
    private val instance = JoinLinksPublisher()

    @JvmStatic
    fun getInstance(): JoinLinksPublisher = instance
  }
}
