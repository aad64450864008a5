/*
 * Starts, at most once per process, a daemon thread that overwrites a status file in the config
 * directory. The file holds the process id and the current instant, and is written at once and
 * then five minutes after each previous write ends.
 */
package com.jetbrains.rdserver.unattendedHost.status

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import java.io.IOException
import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** Renews this host's status file now and then, so that tools on this machine see that it still runs. */
object UnattendedHostRecentTrackingHelper {
  private const val RENEW_PERIOD_MINUTES = 5L
  private val logger = Logger.getInstance(UnattendedHostRecentTrackingHelper::class.java)
  private val started = AtomicBoolean()

  fun startCommonStatusRenewal() {
    // compareAndSet lets only the first caller through, so repeated or concurrent calls never
    // start a second executor.
    if (!started.compareAndSet(false, true)) return
    // A daemon thread does not keep the JVM alive when the rest of the program ends.
    val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "Unattended host status").apply { isDaemon = true } }
    // The fixed delay counts from the end of each run, so runs never overlap, and the initial
    // delay of 0 writes the file at once.
    executor.scheduleWithFixedDelay(::renewStatus, 0, RENEW_PERIOD_MINUTES, TimeUnit.MINUTES)
  }

  private fun renewStatus() {
    val statusFile = PathManager.getConfigDir().resolve("unattended-host-status")
    try {
      Files.createDirectories(statusFile.parent)
      // The content is the pid, a space, the ISO-8601 instant, and a newline, replacing the
      // previous content.
      Files.writeString(statusFile, "${ProcessHandle.current().pid()} ${Instant.now()}\n")
    }
    catch (e: IOException) {
      // Catching the IOException keeps the schedule going, because a scheduled task that throws is
      // not run again.
      logger.warn("Cannot renew the host status in $statusFile: ${e.message}")
    }
  }
}
