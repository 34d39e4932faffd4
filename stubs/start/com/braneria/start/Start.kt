// The start example: the app's JavaScript side and the phone, played under Robolectric. It starts
// the app as Android does, then reads one command a line from standard input (see README.md).
package com.braneria.start

import android.view.KeyEvent
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

object Start {
  @JvmStatic
  fun main(args: Array<String>) {
    // Robolectric runs the session on a main thread of its own, which JUnit drives.
    val result = JUnitCore.runClasses(Session::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(1)
  }
}

@RunWith(RobolectricTestRunner::class)
class Session {
  @Test
  fun run() {
    val phone = Phone()
    phone.output = ::println
    generateSequence(::readLine).forEach { line ->
      val words = Regex("\"[^\"]*\"|\\S+").findAll(line).map { it.value }.toList()
      try {
        command(phone, words)
      } catch (e: Exception) {
        println("error: $e")
      }
    }
    exitProcess(0)
  }

  private fun command(phone: Phone, words: List<String>) {
    when (words.firstOrNull()) {
      null -> {}
      "key" -> {
        val code = KeyEvent::class.java.getField("KEYCODE_" + words[1].uppercase()).getInt(null)
        val action = if (words[2] == "down") KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP
        println(if (phone.key(code, action, if (words.size > 3) 1 else 0)) "consumed" else "not consumed")
      }
      "back" -> {
        phone.activity.onBackPressed()
        val activity = shadowOf(phone.activity)
        println(if (phone.activity.isFinishing) "finished" else if (activity.isTaskMovedToBack) "moved to back" else "stayed")
      }
      "mic" -> {
        val bytes = File(words[1]).readBytes()
        // ISO-8859-1 maps each byte to one char, so the index is a byte offset, and +8 skips the
        // chunk's tag and size; unlike a full WAV reader, this ignores the format chunk and takes
        // the rest as 16-bit little-endian samples.
        val data = String(bytes, Charsets.ISO_8859_1).indexOf("data") + 8
        val pcm = ByteBuffer.wrap(bytes, data, bytes.size - data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        Phone.Mic.play(ShortArray(pcm.remaining()).also { pcm.get(it) })
      }
      "wait" -> Thread.sleep(words[1].toLong())
      else -> {
        val (module, function) = words[0].split('.')
        val args = words.drop(1).map { if (it.startsWith('"')) it.removeSurrounding("\"") else it.toIntOrNull() ?: it }
        val result = phone.call(module, function, *args.toTypedArray())
        println("= " + if (result == Unit) "undefined" else result)
      }
    }
  }
}
