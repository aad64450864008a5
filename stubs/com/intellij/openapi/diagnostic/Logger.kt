// Stand-in for the host IDE's logger: it logs through java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val delegate: java.util.logging.Logger) {
  val isDebugEnabled: Boolean
    get() = delegate.isLoggable(Level.FINE)

  fun debug(message: String) = delegate.fine(message)

  fun trace(message: String?) = delegate.finest(message)

  fun info(message: String?) = delegate.info(message)

  fun warn(message: String?) = delegate.warning(message)

  fun error(message: String?, t: Throwable? = null) = delegate.log(Level.SEVERE, message, t)

  companion object {
    @JvmStatic
    fun getInstance(cls: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(cls.name))
  }
}

inline fun Logger.debug(lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage())
}

/** An exception that steers control flow and is not an error to report. */
interface ControlFlowException
