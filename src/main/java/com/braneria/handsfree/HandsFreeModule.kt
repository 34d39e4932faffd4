/*
 * Bridges JavaScript calls and events to HandsFreeService through that service's shared fields.
 * OnCreate installs a callback that turns service event types into JS events, and OnDestroy
 * removes it. Start and stop need the React context; listen, resume and pause go through the
 * service's ear.
 */
package com.braneria.handsfree

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class HandsFreeModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("HandsFree")
    Events("onWake", "onHeard", "onTimeout", "onError")

    // Forward service events to JS; unknown types are reported as errors
    OnCreate {
      HandsFreeService.events = { type, data ->
        when (type) {
          "wake" -> sendEvent("onWake", mapOf<String, Any?>())
          "heard" -> sendEvent("onHeard", mapOf("keyword" to data))
          "timeout" -> sendEvent("onTimeout", mapOf<String, Any?>())
          else -> sendEvent("onError", mapOf("message" to data))
        }
      }
    }

    // Clearing the callback means later service events are no longer sent to this destroyed
    // module.
    OnDestroy { HandsFreeService.events = null }

    // If the React context is null, start silently does nothing.
    Function("start") { title: String, body: String ->
      appContext.reactContext?.let { HandsFreeService.start(it, title, body) }
    }

    Function("stop") {
      appContext.reactContext?.let { HandsFreeService.stop(it) }
    }

    // Does nothing until the service has created ear.
    Function("listen") { words: String, timeoutMs: Int ->
      HandsFreeService.ear?.listen(words, timeoutMs.toLong())
    }

    Function("setWakeWords") { words: String ->
      HandsFreeService.wakeWords = words
    }

    Function("resume") { HandsFreeService.ear?.resume() }
    Function("pause") { HandsFreeService.ear?.pause() }
    // Running is judged only by whether ear is non-null.
    Function("isRunning") { HandsFreeService.ear != null }
  }
}
