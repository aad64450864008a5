package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime

object ForwardPortUiDataFactory {
  /** A row for [port], filled from it: a reversed port gets a reverse row, any other a direct one. */
  fun createUiDataFromForwardedPort(lifetime: Lifetime, port: ForwardedPort): ForwardedPortUiData {
    val data = if (port.configuration.isPerClientReversedForwardedPort()) ReverseForwardedPortUiData(lifetime, port)
    else DirectForwardedPortUiData(lifetime, port)
    // An exposed port gets a direct row too; reset runs before the row is returned.
    return data.apply { reset() }
  }
}
