/*
 * Exposes a client session's rd protocol through a plain top-level getter.
 */
package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.framework.Protocol

fun ClientAppSession.getProtocol(): Protocol = protocol
