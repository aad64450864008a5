package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl

/**
 * False before initUnattendedMode, since the port is then compared with null. A reversed port
 * never matches.
 */
object ForwardedPortUtil {
  /** The host's own port, where clients join it, is no user's port. */
  fun isNonUserTcpPort(port: ForwardedPort): Boolean =
    !port.configuration.isPerClientReversedForwardedPort() &&
    port.targetPortNumber == UnattendedModeManagerImpl.getInstance().connectionDetails?.address?.second
}
