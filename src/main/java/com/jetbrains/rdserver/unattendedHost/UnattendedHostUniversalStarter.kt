/*
 * Launches the unattended host, then hands the command line to another application starter.
 * premain and start both drop the first argument, pass the rest through
 * UnattendedStarterUtil.stripRemoteDevArguments, and choose the delegate by the first remaining
 * argument. start first runs UnattendedStarterUtil.start with defaultPort, then the
 * beforeDelegatingInStart hook, then the delegate in a coroutine context that matches its
 * modality.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.CommandLineProcessor
import com.intellij.ide.findStarter
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.asContextElement
import com.jetbrains.rdserver.ports.HostPort
import com.jetbrains.rdserver.ports.StandardHostPorts
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

open class UnattendedHostUniversalStarter : ModernApplicationStarter() {

  private fun getCleanedArguments(
    args: List<String>,
  ): List<String> {
    return UnattendedStarterUtil.stripRemoteDevArguments(
      args.drop(1)
    ).toList()
  }

  private fun getDelegateStarter(
    cleanedArgs: List<String>,
  ): ApplicationStarter {
    val commandNameToDelegate = cleanedArgs.getOrNull(0)
    // With cleaned arguments ["foo", "x"], findStarter("foo") is tried; an empty list or a null
    // lookup falls back to IdeStarter.
    return commandNameToDelegate?.let(::findStarter) ?: IdeStarter()
  }

  open val defaultPort: HostPort = StandardHostPorts.DEFAULT

  override var isHeadless: Boolean = false

  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()

    val cleanedArgs = getCleanedArguments(args)
    val delegate = getDelegateStarter(cleanedArgs)

    delegate.premain(cleanedArgs)
  }

  open suspend fun beforeDelegatingInStart(args: List<String>) = Unit

  override suspend fun start(args: List<String>) {
    // This call gets the arguments after the first without the remote-dev stripping that the
    // delegate receives.
    UnattendedStarterUtil.start(defaultPort, args.drop(1))

    val cleanedArgs = getCleanedArguments(args)

    beforeDelegatingInStart(cleanedArgs)

    val delegate = getDelegateStarter(cleanedArgs)

    when (delegate) {
      is ModernApplicationStarter -> {
        delegate.start(cleanedArgs)
      }
      else -> {
        // A delegate that is not a ModernApplicationStarter runs main in the caller's context for
        // NOT_IN_EDT, on the EDT under any modality for ANY_MODALITY, and on the EDT otherwise.
        val context = when (delegate.requiredModality) {
          ApplicationStarter.NOT_IN_EDT -> {
            EmptyCoroutineContext
          }
          ApplicationStarter.ANY_MODALITY -> {
            Dispatchers.EDT + ModalityState.any().asContextElement()
          }
          else -> {
            Dispatchers.EDT
          }
        }
        withContext(context) {
          delegate.main(cleanedArgs)
        }
      }
    }
  }

  override fun canProcessExternalCommandLine(): Boolean {
    return true
  }

  override suspend fun processExternalCommandLine(
    args: List<String>,
    currentDirectory: String?,
  ): CliResult {
    // External command lines skip the unattended setup, and only the cleaned arguments reach the
    // platform processor.
    val cleanedArgs = getCleanedArguments(args)

    // We delegate to our platform's implementation that runs declared command.
    return CommandLineProcessor.processExternalCommandLine(
      cleanedArgs, currentDirectory
    ).future.await()
  }

}
