package com.braneria

import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.braneria.volumekeys.VolumeKeysModule
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

/**
 * Key events reach VolumeKeysModule before super, so a key it handles never gets the default
 * dispatch.
 */
class MainActivity : ReactActivity() {
  // Key events go to VolumeKeysModule first; the event is consumed only
  // when the module reports that it handled it.
  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    if (VolumeKeysModule.handle(event)) return true
    return super.dispatchKeyEvent(event)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Register the splash screen before the activity is created.
    SplashScreenManager.registerOnActivity(this)
    // Saved state is dropped, so the activity always starts fresh.
    super.onCreate(null)
  }

  /**
   * Returns the name of the main component registered from JavaScript.
   * This is used to schedule rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
      this,
      true,
      object : DefaultReactActivityDelegate(
        this,
        mainComponentName,
        fabricEnabled
      ){})
  }

  /**
  * On Android 11 and lower, root activities are moved to the background
  * instead of being finished.
  */
  override fun invokeDefaultOnBackPressed() {
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          // With false, moveTaskToBack acts only when this activity is the task root and returns
          // false otherwise; the default finish runs only then.
          if (!moveTaskToBack(false)) {
              // For non-root activities, use the default implementation to finish them.
              super.invokeDefaultOnBackPressed()
          }
          // Returning here keeps super from also finishing a task that was just moved back.
          return
      }

      // Android 12 and later use the default back button implementation.
      super.invokeDefaultOnBackPressed()
  }
}
