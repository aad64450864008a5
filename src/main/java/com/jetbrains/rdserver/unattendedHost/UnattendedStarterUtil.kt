/*
 * Prepares and starts the unattended remote-development host. premain runs first. It resolves a UI
 * preference from a reflectively invoked method, falling back to the new UI when an entry under
 * the config directory is missing. It overrides the new-UI flag for the session when that value
 * differs, records this in needsToStoreNewUiInStart, and switches UnattendedModeManagerImpl into
 * unattended mode. start then applies initial settings through reflective calls, parses the
 * command line for a listen address and port, stores restart arguments, and initialises unattended
 * mode inside a telemetry span before printing the direct link. Literal texts are fetched through
 * decodeString, which unmasks an entry of the pool built by unpackStrings and caches it per slot.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.IconManager
import com.intellij.ui.NewUiValue
import com.intellij.util.Restarter
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ReflectiveCalls
import com.jetbrains.rdserver.ports.FixedHostPort
import com.jetbrains.rdserver.ports.HostPort
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl

import io.opentelemetry.api.trace.StatusCode

import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.util.concurrent.CancellationException

import kotlin.io.path.exists

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options

/**
 * Stateful singleton: premain must run before start, because start reads the flag that premain
 * sets.
 */
object UnattendedStarterUtil {

  // Encoded string pool, unpacked from two segments when the class loads
  private val encodedStrings: Array<String?> = unpackStrings()
  /**
   * Cache indexed by the same slot as encodedStrings; a null entry means that slot has not been
   * decoded yet.
   */
  private val decodedStrings = arrayOfNulls<String>(32)

  private val logger = Logger.getInstance(UnattendedStarterUtil::class.java)

  /**
   * Set by premain only when the resolved UI value differed from the current one and was applied
   * as an override.
   */
  private var needsToStoreNewUiInStart = false

  internal fun premain() {
    val seed = 69229803238361L
    // The call target is resolved reflectively
    val arguments = ReflectiveCalls.arguments(decodeString(774623700 - 19682, 774623700 + 7134, seed.toInt()))
    val method = ReflectiveCalls.findMethod(8147623990698050782L, seed)
    val value = try {
      // The result is cast to String?, so a null return reaches toBooleanWithNumerics, which
      // decides whether an explicit preference exists.
      method.invoke(null, *arguments) as String?
    } catch (e: InvocationTargetException) {
      // Unwraps the reflective wrapper so callers see the exception the target method itself
      // threw, not InvocationTargetException.
      throw e.targetException
    }

    // A null here means no usable preference; the default then depends on whether the config entry
    // exists.
    var newUi: Boolean? = UnattendedModeManagerImpl.toBooleanWithNumerics(value)
    if (newUi != null) {
      logger.info(decodeString(774623700 - 19681, -774623700 - 6715, seed.toInt()) + newUi +
                  decodeString(774623700 - 19684, 774623700 - 6866, seed.toInt()))
    }
    else {
      val path = PathManager.getConfigDir().resolve(decodeString(774623700 - 19683, -774623700 + 10425, seed.toInt()))
      // When the entry is absent the new UI is chosen; when it exists, newUi stays null and no
      // override happens.
      if (!path.exists()) {
        logger.info(decodeString(774623700 - 19677, -774623700 + 1483, seed.toInt()))
        newUi = true
      }
    }

    // The override applies only when it would change the current state, so an equal value leaves
    // needsToStoreNewUiInStart false.
    if (newUi != null && newUi != ExperimentalUI.isNewUI()) {
      NewUiValue.overrideNewUiForOneRemDevSession(newUi)
      needsToStoreNewUiInStart = true
    }

    // Runs on every path, including when no UI value was found.
    UnattendedModeManagerImpl.getInstance().setUnattendedMode(true)
  }

  private fun setupInitialConfiguration() {
    val seed = 67448721501680L
    logger.info(decodeString(-555081450 - 1593, -555081450 + 5120, seed.toInt()))

    // The first reflective call runs only when all projects are to be trusted; the two after it
    // always run, in this order.
    if (UnattendedModeManagerImpl.shouldTrustAllProjects) {
      val trustArguments = ReflectiveCalls.arguments(decodeString(-555081450 - 1594, 555081450 + 3672, seed.toInt()),
                                                     decodeString(-555081450 - 1603, 555081450 - 12536, seed.toInt()))
      val trustMethod = ReflectiveCalls.findMethod(-1660818308707021895L, seed)
      try {
        trustMethod.invoke(null, *trustArguments)
      } catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }

    val firstArguments = ReflectiveCalls.arguments(decodeString(-555081450 - 1604, -555081450 + 9332, seed.toInt()),
                                                   decodeString(-555081450 - 1605, 555081450 - 11178, seed.toInt()))
    // All three calls resolve the same method id, so one method is invoked with three different
    // argument pairs.
    val firstMethod = ReflectiveCalls.findMethod(-1660818308707021895L, seed)
    try {
      firstMethod.invoke(null, *firstArguments)
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }

    val secondArguments = ReflectiveCalls.arguments(decodeString(-555081450 - 1606, 555081450 - 12765, seed.toInt()),
                                                    decodeString(-555081450 - 1599, -555081450 + 20969, seed.toInt()))
    val secondMethod = ReflectiveCalls.findMethod(-1660818308707021895L, seed)
    try {
      secondMethod.invoke(null, *secondArguments)
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }

  internal fun stripRemoteDevArguments(args: List<String>): Array<String> {
    val parser = DefaultParser()
    val options = buildCommonRemoteModeCliOptions()

    // stopAtNonOption is true, so parsing stops at the first token it does not recognise; that
    // token and everything after it are returned, while the recognised remote-dev options are
    // dropped.
    return parser.parse(options, args.toTypedArray(), true).args
  }

  internal suspend fun start(defaultPort: HostPort, args: List<String>, overrideOptionSet: Options? = null) {
    val seed = 123436508420770L
    // Icons are activated explicitly only when running without a display.
    if (application.isHeadlessEnvironment) {
      IconManager.activate(null)
    }

    // Initial configuration and the install path check happen before any argument is parsed, so a
    // failure in either stops start before unattended mode is initialised.
    setupInitialConfiguration()

    // Check the install path
    CustomInstallPathHelper.checkPath()

    if (needsToStoreNewUiInStart) {
      withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {}
    }

    val cliOptions = overrideOptionSet ?: buildCommonRemoteModeCliOptions()
    val parser = DefaultParser()

    // With a caller-supplied option set, parsing is strict and an unknown option throws; with the
    // common set, unknown tokens are tolerated.
    val parsedCli = parser.parse(cliOptions, args.toTypedArray(), overrideOptionSet == null)

    // A non-numeric port value throws NumberFormatException; without the option, defaultPort is
    // used.
    val port: HostPort = parsedCli.getOptionValue('p')?.let { FixedHostPort(it.toInt()) } ?: defaultPort
    // getByName may resolve a host name and throws when it cannot; with no option the address
    // stays null.
    val listenAddress = parsedCli.getOptionValue('l')?.let(InetAddress::getByName)

    // Restart arguments start from one fixed entry, and each given option adds a flag and value
    // pair, so a restart repeats the same address and port. With only a port given, the list holds
    // three entries.
    val cliArgs = mutableListOf(decodeString(851692860 - 24483, 851692860 - 50950, seed.toInt()))

    parsedCli.getOptionValue('l')?.let {
      cliArgs.addAll(listOf(decodeString(851692860 - 24484, -851692860 + 29488, seed.toInt()), it))
    }

    parsedCli.getOptionValue('p')?.let {
      cliArgs.addAll(listOf(decodeString(851692860 - 24481, 851692860 - 42179, seed.toInt()), it))
    }

    Restarter.setMainAppArgs(cliArgs)

    val span = TelemetryManager.getTracer(RDCT)
      .spanBuilder(decodeString(851692860 - 24482, -851692860 + 50685, seed.toInt()))
      .startSpan()
    // Cancellation is rethrown untouched and does not mark the span as failed. Any other throwable
    // sets ERROR before propagating, and the span is ended on every path.
    try {
      span.makeCurrent().use {
        UnattendedModeManagerImpl.getInstance().initUnattendedMode(listenAddress, port)
        // The !! turns a missing link into a NullPointerException, which the generic catch records
        // as an error.
        val directLink = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!
        // The link goes both to standard output and to the log.
        println(decodeString(851692860 - 24477, 851692860 - 32822, seed.toInt()) + directLink)
        logger.info(decodeString(851692860 - 24478, 851692860 - 34416, seed.toInt()) + directLink)
      }
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Throwable) {
      span.setStatus(StatusCode.ERROR)
      throw e
    }
    finally {
      span.end()
    }
  }

  /**
   * Both options have an empty short name and take exactly one argument, so they are matched by
   * long name. The same set serves stripRemoteDevArguments, and start when no override is passed.
   */
  internal fun buildCommonRemoteModeCliOptions(): Options {
    val seed = 44947880078272L
    val cliOptions = Options()
    cliOptions.addOption(Option.builder("")
      .longOpt(decodeString(-1047380370 + 56964, 1047249300 + 50874, seed.toInt()))
      .desc(decodeString(-1047380370 + 56963, -1047380370 + 53382, seed.toInt()))
      .hasArg()
      .argName(decodeString(-1047380370 + 56962, 1047380370 - 51976, seed.toInt()))
      .build())
    cliOptions.addOption(Option.builder("")
      .longOpt(decodeString(-1047380370 + 56969, 1047249300 + 56619, seed.toInt()))
      .desc(decodeString(-1047380370 + 56968, -1047380370 + 53524, seed.toInt()))
      .hasArg()
      .argName(decodeString(-1047380370 + 56967, 1047249300 + 48964, seed.toInt()))
      .build())
    return cliOptions
  }

  // Splits each segment into length-prefixed chunks and unmasks every chunk with the segment key
  private fun unpackStrings(): Array<String?> {
    // Fixed capacity of 32 entries, matching decodedStrings; the chunks of both segments together
    // must fit in it.
    val pool = arrayOfNulls<String>(32)
    var count = 0
    var segment = ""
    var chunkLength = 25
    var key = 91
    var offset = 0
    var secondSegment = false
    while (true) {
      // The first chunk of each segment has a preset length, 25 and then 4; every later chunk
      // length is read from the character just before that chunk.
      val chars = segment.substring(offset, offset + chunkLength).toCharArray()
      for (index in chars.indices) {
        // Each character is XORed with the segment key combined with a mask that repeats every 7
        // positions; index 9 uses segmentMask(2).
        chars[index] = (chars[index].code xor (key xor segmentMask(index % 7))).toChar()
      }
      pool[count++] = String(chars).intern()
      offset += chunkLength
      if (offset < segment.length) {
        chunkLength = segment[offset].code
        offset++
        continue
      }
      // When the first segment is exhausted, the loop switches to the second with its own key and
      // first-chunk length; exhausting the second returns the pool.
      if (secondSegment) {
        return pool
      }
      segment = ""
      chunkLength = 4
      key = 105
      offset = 0
      secondSegment = true
    }
  }

  /**
   * Mask cycled by unpackStrings; every position from 6 up shares the last value.
   */
  private fun segmentMask(position: Int): Int = when (position) {
    0 -> 30
    1 -> 85
    2 -> 111
    3 -> 14
    4 -> 125
    5 -> 17
    else -> 80
  }

  // Decodes a pooled string once and caches the result
  private fun decodeString(selector: Int, mix: Int, seed: Int): String {
    // Only the low 16 bits of selector xor seed xor a fixed constant form the slot, so callers
    // must pass selectors that land inside the 32-entry pool.
    val slot = (selector xor seed xor 0xfffff72b.toInt()) and 0xffff
    if (decodedStrings[slot] == null) {
      val chars = encodedStrings[slot]!!.toCharArray()
      // The first encoded character's low byte picks a shift from substitution, and that shift is
      // subtracted from both starting keys.
      val shift = substitution(chars[0].code and 0xff)
      val combined = mix xor seed
      // Even and odd positions use separate keys taken from the low and second bytes of mix xor
      // seed. A negative result wraps by 256: low byte 10 with shift 30 gives 236.
      var evenKey = (combined and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((combined and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          // The key is rotated right by 3 within 8 bits and XORed with the character just decoded,
          // so each output depends on all earlier ones of the same parity; key 1 rotates to 32.
          evenKey = ((((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff)
        }
        else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = ((((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff)
        }
      }
      // Decoding is deterministic, so decoding the same slot again stores the same interned text.
      decodedStrings[slot] = String(chars).intern()
    }
    return decodedStrings[slot]!!
  }

  /**
   * Maps a byte to a shift value; any input outside 0..254 yields the default.
   */
  private fun substitution(value: Int): Int = when (value) {
    0 -> 30
    1 -> 230
    2 -> 119
    3 -> 105
    4 -> 67
    5 -> 154
    6 -> 120
    7 -> 185
    8 -> 240
    9 -> 254
    10 -> 44
    11 -> 181
    12 -> 135
    13 -> 66
    14 -> 132
    15 -> 196
    16 -> 142
    17 -> 146
    18 -> 204
    19 -> 244
    20 -> 229
    21 -> 121
    22 -> 47
    23 -> 48
    24 -> 211
    25 -> 192
    26 -> 64
    27 -> 125
    28 -> 176
    29 -> 214
    30 -> 114
    31 -> 38
    32 -> 203
    33 -> 14
    34 -> 18
    35 -> 174
    36 -> 107
    37 -> 98
    38 -> 149
    39 -> 74
    40 -> 104
    41 -> 24
    42 -> 49
    43 -> 157
    44 -> 134
    45 -> 35
    46 -> 8
    47 -> 249
    48 -> 52
    49 -> 235
    50 -> 12
    51 -> 136
    52 -> 159
    53 -> 86
    54 -> 156
    55 -> 193
    56 -> 133
    57 -> 158
    58 -> 155
    59 -> 239
    60 -> 224
    61 -> 16
    62 -> 177
    63 -> 231
    64 -> 31
    65 -> 58
    66 -> 96
    67 -> 171
    68 -> 170
    69 -> 26
    70 -> 143
    71 -> 128
    72 -> 76
    73 -> 59
    74 -> 218
    75 -> 151
    76 -> 13
    77 -> 99
    78 -> 71
    79 -> 89
    80 -> 182
    81 -> 22
    82 -> 6
    83 -> 190
    84 -> 84
    85 -> 220
    86 -> 197
    87 -> 19
    88 -> 205
    89 -> 208
    90 -> 1
    91 -> 206
    92 -> 112
    93 -> 102
    94 -> 221
    95 -> 217
    96 -> 33
    97 -> 60
    98 -> 34
    99 -> 148
    100 -> 200
    101 -> 62
    102 -> 241
    103 -> 80
    104 -> 37
    105 -> 4
    106 -> 169
    107 -> 227
    108 -> 45
    109 -> 110
    110 -> 106
    111 -> 226
    112 -> 63
    113 -> 225
    114 -> 69
    115 -> 198
    116 -> 57
    117 -> 53
    118 -> 70
    119 -> 93
    120 -> 222
    121 -> 81
    122 -> 29
    123 -> 115
    124 -> 137
    125 -> 223
    126 -> 82
    127 -> 42
    128 -> 202
    129 -> 173
    130 -> 92
    131 -> 20
    132 -> 65
    133 -> 234
    134 -> 153
    135 -> 237
    136 -> 21
    137 -> 101
    138 -> 5
    139 -> 172
    140 -> 2
    141 -> 184
    142 -> 186
    143 -> 162
    144 -> 0
    145 -> 55
    146 -> 108
    147 -> 178
    148 -> 144
    149 -> 90
    150 -> 72
    151 -> 255
    152 -> 127
    153 -> 61
    154 -> 23
    155 -> 27
    156 -> 17
    157 -> 242
    158 -> 10
    159 -> 56
    160 -> 175
    161 -> 164
    162 -> 36
    163 -> 116
    164 -> 238
    165 -> 51
    166 -> 113
    167 -> 78
    168 -> 41
    169 -> 216
    170 -> 160
    171 -> 183
    172 -> 9
    173 -> 201
    174 -> 189
    175 -> 103
    176 -> 79
    177 -> 163
    178 -> 73
    179 -> 252
    180 -> 139
    181 -> 87
    182 -> 180
    183 -> 168
    184 -> 39
    185 -> 25
    186 -> 191
    187 -> 140
    188 -> 11
    189 -> 109
    190 -> 207
    191 -> 46
    192 -> 43
    193 -> 209
    194 -> 77
    195 -> 85
    196 -> 123
    197 -> 247
    198 -> 251
    199 -> 243
    200 -> 118
    201 -> 210
    202 -> 161
    203 -> 83
    204 -> 129
    205 -> 68
    206 -> 215
    207 -> 75
    208 -> 95
    209 -> 152
    210 -> 150
    211 -> 126
    212 -> 166
    213 -> 117
    214 -> 232
    215 -> 97
    216 -> 40
    217 -> 245
    218 -> 187
    219 -> 236
    220 -> 233
    221 -> 199
    222 -> 94
    223 -> 188
    224 -> 88
    225 -> 131
    226 -> 54
    227 -> 122
    228 -> 250
    229 -> 165
    230 -> 3
    231 -> 253
    232 -> 213
    233 -> 248
    234 -> 219
    235 -> 145
    236 -> 195
    237 -> 228
    238 -> 194
    239 -> 141
    240 -> 246
    241 -> 91
    242 -> 212
    243 -> 124
    244 -> 147
    245 -> 32
    246 -> 130
    247 -> 50
    248 -> 100
    249 -> 7
    250 -> 167
    251 -> 111
    252 -> 138
    253 -> 28
    254 -> 15
    else -> 179
  }

}
