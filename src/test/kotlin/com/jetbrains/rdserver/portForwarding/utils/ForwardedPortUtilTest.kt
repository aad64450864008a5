/*
 * Checks that isNonUserTcpPort is true only for a non-reversed port aimed at the port the shared
 * manager listens on. A reversed port on that number, or a port one above it, gives false.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rdserver.ports.StandardHostPorts
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.InetAddress

class ForwardedPortUtilTest {
  @Test
  fun `only the host's own port for joining clients is no user's port`() {
    // Starts the singleton manager on loopback with port 0, so the system picks a free port. This
    // sets connectionDetails on the shared instance for any later test too.
    val hostPort = UnattendedModeManagerImpl.getInstance()
      .initUnattendedMode(InetAddress.getLoopbackAddress(), StandardHostPorts.DEFAULT).address.second

    assertTrue(ForwardedPortUtil.isNonUserTcpPort(ForwardedPort(PortConfiguration.PerClientTcpForwarding(false), hostPort)))
    assertFalse(ForwardedPortUtil.isNonUserTcpPort(ForwardedPort(PortConfiguration.PerClientTcpForwarding(true), hostPort)))
    assertFalse(ForwardedPortUtil.isNonUserTcpPort(ForwardedPort(PortConfiguration.PerClientTcpForwarding(false), hostPort + 1)))
  }
}
