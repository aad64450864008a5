// Stand-in for the host IDE's icons: blank images of the usual size.
package com.intellij.icons

import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

object AllIcons {
  object General {
    @JvmField
    val BalloonError: Icon = blankIcon()
    @JvmField
    val Information: Icon = blankIcon()
    @JvmField
    val InspectionsOK: Icon = blankIcon()
  }

  /**
   * Blank, unlike the IDE's drawn icons.
   */
  private fun blankIcon(): Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))
}
