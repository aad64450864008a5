// Stand-in for the protocol's port-forwarding model: the signals the host sends its client.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.reactive.Signal

class PortForwardingModel {
  val openUrlInBrowser: Signal<String> = Signal()
}

val Protocol.portForwardingModel: PortForwardingModel
  get() = extensions.getOrPut(PortForwardingModel::class.java) { PortForwardingModel() } as PortForwardingModel
