/*
 * Models where a port's forwarding stands, as one of three cases: Success, Pending, or Error with
 * a reason. Only Pending carries an icon and message text. PortForwardingStatusProperty pairs a
 * reactive status with a reactive icon, and both start at Pending.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.icons.AllIcons
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdserver.SplitBackendBundle
import javax.swing.Icon

/** Where forwarding a port stands. */
sealed class PortForwardingStatus {
  object Success : PortForwardingStatus()

  object Pending : PortForwardingStatus() {
    val defaultIcon: Icon = AllIcons.General.Information

    /**
     * Without a port, the generic pending message is used. With one, its target port number is
     * passed as the message's parameter, as a string.
     */
    fun getMessage(port: ForwardedPort?): String =
      if (port == null) SplitBackendBundle.message("port.forwarding.status.pending")
      else SplitBackendBundle.message("port.forwarding.status.pending.port", port.targetPortNumber.toString())
  }

  class Error(val reason: String) : PortForwardingStatus()
}

/** A row's status and the icon that shows it. */
class PortForwardingStatusProperty {
  val status: IProperty<PortForwardingStatus> = Property<PortForwardingStatus>(PortForwardingStatus.Pending)
  /**
   * The icon starts at Pending's icon to match the initial status. Nothing in this class keeps the
   * two in step after that.
   */
  val icon: IProperty<Icon> = Property(PortForwardingStatus.Pending.defaultIcon)
}
