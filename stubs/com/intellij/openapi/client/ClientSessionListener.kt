// Stand-in for the host IDE's notice of client sessions: the host's protocol tells each listener of a client that joins.
package com.intellij.openapi.client

import com.jetbrains.rd.util.lifetime.Lifetime

fun interface ClientSessionListener {
  fun sessionJoined(lifetime: Lifetime, session: ClientAppSession)
}
