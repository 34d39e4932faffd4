package com.braneria.volumekeys

import android.view.KeyEvent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Reports hardware volume-key presses to JavaScript as an event. The keys are
 * consumed only while [startListening] has armed reporting and until
 * stopListening disarms it.
 *
 * Events: { direction: "up" | "down", action: "up" | "down" }
 *   action "down" = key pressed (first press only, repeats are ignored)
 *   action "up"   = key released
 *
 * Reporting is gated entirely on the JS side (startListening/stopListening);
 * the module only takes keys while that is armed.
 */
class VolumeKeysModule : Module() {

  override fun definition() = ModuleDefinition {
    Name("VolumeKeys")

    Events("onVolumeKey")

    OnCreate {
      // The most recently created instance receives the static dispatch below.
      active = this@VolumeKeysModule
    }

    OnDestroy {
      // An older instance destroyed after a newer one was created must not clear the newer one's
      // registration or listening flag.
      if (active === this@VolumeKeysModule) {
        active = null
        listening = false
      }
    }

    Function("startListening") {
      listening = true
    }

    Function("stopListening") {
      listening = false
    }
  }

  private fun report(direction: String, action: String) {
    sendEvent("onVolumeKey", mapOf("direction" to direction, "action" to action))
  }

  companion object {
    private var active: VolumeKeysModule? = null
    private var listening = false

    /**
     * Returns true when the volume-key event is consumed (while listening),
     * so the caller can swallow it.
     */
    @JvmStatic
    fun handle(event: KeyEvent): Boolean {
      // With no module or not listening, false lets the system handle the key normally.
      val module = active ?: return false
      if (!listening) return false

      val direction = when (event.keyCode) {
        KeyEvent.KEYCODE_VOLUME_UP -> "up"
        KeyEvent.KEYCODE_VOLUME_DOWN -> "down"
        else -> return false
      }

      when {
        // Only the first press is reported, so a held key sends one "down".
        event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 ->
          module.report(direction, "down")
        event.action == KeyEvent.ACTION_UP ->
          module.report(direction, "up")
        else -> {}
      }
      // Key repeats and any other action are swallowed here too without being reported, so holding
      // a key never changes the volume while listening.
      return true
    }
  }
}
