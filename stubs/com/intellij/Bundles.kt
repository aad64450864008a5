// Stand-in for the host IDE's message bundles: a bundle reads a properties resource and formats its messages.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

open class DynamicBundle(private val pathToBundle: String) {
  fun getMessage(key: String, vararg params: Any?): String =
    MessageFormat.format(ResourceBundle.getBundle(pathToBundle).getString(key), *params)
}

object CommonBundle : DynamicBundle("messages.CommonBundle") {
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}
