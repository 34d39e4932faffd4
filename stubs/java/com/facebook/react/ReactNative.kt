// Stand-in for React Native's host side: its JavaScript engine and native libraries need a phone,
// so the host here creates the registered modules, lets the JavaScript side call their functions
// by name, and hands it the events that they send.
package com.facebook.react

import android.content.Context
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.Module

interface ReactApplication {
  val reactHost: ReactHost
}

/** A package of native modules, as autolinking registers it in PackageList. */
fun interface ReactPackage {
  fun createModules(): List<Module>
}

object ReactNativeApplicationEntryPoint {
  var loaded = false
    private set

  /**
   * Here it only records the call, whereas React Native's version loads its native libraries.
   */
  fun loadReactNative(context: Context) {
    loaded = true
  }
}

open class ReactActivityDelegate(val activity: ReactActivity, val mainComponentName: String?) {
  /** Starts the application's host and runs the main component in it. */
  open fun onCreate() {
    (activity.application as ReactApplication).reactHost.start(mainComponentName)
  }

  /** Whether JavaScript took the back press; there is no JavaScript here to take it. */
  open fun onBackPressed() = false
}

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  var mainComponent: String? = null
    private set
  var modules: List<Module> = emptyList()
    private set

  /** The JavaScript side's listener: (module, event, body). */
  var onEvent: (String, String, Map<String, Any?>) -> Unit = { _, _, _ -> }

  fun start(component: String?) {
    mainComponent = component
    if (modules.isNotEmpty()) return
    modules = packages.flatMap { it.createModules() }
    for (module in modules) {
      module.appContext = AppContext(context) { event, body -> onEvent(module.definitionData.name, event, body) }
      module.definitionData.onCreate()
    }
  }

  fun destroy() {
    modules.forEach { it.definitionData.onDestroy() }
    modules = emptyList()
  }

  /** A JavaScript call of a module function, with its result. */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val definition = modules.first { it.definitionData.name == module }.definitionData
    return definition.functions.getValue(function)(args.toList())
  }
}
