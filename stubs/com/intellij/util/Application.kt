// Stand-in for the host IDE's application instance and the arguments it restarts with.
package com.intellij.util

import com.intellij.openapi.application.Application

@get:JvmName("application")
val application: Application = Application()

fun getApplication(): Application = application

object Restarter {
  @Volatile
  private var mainAppArgs: List<String> = emptyList()

  @JvmStatic
  fun setMainAppArgs(args: List<String>) {
    mainAppArgs = args
  }
}
