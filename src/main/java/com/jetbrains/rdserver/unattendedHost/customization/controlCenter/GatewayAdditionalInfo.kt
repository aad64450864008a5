package com.jetbrains.rdserver.unattendedHost.customization.controlCenter

import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

/** What the host tells its clients besides the links: the host names its control center shows. */
class GatewayAdditionalInfo {
  /**
   * All three stay null until a control center's names arrive, and each may stay null.
   */
  val hostnameShort: IProperty<String?> = Property(null)
  val hostnameShortMaxLength: IProperty<Int?> = Property(null)
  val hostnameLong: IProperty<String?> = Property(null)
}
