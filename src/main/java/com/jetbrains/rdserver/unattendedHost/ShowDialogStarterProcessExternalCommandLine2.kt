/*
 * Maps a requested dialog name to an IDE action or settings dialog and reports the outcome as a
 * CliResult. Every literal it compares against or passes on is stored masked and is rebuilt at
 * runtime by the companion object. When the class is first used, unpack fills a 17-entry table,
 * and decrypt then unmasks single entries on demand and caches them. invoke is suspend because it
 * waits on an asynchronous service lookup, and it returns a failure result with an error dialog
 * for any name it does not recognise.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.CommonBundle
import com.intellij.ide.CliResult
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.util.getApplication

internal class ShowDialogStarterProcessExternalCommandLine2(
  private val requestedDialog: String?,
  private val starter: ShowDialogStarter
) {
  companion object {
    /**
     * Only the low 32 bits are used, because every call passes SEED.toInt().
     */
    private const val SEED = 86307974036850L

    // Substitution table selected by the first character of an encoded string
    private val BYTE_KEYS = intArrayOf(
      38, 226, 115, 221, 100, 24, 204, 164, 107, 109, 73, 233, 40, 60, 249, 163,
      31, 182, 118, 2, 193, 188, 44, 13, 10, 9, 16, 141, 112, 139, 33, 49,
      71, 11, 212, 255, 253, 39, 105, 108, 189, 20, 138, 84, 18, 191, 246, 215,
      180, 243, 220, 15, 222, 214, 208, 218, 124, 196, 69, 59, 43, 244, 186, 7,
      225, 205, 254, 106, 123, 22, 198, 155, 53, 97, 250, 95, 48, 67, 172, 104,
      88, 170, 52, 130, 129, 158, 93, 23, 240, 235, 213, 224, 74, 174, 75, 87,
      173, 242, 161, 72, 207, 132, 165, 126, 54, 178, 145, 232, 5, 30, 21, 79,
      238, 185, 128, 0, 50, 111, 136, 179, 51, 248, 211, 121, 65, 58, 82, 32,
      36, 237, 89, 14, 101, 42, 247, 171, 70, 26, 47, 137, 83, 3, 175, 217,
      34, 159, 96, 117, 63, 234, 199, 98, 35, 167, 154, 209, 245, 122, 110, 227,
      55, 61, 183, 1, 216, 90, 76, 144, 157, 127, 119, 94, 206, 57, 190, 116,
      78, 92, 251, 12, 80, 62, 187, 241, 81, 230, 228, 153, 166, 28, 25, 135,
      91, 168, 169, 210, 195, 194, 8, 200, 252, 219, 229, 46, 37, 177, 131, 41,
      202, 86, 120, 66, 152, 236, 184, 181, 143, 85, 176, 125, 114, 140, 148, 147,
      17, 134, 4, 160, 77, 201, 162, 150, 197, 133, 146, 102, 239, 192, 64, 142,
      45, 99, 231, 151, 56, 6, 103, 27, 29, 113, 223, 68, 156, 149, 203, 19
    )

    /**
     * Cycled by character position (i % 7) and combined with the per-call key.
     */
    private val CHUNK_KEYS = intArrayOf(55, 33, 25, 37, 33, 41, 15)

    /**
     * Parallel to decodedStrings: the same index selects the masked source and its cached plain
     * value.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      val arrayOfString = arrayOfNulls<String>(17)
      // unpack returns the next free slot, so the second call appends after the first.
      var count = unpack("", 8, 29, arrayOfString, 0)
      count = unpack("", 2, 35, arrayOfString, count)
      encodedStrings = arrayOfString
      decodedStrings = arrayOfNulls(17)
    }

    // Splits a packed string into length-prefixed chunks (the first length is given)
    // and unmasks each chunk into the target table.
    private fun unpack(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var pos = 0
      while (true) {
        val chars = packed.substring(pos, pos + length).toCharArray()
        var i = 0
        do {
          // XOR undoes itself, so applying the same key again restores the masked text.
          chars[i] = (chars[i].code xor (key xor CHUNK_KEYS[i % 7])).toChar()
          i++
        } while (i < chars.size)
        target[count++] = String(chars).intern()
        pos += length
        if (pos >= packed.length) {
          return count
        }
        // After the first chunk, each chunk's length is read from the character just before it,
        // and pos++ skips that length character.
        length = packed[pos].code
        pos++
      }
    }

    // Decodes and caches the table entry selected by id and seed.
    private fun decrypt(id: Int, mask: Int, seed: Int): String {
      // Only the low 16 bits are kept; the result must land in 0..16 or the array access fails.
      val index = (id xor seed xor 0xffffda90.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The first masked character picks the shift, which is then removed from both key bytes.
        val shift = BYTE_KEYS[chars[0].code and 0xff]
        val combined = mask xor seed
        // Wrapped into 0..255, for example low byte 10 minus shift 38 gives -28, which becomes
        // 228.
        var low = (combined and 0xff) - shift
        if (low < 0) {
          low += 256
        }
        var high = ((combined and 0xffff) ushr 8) - shift
        if (high < 0) {
          high += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor low).toChar()
            // Rotates the 8-bit key right by 3 and mixes in the decoded character, so each
            // even-position character depends on the ones before it; for example key 1 becomes 32
            // before the XOR.
            low = (((low ushr 3) or (low shl 5)) xor chars[i].code) and 0xff
          }
          else {
            // Odd positions run their own key chain, seeded from the high byte.
            chars[i] = (chars[i].code xor high).toChar()
            high = (((high ushr 3) or (high shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }

  suspend fun invoke(): CliResult {
    when (requestedDialog) {
      // Branch values are decoded lazily in order, and a null requestedDialog never matches a
      // branch, so it goes to else.
      decrypt(-606198750 - 15426, -606198750 - 22700, SEED.toInt()) -> {
        starter.invokeAction(decrypt(-606198750 - 15415, -606198750 - 36846, SEED.toInt()))
      }
      decrypt(-606198750 - 15425, -606198750 - 10172, SEED.toInt()) -> {
        starter.invokeAction(decrypt(-606198750 - 15418, -606198750 - 33682, SEED.toInt()))
      }
      decrypt(-606198750 - 15420, 606198750 + 20807, SEED.toInt()) -> {
        starter.invokeAction(decrypt(-606198750 - 15417, 606198750 + 37092, SEED.toInt()))
      }
      decrypt(-606198750 - 15423, 606198750 + 24467, SEED.toInt()) -> {
        // This call suspends, which is why invoke is suspend.
        val projectManager = (getApplication() as ComponentManagerEx).getServiceAsync(ProjectManager::class.java)
        val defaultProject = projectManager.defaultProject
        val configurable = PluginManagerConfigurable()
        try {
          ShowSettingsUtil.getInstance().editConfigurable(defaultProject, configurable)
        }
        finally {
          // Runs even if editConfigurable throws, so the configurable's UI resources are always
          // released.
          configurable.disposeUIResources()
        }
      }
      decrypt(-606198750 - 15424, -606198750 - 27081, SEED.toInt()) -> {
        val projectManager = (getApplication() as ComponentManagerEx).getServiceAsync(ProjectManager::class.java)
        val defaultProject = projectManager.defaultProject
        // Opens the full settings tree for the default project.
        ShowSettingsUtil.getInstance().showSettingsDialog(defaultProject, *ShowSettingsUtilImpl.getConfigurableGroups(defaultProject, true))
      }
      else -> {
        val message = CodeWithMeUnattendedHostBundle.message(
          decrypt(-606198750 - 15412, -606198750 - 17432, SEED.toInt()),
          requestedDialog ?: decrypt(-606198750 - 15411, 606198750 + 14863, SEED.toInt())
        )
        Messages.showErrorDialog(message, CommonBundle.message(decrypt(-606198750 - 15414, -606198750 - 11057, SEED.toInt())))
        // Returns exit code 1 with the same text shown in the dialog.
        return CliResult(1, message)
      }
    }
    return CliResult.OK
  }
}
