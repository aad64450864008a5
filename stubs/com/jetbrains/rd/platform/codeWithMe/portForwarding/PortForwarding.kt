// Stand-in for the host platform's per-client port forwarding: the forwarded ports of each client session and
// the listeners the host tells of their changes.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

sealed class PortConfiguration {
  /** A host port forwarded to the client, or, [isReversed], a client port forwarded to the host. */
  class PerClientTcpForwarding(val isReversed: Boolean) : PortConfiguration()

  /** A host port exposed at a URL. */
  class UrlExposure(val exposedUrl: String) : PortConfiguration()
}

fun PortConfiguration.isExposedPort(): Boolean = this is PortConfiguration.UrlExposure

fun PortConfiguration.isPerClientReversedForwardedPort(): Boolean =
  this is PortConfiguration.PerClientTcpForwarding && isReversed

class PortPresentation(
  var name: String? = null,
  var description: String? = null,
  var icon: Icon? = null,
  var tooltip: String? = null,
)

class ForwardedPort(
  val configuration: PortConfiguration,
  val targetPortNumber: Int,
  val presentation: PortPresentation = PortPresentation(),
)

interface PerClientPortListener {
  fun portAdded(session: ClientAppSession, port: ForwardedPort) {}
  fun portRemoved(session: ClientAppSession, port: ForwardedPort) {}
  fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?) {}
  fun descriptionChanged(session: ClientAppSession, port: ForwardedPort, oldDescription: String?, newDescription: String?) {}
  fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {}
  fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?) {}
  fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?) {}
  fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String) {}
  fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {}
}

class PerClientPortForwardingManager {
  val ports: MutableList<ForwardedPort> = CopyOnWriteArrayList()
  private val listeners: MutableList<PerClientPortListener> = CopyOnWriteArrayList()

  /**
   * The lifetime is ignored, so the listener is never removed, and nothing here calls any
   * listener: adding to or removing from ports tells none of them. The platform's manager notifies
   * its listeners of such changes and drops a listener when its lifetime ends.
   */
  fun addListener(lifetime: Lifetime, listener: PerClientPortListener) {
    listeners += listener
  }

  companion object {
    private val managers = ConcurrentHashMap<ClientAppSession, PerClientPortForwardingManager>()

    @JvmStatic
    fun getInstance(session: ClientAppSession): PerClientPortForwardingManager =
      managers.computeIfAbsent(session) { PerClientPortForwardingManager() }
  }
}
