// Stand-in for the protocol library's connection to one client: the models that extend it, by class.
package com.jetbrains.rd.framework

import java.util.concurrent.ConcurrentHashMap

class Protocol {
  val extensions: MutableMap<Class<*>, Any> = ConcurrentHashMap()
}
