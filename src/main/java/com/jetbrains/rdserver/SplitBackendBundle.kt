/*
 * Gives this backend's localized messages by key from the SplitBackendBundle resource, with
 * parameters formatted in, and wraps a plain string as rich text with given attributes.
 */
package com.jetbrains.rdserver

import com.intellij.DynamicBundle
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.ide.model.uiautomation.RichText

object SplitBackendBundle : DynamicBundle("messages.SplitBackendBundle") {
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}

fun String.toRichText(attributes: SimpleTextAttributes): RichText = RichText(this, attributes)
