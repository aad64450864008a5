/*
 * Models one row of the port-forwarding table as reactive properties for status, port values,
 * name, description and tooltip, and builds that row's controls from them. Subclasses define what
 * the target and counterpart ports mean and which control shows each, and the base class arranges
 * the controls in the order of the requested columns. Socket state goes through
 * updateStateDependentData into statusProperty, whose listener calls reset and swaps the
 * local-port cell between a link, an editable text box and an error label. Validators check port
 * text against the configured range and against ports the per-client manager already forwards. The
 * companion unpacks and deciphers the class's pooled strings on first use and caches them.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeIcon
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationResult
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.icon
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.richText
import com.jetbrains.rd.ui.bedsl.dsl.setElement
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withValidationRule
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter
import com.jetbrains.rdserver.unattendedHost.controllerSession
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatus
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatusProperty
import javax.swing.Icon
import org.jetbrains.annotations.Nls

/**
 * Every subscription made in init, in reset and in the row-building helpers is scoped to lifetime,
 * so ending it detaches this row from its port and its controls.
 */
abstract class ForwardedPortUiData(
  val lifetime: Lifetime,
  forwardedPort: ForwardedPort? = null,
) {
  /**
   * Null means no port is bound, and reset then returns without touching any property.
   */
  val forwardedPortProperty: Property<ForwardedPort?> = Property(forwardedPort)
  val statusProperty: PortForwardingStatusProperty = PortForwardingStatusProperty()
  /**
   * Backs the remote text box built in asLineInTable and supplies the remote value used when
   * building direct local URL links.
   */
  internal val remotePortValueProperty: Property<String> = Property("")
  @Nls
  internal val localPortValueProperty: Property<String> = Property("")
  val nameProperty: IProperty<String> = Property("")
  val isReadOnlyProperty: IProperty<Boolean> = Property(false)
  val descriptionProperty: IProperty<String> = Property("")
  /**
   * Flows into the status icon's tooltip for each row built by asLineInTable.
   */
  val tooltipProperty: Property<String?> = Property("")
  /**
   * Each next() call ends the previous lifetime, so only the latest name or description write-back
   * subscription stays active.
   */
  private val nameLifetimes = SequentialLifetimes(lifetime)
  private val descriptionLifetimes = SequentialLifetimes(lifetime)

  /**
   * Set by whichever validated text box reported last: true means its last validation did not
   * pass.
   */
  private val myHasError: IOptProperty<Boolean> = OptProperty(false)
  val hasError: IOptPropertyView<Boolean>
    get() = myHasError

  init {
    // Reset runs here only when the property previously held a non-null port, and reset itself
    // reads the new value, so switching to null does nothing.
    forwardedPortProperty.adviseWithPrev(lifetime) { prev, _ ->
      if (prev.asNullable != null) {
        reset()
      }
    }
  }

  abstract val name: String
  abstract val targetPortPrefix: String
  /**
   * Receives the port's targetPortNumber as text on every reset.
   */
  abstract val targetPortValueProperty: IProperty<String>
  abstract val counterpartPortPrefix: String
  /**
   * Written by updateStateDependentData with the assigned socket port number.
   */
  abstract val counterpartPortValueProperty: IProperty<String>
  abstract val isReadOnly: Boolean

  /**
   * Both getters receive the same local grid and remote text box built in asLineInTable, so an
   * implementation decides which of them appears in its column.
   */
  abstract fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl

  abstract fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl

  abstract fun getPortToForwardOrNull(): Int?

  abstract fun getPreferedServerSocketPortNumberOrNull(): Int?

  abstract fun onReset(forwardedPort: ForwardedPort)

  /**
   * Target, name and description are refreshed before the subclass hook, so onReset already sees
   * the updated properties.
   */
  fun reset() {
    val forwardedPort: ForwardedPort = forwardedPortProperty.value ?: return
    updateTargetPortValueProperty(forwardedPort)
    updateNameProperty(forwardedPort)
    updateDescriptionProperty(forwardedPort)

    onReset(forwardedPort)
  }

  /**
   * All controls are built on every call, then picked in the order of columns. For example, {NAME,
   * STATUS} gives [nameControl, statusControl], and null columns give an empty list.
   */
  fun asLineInTable(
    lifetime: Lifetime,
    columns: Set<PortForwardingBackendControlCenterColumns>?,
  ): List<BeControl> {
    val statusControl: BeIcon = icon(lifetime, statusProperty.icon).also {
      tooltipProperty.flowInto(lifetime, it.tooltip)
    }
    val nameControl: BeTextBox = textBox(nameProperty, lifetime)
    val targetPortPrefixControl: BeControl = richText(
      targetPortPrefix.lowercase().replaceFirstChar { it.titlecaseChar() }.toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES)
    ).withMargin(BeMarginsBuilder.margin(20, 0, 20, 0))
    val counterpartPortPrefixControl: BeControl = richText(
      counterpartPortPrefix.lowercase().toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES)
    ).withMargin(BeMarginsBuilder.margin(20, 0, 20, 0))

    val arrowControl: BeRichText = richText("".toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES))
    // The remote box must exist before the grid, because createLocalPortWithUrl subscribes
    // listeners that enable, disable and inspect it.
    val remotePortTextBox: BeTextBox = createRemotePortTextBox(lifetime, remotePortValueProperty)
    val localPortWithUrlGrid: BeGrid = createLocalPortWithUrl(lifetime, remotePortTextBox, nameControl)
    val targetPortControl = getTargetPortControl(localPortWithUrlGrid, remotePortTextBox)
    val counterpartPortControl = getCounterpartPortControl(localPortWithUrlGrid, remotePortTextBox)
    // A column listed twice maps to the same control instance twice.
    return columns?.map {
      when (it) {
        PortForwardingBackendControlCenterColumns.STATUS -> statusControl
        PortForwardingBackendControlCenterColumns.TARGET_PORT_PREFIX_TEXT -> targetPortPrefixControl
        PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE -> targetPortControl
        PortForwardingBackendControlCenterColumns.ARROW_TEXT -> arrowControl
        PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_PREFIX_TEXT -> counterpartPortPrefixControl
        PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_VALUE -> counterpartPortControl
        PortForwardingBackendControlCenterColumns.NAME -> nameControl
      }
    } ?: emptyList()
  }


  /**
   * Only Assigned writes a port number, e.g. port 8080 becomes "8080" in the counterpart property.
   * Setting the status afterwards triggers the listener from createLocalPortWithUrl, which resets
   * the row and rebuilds the local cell.
   */
  fun updateStateDependentData(newState: ServerSocketPortState) {
    val portForwardingStatus: PortForwardingStatus = when (newState) {
      is ServerSocketPortState.Assigned -> {
        counterpartPortValueProperty.set(newState.port.toString())
        PortForwardingStatus.Success
      }

      is ServerSocketPortState.FailedToAssign -> PortForwardingStatus.Error(newState.reason)
      is ServerSocketPortState.NotAssigned -> PortForwardingStatus.Pending
    }
    // The status listener registered in createLocalPortWithUrl calls reset and updatePortStatus,
    // so the local cell is rebuilt on every status write.
    statusProperty.status.set(portForwardingStatus)
  }

  private fun updateTargetPortValueProperty(forwardedPort: ForwardedPort) {
    targetPortValueProperty.set(forwardedPort.targetPortNumber.toString())
  }

  private fun updateNameProperty(forwardedPort: ForwardedPort) {
    // A null presentation name is shown as an empty string.
    nameProperty.set(forwardedPort.presentation.name ?: "")
    // Edits in the name box are written back to this port's presentation. next() ends the
    // subscription made for any earlier port, so that port no longer receives edits.
    nameProperty.advise(nameLifetimes.next()) {
      forwardedPort.presentation.name = it
    }
  }

  private fun updateDescriptionProperty(forwardedPort: ForwardedPort) {
    descriptionProperty.set(forwardedPort.presentation.description ?: "")
    // Mirrors the name write-back, with its own lifetime sequence so the two subscriptions are
    // replaced independently.
    descriptionProperty.advise(descriptionLifetimes.next()) {
      forwardedPort.presentation.description = it
    }
  }

  /**
   * Copies the source text into the target only when it parses to a port inside validPortsRange.
   * Non-numeric text such as "abc", or an out-of-range number, clears the target to an empty
   * string.
   */
  protected fun advisePortValueUpdate(
    lifetime: Lifetime,
    sourcePortProperty: IProperty<String>,
    portToUpdateProperty: IProperty<String>,
  ) {
    sourcePortProperty.advise(lifetime) {
      val sourcePort = it.toIntOrNull()
      portToUpdateProperty.set(
        if (sourcePort != null && isPortNumberValid(sourcePort)) it else "")
    }
  }

  /**
   * Returns the parsed port only when the text is numeric and in range, otherwise null. The debug
   * lambdas are evaluated only when debug logging is enabled.
   */
  protected fun getValidPortNumberOrNull(portString: String): Int? {
    val validPort = portString.toIntOrNull()
    logger.debug { decodeString(-1865388240 - 5441, -1865388240 - 7764, 11198845136130L.toInt()) + validPort }
    if (validPort == null) {
      logger.debug { decodeString(-1865388240 - 5448, -1865388240 - 24693, 11198845136130L.toInt()) + portString }
      return null
    }
    val isValid = isPortNumberValid(validPort)
    logger.debug {
      decodeString(-1865388240 - 5447, -1865388240 - 22604, 11198845136130L.toInt()) + portString +
      decodeString(-1865388240 - 5446, -1865388240 - 18744, 11198845136130L.toInt()) + isValid
    }
    if (!isValid) {
      return null
    }
    logger.debug { decodeString(-1865388240 - 5445, 1865388240 + 9773, 11198845136130L.toInt()) + validPort }
    return validPort
  }

  /**
   * Per-client reversed ports open through the frontend protocol, and all other ports get a link
   * built from the remote port value.
   */
  private fun createLocalUrlLink(
    lifetime: Lifetime,
    forwardedPort: ForwardedPort,
    localPortValue: String,
    remotePortValue: String,
  ): BeLink {
    return if (forwardedPort.configuration.isPerClientReversedForwardedPort()) {
      createReversePortLocalUrlLink(lifetime, localPortValue)
    } else {
      createDirectPortLocalUrlLink(lifetime, localPortValue, remotePortValue)
    }
  }

  /**
   * The link displays the local port value, while its target is a pooled prefix followed by the
   * remote port value.
   */
  private fun createDirectPortLocalUrlLink(
    lifetime: Lifetime,
    localPortValue: String,
    remotePortValue: String,
  ): BeLink =
    link(localPortValue, lifetime, decodeString(-1330977409, 1331015850 - 12861, 139802516459913L.toInt()) + remotePortValue)

  /**
   * Clicking fires openUrlInBrowser on the controller session's port-forwarding model with a
   * pooled prefix plus the local port value, instead of opening a fixed URL.
   */
  private fun createReversePortLocalUrlLink(lifetime: Lifetime, localPortValue: String): BeLink = link(
    localPortValue,
    lifetime
  ) {
    application.controllerSession.getProtocol().portForwardingModel.openUrlInBrowser.fire(
      decodeString(1180809630 + 7200, -1180809630 + 5045, 136136397562179L.toInt()) + localPortValue)
  }

  private fun createRemotePortTextBox(
    lifetime: Lifetime,
    portProperty: IProperty<String>,
  ): BeTextBox = textBox(portProperty, lifetime).withValidationRule(lifetime, getRemotePortTextBoxValidator()).apply {
    // Every new validation result refreshes myHasError, so hasError follows the box's latest
    // state.
    validationResult.advise(lifetime) { verificationResult: ValidationResult ->
      myHasError.set(verificationResult.state != ValidationStates.validationPassed)
    }
  }

  /**
   * The grid starts empty and is filled only by the listeners below. They are registered in the
   * order status, port, then read-only, so for the current values each later view replaces the
   * earlier one.
   */
  protected fun createLocalPortWithUrl(
    lifetime: Lifetime,
    remotePortValueTextBox: BeTextBox,
    nameTextBox: BeTextBox,
  ): BeGrid {
    val localPortWithUrlGrid: BeGrid = horizontalGrid {  }
    statusProperty.status.advise(lifetime) { status: PortForwardingStatus ->
      reset()
      updatePortStatus(status, remotePortValueTextBox, localPortWithUrlGrid)
    }
    forwardedPortProperty.advise(lifetime) { forwardedPort ->
      if (forwardedPort != null && forwardedPort.configuration.isExposedPort()) {
        // The cast assumes isExposedPort holds only for UrlExposure configurations; any other
        // configuration would throw ClassCastException here.
        updateRowAsExposed(forwardedPort.configuration as PortConfiguration.UrlExposure, remotePortValueTextBox, localPortWithUrlGrid)
      }
      else {
        updatePortStatus(statusProperty.status.value, remotePortValueTextBox, localPortWithUrlGrid)
      }
    }
    // Runs only when the flag becomes true; turning it back to false does not re-enable the
    // controls.
    isReadOnlyProperty.whenTrue(lifetime) {
      updateRowAsReadonly(remotePortValueTextBox, localPortWithUrlGrid, nameTextBox)
    }
    return localPortWithUrlGrid
  }

  /**
   * Validates that the provided port can be converted to the [Int] type and lies in the valid ports range.
   * @param portString string port value that will be checked.
   * @return validation result with an error message to display in the text box,
   * or a passed result without a message.
   */
  protected fun validatePortString(portString: String): ValidationCheckResult {
    val port = portString.toIntOrNull()
    // There are three outcomes: "abc" yields the parse-error message, a number outside
    // validPortsRange yields a message with that number and the range text, and anything else
    // passes with no message.
    return when {
      port == null ->
        ValidationCheckResult(
          SplitBackendBundle.message(decodeString(-565829190 + 2417, -565829190 + 12879, 84624306462681L.toInt())),
          null,
          ValidationStates.validationError)
      !isPortNumberValid(port) ->
        ValidationCheckResult(
          PlatformSplitBundle.message(
            decodeString(-565829190 + 2416, 565829190 - 21171, 84624306462681L.toInt()),
            port,
            PortForwardingConfiguration.validPortsRange.toString()),
          null,
          ValidationStates.validationError)
      else ->
        ValidationCheckResult(null, null, ValidationStates.validationPassed)
    }
  }

  /**
   * @return Lambda to validate the local port text box value.
   * With further checks to make sure if port is already forwarded.
   */
  open fun getLocalPortTextBoxValidator(): (String) -> ValidationCheckResult = l@{ portString: String ->
    if (portString.isBlank()) {
      // A blank local port passes, so the field can be left empty. The remote validator has no
      // such case, so a blank remote port fails parsing.
      return@l ValidationCheckResult(null, null, ValidationStates.validationPassed)
    }
    val validationCheckResult: ValidationCheckResult = validatePortString(portString)
    if (validationCheckResult.states != ValidationStates.validationPassed) {
      return@l validationCheckResult
    }
    else {
      val validPort = portString.toIntOrNull()
      when {
        validPort == null ->  // Should not hit since port has been validated above in validatePortString(port) method
          ValidationCheckResult(SplitBackendBundle.message(decodeString(113577890, 113599085, 139062337534821L.toInt())),
                                null,
                                ValidationStates.validationError)
        // Even a valid port fails if the per-client manager already has a frontend forwarding for
        // it.
        isFrontendPortAlreadyForwarded(validPort) -> ValidationCheckResult(SplitBackendBundle.message(decodeString(113577889, 113578870, 139062337534821L.toInt())),
                                                                           null,
                                                                           ValidationStates.validationError)
        else -> ValidationCheckResult(null, null, ValidationStates.validationPassed)
      }
    }
  }

  /**
   * @return Lambda to validate the remote port text box value.
   * With further checks to make sure if port is already forwarded.
   */
  open fun getRemotePortTextBoxValidator(): (String) -> ValidationCheckResult = l@{ portString: String ->
    val validationCheckResult: ValidationCheckResult = validatePortString(portString)
    if (validationCheckResult.states != ValidationStates.validationPassed) {
      return@l validationCheckResult
    }

    // toInt cannot throw here, because validatePortString passed only for text that parses as an
    // Int.
    if (isBackendPortAlreadyForwarded(portString.toInt())) {
      ValidationCheckResult(SplitBackendBundle.message(decodeString(1608706094, 1608690941, 80194020646123L.toInt())),
                            null,
                            ValidationStates.validationError)
    } else {
      ValidationCheckResult(null, null, ValidationStates.validationPassed)
    }
  }

  private fun isBackendPortAlreadyForwarded(port: Int): Boolean {
    // Reads the current ports of the controller session's per-client manager on every call, so
    // results follow ports added or removed since the row was built.
    val forwardedPorts = PerClientPortForwardingManager.getInstance(application.controllerSession).ports
    return ForwardedPortsFilter.filterBackendForwardedPorts(forwardedPorts, port).isNotEmpty()
  }


  private fun isFrontendPortAlreadyForwarded(port: Int): Boolean {
    // Matches the backend check but filters by frontend port, and is used only by the local port
    // validator.
    val forwardedPorts = PerClientPortForwardingManager.getInstance(application.controllerSession).ports
    return ForwardedPortsFilter.filterFrontendForwardedPorts(forwardedPorts, port).isNotEmpty()
  }

  /**
   * @param status status to use for detection of ui appearance.
   * @param remotePortValueTextBox a text box with the remote port value, disabled on [PortForwardingStatus.Success] status.
   * @param localPortWithUrlGrid grid that shows the local port link, editor or error label for the status.
   */
  private fun updatePortStatus(
    status: PortForwardingStatus,
    remotePortValueTextBox: BeTextBox,
    localPortWithUrlGrid: BeGrid,
  ) {
    // These error defaults survive only in the Success branch when no port is bound, so a success
    // without a port still shows the error icon and tooltip.
    var icon: Icon = AllIcons.General.BalloonError
    var tooltip = errorTooltipMessage
    val forwardedPort: ForwardedPort? = forwardedPortProperty.value
    val localPortValue: String = localPortValueProperty.value
    val remotePortValue: String = remotePortValueProperty.value
    when (status) {
      is PortForwardingStatus.Success -> {
        // Once forwarding succeeds, the remote port can no longer be edited.
        remotePortValueTextBox.enabled.set(false)

        if (forwardedPort != null) {
          localPortWithUrlGrid.setElement(
            createLocalUrlLink(
              lifetime,
              forwardedPort,
              localPortValue,
              remotePortValue
            )
          )
          // The port's own presentation icon and tooltip take precedence over the default
          // forwarded ones.
          icon = forwardedPort.presentation.icon ?: forwardedIcon
          tooltip = forwardedPort.presentation.tooltip ?: forwardedStateTooltipMessage
        }
        tooltipProperty.set(tooltip)
        statusProperty.icon.set(icon)
      }

      is PortForwardingStatus.Pending -> {
        icon = status.defaultIcon
        tooltip = status.getMessage(forwardedPort)
        // A new text box bound to localPortValueProperty is created on every Pending update. Its
        // validation result also drives myHasError, the same way the remote box does.
        localPortWithUrlGrid.setElement(
          textBox(localPortValueProperty, lifetime).withValidationRule(lifetime, getLocalPortTextBoxValidator()).apply {
            validationResult.advise(lifetime) { verificationResult: ValidationResult ->
              myHasError.set(verificationResult.state != ValidationStates.validationPassed)
            }
          }
        )
        tooltipProperty.set(tooltip)
        statusProperty.icon.set(icon)
      }

      is PortForwardingStatus.Error -> {
        icon = errorIcon
        tooltip = errorTooltipMessage
        // The Error branch shows the generic error text and not the reason carried by the status.
        localPortWithUrlGrid.setElement(label(errorTooltipMessage))
        tooltipProperty.set(tooltip)
        statusProperty.icon.set(icon)
      }
    }
  }

  /**
   * Update proper elements of Port Line to show non-modifiable table row to UI.
   */
  private fun updateRowAsReadonly(
    remotePortValueTextBox: BeTextBox,
    localPortWithUrlGrid: BeGrid,
    nameTextBox: BeTextBox,
  ) {
    // Overwrites whatever tooltip the status update set, because this runs after the status
    // listener.
    tooltipProperty.set(readOnlyTooltipText)
    val forwardedPort: ForwardedPort? = forwardedPortProperty.value
    if (forwardedPort != null) {
      // A link replaces the cell content only when a port is bound; otherwise the current content
      // stays and is just disabled.
      localPortWithUrlGrid.setElement(
        createLocalUrlLink(
          lifetime,
          forwardedPort,
          localPortValueProperty.value,
          remotePortValueProperty.value
        )
      )
    }
    remotePortValueTextBox.enabled.set(false)
    // The grid and the name box are disabled along with the remote box, so nothing in the row
    // stays editable.
    localPortWithUrlGrid.enabled.set(false)
    nameTextBox.enabled.set(false)
  }

  /**
   * Update proper elements of Port Line to show non-modifiable row to UI with exposures.
   */
  private fun updateRowAsExposed(
    portConfiguration: PortConfiguration.UrlExposure,
    remotePortValueTextBox: BeTextBox,
    localPortUrlGrid: BeGrid,
  ) {
    // The exposed URL replaces the local port value, so the link's text and its target are both
    // that URL.
    localPortValueProperty.set(portConfiguration.exposedUrl)
    localPortUrlGrid.setElement(
      link(
        localPortValueProperty.value,
        lifetime,
        portConfiguration.exposedUrl
      )
    )
    // Exposed rows disable the remote box and the local cell, but the name box stays editable.
    remotePortValueTextBox.enabled.set(false)
    localPortUrlGrid.enabled.set(false)
  }

  companion object {
    // Substitution tables and masks of the packed string pools
    private val STRING_TABLE = intArrayOf(
      62, 177, 153, 178, 90, 189, 88, 99, 196, 105, 98, 16, 19, 185, 242, 38,
      217, 106, 96, 135, 52, 80, 166, 142, 204, 220, 109, 194, 230, 86, 77, 32,
      24, 133, 209, 172, 173, 89, 39, 149, 231, 254, 132, 141, 58, 205, 116, 235,
      101, 78, 234, 28, 33, 11, 110, 222, 45, 252, 215, 186, 104, 79, 157, 226,
      138, 255, 23, 125, 75, 207, 40, 27, 43, 5, 57, 210, 174, 180, 51, 53,
      169, 26, 150, 44, 13, 127, 175, 12, 46, 84, 245, 111, 176, 71, 67, 140,
      4, 154, 139, 148, 131, 15, 183, 117, 25, 197, 123, 199, 29, 49, 128, 34,
      36, 218, 152, 95, 233, 120, 253, 6, 114, 248, 170, 41, 223, 35, 212, 87,
      200, 201, 163, 113, 193, 30, 91, 237, 191, 17, 179, 0, 9, 171, 187, 85,
      219, 47, 2, 107, 164, 214, 195, 227, 69, 68, 37, 136, 94, 228, 249, 147,
      74, 146, 247, 76, 211, 184, 81, 221, 21, 130, 83, 63, 151, 232, 1, 206,
      70, 126, 144, 155, 213, 10, 14, 122, 162, 100, 216, 50, 102, 239, 42, 241,
      137, 72, 54, 188, 145, 93, 129, 118, 31, 225, 59, 7, 108, 66, 156, 65,
      246, 82, 240, 244, 250, 3, 18, 238, 236, 243, 229, 159, 97, 208, 92, 192,
      251, 198, 202, 167, 115, 224, 64, 134, 22, 190, 182, 160, 61, 73, 124, 112,
      165, 48, 20, 8, 143, 55, 158, 181, 203, 121, 56, 60, 161, 103, 119, 168,
    )
    /**
     * decodeCompanionString indexes this table with the low byte of a pooled string's first
     * character. Its 256 entries cover every possible byte value, and the result is the shift
     * passed to decipher.
     */
    private val COMPANION_STRING_TABLE = intArrayOf(
      242, 1, 113, 225, 186, 194, 37, 216, 211, 166, 210, 248, 64, 173, 131, 33,
      51, 31, 100, 119, 191, 25, 96, 92, 207, 202, 79, 188, 58, 170, 143, 88,
      245, 142, 8, 20, 172, 162, 152, 130, 22, 252, 83, 17, 39, 199, 147, 201,
      176, 94, 219, 169, 158, 165, 46, 234, 30, 14, 44, 218, 126, 106, 128, 134,
      76, 213, 141, 168, 193, 232, 80, 151, 108, 198, 103, 196, 235, 110, 10, 40,
      200, 223, 72, 154, 231, 85, 251, 5, 35, 164, 11, 230, 53, 177, 157, 9,
      21, 215, 140, 71, 146, 124, 137, 26, 60, 75, 212, 95, 220, 135, 148, 133,
      214, 244, 29, 74, 47, 41, 28, 127, 174, 175, 121, 243, 228, 205, 4, 217,
      187, 68, 149, 209, 49, 160, 155, 138, 171, 98, 7, 239, 93, 89, 190, 246,
      182, 221, 43, 144, 222, 236, 107, 254, 204, 167, 19, 111, 115, 18, 61, 189,
      42, 23, 105, 34, 82, 81, 77, 240, 45, 112, 197, 70, 99, 109, 101, 136,
      27, 3, 54, 117, 32, 90, 123, 73, 226, 62, 50, 180, 24, 12, 102, 161,
      114, 255, 132, 63, 249, 48, 59, 118, 183, 69, 13, 156, 233, 66, 181, 139,
      247, 224, 129, 153, 97, 241, 116, 195, 237, 178, 78, 0, 238, 206, 15, 125,
      145, 36, 56, 52, 227, 184, 250, 87, 65, 16, 104, 179, 6, 163, 38, 91,
      120, 2, 55, 67, 229, 84, 208, 86, 192, 253, 122, 57, 150, 159, 203, 185,
    )
    /**
     * Each mask has seven entries, matching the position % 7 lookup in unpackStrings.
     */
    private val STRING_MASK = intArrayOf(45, 39, 77, 44, 122, 64, 29)
    private val COMPANION_STRING_MASK = intArrayOf(22, 36, 55, 67, 13, 2, 118)

    /**
     * Filled once when the class initialises: the second unpack pass starts at the count returned
     * by the first, so the two chunk sets occupy consecutive slots.
     */
    private val stringPool: Array<String?> = arrayOfNulls<String>(40).also { pool ->
      val count = unpackStrings(pool, 0, "", 8, 73, STRING_MASK)
      unpackStrings(pool, count, "", 12, 43, STRING_MASK)
    }
    /**
     * Parallel cache to stringPool: a slot is filled the first time decodeString deciphers it.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls(40)
    /**
     * Holds the pooled strings for the three tooltip getters below, with companionDecodedStrings
     * as its cache.
     */
    private val companionStringPool: Array<String?> = arrayOfNulls<String>(3).also { pool ->
      unpackStrings(pool, 0, "", 59, 61, COMPANION_STRING_MASK)
    }
    private val companionDecodedStrings: Array<String?> = arrayOfNulls(3)

    private val logger = Logger.getInstance(Companion::class.java)
    private val errorIcon: Icon = AllIcons.General.BalloonError
    private val forwardedIcon: Icon = AllIcons.General.InspectionsOK

    /**
     * Being a getter, it asks the bundle again on every access, while the deciphered key itself is
     * cached.
     */
    private val errorTooltipMessage: String
      get() = SplitBackendBundle.message(decodeCompanionString(1931578590 + 6123, 1931578590 + 18356, 46409053210948L.toInt()))

    private val forwardedStateTooltipMessage: String
      get() = SplitBackendBundle.message(decodeCompanionString(2009336015, 2009339415, 79115306935619L.toInt()))

    private val readOnlyTooltipText: String
      get() = SplitBackendBundle.message(decodeCompanionString(1340190750 + 31977, 1340225637, 27922922602632L.toInt()))

    /**
     * Shared by the validators, advisePortValueUpdate and getValidPortNumberOrNull, so all of them
     * apply the same range.
     */
    private fun isPortNumberValid(port: Int): Boolean {
      return port in PortForwardingConfiguration.validPortsRange
    }

    /**
     * Splits a pool of length-prefixed, XOR-masked chunks into [target] starting at [offset].
     * @return the index after the last stored string.
     */
    private fun unpackStrings(
      target: Array<String?>,
      offset: Int,
      packed: String,
      firstLength: Int,
      key: Int,
      mask: IntArray,
    ): Int {
      // The first chunk's length comes from the caller, and each later chunk is preceded by one
      // character whose code is that chunk's length.
      var count = offset
      var length = firstLength
      var index = 0
      while (true) {
        val chars = packed.substring(index, index + length).toCharArray()
        for (position in chars.indices) {
          // Each character is XORed with key xor mask[position % 7]. In an 8-character chunk,
          // position 7 wraps back to mask[0].
          chars[position] = (chars[position].code xor (key xor mask[position % 7])).toChar()
        }
        // Stored strings are interned, and count advances once per chunk, so it ends one past the
        // last slot written.
        target[count++] = String(chars).intern()
        index += length
        if (index >= packed.length) {
          return count
        }
        length = packed[index].code
        index++
      }
    }

    private fun decodeString(slotKey: Int, streamKey: Int, salt: Int): String {
      // The slot is the three arguments XORed together, keeping the low 16 bits.
      val slot = (slotKey xor salt xor 0xfffff4e6.toInt()) and 0xffff
      // A cached string is returned directly, so each slot is deciphered at most once.
      decodedStrings[slot]?.let { return it }
      val chars = stringPool[slot]!!.toCharArray()
      // The shift comes from STRING_TABLE, indexed by the low byte of the pooled string's first
      // character. The key is streamKey xor salt.
      val decoded = decipher(chars, streamKey xor salt, STRING_TABLE[chars[0].code and 0xff])
      decodedStrings[slot] = decoded
      return decoded
    }

    private fun decodeCompanionString(slotKey: Int, streamKey: Int, salt: Int): String {
      // Works like decodeString but uses its own XOR constant, pool, cache and table.
      val slot = (slotKey xor salt xor 0x2d8d) and 0xffff
      companionDecodedStrings[slot]?.let { return it }
      val chars = companionStringPool[slot]!!.toCharArray()
      val decoded = decipher(chars, streamKey xor salt, COMPANION_STRING_TABLE[chars[0].code and 0xff])
      companionDecodedStrings[slot] = decoded
      return decoded
    }

    /** Reverses the rolling XOR applied to even and odd characters of a pooled string. */
    private fun decipher(chars: CharArray, mixedKey: Int, shift: Int): String {
      // Even positions start from the low byte of the key and odd positions from the second byte,
      // each reduced by the shift modulo 256. For example, a low byte of 10 with shift 30 gives
      // -20, then 236.
      var evenKey = (mixedKey and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixedKey and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          // The key rotates right by three bits within one byte and is XORed with the character
          // just decoded. A key of 1 rotates to 32 before the XOR, so each output character
          // affects the next key on its side.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
        }
        else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      return String(chars).intern()
    }
  }
}
