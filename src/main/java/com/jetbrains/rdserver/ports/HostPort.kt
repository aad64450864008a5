package com.jetbrains.rdserver.ports

/** The port the host listens on for clients; port 0 lets the system pick a free one. */
sealed interface HostPort {
  val port: Int
}

/**
 * There is no range check; the port goes to the server socket as given.
 */
class FixedHostPort(override val port: Int) : HostPort

enum class StandardHostPorts(override val port: Int) : HostPort {
  DEFAULT(0)
}
