package com.jetbrains.rdserver.lux.services

/** The host side of the client's frames: holds the welcome frame back while no project is open. */
class LuxHostService {
  @Volatile
  var isWelcomeFrameShowingPostponed: Boolean = false
    private set

  /**
   * Nothing here clears the flag; once set, it stays set.
   */
  fun postponeWelcomeFrameShowing() {
    isWelcomeFrameShowingPostponed = true
  }

  companion object {
    private val instance = LuxHostService()

    @JvmStatic
    fun getInstance(): LuxHostService = instance
  }
}
