/*
 * Robolectric tests of the hands-free listener. JavaScript calls to the HandsFree module start,
 * pause and stop a foreground service, and a listener thread named hands-free records from Phone's
 * Mic and reports wake, heard, timeout and error events. The tests play tones into Mic, where a
 * tone's pitch selects which keyword is heard. Because the listener runs on its own thread, the
 * tests wait by polling. The After method stops the service, joins the listener threads and resets
 * static state, so that one test does not leak into the next.
 */
package com.braneria.handsfree

import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.os.BatteryManager
import android.os.PowerManager
import com.braneria.MainActivity
import com.braneria.start.Phone
import com.braneria.start.Phone.Mic
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HandsFreeTest {
  /**
   * JUnit makes a new instance of the class for each test, so each test gets its own Phone.
   */
  private val phone = Phone()

  /**
   * Polls every 20 ms for up to 5 seconds and fails, naming what it waited for, if the condition
   * never holds; the listener thread and the recorder change state on their own schedule.
   */
  private fun until(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!done()) {
      check(System.currentTimeMillis() < end) { "timed out waiting until $what" }
      Thread.sleep(20)
    }
  }

  /**
   * Threads are found by name across the whole JVM, so a listener left running by an earlier test
   * would be counted too.
   */
  private fun listeners() = Thread.getAllStackTraces().keys.filter { it.name == "hands-free" }

  private fun start() {
    // The two strings become the notification's title and text, as the first test's notification
    // line shows.
    phone.call("HandsFree", "start", "Hey TT is on", "Say Hey TT")
    // The call only starts the service; the recorder opens later on the listener thread.
    until("the microphone records") { Mic.recording() }
  }

  @After
  fun stop() {
    // Runs after every test, including one that has already stopped the service.
    phone.call("HandsFree", "stop")
    // Waits up to 5 seconds for each listener thread to end, so that the thread count and Mic's
    // recorders start empty in the next test.
    listeners().forEach { it.join(5000) }
    // wakeWords and Mic's sets are static and outlive this test's Phone, so they are reset here.
    HandsFreeService.wakeWords = ""
    Mic.records.clear()
    Mic.dead.clear()
  }

  @Test
  fun startAndStopTheForegroundListener() {
    start()
    // The first line is the foreground notification that Phone reports when it starts the service:
    // channel, then title / text.
    assertEquals("notification hands-free: Hey TT is on / Say Hey TT", phone.next())
    // Phone sets service only when it starts one, which the call in start() did.
    val service = phone.service!!.get()
    val notification = shadowOf(service).lastForegroundNotification
    // An ongoing notification cannot be swiped away while the service listens.
    assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    // Tapping the notification opens MainActivity.
    assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
    // Newer Android versions require the microphone type of a foreground service that records.
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.foregroundServiceType)
    val channel = phone.app.getSystemService(NotificationManager::class.java).getNotificationChannel("hands-free")
    // Minimum importance: the notification makes no sound and shows no status-bar icon.
    assertEquals(NotificationManager.IMPORTANCE_MIN, channel.importance)
    assertEquals(false, channel.canShowBadge())

    val ear = HandsFreeService.ear
    phone.call("HandsFree", "start", "Hey TT is on", "Say Hey TT")
    // A second start while running keeps the same ear and adds no second listener thread.
    assertSame(ear, HandsFreeService.ear)
    assertEquals(1, listeners().size)
    assertEquals(true, phone.call("HandsFree", "isRunning"))

    phone.call("HandsFree", "stop")
    // isRunning turns false at once, but the thread ends and releases the recorder later, hence
    // the wait.
    assertEquals(false, phone.call("HandsFree", "isRunning"))
    until("the listener ends") { listeners().isEmpty() && !Mic.recording() }

    // Started without the module's title and text, so the title below must come from what the
    // service kept from the earlier start.
    val restarted = Robolectric.buildService(HandsFreeService::class.java).create().startCommand(0, 1)
    val title = shadowOf(restarted.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE)
    assertEquals("Hey TT is on", title)
    // Destroyed here because Phone does not track this controller.
    restarted.destroy()
  }

  @Test
  fun wakePhraseWakesAndStandsDown() {
    start()
    // Drops the notification line, so the next read gets the event.
    phone.next()
    // 250 Hz is heard as the first default wake word.
    Mic.play(Mic.tone(250))
    assertEquals("HandsFree.onWake {}", phone.next())
    // After a wake, the listener releases the microphone until JavaScript resumes it.
    until("it stands down") { !Mic.recording() }

    // With alpha/beta, 750 Hz would be a third word, and there is none, so nothing is heard; 500
    // Hz is beta.
    phone.call("HandsFree", "setWakeWords", "alpha/beta")
    phone.call("HandsFree", "resume")
    until("the microphone records") { Mic.recording() }
    Mic.play(Mic.tone(750))
    // Two seconds is ample for the half-second tone to be heard if it matched.
    assertNull("no wake word in the tone", phone.next(2))
    Mic.play(Mic.tone(500))
    assertEquals("HandsFree.onWake {}", phone.next())
  }

  @Test
  fun replyWordsTimeoutAndUnusableWords() {
    start()
    phone.next()
    // Reply words are slash-separated and the timeout is in milliseconds; 500 Hz picks the second
    // word, no.
    phone.call("HandsFree", "listen", "yes/no", 5000)
    Mic.play(Mic.tone(500))
    assertEquals("HandsFree.onHeard {keyword=no}", phone.next())
    until("it stands down") { !Mic.recording() }

    // 300 ms with no matching sound ends in onTimeout.
    phone.call("HandsFree", "listen", "yes/no", 300)
    assertEquals("HandsFree.onTimeout {}", phone.next())
    until("it stands down") { !Mic.recording() }

    // yes//no has an empty entry, which the spotter rejects, so the module reports onError with
    // message keywords instead of a heard word.
    phone.call("HandsFree", "listen", "yes//no", 5000)
    until("the microphone records") { Mic.recording() }
    Mic.play(Mic.tone(250))
    assertEquals("HandsFree.onError {message=keywords}", phone.next())
  }

  @Test
  fun pauseAndThePhonesStateReleaseTheMicrophone() {
    start()
    // pause and resume are checked through Mic, because the listener thread is what opens and
    // closes the recorder.
    phone.call("HandsFree", "pause")
    until("pause releases the microphone") { !Mic.recording() }
    phone.call("HandsFree", "resume")
    until("resume records again") { Mic.recording() }

    val audio = phone.app.getSystemService(AudioManager::class.java)
    val power = shadowOf(phone.app.getSystemService(PowerManager::class.java))
    val battery = shadowOf(phone.app.getSystemService(BatteryManager::class.java))
    // Each hold sets a phone state in which the listener must leave the microphone (a call,
    // ringing, battery saver, or 10 % battery), and false restores the normal state.
    val holds = listOf<(Boolean) -> Unit>(
      { audio.mode = if (it) AudioManager.MODE_IN_CALL else AudioManager.MODE_NORMAL },
      { audio.mode = if (it) AudioManager.MODE_RINGTONE else AudioManager.MODE_NORMAL },
      { power.setIsPowerSaveMode(it) },
      { battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, if (it) 10 else 50) },
    )
    // Cleared first, so that the low-battery hold is tested unplugged.
    battery.setIsCharging(false)
    for (hold in holds) {
      hold(true)
      // Each hold is undone and listening is back before the next hold, so that each state is
      // tested alone.
      until("the hold releases the microphone") { !Mic.recording() }
      hold(false)
      until("it listens again") { Mic.recording() }
    }

    // A recorder that dies (the audio server restarts) is released and a new one opened.
    Mic.die()
    // Mic.recording skips dead recorders, so this holds only once a new AudioRecord is open and
    // recording.
    until("a new recorder replaces the dead one") { Mic.recording() }
  }
}
