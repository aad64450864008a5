/*
 * Helpers for the unattended host's command line: its options, printing usage after an error,
 * printing the join links in a box of stars, and reading the ssh address and the user name from
 * the environment.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import org.apache.commons.cli.HelpFormatter
import org.apache.commons.cli.Options
import java.io.PrintWriter

internal class OptionWithError(val value: String, val error: String? = null)

internal fun buildNoLobbyStarterCliOptions(): Options = UnattendedStarterUtil.buildCommonRemoteModeCliOptions()

/**
 * Writes the message, then the usage, to stderr, and returns a CliResult with exit code 1 and the
 * same message.
 */
internal fun printHelpAndExitWithError(message: String, options: Options): CliResult {
  System.err.println(message)
  val writer = PrintWriter(System.err)
  HelpFormatter().printHelp(writer, HelpFormatter.DEFAULT_WIDTH, UnattendedHostStarter.canonicalCommandName, null, options,
                            HelpFormatter.DEFAULT_LEFT_PAD, HelpFormatter.DEFAULT_DESC_PAD, null, true)
  /**
   * The PrintWriter buffers its output, so without this flush the help text may never reach
   * stderr.
   */
  writer.flush()
  return CliResult(1, message)
}

internal fun prettyPrintLinks(directLink: String, webLink: String?, clientLink: String?, errors: List<String>) {
  val lines = listOfNotNull("Direct link: $directLink", webLink?.let { "Web link: $it" }, clientLink?.let { "Client link: $it" }) + errors
  val border = "*".repeat(lines.maxOf { it.length })
  println(border)
  lines.forEach(::println)
  println(border)
}

/** The address this machine was reached at over ssh, as the ssh session tells it. */
internal fun getSshHostAddress(): String =
  System.getenv("SSH_CONNECTION")?.split(' ')?.getOrNull(2) ?: error("Not in an ssh session: SSH_CONNECTION is not set")

/**
 * A blank user.name counts as unknown, just like a missing one, and both throw
 * IllegalStateException.
 */
internal fun getUserName(): String =
  System.getProperty("user.name")?.takeIf { it.isNotBlank() } ?: error("The user name is not known")
