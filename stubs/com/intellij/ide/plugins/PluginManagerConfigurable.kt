// Stand-in for the host IDE's plugins settings page.
package com.intellij.ide.plugins

import com.intellij.openapi.options.Configurable

class PluginManagerConfigurable : Configurable {
  override val displayName: String = "Plugins"

  override fun disposeUIResources() {}
}
