// Stand-in for the host IDE's settings dialogs: a dialog prints the names of the settings pages it shows.
package com.intellij.openapi.options

import com.intellij.openapi.project.Project

interface Configurable {
  val displayName: String

  fun disposeUIResources()
}

class ConfigurableGroup(val configurables: List<Configurable>)

class ShowSettingsUtil {
  /**
   * Always true here, while the IDE returns true only if the dialog is confirmed.
   */
  fun editConfigurable(project: Project?, configurable: Configurable): Boolean {
    println(configurable.displayName)
    return true
  }

  fun showSettingsDialog(project: Project?, vararg groups: ConfigurableGroup) {
    groups.flatMap { it.configurables }.forEach { println(it.displayName) }
  }

  companion object {
    private val instance = ShowSettingsUtil()

    @JvmStatic
    fun getInstance(): ShowSettingsUtil = instance
  }
}
