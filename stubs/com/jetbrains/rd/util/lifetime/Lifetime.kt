// Stand-in for the protocol library's lifetime: it names how long a subscription lives and runs its actions when it ends.
package com.jetbrains.rd.util.lifetime

import java.util.concurrent.CopyOnWriteArrayList

class Lifetime {
  private val terminationActions = CopyOnWriteArrayList<() -> Unit>()

  fun onTermination(action: () -> Unit) {
    terminationActions += action
  }

  internal fun terminate() {
    terminationActions.forEach { it() }
    terminationActions.clear()
  }
}

/** Hands out one lifetime at a time: [next] ends the one before it. */
class SequentialLifetimes(parent: Lifetime) {
  private var current: Lifetime? = null

  init {
    parent.onTermination { current?.terminate() }
  }

  fun next(): Lifetime {
    current?.terminate()
    return Lifetime().also { current = it }
  }
}
