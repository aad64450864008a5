package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientAppSession

/** The session of the client that controls this host: the first that joined. */
val Application.controllerSession: ClientAppSession
  get() = clientSessions.firstOrNull() ?: error("No client has joined this host")
