// Stand-in for the host IDE's span helper: runs the block inside an OpenTelemetry span.
package com.intellij.platform.diagnostic.telemetry.impl

import com.intellij.platform.diagnostic.telemetry.Scope
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> span(name: String, action: suspend CoroutineScope.() -> T): T {
  val span = TelemetryManager.getTracer(Scope("platform")).spanBuilder(name).startSpan()
  try {
    return coroutineScope(action)
  }
  finally {
    span.end()
  }
}
