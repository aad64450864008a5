// Stand-in for the annotation that marks text shown to the user.
package org.jetbrains.annotations

annotation class Nls
