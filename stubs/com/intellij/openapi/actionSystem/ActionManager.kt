// Stand-in for the host IDE's actions: the host registers each action under its id.
package com.intellij.openapi.actionSystem

import java.util.concurrent.ConcurrentHashMap

fun interface AnAction {
  fun actionPerformed()
}

class ActionManager {
  private val actions = ConcurrentHashMap<String, AnAction>()

  fun registerAction(actionId: String, action: AnAction) {
    actions[actionId] = action
  }

  fun getAction(actionId: String): AnAction? = actions[actionId]

  companion object {
    private val instance = ActionManager()

    @JvmStatic
    fun getInstance(): ActionManager = instance
  }
}
