/*
 * Models one forwarded-port row over the base class's local and remote port fields. targetIsRemote
 * picks which field is the target and which is the counterpart, and that flag is all the direct
 * and reverse subclasses differ in. The value properties, the controls and the port numbers to
 * forward and to listen on all follow that one choice.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdserver.SplitBackendBundle

/**
 * A row of a port forwarded between the host and a client: its target port is forwarded to its counterpart,
 * in a direct row the remote (host) port to a local (client) one, in a reverse row the other way round.
 */
sealed class PerClientForwardedPortUiData(
  lifetime: Lifetime,
  forwardedPort: ForwardedPort?,
  private val targetIsRemote: Boolean,
) : ForwardedPortUiData(lifetime, forwardedPort) {
  /**
   * In a direct row (targetIsRemote true), the target is the remote field and the counterpart is
   * the local one. A reverse row swaps them.
   */
  private val targetPortField: IProperty<String> = if (targetIsRemote) remotePortValueProperty else localPortValueProperty
  private val counterpartPortField: IProperty<String> = if (targetIsRemote) localPortValueProperty else remotePortValueProperty

  override val name: String
    get() = nameProperty.value
  override val targetPortPrefix: String
    get() = portPrefix(targetIsRemote)
  /**
   * Both value properties start empty, and the init block below links each one to its chosen
   * field.
   */
  override val targetPortValueProperty: IProperty<String> = Property("")
  override val counterpartPortPrefix: String
    get() = portPrefix(!targetIsRemote)
  override val counterpartPortValueProperty: IProperty<String> = Property("")
  override val isReadOnly: Boolean
    get() = isReadOnlyProperty.value

  /**
   * This block must stay below the property initializers. Kotlin runs initializers and init blocks
   * in declaration order, so if it were moved up it would see these properties still null.
   */
  init {
    advisePortValueUpdate(lifetime, targetPortValueProperty, targetPortField)
    advisePortValueUpdate(lifetime, counterpartPortValueProperty, counterpartPortField)
  }

  /**
   * A direct row's target is the remote port, shown in the text box. A reverse row's target is the
   * local port, shown in the grid.
   */
  override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl =
    if (targetIsRemote) remotePortTextBox else localPortUrl

  override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl =
    if (targetIsRemote) localPortUrl else remotePortTextBox

  /**
   * Null when the target field holds no number that getValidPortNumberOrNull accepts.
   */
  override fun getPortToForwardOrNull(): Int? = getValidPortNumberOrNull(targetPortField.value)

  /**
   * The counterpart field gives the preferred port for the listening socket. In a direct row, for
   * example, that is the local field's value.
   */
  override fun getPreferedServerSocketPortNumberOrNull(): Int? = getValidPortNumberOrNull(counterpartPortField.value)

  /**
   * Empty body, so a reset does nothing extra at this level.
   */
  override fun onReset(forwardedPort: ForwardedPort) {}

  /**
   * Picks the remote or local label, so a direct row's target prefix reads as remote and its
   * counterpart prefix as local.
   */
  private fun portPrefix(remote: Boolean): String =
    SplitBackendBundle.message(if (remote) "port.forwarding.remote.port" else "port.forwarding.local.port")
}

/**
 * forwardedPort defaults to null, for a row not yet tied to a forwarded port.
 */
class DirectForwardedPortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null) :
  PerClientForwardedPortUiData(lifetime, forwardedPort, targetIsRemote = true)

class ReverseForwardedPortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null) :
  PerClientForwardedPortUiData(lifetime, forwardedPort, targetIsRemote = false)
