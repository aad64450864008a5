// Stand-in for the host IDE's message dialogs: a dialog prints its title and text.
package com.intellij.openapi.ui

object Messages {
  @JvmStatic
  fun showErrorDialog(message: String, title: String) {
    System.err.println("$title: $message")
  }
}
