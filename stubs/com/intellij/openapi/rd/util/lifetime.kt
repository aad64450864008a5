// Stand-in for the host IDE's lifetime of the application.
package com.intellij.openapi.rd.util

import com.intellij.openapi.application.Application
import com.jetbrains.rd.util.lifetime.Lifetime

private val applicationLifetime = Lifetime()

@Suppress("UnusedReceiverParameter")
val Application.lifetime: Lifetime
  get() = applicationLifetime
