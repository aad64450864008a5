// Stand-in for the protocol library's reactive values: a property tells its listeners its value and each change.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

interface IProperty<T> {
  val value: T

  fun set(value: T)

  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface IOptPropertyView<out T>

interface IOptProperty<T> : IOptPropertyView<T> {
  fun set(value: T)
}

open class Property<T>(initial: T) : IProperty<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  @Volatile
  override var value: T = initial
    protected set

  override fun set(value: T) {
    if (this.value == value) return
    this.value = value
    handlers.forEach { it(value) }
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers += handler
    lifetime.onTermination { handlers -= handler }
    handler(value)
  }
}

class OptProperty<T>(initial: T) : Property<T>(initial), IOptProperty<T>

/** A previous value; [asNullable] is null where there was none. */
class Maybe<out T>(val asNullable: T?)

fun <T> IProperty<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: Maybe<T>, cur: T) -> Unit) {
  var prev = Maybe<T>(null)
  advise(lifetime) {
    handler(prev, it)
    prev = Maybe(it)
  }
}

fun <T> IProperty<T>.flowInto(lifetime: Lifetime, target: IProperty<T>) = advise(lifetime) { target.set(it) }

fun IProperty<Boolean>.whenTrue(lifetime: Lifetime, action: () -> Unit) = advise(lifetime) { if (it) action() }

/** A message to the client; no client is connected to this stand-in, so nothing receives it. */
class Signal<T> {
  /**
   * Empty here, while the library's Signal calls each handler advised on it.
   */
  fun fire(value: T) {}
}
