package com.jetbrains.rdserver.unattendedHost.connection

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.util.Key
import com.intellij.util.application
import com.jetbrains.rdserver.ports.HostPort
import com.jetbrains.rdserver.unattendedHost.ControlCenterHostnameUpdate
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayAdditionalInfo
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayControlCenterProvider
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingTabState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.util.UUID

class DirectConnectionDetails(val address: Pair<InetAddress, Int>, val joinToken: String)

/** Runs the host unattended: it listens for clients on a port of its own and hands out the link to join it. */
class UnattendedModeManagerImpl {
  @Volatile
  private var unattendedMode = false
  // kept open, listening, while the host runs
  private var serverSocket: ServerSocket? = null

  /**
   * Written under the lock in initUnattendedMode and read elsewhere without it, hence volatile.
   */
  @Volatile
  var connectionDetails: DirectConnectionDetails? = null
    private set

  val additionalInfo = GatewayAdditionalInfo()
  /**
   * With SupervisorJob, one failing control-center update does not cancel the others.
   */
  private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  fun setUnattendedMode(enabled: Boolean) {
    unattendedMode = enabled
  }

  /**
   * Listens on [address] (all addresses when null) and [port], with a new join token. The host names of the
   * registered control centers are in [additionalInfo] before it returns, and each client that joins gets its
   * port-forwarding tab.
   */
  @Synchronized
  fun initUnattendedMode(address: InetAddress?, port: HostPort): DirectConnectionDetails {
    // Port 0 gets a free port and a null address listens on all; backlog 0 takes the default.
    val socket = ServerSocket(port.port, 0, address)
    serverSocket = socket
    for (controlCenter in GatewayControlCenterProvider.EP_NAME.extensionList) {
      // UNDISPATCHED runs each update on this thread up to its first suspension, before the loop
      // goes on.
      coroutineScope.launch(start = CoroutineStart.UNDISPATCHED, block = ControlCenterHostnameUpdate(additionalInfo, controlCenter))
    }
    // The listener lasts as long as the application; each new session gets its own tab state.
    application.addClientSessionListener(application.lifetime) { lifetime, session -> PortForwardingTabState(lifetime, session) }
    // The real port is read back from the socket, since HostPort may be 0.
    return DirectConnectionDetails(socket.inetAddress to socket.localPort, UUID.randomUUID().toString()).also {
      connectionDetails = it
    }
  }

  /** The http-scheme link to the listener with the join token; null before [initUnattendedMode]. */
  fun remoteDevDirectLink(): String? {
    val details = connectionDetails ?: return null
    val (address, port) = details.address
    // A wildcard address cannot be dialed, so an all-address listener is linked by loopback.
    val host = if (address.isAnyLocalAddress) InetAddress.getLoopbackAddress() else address
    return URI("http", null, host.hostAddress, port, "/", null, "jt=" + details.joinToken).toString()
  }

  suspend fun openProject(path: String): Project =
    application.getServiceAsync(ProjectManager::class.java).loadAndOpenProject(path)

  companion object {
    // Read at every access of shouldTrustAllProjects, so a later change of the property takes
    // effect.
    private const val TRUST_ALL_PROJECTS_PROPERTY = "unattended.host.trust.all.projects"
    private val instance = UnattendedModeManagerImpl()

    @JvmField
    val UNATTENDED_HOST_PROJECT_LINK_KEY: Key<String> = Key("unattended.host.project.link")

    /** Set by the system property [TRUST_ALL_PROJECTS_PROPERTY]; false unless it is set. */
    val shouldTrustAllProjects: Boolean
      get() = toBooleanWithNumerics(System.getProperty(TRUST_ALL_PROJECTS_PROPERTY)) == true

    @JvmStatic
    fun getInstance(): UnattendedModeManagerImpl = instance

    /** "true" and "1" are true, "false" and "0" false; anything else, or null, is null. */
    fun toBooleanWithNumerics(value: String?): Boolean? = when (value) {
      "true", "1" -> true
      "false", "0" -> false
      else -> null
    }
  }
}
