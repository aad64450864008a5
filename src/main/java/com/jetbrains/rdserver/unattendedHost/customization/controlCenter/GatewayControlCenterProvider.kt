package com.jetbrains.rdserver.unattendedHost.customization.controlCenter

/** The host names of the control center; other plug-ins provide them. */
interface GatewayControlCenterProvider {
  fun getHostnameShort(): String?

  fun getHostnameShortMaxLength(): Int?

  fun getHostnameLong(): String?
}
