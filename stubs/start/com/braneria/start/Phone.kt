// The phone and the app's JavaScript side, played under Robolectric for the start example and the
// tests: it starts the app as Android does, calls module functions as JavaScript would, carries out
// the service starts and stops that the app asks for, and plays audio into the microphone.
package com.braneria.start

import android.app.Notification
import android.media.AudioRecord
import android.view.KeyEvent
import com.braneria.MainActivity
import com.braneria.MainApplication
import com.braneria.handsfree.HandsFreeService
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord

class Phone {
  val app = RuntimeEnvironment.getApplication() as MainApplication
  val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  var service: ServiceController<HandsFreeService>? = null
    private set

  /** Where what the app sends goes, a line each: module events and service notifications. */
  var output: (String) -> Unit = { received.add(it) }
  private val received = LinkedBlockingQueue<String>()

  init {
    app.reactHost.onEvent = { module, event, body -> output("$module.$event $body") }
    // Robolectric's AudioRecord reads from this source instead of a device; a recorder marked dead
    // gets a source whose reads fail.
    ShadowAudioRecord.setSourceProvider { record ->
      Mic.records.add(record)
      if (record in Mic.dead) Mic.Dead else Mic
    }
  }

  /** Calls a module function as JavaScript does, then carries out what it asked of Android. */
  fun call(module: String, function: String, vararg args: Any?): Any? =
    app.reactHost.call(module, function, *args).also { services() }

  /** The next line the app sent, waiting at most [seconds]; null when none came. */
  fun next(seconds: Long = 5): String? = received.poll(seconds, TimeUnit.SECONDS)

  fun key(code: Int, action: Int, repeat: Int = 0) = activity.dispatchKeyEvent(KeyEvent(0, 0, action, code, repeat))

  private fun services() {
    val android = shadowOf(app)
    // A service that the app stops is torn down only here, after a module call, whereas on a phone
    // Android stops it by itself.
    android.nextStoppedService?.let {
      service?.destroy()
      service = null
    }
    val intent = android.nextStartedService ?: return
    val started = service ?: Robolectric.buildService(HandsFreeService::class.java, intent).create()
    service = started.withIntent(intent).startCommand(0, 1)
    val notification = shadowOf(started.get()).lastForegroundNotification
    output("notification ${notification.channelId}: ${notification.extras.getString(Notification.EXTRA_TITLE)} / " +
      notification.extras.getString(Notification.EXTRA_TEXT))
  }

  /** The microphone: what it is given plays at a real microphone's pace, heard or not, then silence. */
  object Mic : ShadowAudioRecord.AudioRecordSource {
    val records = CopyOnWriteArraySet<AudioRecord>()
    /** Recorders that have died, as when the audio server restarts: their reads fail from then on. */
    val dead = CopyOnWriteArraySet<AudioRecord>()
    @Volatile private var audio = ShortArray(0)
    @Volatile private var startedAt = 0L

    fun play(sound: ShortArray) {
      audio = sound
      startedAt = System.nanoTime()
    }

    /** Half a second of a [hz] tone, at 16 kHz. */
    fun tone(hz: Int) = ShortArray(8000) { (8000 * sin(2 * PI * hz * it / 16000)).toInt().toShort() }

    fun die() = dead.addAll(records)

    fun recording() = records.any { it !in dead && it.recordingState == AudioRecord.RECORDSTATE_RECORDING }

    override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
      Thread.sleep(size * 1000L / 16000)
      // The samples that the last [size] samples' time played, at 62,500 ns a sample (16 kHz).
      val end = ((System.nanoTime() - startedAt) / 62_500).toInt()
      // Half a second after play, end is 8000, so a 1,600-sample read gets samples 6400 to 7999;
      // indices outside the sound read as zero.
      for (i in 0 until size) data[offset + i] = audio.getOrElse(end - size + i) { 0 }
      return size
    }

    object Dead : ShadowAudioRecord.AudioRecordSource {
      override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean) = AudioRecord.ERROR_DEAD_OBJECT
    }
  }
}
