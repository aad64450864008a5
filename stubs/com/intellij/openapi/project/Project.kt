// Stand-in for the host IDE's projects: a project is its base directory and its user data.
package com.intellij.openapi.project

import com.intellij.openapi.util.Key
import java.util.concurrent.ConcurrentHashMap

class Project(val basePath: String?) {
  private val userData = ConcurrentHashMap<Key<*>, Any>()

  fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) userData.remove(key) else userData[key] = value
  }
}

class ProjectManager {
  val defaultProject: Project = Project(null)

  fun loadAndOpenProject(path: String): Project = Project(path)
}
