// Stand-in for the host IDE's application: the event thread is AWT's, services are created on first request,
// and the directories are this machine's.
package com.intellij.openapi.application

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionListener
import com.intellij.openapi.components.ComponentManagerEx
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import java.awt.EventQueue
import java.awt.GraphicsEnvironment
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.system.exitProcess

class Application : ComponentManagerEx {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  /** The sessions of the clients that joined this host, first joined first. */
  val clientSessions: MutableList<ClientAppSession> = CopyOnWriteArrayList()
  private val sessionListeners: MutableList<ClientSessionListener> = CopyOnWriteArrayList()

  fun addClientSessionListener(lifetime: Lifetime, listener: ClientSessionListener) {
    sessionListeners += listener
  }

  /** What the host's protocol does when a client joins, for as long as [lifetime] lasts. */
  fun sessionJoined(lifetime: Lifetime, session: ClientAppSession) {
    clientSessions += session
    sessionListeners.forEach { it.sessionJoined(lifetime, session) }
  }

  val isHeadlessEnvironment: Boolean
    get() = GraphicsEnvironment.isHeadless()

  fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)

  fun invokeAndWait(runnable: Runnable) {
    if (EventQueue.isDispatchThread()) runnable.run() else EventQueue.invokeAndWait(runnable)
  }

  /**
   * The three flags are ignored and the process ends at once with status 0, whereas the IDE's
   * application relaunches itself when restart is set.
   */
  fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean) {
    exitProcess(0)
  }

  /**
   * Any class with a no-argument constructor is built on first request and kept; the IDE's
   * application gives only services that plug-ins register.
   */
  override suspend fun <T : Any> getServiceAsync(serviceClass: Class<T>): T =
    serviceClass.cast(services.computeIfAbsent(serviceClass) { it.getDeclaredConstructor().newInstance() })
}

private val edtDispatcher = Executor { EventQueue.invokeLater(it) }.asCoroutineDispatcher()

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher
  get() = edtDispatcher

class ModalityState private constructor() {
  companion object {
    private val ANY = ModalityState()

    @JvmStatic
    fun any(): ModalityState = ANY
  }
}

private class ModalityStateElement(val state: ModalityState) : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<ModalityStateElement>
}

fun ModalityState.asContextElement(): CoroutineContext = ModalityStateElement(this)

object PathManager {
  // The home path here is the working directory, not the IDE's install directory.
  @JvmStatic
  fun getHomePath(): String = System.getProperty("user.dir")

  @JvmStatic
  fun getConfigDir(): Path = Path.of(System.getProperty("user.home"), ".config", "remote-dev-host")
}
