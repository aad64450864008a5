// Stand-in for the host IDE's extension points: the extensions that plug-ins register under a point's name, in order.
package com.intellij.openapi.extensions

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

private val extensions = ConcurrentHashMap<String, MutableList<Any>>()

class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T>
    get() = extensions[name].orEmpty().toList() as List<T>

  /** What the host does for a plug-in that registers [extension] under this point. */
  fun registerExtension(extension: T) {
    extensions.computeIfAbsent(name) { CopyOnWriteArrayList() }.add(extension)
  }
}
