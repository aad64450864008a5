// Stand-in for the host IDE's command-line handling: results, lifecycle events and the starters it finds.
// Here a starter's command name is its class name.
package com.intellij.ide

import com.intellij.openapi.application.ApplicationStarter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

data class CliResult(val exitCode: Int, val message: String?) {
  companion object {
    @JvmField
    val OK = CliResult(0, null)
  }
}

interface AppLifecycleListener {
  fun appFrameCreated(commandLineArgs: List<String>) {}
}

fun getCommandNameFromExtension(starter: ApplicationStarter): String? = starter.javaClass.name

/**
 * This stub loads the key as a class name and creates a new instance on each call, whereas the
 * host IDE looks up an already registered starter by its command name.
 */
fun findStarter(key: String): ApplicationStarter? {
  val starterClass = try {
    Class.forName(key, false, ApplicationStarter::class.java.classLoader)
  }
  catch (e: ClassNotFoundException) {
    return null
  }
  if (!ApplicationStarter::class.java.isAssignableFrom(starterClass)) return null
  return starterClass.getDeclaredConstructor().newInstance() as ApplicationStarter
}

class CommandLineProcessorResult(val future: Deferred<CliResult>)

object CommandLineProcessor {
  fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CommandLineProcessorResult {
    val future = CoroutineScope(Dispatchers.Default).async {
      val starter = args.firstOrNull()?.let(::findStarter)
      if (starter == null || !starter.canProcessExternalCommandLine()) CliResult(1, "Unknown command: ${args.firstOrNull()}")
      else starter.processExternalCommandLine(args, currentDirectory)
    }
    return CommandLineProcessorResult(future)
  }
}
