// Stand-in for the host IDE's application session of one client, with the protocol that connects that client.
package com.intellij.openapi.client

import com.jetbrains.rd.framework.Protocol

class ClientAppSession {
  val protocol: Protocol = Protocol()
}
