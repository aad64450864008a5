package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ReverseForwardedPortUiData
import java.util.concurrent.CopyOnWriteArrayList

/** The rows of the port-forwarding tab of a client [session], kept up to date with the host's port events. */
class PortForwardingTabState(lifetime: Lifetime, session: ClientAppSession) {
  /**
   * Copy-on-write: iterating sees a snapshot while port events add or remove rows.
   */
  val directForwardPorts: MutableList<ForwardedPortUiData> = CopyOnWriteArrayList()
  val reverseForwardPorts: MutableList<ForwardedPortUiData> = CopyOnWriteArrayList()
  val exposedPorts: MutableList<ForwardedPortUiData> = CopyOnWriteArrayList()

  /** True while the tab itself forwards the ports of its rows, whose events then need no new row. */
  @Volatile
  internal var saving: Boolean = false

  init {
    // The listener is dropped when lifetime ends.
    PerClientPortForwardingManager.getInstance(session).addListener(lifetime, PortForwardingTabStateUpdater(lifetime, this))
  }

  fun isSaving(): Boolean = saving

  fun addForwardedPort(data: ForwardedPortUiData) {
    rowsOf(data).add(data)
  }

  fun removeForwardedPort(data: ForwardedPortUiData) {
    rowsOf(data).remove(data)
  }

  /**
   * Reverse is checked first, and a row with no port yet counts as direct. Removal must classify
   * the row as adding did, or the row stays behind.
   */
  private fun rowsOf(data: ForwardedPortUiData): MutableList<ForwardedPortUiData> = when {
    data is ReverseForwardedPortUiData -> reverseForwardPorts
    data.forwardedPortProperty.value?.configuration?.isExposedPort() == true -> exposedPorts
    else -> directForwardPorts
  }
}
