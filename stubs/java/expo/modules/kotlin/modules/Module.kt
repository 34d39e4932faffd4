// Stand-in for Expo's module API: a module's definition, as its DSL writes it, and its events,
// which the host hands to the JavaScript side.
package expo.modules.kotlin.modules

import android.content.Context

class AppContext(val reactContext: Context?, internal val emit: (String, Map<String, Any?>) -> Unit)

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  val definitionData by lazy { definition() }

  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.emit(name, body)
}

class ModuleDefinitionData(
  val name: String,
  val onCreate: () -> Unit,
  val onDestroy: () -> Unit,
  val functions: Map<String, (List<Any?>) -> Any?>,
)

class ModuleDefinitionBuilder {
  var name = ""
  var onCreate = {}
  var onDestroy = {}
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  /** Declares the events that the module sends; the JavaScript side here takes any event. */
  fun Events(vararg names: String) {}

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  inline fun <reified P0, R> Function(name: String, crossinline body: (P0) -> R) {
    // Arguments are only cast here, so a mismatched type throws ClassCastException, whereas Expo
    // converts JavaScript values to the declared parameter types.
    functions[name] = { body(it[0] as P0) }
  }

  inline fun <reified P0, reified P1, R> Function(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] = { body(it[0] as P0, it[1] as P1) }
  }
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) =
  ModuleDefinitionBuilder().apply(block).run { ModuleDefinitionData(name, onCreate, onDestroy, functions) }
