// Stand-in for the host IDE's remote-development links: a link carries the ssh connection details as its fragment.
package com.intellij.remoteDev.util

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class SshLinkConnectionDetails(
  private val homePath: String,
  private val projectPath: String,
  private val host: String,
  private val port: Int,
  private val user: String,
) {
  fun toParams(): Map<String, String> =
    linkedMapOf("idePath" to homePath, "projectPath" to projectPath, "host" to host, "port" to port.toString(), "user" to user)
}

object RemoteDevProtocolUtil {
  fun createHttpUrl(params: Map<String, String>): String = "https://${params.getValue("host")}/remote-dev#" + fragment(params)

  fun createGatewayUrl(params: Map<String, String>): String = "remote-dev://connect#" + fragment(params)

  private fun fragment(params: Map<String, String>): String =
    params.entries.joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8) }
}
