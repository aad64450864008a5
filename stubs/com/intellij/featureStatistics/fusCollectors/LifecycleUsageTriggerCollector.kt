// Stand-in for the host IDE's usage statistics: nothing is collected here.
package com.intellij.featureStatistics.fusCollectors

object LifecycleUsageTriggerCollector {
  /**
   * Records nothing, unlike the IDE's collector, which logs the start.
   */
  fun onIdeStart() {}
}
