// Stand-in for the protocol library's reflective calls. The method behind each id is hidden in the given
// sources, so none is resolved here: findMethod throws, naming the id.
package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

object ReflectiveCalls {
  fun arguments(vararg arguments: Any?): Array<Any?> = arrayOf(*arguments)

  fun findMethod(id: Long, seed: Long): Method = throw NoSuchMethodException("method #$id")
}
