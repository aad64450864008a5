// Stand-in for the host IDE's typed key of user data.
package com.intellij.openapi.util

class Key<T>(val name: String)
