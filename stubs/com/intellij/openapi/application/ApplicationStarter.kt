// Stand-in for the host IDE's application starters: what the IDE calls on the starter that its command line names.
package com.intellij.openapi.application

import com.intellij.ide.CliResult
import kotlinx.coroutines.runBlocking

interface ApplicationStarter {
  val isHeadless: Boolean
    get() = false

  val requiredModality: Int
    get() = NOT_IN_EDT

  fun premain(args: List<String>) {}

  fun main(args: List<String>)

  fun canProcessExternalCommandLine(): Boolean = false

  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    throw UnsupportedOperationException("${javaClass.name} does not process external command lines")

  companion object {
    const val NOT_IN_EDT: Int = 0
    const val ANY_MODALITY: Int = 1
  }
}

abstract class ModernApplicationStarter : ApplicationStarter {
  abstract suspend fun start(args: List<String>)

  final override fun main(args: List<String>) = runBlocking { start(args) }
}
