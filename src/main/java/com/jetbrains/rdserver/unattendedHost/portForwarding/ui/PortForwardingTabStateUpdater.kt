/*
 * Keeps the port-forwarding tab's UI model in step with per-client port events. Each listener
 * callback first drops ports that ForwardedPortUtil.isNonUserTcpPort flags, then finds the
 * matching ForwardedPortUiData through findForwardedPortUiDataForPort and writes the event's value
 * into one of its properties. The lookup picks one of three lists in the shared
 * PortForwardingTabState from the port's configuration. Adds and removals go through that state,
 * while field updates change the found entry in place. Log messages come from a companion string
 * table that is decoded on first use and cached per slot.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import javax.swing.Icon

/**
 * The lifetime is handed to every UI data object this listener creates, and state is the shared
 * model that portAdded and portRemoved change.
 */
class PortForwardingTabStateUpdater(
  private val lifetime: Lifetime,
  private val state: PortForwardingTabState,
) : PerClientPortListener {

  /**
   * Creates a UI entry for a new user port unless the tab is saving or a matching entry already
   * exists, so a repeated add event for the same port yields no duplicate row.
   */
  override fun portAdded(session: ClientAppSession, port: ForwardedPort) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    // While the state reports saving, the event is dropped here rather than deferred, so a port
    // added during a save gets no row from this call.
    if (state.isSaving()) return

    val existingForwardedPortUiData =
      findForwardedPortUiDataForPort(port)
    // A match by port instance or by remote port number both count, so an existing row whose
    // remote port text parses to the same number absorbs the event.
    if (existingForwardedPortUiData != null) return

    // The new entry is bound to this listener's lifetime.
    val forwardedPortUiData =
      ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, port)

    state.addForwardedPort(forwardedPortUiData)
  }

  /**
   * An unknown port is logged and ignored rather than treated as an error.
   */
  override fun portRemoved(session: ClientAppSession, port: ForwardedPort) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val foundPortData = findForwardedPortUiDataForPort(port)

    if (foundPortData == null) {
      logger.info(decryptString(-1897695489, 1897725145, -1897713871))
      return
    }

    state.removeForwardedPort(foundPortData)
  }

  override fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return
    val existingForwardedPortUiData = findForwardedPortUiDataForPort(port)?: return

    // A null name is stored as an empty string.
    existingForwardedPortUiData.nameProperty.set(newName ?: "")
  }

  override fun descriptionChanged(session: ClientAppSession, port: ForwardedPort, oldDescription: String?, newDescription: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return
    val existingForwardedPortUiData = findForwardedPortUiDataForPort(port)?: return

    existingForwardedPortUiData.descriptionProperty.set(newDescription ?: "")
  }

  override fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    // A null icon is ignored, so the previous icon stays; this path cannot clear an icon.
    if (newIcon == null) return
    val existingForwardedPortUiData = findForwardedPortUiDataForPort(port)?: return

    existingForwardedPortUiData.statusProperty.icon.set(newIcon)
  }

  override fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val existingForwardedPortUiData = findForwardedPortUiDataForPort(port)?: return

    // Unlike name and description, a null tooltip is passed through unchanged.
    existingForwardedPortUiData.tooltipProperty.set(newTooltip)
  }

  override fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val existingForwardedPortUiData = findForwardedPortUiDataForPort(port)
    if (existingForwardedPortUiData == null) {
      logger.info(decryptString(200406664, -200378012, 200388423))
      return
    }
    // The tooltip is then overwritten with the reason, so a null reason replaces any tooltip set
    // earlier by tooltipChanged.
    existingForwardedPortUiData.isReadOnlyProperty.set(true)

    existingForwardedPortUiData.tooltipProperty.set(reason)
  }

  override fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val existingForwardedPortUiData = findForwardedPortUiDataForPort(port)?: return

    // The exposed URL is written into the local port value property, so for exposed ports that
    // field holds the URL rather than a port number.
    existingForwardedPortUiData.localPortValueProperty.set(newUrl)
  }

  override fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val existingForwardedPortUiData = findForwardedPortUiDataForPort(port) ?: return

    // All state-dependent fields are updated by the UI data object itself.
    existingForwardedPortUiData.updateStateDependentData(newState)
  }

  /**
   * Chooses the list by configuration and returns the first entry, in list order, that matches
   * either the port instance or its target number. The reverse check comes first, so a
   * configuration that is both reversed per client and exposed is searched among reverse ports.
   * Example: a port with target 8080 matches an entry whose remote text is "8080" even if that
   * entry holds a different instance, while remote text "abc" never matches by number.
   */
  private fun findForwardedPortUiDataForPort(port: ForwardedPort): ForwardedPortUiData? {
    val dataList = when {
      port.configuration.isPerClientReversedForwardedPort() ->
        state.reverseForwardPorts
      port.configuration.isExposedPort() ->
        state.exposedPorts
      else ->
        state.directForwardPorts
    }

    return dataList.firstOrNull { uiData ->
      val foundByConfiguration = uiData.forwardedPortProperty.value?.run {
        this == port
      } ?: false // if no instance, just do by numbers

      val foundByNumbers =
        uiData.remotePortValueProperty.value.toIntOrNull()?.run {
          this == port.targetPortNumber
        } ?: false

      foundByConfiguration || foundByNumbers
    }.also {
      // Every lookup is logged, including misses, where the name and port print as null.
      logger.info(decryptString(414482713, -414489774, 414505179) + it?.name + decryptString(414482712, 414508197, 414505179) + it?.forwardedPortProperty?.value)
    }
  }

  companion object {
    /**
     * encryptedStrings holds the 13 raw entries filled by init, and decryptedStrings is the
     * per-slot cache that decryptString fills.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    // Unpacks the string table: every chunk is preceded by its length and masked per position.
    init {
      val strings = arrayOfNulls<String>(13)
      var count = 0
      var data = ""
      var length = data.length
      // Only the first chunk's length is set here; after each chunk, the character that follows it
      // gives the next chunk's length.
      var chunkLength = 8
      var position = -1
      var key = 15
      var secondPass = false
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var j = 0
        do {
          // The mask for character j is key xor chunkMask(j % 7), so the pattern repeats every
          // seven characters within a chunk.
          chars[j] = (chars[j].code xor (key xor chunkMask(j % 7))).toChar()
          j++
        } while (j < chars.size)
        // count is not reset between passes, so the second pass's entries follow the first pass's
        // in the same array.
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < length) {
          chunkLength = data[position].code
          continue
        }
        // The loop makes two passes, each with its own data, first chunk length and key, and stops
        // after the second pass runs out.
        if (secondPass) break
        secondPass = true
        data = ""
        length = data.length
        chunkLength = 13
        position = -1
        key = 44
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(13)
    }

    /**
     * The logger is keyed on the companion class rather than the outer class.
     */
    private val logger = Logger.getInstance(PortForwardingTabStateUpdater.Companion::class.java)

    /**
     * Gives the per-position part of the chunk mask, and positions 6 and above share the else
     * value.
     */
    private fun chunkMask(position: Int): Int = when (position) {
      0 -> 71
      1 -> 29
      2 -> 88
      3 -> 72
      4 -> 4
      5 -> 5
      else -> 62
    }

    // Decrypts the table entry chosen by index and seed once and caches the result.
    private fun decryptString(index: Int, key: Int, seed: Int): String {
      // The slot is the low 16 bits of index xor seed xor 0x59c8; for example, index xor seed
      // equal to 0x59c9 selects slot 1.
      val slot = (index xor seed xor 0x59c8) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The first raw character's low byte selects the offset, so it takes part in decoding its
        // own entry.
        val offset = keyOffset(chars[0].code and 0xff)
        val mixed = key xor seed
        // Even positions start from the low byte of key xor seed and odd positions from the next
        // byte, each minus the offset and wrapped into 0..255; for example, a byte of 10 with
        // offset 30 gives -20, then 236.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // The next even key is the current key rotated right by three bits within a byte,
            // xored with the character just decoded, so characters must be decoded in order.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          } else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Once cached, later calls for the same slot skip decoding and return the stored string.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }

    /**
     * The caller masks its argument to 0..255, so the else branch is reached only for 255.
     */
    private fun keyOffset(value: Int): Int = when (value) {
      0 -> 101
      1 -> 118
      2 -> 9
      3 -> 251
      4 -> 169
      5 -> 85
      6 -> 63
      7 -> 74
      8 -> 192
      9 -> 172
      10 -> 92
      11 -> 111
      12 -> 103
      13 -> 161
      14 -> 237
      15 -> 33
      16 -> 31
      17 -> 142
      18 -> 38
      19 -> 204
      20 -> 93
      21 -> 44
      22 -> 176
      23 -> 155
      24 -> 208
      25 -> 137
      26 -> 234
      27 -> 71
      28 -> 135
      29 -> 84
      30 -> 11
      31 -> 96
      32 -> 12
      33 -> 180
      34 -> 88
      35 -> 129
      36 -> 121
      37 -> 64
      38 -> 30
      39 -> 175
      40 -> 45
      41 -> 116
      42 -> 2
      43 -> 168
      44 -> 235
      45 -> 32
      46 -> 242
      47 -> 219
      48 -> 53
      49 -> 123
      50 -> 218
      51 -> 122
      52 -> 94
      53 -> 40
      54 -> 203
      55 -> 20
      56 -> 23
      57 -> 59
      58 -> 120
      59 -> 106
      60 -> 16
      61 -> 50
      62 -> 153
      63 -> 181
      64 -> 14
      65 -> 198
      66 -> 10
      67 -> 165
      68 -> 68
      69 -> 139
      70 -> 195
      71 -> 37
      72 -> 49
      73 -> 252
      74 -> 42
      75 -> 201
      76 -> 160
      77 -> 107
      78 -> 80
      79 -> 246
      80 -> 51
      81 -> 36
      82 -> 171
      83 -> 141
      84 -> 144
      85 -> 159
      86 -> 230
      87 -> 255
      88 -> 170
      89 -> 215
      90 -> 233
      91 -> 48
      92 -> 113
      93 -> 197
      94 -> 112
      95 -> 25
      96 -> 200
      97 -> 248
      98 -> 163
      99 -> 91
      100 -> 76
      101 -> 199
      102 -> 35
      103 -> 83
      104 -> 185
      105 -> 72
      106 -> 221
      107 -> 145
      108 -> 55
      109 -> 34
      110 -> 196
      111 -> 39
      112 -> 182
      113 -> 220
      114 -> 7
      115 -> 194
      116 -> 191
      117 -> 211
      118 -> 164
      119 -> 238
      120 -> 231
      121 -> 56
      122 -> 150
      123 -> 247
      124 -> 146
      125 -> 209
      126 -> 207
      127 -> 27
      128 -> 28
      129 -> 205
      130 -> 184
      131 -> 125
      132 -> 240
      133 -> 62
      134 -> 102
      135 -> 193
      136 -> 210
      137 -> 133
      138 -> 189
      139 -> 188
      140 -> 17
      141 -> 18
      142 -> 60
      143 -> 178
      144 -> 124
      145 -> 157
      146 -> 206
      147 -> 78
      148 -> 5
      149 -> 249
      150 -> 243
      151 -> 253
      152 -> 58
      153 -> 119
      154 -> 128
      155 -> 114
      156 -> 97
      157 -> 138
      158 -> 90
      159 -> 126
      160 -> 81
      161 -> 151
      162 -> 73
      163 -> 57
      164 -> 21
      165 -> 69
      166 -> 0
      167 -> 98
      168 -> 29
      169 -> 236
      170 -> 140
      171 -> 15
      172 -> 202
      173 -> 250
      174 -> 158
      175 -> 223
      176 -> 132
      177 -> 186
      178 -> 66
      179 -> 61
      180 -> 43
      181 -> 67
      182 -> 95
      183 -> 104
      184 -> 54
      185 -> 136
      186 -> 152
      187 -> 224
      188 -> 213
      189 -> 156
      190 -> 1
      191 -> 232
      192 -> 228
      193 -> 8
      194 -> 127
      195 -> 117
      196 -> 131
      197 -> 19
      198 -> 244
      199 -> 108
      200 -> 115
      201 -> 47
      202 -> 174
      203 -> 4
      204 -> 225
      205 -> 77
      206 -> 46
      207 -> 166
      208 -> 75
      209 -> 226
      210 -> 214
      211 -> 26
      212 -> 216
      213 -> 167
      214 -> 245
      215 -> 173
      216 -> 183
      217 -> 187
      218 -> 52
      219 -> 3
      220 -> 149
      221 -> 143
      222 -> 89
      223 -> 105
      224 -> 13
      225 -> 212
      226 -> 130
      227 -> 70
      228 -> 217
      229 -> 86
      230 -> 239
      231 -> 227
      232 -> 41
      233 -> 24
      234 -> 190
      235 -> 109
      236 -> 241
      237 -> 147
      238 -> 134
      239 -> 87
      240 -> 65
      241 -> 22
      242 -> 148
      243 -> 110
      244 -> 177
      245 -> 79
      246 -> 222
      247 -> 254
      248 -> 229
      249 -> 6
      250 -> 154
      251 -> 162
      252 -> 179
      253 -> 82
      254 -> 100
      else -> 99
    }
  }
}
