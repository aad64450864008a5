package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort

/**
 * Both filters match the port number and split by reversal. An exposed port is not reversed, so it
 * counts as backend. A direct and a reversed 8080 land in different lists.
 */
object ForwardedPortsFilter {
  /** The [ports] forwarded from [port] of the backend: a reversed port's target is on the frontend. */
  fun filterBackendForwardedPorts(ports: Collection<ForwardedPort>, port: Int): List<ForwardedPort> =
    ports.filter { !it.configuration.isPerClientReversedForwardedPort() && it.targetPortNumber == port }

  /** The [ports] forwarded from [port] of the frontend: the reversed ones. */
  fun filterFrontendForwardedPorts(ports: Collection<ForwardedPort>, port: Int): List<ForwardedPort> =
    ports.filter { it.configuration.isPerClientReversedForwardedPort() && it.targetPortNumber == port }
}
