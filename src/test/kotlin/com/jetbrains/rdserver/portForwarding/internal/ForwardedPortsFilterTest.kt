/*
 * Checks that the two filters split ports by direction as well as by target port. Direct and
 * URL-exposed ports count as backend ports, reversed per-client ports count as frontend ones, and
 * a port number that matches nothing gives an empty list.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ForwardedPortsFilterTest {
  private val direct = ForwardedPort(PortConfiguration.PerClientTcpForwarding(isReversed = false), 8080)
  /**
   * The exposure is not a per-client reversed port, so it is expected among the backend ports.
   */
  private val exposed = ForwardedPort(PortConfiguration.UrlExposure("https://app.example.org"), 3000)
  /**
   * It has the same port 8080 as direct, so only the reversed flag separates the two.
   */
  private val reversed = ForwardedPort(PortConfiguration.PerClientTcpForwarding(isReversed = true), 8080)
  private val ports = listOf(direct, exposed, reversed)

  @Test
  fun `backend and frontend ports are told apart`() {
    assertEquals(listOf(direct), ForwardedPortsFilter.filterBackendForwardedPorts(ports, 8080))
    assertEquals(listOf(exposed), ForwardedPortsFilter.filterBackendForwardedPorts(ports, 3000))
    assertEquals(emptyList<ForwardedPort>(), ForwardedPortsFilter.filterBackendForwardedPorts(ports, 9090))

    assertEquals(listOf(reversed), ForwardedPortsFilter.filterFrontendForwardedPorts(ports, 8080))
    // The exposure on 3000 is not reversed, so the frontend filter leaves it out.
    assertEquals(emptyList<ForwardedPort>(), ForwardedPortsFilter.filterFrontendForwardedPorts(ports, 3000))
  }
}
