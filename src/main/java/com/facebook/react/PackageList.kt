/*
 * Lists the native modules that the app's React host creates: one package that makes
 * HandsFreeModule and then VolumeKeysModule.
 */
package com.facebook.react

import android.app.Application
import com.braneria.handsfree.HandsFreeModule
import com.braneria.volumekeys.VolumeKeysModule

/** The app's native packages, as Expo's autolinking registers them. */
class PackageList(private val application: Application) {
  val packages: List<ReactPackage> = listOf(ReactPackage { listOf(HandsFreeModule(), VolumeKeysModule()) })
}
