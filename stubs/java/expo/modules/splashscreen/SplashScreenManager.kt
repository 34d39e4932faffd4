// Stand-in for Expo's splash screen: a phone shows it until the first frame; here it keeps the
// activity it was registered on.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var activity: Activity? = null
    private set

  fun registerOnActivity(activity: Activity) {
    // Only records the activity, whereas Expo's version installs the splash screen on it.
    this.activity = activity
  }
}
