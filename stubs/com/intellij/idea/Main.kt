// Stand-in for the host IDE's start, the launcher: it creates the starter class named first on the command line,
// then calls premain and start with the whole line, whose first word serves as the command name.
package com.intellij.idea

import com.intellij.ide.findStarter
import com.intellij.openapi.application.ModernApplicationStarter
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
  val arguments = args.toList()
  val starter = findStarter(arguments.first()) ?: error("No application starter ${arguments.first()}")
  starter.premain(arguments)
  runBlocking {
    if (starter is ModernApplicationStarter) starter.start(arguments) else starter.main(arguments)
  }
}
