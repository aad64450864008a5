/*
 * Implements a suspending function that takes a coroutine scope; each call reads the short host
 * name, its maximum length and the long host name from the provider and sets each on the matching
 * gateway info property.
 */
package com.jetbrains.rdserver.unattendedHost

import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayAdditionalInfo
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayControlCenterProvider
import kotlinx.coroutines.CoroutineScope

// Copies the control center's host names into the additional gateway info.
internal class ControlCenterHostnameUpdate(
  private val additionalInfo: GatewayAdditionalInfo,
  private val controlCenter: GatewayControlCenterProvider,
) : suspend (CoroutineScope) -> Unit {

  /**
   * Because the class implements a suspend function type, an instance can be passed anywhere a
   * suspend block with a scope argument is expected.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    additionalInfo.hostnameShort.set(controlCenter.getHostnameShort())
    additionalInfo.hostnameShortMaxLength.set(controlCenter.getHostnameShortMaxLength())
    additionalInfo.hostnameLong.set(controlCenter.getHostnameLong())
  }
}
