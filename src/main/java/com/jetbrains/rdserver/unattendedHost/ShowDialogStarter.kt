/*
 * Handles the show-dialog command both at startup and when it is sent to a running instance. start
 * and processExternalCommandLine both pass the argument after the command name, together with this
 * starter, to ShowDialogStarterProcessExternalCommandLine2 on the UI thread. invokeAction runs a
 * registered action by id.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The show-dialog command: opens the dialog, or performs the action, that its argument names. */
class ShowDialogStarter : ModernApplicationStarter() {
  override fun canProcessExternalCommandLine(): Boolean = true

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    withContext(Dispatchers.EDT) {
      // getOrNull gives null when only the command name was passed, and the EDT context puts the
      // handler on the UI thread.
      ShowDialogStarterProcessExternalCommandLine2(args.getOrNull(1), this@ShowDialogStarter).invoke()
    }

  override suspend fun start(args: List<String>) {
    // The CliResult is dropped here, since start returns nothing.
    processExternalCommandLine(args, null)
  }

  fun invokeAction(actionId: String) {
    val action = ActionManager.getInstance().getAction(actionId)
    // An unknown id is logged and ignored rather than thrown.
    if (action == null) {
      logger.warn("No action $actionId")
      return
    }
    action.actionPerformed()
  }

  companion object {
    private val logger = Logger.getInstance(ShowDialogStarter::class.java)
  }
}
