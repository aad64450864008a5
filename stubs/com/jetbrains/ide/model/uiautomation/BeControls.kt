// Stand-in for the protocol's UI model: the controls a host builds and its client shows.
package com.jetbrains.ide.model.uiautomation

import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import javax.swing.Icon

class BeMargin(val left: Int, val top: Int, val right: Int, val bottom: Int)

open class BeControl {
  val enabled: IProperty<Boolean> = Property(true)
  var margin: BeMargin? = null
}

class BeGrid : BeControl() {
  val items: IProperty<List<BeControl>> = Property(emptyList())
}

class BeIcon(val icon: IProperty<Icon>) : BeControl() {
  val tooltip: IProperty<String?> = Property(null)
}

class BeLabel(val text: String) : BeControl()

class BeLink(val text: String, val action: () -> Unit) : BeControl()

class RichText(val text: String, val attributes: SimpleTextAttributes)

class BeRichText(val text: RichText) : BeControl()

enum class ValidationStates { validationPassed, validationError }

class ValidationResult(val state: ValidationStates, val message: String?)

class BeTextBox(val text: IProperty<String>) : BeControl() {
  val validationResult: IProperty<ValidationResult> = Property(ValidationResult(ValidationStates.validationPassed, null))
}
