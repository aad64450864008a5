// Stand-in for the host IDE's settings registry: the IDE settings hold the plugins page.
package com.intellij.ide.actions

import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.project.Project

object ShowSettingsUtilImpl {
  /**
   * Only the plugins page here.
   */
  fun getConfigurableGroups(project: Project?, withIdeSettings: Boolean): Array<ConfigurableGroup> =
    if (withIdeSettings) arrayOf(ConfigurableGroup(listOf(PluginManagerConfigurable()))) else emptyArray()
}
