// Stand-in for Expo's application side: Expo runs on React Native, which needs a phone.
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object ExpoReactHostFactory {
  /**
   * The host here only keeps the context and packages, whereas Expo's factory builds a React
   * Native host that runs the JavaScript bundle.
   */
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>) = ReactHost(context, packageList)
}

/** Hands the application's life to Expo; here it keeps what it was told. */
object ApplicationLifecycleDispatcher {
  var application: Application? = null
    private set
  var configuration: Configuration? = null
    private set

  fun onApplicationCreate(application: Application) {
    this.application = application
  }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    configuration = newConfig
  }
}

/** Runs the wrapped delegate, so that Expo can take part in the activity's life. */
class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  override fun onCreate() = delegate.onCreate()

  override fun onBackPressed() = delegate.onBackPressed()
}
