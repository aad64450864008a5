// Stand-in for the host IDE's UI settings: which UI is on, the icons and text attributes.
package com.intellij.ui

import java.awt.Color

object NewUiValue {
  internal var overridden: Boolean? = null

  fun overrideNewUiForOneRemDevSession(newUi: Boolean) {
    overridden = newUi
  }
}

object ExperimentalUI {
  @JvmStatic
  fun isNewUI(): Boolean = NewUiValue.overridden ?: true
}

object IconManager {
  /** Icons are not drawn on this host, so there is nothing to load. */
  fun activate(impl: Any?) {}
}

class SimpleTextAttributes(val style: Int, val foreground: Color?) {
  companion object {
    @JvmField
    val GRAY_ATTRIBUTES = SimpleTextAttributes(0, Color.GRAY)
  }
}
