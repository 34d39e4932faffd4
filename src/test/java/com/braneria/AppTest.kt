/*
 * Robolectric tests that start the whole app through Phone and check three things: what it hands
 * to React Native and Expo at start-up, what back does, and how volume keys reach JavaScript. Each
 * test builds its own Phone, which sets up MainActivity. The tests read state that the React
 * Native and Expo classes keep, such as ApplicationLifecycleDispatcher and SplashScreenManager, to
 * see which start-up calls ran. Key events go in through the activity's dispatchKeyEvent and come
 * out as lines from Phone.next, so each expectation depends on the order in which events are
 * queued.
 */
package com.braneria

import android.content.res.Configuration
import android.os.Build
import android.view.KeyEvent
import com.braneria.handsfree.HandsFreeService
import com.braneria.start.Phone
import com.facebook.react.PackageList
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun startsTheAppAndItsModules() {
    // Cleared first, so the final non-null check shows that this start set the static field and
    // that it was not left over from an earlier test.
    HandsFreeService.events = null
    val phone = Phone()
    // Reading this lateinit property throws if the app's start-up never set it, so this checks
    // both that it was set and to what.
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertTrue(ReactNativeApplicationEntryPoint.loaded)
    assertSame(phone.app, ApplicationLifecycleDispatcher.application)
    assertSame(phone.activity, SplashScreenManager.activity)
    assertTrue(phone.activity.reactActivityDelegate is ReactActivityDelegateWrapper)
    assertEquals("main", phone.app.reactHost.mainComponent)
    // The host creates modules in package order and in each package's list order, so these names
    // follow PackageList.
    assertEquals(listOf("HandsFree", "VolumeKeys"), phone.app.reactHost.modules.map { it.definitionData.name })
    assertNotNull("HandsFree's OnCreate ran", HandsFreeService.events)

    val configuration = Configuration()
    // The assertion below holds only if the app passes this exact object on to
    // ApplicationLifecycleDispatcher.
    phone.app.onConfigurationChanged(configuration)
    assertSame(configuration, ApplicationLifecycleDispatcher.configuration)
  }

  @Test
  fun backFinishesOrMovesTheTaskBack() {
    val phone = Phone()
    phone.activity.onBackPressed()
    // At the SDK level the runner starts with, back that JavaScript does not take finishes the
    // activity.
    assertTrue(phone.activity.isFinishing)

    // Kept so that the finally block can restore SDK_INT even when an assertion fails, because the
    // later steps and other tests expect the runner's own level.
    val sdk = Build.VERSION.SDK_INT
    // At Android 11 (R), the app's back handling tells a task-root activity apart from any other.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      // A fresh activity, because the first one is already finishing.
      val root = Phone().activity
      root.onBackPressed()
      // Robolectric records moveTaskToBack on the shadow, so the test reads that flag.
      assertTrue(shadowOf(root).isTaskMovedToBack)
      assertFalse(root.isFinishing)

      val other = Phone().activity
      // The activity built here is its task's root, as the case above shows; clearing that takes
      // the other branch, where back finishes.
      shadowOf(other).setIsTaskRoot(false)
      other.onBackPressed()
      assertTrue(other.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }

  @Test
  fun volumeKeysGoToJavaScriptWhileListening() {
    val phone = Phone()
    val up = KeyEvent.KEYCODE_VOLUME_UP
    // Before JavaScript calls startListening, volume keys pass through unconsumed.
    assertFalse(phone.key(up, KeyEvent.ACTION_DOWN))

    phone.call("VolumeKeys", "startListening")
    // While listening, every volume event is consumed, held repeats included; a letter key still
    // passes through.
    assertTrue(phone.key(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.ACTION_DOWN))
    assertTrue(phone.key(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.ACTION_DOWN, repeat = 1))
    assertTrue(phone.key(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.ACTION_UP))
    assertFalse(phone.key(KeyEvent.KEYCODE_A, KeyEvent.ACTION_DOWN))
    // Only the first press and the release give events, in the order they were sent.
    assertEquals("VolumeKeys.onVolumeKey {direction=down, action=down}", phone.next())
    assertEquals("VolumeKeys.onVolumeKey {direction=down, action=up}", phone.next())
    // next(0) looks only at what is already queued and does not wait.
    assertNull("a repeat is not reported", phone.next(0))

    // The older host's module, torn down after a newer host started, leaves the newer one listening.
    val newer = ExpoReactHostFactory.getDefaultReactHost(phone.app, PackageList(phone.app).packages)
    // A second host creates its own module instances and runs their OnCreate while the first
    // host's modules still exist.
    newer.start("main")
    // Runs OnDestroy on the older host's modules only.
    phone.app.reactHost.destroy()
    // Still consumed, through the newer module; its events go nowhere, because this host's onEvent
    // was never pointed at Phone's output.
    assertTrue(phone.key(up, KeyEvent.ACTION_UP))

    // Only the newer host's stopListening ends listening, so the key passes through again.
    newer.call("VolumeKeys", "stopListening")
    assertFalse(phone.key(up, KeyEvent.ACTION_DOWN))
  }
}
