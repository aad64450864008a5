/*
 * Starts the IDE as an unattended remote-development host: premain and start run the shared
 * unattended start-up steps, then openProjectIfNeeded fires the frame-created event and feeds the
 * launch arguments through processExternalCommandLine, exiting the application on a nonzero
 * result. processExternalCommandLine parses the options, resolves bind address, port and the SSH
 * link host, user and port (collecting non-fatal notes), initializes unattended mode inside a
 * telemetry span, logs and prints the resulting links, may show a dialog, and then either defers
 * the welcome frame or opens the project. Log and message texts come from decodeString, which
 * lazily decodes and caches entries of a string table unpacked when the companion initializes.
 * Subclasses can change isLegacy, defaultPort and onConnectionInitialized.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.featureStatistics.fusCollectors.LifecycleUsageTriggerCollector
import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.CliResult
import com.intellij.ide.getCommandNameFromExtension
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.ui.messages.MessagesService
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.diagnostic.telemetry.impl.span
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.remoteDev.util.RemoteDevProtocolUtil
import com.intellij.remoteDev.util.SshLinkConnectionDetails
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ReflectiveCalls
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.links.JoinLinksPublisher
import com.jetbrains.rdserver.ports.FixedHostPort
import com.jetbrains.rdserver.ports.HostPort
import com.jetbrains.rdserver.ports.StandardHostPorts
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.unattendedHost.connection.DirectConnectionDetails
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostRecentTrackingHelper
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.StatusCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Options
import org.apache.commons.cli.ParseException
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.InetAddress
import java.net.UnknownHostException
import java.nio.file.Paths
import java.util.concurrent.CancellationException

/**
 * Open so variants can override the legacy flag, the default port and the connection hook, while
 * the command-line flow itself stays here.
 */
open class UnattendedHostStarter: IdeStarter() {
  /**
   * When true, start logs a warning that includes the command name taken from the starter's
   * extension; the base class reports false.
   */
  protected open val isLegacy: Boolean
    get() = false
  /**
   * Final, so every subclass runs with a non-headless application.
   */
  final override val isHeadless: Boolean
    get() = false
  companion object {
    // xor keys applied to every chunk of the packed string table
    private val TABLE_CHUNK_KEYS = intArrayOf(60, 124, 70, 14, 22, 107, 74)

    // per-string key derived from the first encoded character
    private val STRING_KEY_SHIFTS = intArrayOf(
      56, 122, 61, 97, 187, 255, 234, 28, 130, 160,
      54, 241, 194, 145, 74, 139, 246, 193, 248, 59,
      21, 195, 15, 44, 18, 178, 155, 48, 84, 177,
      224, 51, 232, 182, 191, 236, 233, 78, 39, 11,
      102, 12, 13, 238, 143, 222, 189, 159, 225, 140,
      237, 235, 77, 114, 212, 90, 71, 79, 68, 26,
      81, 173, 111, 29, 53, 206, 196, 69, 161, 129,
      62, 24, 134, 40, 185, 181, 213, 87, 118, 153,
      14, 184, 121, 125, 158, 227, 64, 6, 190, 171,
      30, 2, 17, 80, 135, 176, 150, 128, 230, 192,
      70, 214, 205, 120, 180, 94, 99, 113, 254, 209,
      141, 226, 33, 174, 240, 154, 152, 163, 27, 166,
      63, 95, 170, 96, 60, 37, 204, 9, 112, 91,
      117, 198, 137, 243, 142, 220, 108, 36, 186, 52,
      200, 105, 132, 167, 16, 197, 253, 5, 229, 50,
      138, 147, 85, 72, 202, 82, 250, 199, 146, 126,
      55, 149, 221, 98, 131, 0, 103, 58, 92, 23,
      168, 106, 210, 242, 127, 164, 115, 104, 22, 133,
      83, 42, 169, 244, 4, 216, 148, 247, 3, 156,
      73, 249, 179, 119, 201, 231, 46, 207, 123, 211,
      67, 144, 88, 215, 41, 19, 218, 31, 101, 1,
      208, 175, 32, 38, 25, 239, 219, 65, 188, 172,
      136, 49, 20, 110, 251, 165, 116, 45, 75, 47,
      228, 93, 157, 34, 217, 100, 245, 107, 162, 151,
      109, 203, 89, 124, 183, 8, 35, 7, 76, 43,
      86, 223, 57, 66, 10, 252
    )

    /**
     * Companion initializers run in declaration order, so this table and the cache below must stay
     * above cliPrefix and canonicalCommandName, which call decodeString during initialization.
     */
    private val encodedStrings: Array<String?> = unpackStringTable()
    /**
     * Cache parallel to the table: a null slot means that entry has not been decoded yet.
     */
    private val decodedStrings = arrayOfNulls<String>(62)

    /**
     * Exposed as plain static fields and decoded once, at companion initialization.
     */
    @JvmField
    val cliPrefix: String = decodeString(-769633985, 769629899, 17945143013354L.toInt())
    @JvmField
    val canonicalCommandName: String = decodeString(-769633986, -769643680, 17945143013354L.toInt())

    @JvmStatic
    protected val logger: Logger = Logger.getInstance(UnattendedHostStarter::class.java)
    /**
     * Built once and passed both to UnattendedStarterUtil.start and to the parser and help printer
     * in processExternalCommandLine, so both see the same option set.
     */
    val cliOptions: Options = buildNoLobbyStarterCliOptions()

    private const val RENEW_TIMEOUT = 300_000L

    /**
     * A null path passes through unchanged; a relative path is resolved against the process
     * working directory, e.g. "proj" with working directory /home/u becomes /home/u/proj.
     */
    private fun String?.ensureAbsolutePath(): String? {
      if (this == null) return null
      return Paths.get(this).toAbsolutePath().toString()
    }

    /**
     * Fills the table in chunk order, so the position of a chunk in the packed data is the slot
     * index later used by decodeString.
     */
    private fun unpackStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(62)
      var count = 0
      var blob = ""
      var chunkLength = 4
      var chunkKey = 119
      var lastBlob = false
      var position = -1
      while (true) {
        position++
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        var i = 0
        do {
          // Each character is XORed with the chunk key combined with a repeating seven-entry key
          // list, e.g. with chunk key 119 the first character uses 119 xor 60 = 75.
          chars[i] = (chars[i].code xor (chunkKey xor TABLE_CHUNK_KEYS[i % 7])).toChar()
          i++
        } while (i < chars.size)
        // count advances once per chunk, so chunks land in consecutive slots.
        table[count++] = String(chars).intern()
        // Moves past the chunk; the increment at the top of the loop then skips the length
        // character read below.
        position += chunkLength
        if (position < blob.length) {
          // each following chunk is prefixed with its length
          chunkLength = blob[position].code
          continue
        }
        // Only two packed blobs are read; after the second runs out the loop stops.
        if (lastBlob) break
        // the second packed blob has its own first chunk length and key
        blob = ""
        chunkLength = '+'.code
        chunkKey = 82
        lastBlob = true
        position = -1
      }
      return table
    }

    /**
     * Maps an (index, key, seed) triple to a table slot and returns the decoded text, decoding
     * each slot at most once.
     */
    private fun decodeString(index: Int, key: Int, seed: Int): String {
      // The slot is the low 16 bits of index xor seed xor a fixed mask, so callers with different
      // index and seed values can still reach the same slot.
      val slot = (index xor seed xor 0xffffbee9.toInt()) and 0xffff
      // Decoding happens only on first use; later calls return the cached, interned string.
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The low byte of the first stored character selects the shift subtracted from both keys.
        val shift = STRING_KEY_SHIFTS[chars[0].code and 0xff]
        // The low byte of key xor seed seeds the even positions, the next byte seeds the odd
        // positions.
        val mixed = key xor seed
        var evenKey = (mixed and 0xff) - shift
        // Wraps the difference back into 0..255, e.g. a low byte of 16 with shift 56 gives -40,
        // stored as 216.
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Rolling key: rotate the 8-bit key right by 3 and mix in the just-decoded character,
            // e.g. 216 rotates to 27 before the XOR, so each character depends on the ones before
            // it in the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interned and cached, so repeated calls return the same instance.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }

  /**
   * The unattended pre-main step runs before the platform's own premain.
   */
  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()
    super.premain(args)
  }

  /**
   * Each method's string key is a Long literal truncated to its low 32 bits, and is passed as the
   * seed for every decodeString call in that method.
   */
  override suspend fun start(args: List<String>) {
    val stringKey = 33372975896081L.toInt()
    if (isLegacy) {
      val name = getCommandNameFromExtension(this)
      logger.warn(decodeString(-1080016800 - 5991, -1080016800 - 13676, stringKey) + name +
                  decodeString(-1080016800 - 5990, 1080016800 - 1605, stringKey))
    }
    // Unattended start-up gets the default port, raw arguments and the shared options before the
    // platform start runs.
    UnattendedStarterUtil.start(defaultPort, args, cliOptions)
    super.start(args)
  }


  /**
   * Replaces the usual project opening: the launch arguments go through processExternalCommandLine
   * with no current directory, so relative paths resolve against the process working directory.
   */
  override suspend fun openProjectIfNeeded(args: List<String>, app: Application, coroutineScope: CoroutineScope, publisher: AppLifecycleListener) {
    val stringKey = 57076676302967L.toInt()

    // The frame-created notification is timed inside its own telemetry span.
    span(decodeString(-855887100 + -(-29590).toChar().code, 855887100 + (-32217).toChar().code, stringKey)) {
      publisher.appFrameCreated(args)
    }

    // Launched without waiting, so usage collection does not delay command processing.
    coroutineScope.launch {
      LifecycleUsageTriggerCollector.onIdeStart()
    }

    val result = processExternalCommandLine(args, null)

    // Read before the exit code is checked and may be null on failure; the non-null assertion is
    // only reached on the success path.
    val connectionString = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()

    if (result.exitCode == 0) {
      // Hands the application lifetime and direct link to the subclass hook only after a zero exit
      // code.
      onConnectionInitialized(application.lifetime, connectionString!!)
    }

    // On failure the message is the full report built by reportStartupException, so it appears in
    // both the log and standard output.
    result.message?.let {
      logger.info(it)
      println(it)
    }

    // A nonzero result shuts the application down, queued through invokeLater rather than called
    // from this coroutine.
    if (result.exitCode != 0) {
      application.invokeLater {
        application.exit(true, true, false)
      }
    }
  }

  override fun canProcessExternalCommandLine(): Boolean = true

  /**
   * Used whenever the 'p' option is absent.
   */
  open val defaultPort: HostPort
     get() = StandardHostPorts.DEFAULT

  /**
   * Returns the result of printHelpAndExitWithError for bad options, exit code 3 for start-up
   * failures, and CliResult.OK otherwise; the currentDirectory argument is not read.
   */
  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    // The full Long value also serves as the second argument of the reflective method lookup
    // below.
    val methodKey = 136650784185301L
    val stringKey = methodKey.toInt()

    // Prints the message and stack trace to standard error between two separator lines, logs the
    // failure by kind, and returns exit code 3 carrying the same text.
    fun reportStartupException(e: Throwable): CliResult {
      val reportKey = 12814600237181L.toInt()
      val message = e.message
      val stackTrace = e.stackTraceToString()
      val text = decodeString(1582145970 + (-21266).toChar().code, 1582145970 + (-12585).toChar().code, reportKey) + message +
                 decodeString(1582145970 + (-21265).toChar().code, -1582145970 + -(-19915).toChar().code, reportKey) + stackTrace
      System.err.println(decodeString(1582145970 + (-21264).toChar().code, 1582145970 + (-27601).toChar().code, reportKey))
      System.err.println(text)
      System.err.println(decodeString(1582145970 + (-21263).toChar().code, -1582145970 + -(-16246).toChar().code, reportKey))
      logStartupException(e)
      return CliResult(3, text)
    }

    val parser = DefaultParser()
    // Any parse failure ends processing with the help output rather than an exception.
    val cliResult: CommandLine = try {
      parser.parse(cliOptions, args.toTypedArray())
    }
    catch (e: ParseException) {
      return printHelpAndExitWithError(decodeString(-2104722060 - -10182, 2104722060 - 25973, stringKey), cliOptions)
    }

    if (cliResult.hasOption(decodeString(-2104722060 - -10183, -2104722060 - -26446, stringKey))) {
      return printHelpAndExitWithError(decodeString(-2104722060 - -10176, 2104722060 - 2136, stringKey), cliOptions)
    }
    logger.info(decodeString(-2104722060 - -10177, -2104722060 - -18109, stringKey))

    val modeManager = UnattendedModeManagerImpl.getInstance()

    // A non-numeric port also ends with the help output, carrying the exception text.
    val portRaw = cliResult.getOptionValue('p')
    val portCustom = try {
      if (portRaw != null) FixedHostPort(Integer.parseInt(portRaw)) else null
    }
    catch (e: NumberFormatException) {
      return printHelpAndExitWithError(e.toString(), cliOptions)
    }
    val port: HostPort = portCustom ?: defaultPort
    // Resolved with InetAddress.getByName; when absent, a null address goes to initUnattendedMode.
    val hostNameRaw = cliResult.getOptionValue('l')
    val hostAddress = try {
      hostNameRaw?.let { InetAddress.getByName(it) }
    }
    catch (e: UnknownHostException) {
      return printHelpAndExitWithError(e.toString(), cliOptions)
    }

    // Non-fatal notes, such as a defaulted SSH value, are collected here and handed to
    // prettyPrintLinks instead of failing the command.
    val cliResultErrors = mutableListOf<String>()

    // Each result carries the chosen value plus an optional note that is added to the notes list.
    val sshLinkHostRes = getSshLinkHost(cliResult)
    val sshLinkHost = sshLinkHostRes.value

    if (sshLinkHostRes.error != null) cliResultErrors.add(sshLinkHostRes.error)

    val sshLinkUserRes = getSshLinkUser(cliResult)
    val sshLinkUser = sshLinkUserRes.value

    if (sshLinkUserRes.error != null) cliResultErrors.add(sshLinkUserRes.error)

    // A non-numeric value aborts with help; an absent value falls back to port 22 and records a
    // note.
    val sshLinkPortStringRaw = cliResult.getOptionValue(decodeString(-2104722060 - -10178, -2104722060 - -8627, stringKey))
    val sshLinkPortParsed = try {
      sshLinkPortStringRaw?.let { Integer.parseInt(it) }
    }
    catch (e: NumberFormatException) {
      return printHelpAndExitWithError(e.toString(), cliOptions)
    }
    val sshLinkPort = if (sshLinkPortParsed == null) {
      val errmsg = decodeString(-2104722060 - -10179, 2104722060 - 14806, stringKey)
      logger.trace(errmsg)
      cliResultErrors.add(errmsg)
      22
    }
    else {
      val sshLinkPortString = cliResult.getOptionValue(decodeString(-2104722060 - -10172, 2104722060 - 27124, stringKey))
      sshLinkPortString?.let { Integer.parseInt(it) }!!
    }

    val showHelp = cliResult.hasOption(decodeString(-2104722060 - -10173, 2104722060 - 10813, stringKey))
    // Positional argument 0 is the command, 1 the project path and 2 what to open, so with only
    // the command (size 1) no project is opened.
    val showHelpNoCommand = cliResult.args.size <= 1
    val showHelpAny = showHelp || showHelpNoCommand

    // More than three positional arguments throws IllegalStateException from error, outside the
    // try blocks below, so it reaches the caller instead of the start-up report.
    if (cliResult.args.count() > 3) {
      error(decodeString(-2104722060 - -10174, -2104722060 - -28967, stringKey))
    }

    val projectPath = cliResult.args.getOrNull(1).ensureAbsolutePath()
    val whatToOpen  = cliResult.args.getOrNull(2).ensureAbsolutePath()

    // The span covers unattended-mode initialization and link output; it is marked ERROR only for
    // thrown non-cancellation failures and always ended in the finally block.
    val statusTracer = TelemetryManager.getTracer(RDCT).spanBuilder(decodeString(-2104722060 - -10169, -2104722060 - -1412, stringKey))
    val statusSpan: Span = statusTracer.startSpan()

    try {
    statusSpan.makeCurrent().use {
        val result: DirectConnectionDetails = try {
          modeManager.initUnattendedMode(hostAddress, port)
        }
        catch (t: Throwable) {
          // Returning here still runs the finally block, so the span ends but its status is not
          // set to ERROR.
          return reportStartupException(t)
        }

        // The process id is both printed to standard output and logged.
        val processId = ProcessHandle.current().pid()
        val pidMessage = decodeString(-2104722060 - -10164, 2104722060 - 21284, stringKey) + processId
        println(pidMessage)
        logger.info(decodeString(-2104722060 - -10165, -2104722060 - -29869, stringKey) + processId)

        logger.info(decodeString(-2104722060 - -10166, -2104722060 - -27769, stringKey) + result.address.second)
        logger.info(decodeString(-2104722060 - -10167, -2104722060 - -26328, stringKey) + result.joinToken)
        val directLinkWithHttpScheme = modeManager.remoteDevDirectLink()!!
        logger.info(decodeString(-2104722060 - -10160, -2104722060 - -19151, stringKey) + directLinkWithHttpScheme)
        val homePath = PathManager.getHomePath()
        logger.info(decodeString(-2104722060 - -10162, 2104722060 - 7677, stringKey) + homePath)

        var webBaseUrl: String? = null
        var gatewayUrl: String? = null
        // Web and gateway links exist only when a project path was given; they combine the IDE
        // home, project path and SSH host, port and user, and are published before printing.
        if (projectPath != null) {
          logger.info(decodeString(-2104722060 - -10163, 2104722060 - 19940, stringKey) + projectPath)

          val sshLinkParams = SshLinkConnectionDetails(homePath, projectPath, sshLinkHost, sshLinkPort, sshLinkUser)

          webBaseUrl = RemoteDevProtocolUtil.createHttpUrl(sshLinkParams.toParams())
          logger.info(decodeString(-2104722060 - -10156, 2104722060 - 30840, stringKey) + webBaseUrl)

          gatewayUrl = RemoteDevProtocolUtil.createGatewayUrl(sshLinkParams.toParams())
          logger.info(decodeString(-2104722060 - -10157, -2104722060 - -21125, stringKey) + gatewayUrl)
          JoinLinksPublisher.getInstance().publishLinks(webBaseUrl, gatewayUrl)
        }
        else {
          logger.info(decodeString(-2104722060 - -10158, 2104722060 - 1644, stringKey))
        }

        // Receives null web and gateway URLs when no project path was given.
        prettyPrintLinks(directLinkWithHttpScheme,
           webBaseUrl,
           gatewayUrl,
           cliResultErrors)
    }
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (t: Throwable) {
      statusSpan.setStatus(StatusCode.ERROR)
      throw t
    }
    finally {
      statusSpan.end()
    }

    // Any failure from here on, including project opening, is turned into the exit-code-3 report
    // instead of propagating.
    try {
      // the setting is read through a reflective call resolved at runtime
      val showDialogArguments = ReflectiveCalls.arguments(decodeString(-2104722060 - -10159, -2104722060 - -4771, stringKey))
      // The lookup uses two Long identifiers and the method is invoked statically with a null
      // receiver.
      val showDialogGetter: Method = ReflectiveCalls.findMethod(1810005478938602706L, methodKey)
      val showDialogValue = try {
        showDialogGetter.invoke(null, *showDialogArguments) as String?
      }
      catch (e: InvocationTargetException) {
        // Unwraps the reflective wrapper so the reported exception is the one the getter threw.
        throw e.targetException
      }

      // Only an explicit true shows the dialog; a null value or false skips it.
      if (UnattendedModeManagerImpl.toBooleanWithNumerics(showDialogValue) == true) {
        // invokeAndWait blocks this coroutine until the dialog closes, so project opening waits
        // for it.
        application.invokeAndWait {
          val dialogKey = 89896036601133L.toInt()
          MessagesService.getInstance().showMessageDialog(
            project = null,
            message = decodeString(1923845460 + 9897, -1923845460 - 11321, dialogKey),
            title = decodeString(1923845460 + 9898, 1923845460 + 9744, dialogKey),
            options = arrayOf(decodeString(1923845460 + 9896, -1923845460 - 9130, dialogKey)),
            icon = null,
            doNotAskOption = null,
          )
        }
      }

      // With help requested or no project path, nothing is opened and the welcome frame is
      // deferred on the UI thread.
      if (showHelpAny || projectPath == null) {
        application.invokeLater {
          LuxHostService.getInstance().postponeWelcomeFrameShowing()
        }
      }
      else {
        // Status renewal starts before the project opens.
        UnattendedHostRecentTrackingHelper.startCommonStatusRenewal()

        val project: Project = modeManager.openProject(projectPath)
        // The second positional argument (possibly null) is stored on the project under the
        // unattended link key.
        project.putUserData(UnattendedModeManagerImpl.UNATTENDED_HOST_PROJECT_LINK_KEY, whatToOpen)
        logger.info(decodeString(-2104722060 - -10152, 2104722060 - 27230, stringKey) + projectPath +
                    decodeString(-2104722060 - -10153, -2104722060 - -14888, stringKey) + project.basePath)
      }
    }
    catch (t: Throwable) {
      return reportStartupException(t)
    }

    return CliResult.OK
  }

  /**
   * No-op hook called from openProjectIfNeeded after a successful start; subclasses override it to
   * react to the direct link.
   */
  protected open fun onConnectionInitialized(lifetime: Lifetime, tcpLink: String){
  }

  /**
   * The option value wins and carries no note; otherwise the system host is used and a note is
   * returned, and if the lookup fails the note stays null and a fixed fallback host is used, with
   * the failure only logged.
   */
  private fun getSshLinkHost(cliResult: CommandLine): OptionWithError {
    val stringKey = 84505638077332L.toInt()
    val hostFromOption = cliResult.getOptionValue(decodeString(2138407050 + 15566, 2138407050 + 5736, stringKey))
    if (hostFromOption != null) {
        return OptionWithError(hostFromOption)
    }

    var errText: String? = null
    val hostFromSystem = try {
      val result = getSshHostAddress()
      errText = decodeString(2138407050 + 15569, 2138407050 + 10343, stringKey) + result +
                decodeString(2138407050 + 15568, 2138407050 + 3568, stringKey)
      logger.trace(errText)
      result
    }
    catch (e: IllegalStateException) {
      logger.warn(decodeString(2138407050 + 15563, 2138407050 + 27347, stringKey) + e.message)
      null
    }
    catch (throwable: Throwable) {
      logger.error(decodeString(2138407050 + 15562, 2138407050 + 28178, stringKey), throwable)
      null
    }
    val hostFinal = hostFromSystem ?: decodeString(2138407050 + 15565, 2138407050 + 1051, stringKey)
    return OptionWithError(hostFinal, errText)
  }

  /**
   * Same precedence as the host lookup: option value, then the system user name with a note, then
   * a fixed fallback with no note.
   */
  private fun getSshLinkUser(cliResult: CommandLine): OptionWithError {
    val stringKey = 67691929815515L.toInt()
    val userFromOption = cliResult.getOptionValue(decodeString(1049739630 + 13739, -1049739630 - -7211, stringKey))
    if (userFromOption != null) {
      return OptionWithError(userFromOption)
    }

    var errText: String? = null
    val userFromSystem = try {
      val result = getUserName()
      errText = decodeString(1049739630 + 13744, 1049739630 + 10780, stringKey) + result +
                decodeString(1049739630 + 13745, -1049739630 - -13999, stringKey)
      logger.trace(errText)
      result
    }
    catch (e: IllegalStateException) {
      logger.warn(decodeString(1049739630 + 13742, -1049739630 - 1351, stringKey) + e.message)
      null
    }
    catch (throwable: Throwable) {
      logger.error(decodeString(1049739630 + 13743, -1049739630 - 2574, stringKey), throwable)
      null
    }
    val userFinal = userFromSystem ?: decodeString(1049739630 + 13716, 1049739630 + 13644, stringKey)
    return OptionWithError(userFinal, errText)
  }

  /**
   * The first matching branch wins: ProcessCanceledException and other control-flow exceptions are
   * logged with a message only, and any other throwable is logged with its stack trace.
   */
  private fun logStartupException(t: Throwable) {
    val stringKey = 46804724835767L.toInt()
    when (t) {
      is ProcessCanceledException -> {
        logger.error(decodeString(1828819710 - (-18545).toChar().code, -1828819710 - -(-5073).toChar().code, stringKey))
      }

      is ControlFlowException  -> {
        logger.error(decodeString(1828819710 - (-18542).toChar().code, -1828819710 - -(-2781).toChar().code, stringKey))
      }

      else -> {
        logger.error(decodeString(1828819710 - (-18543).toChar().code, -1828819710 - -(-11634).toChar().code, stringKey), t)
      }

    }
  }
}
