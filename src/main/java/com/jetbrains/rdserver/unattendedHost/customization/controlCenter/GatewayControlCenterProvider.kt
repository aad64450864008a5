package com.jetbrains.rdserver.unattendedHost.customization.controlCenter

import com.intellij.openapi.extensions.ExtensionPointName

/** The host names of the control center; other plug-ins provide them, registered under [EP_NAME]. */
interface GatewayControlCenterProvider {
  /**
   * Any name may be null; a provider need not supply all three.
   */
  fun getHostnameShort(): String?

  fun getHostnameShortMaxLength(): Int?

  fun getHostnameLong(): String?

  companion object {
    val EP_NAME = ExtensionPointName<GatewayControlCenterProvider>("com.jetbrains.rdserver.gatewayControlCenterProvider")
  }
}
