/*
 * Holds the port numbers counted as valid, 1 through 65535, so port 0 falls outside.
 */
package com.jetbrains.rdserver.portForwarding

object PortForwardingConfiguration {
  val validPortsRange: IntRange = 1..65535
}
