// Stand-in for sherpa-onnx's keyword spotter and voice activity detector: no model for them can be
// had here. The detector takes loud enough audio for voice; the spotter, with no acoustic model,
// hears keyword n of its list in a tone of n x 250 Hz.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.roundToInt
import kotlin.math.sqrt

class FeatureConfig(val sampleRate: Int, val featureDim: Int)

class OnlineTransducerModelConfig(val encoder: String, val decoder: String, val joiner: String)

class OnlineModelConfig(
  val transducer: OnlineTransducerModelConfig,
  val tokens: String,
  val numThreads: Int,
  val modelType: String,
)

class KeywordSpotterConfig(
  val featConfig: FeatureConfig,
  val modelConfig: OnlineModelConfig,
  val keywordsFile: String,
)

class SileroVadModelConfig(
  val model: String,
  val threshold: Float,
  val minSilenceDuration: Float,
  val minSpeechDuration: Float,
  val windowSize: Int,
)

class VadModelConfig(
  val sileroVadModelConfig: SileroVadModelConfig,
  val sampleRate: Int,
  val numThreads: Int,
)

private const val VOICED_RMS = 0.01f

private fun voiced(samples: FloatArray, from: Int = 0, to: Int = samples.size) =
  to > from && sqrt((from until to).sumOf { samples[it].toDouble() * samples[it] } / (to - from)) >= VOICED_RMS

class Vad(assetManager: AssetManager, val config: VadModelConfig) {
  private val window = config.sileroVadModelConfig.windowSize
  private val seconds = window.toFloat() / config.sampleRate
  private var voicedWindows = 0
  private var silentWindows = 0
  private var speech = false
  private var segments = 0

  fun acceptWaveform(samples: FloatArray) {
    val silero = config.sileroVadModelConfig
    for (start in samples.indices step window) {
      if (voiced(samples, start, minOf(start + window, samples.size))) {
        voicedWindows++
        silentWindows = 0
      } else {
        silentWindows++
        voicedWindows = 0
      }
      if (!speech && voicedWindows * seconds >= silero.minSpeechDuration) {
        speech = true
      } else if (speech && silentWindows * seconds >= silero.minSilenceDuration) {
        speech = false
        segments++
      }
    }
  }

  fun empty() = segments == 0

  fun pop() {
    if (segments > 0) segments--
  }

  fun isSpeechDetected() = speech

  fun reset() {
    voicedWindows = 0
    silentWindows = 0
    speech = false
    segments = 0
  }

  /**
   * Does nothing here, whereas sherpa-onnx's version frees the native detector.
   */
  fun release() {}
}

class OnlineStream(internal val keywords: List<String>) {
  internal var audio = FloatArray(0)
  internal var sampleRate = 16000
  internal var pending = false
  internal var keyword = ""

  fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
    // Quiet chunks are dropped here before decoding, whereas sherpa-onnx's stream keeps every
    // sample it is given.
    if (!voiced(samples)) return
    audio += samples
    this.sampleRate = sampleRate
    pending = true
  }

  fun release() {}
}

class KeywordSpotterResult(val keyword: String)

class KeywordSpotter(assetManager: AssetManager, val config: KeywordSpotterConfig) {
  private val keywords =
    assetManager.open(config.keywordsFile).bufferedReader().readLines().filter { it.isNotBlank() }.map(::name)

  /** With no keywords given, the list from the keywords file; else entries split at '/'. */
  fun createStream(keywords: String = ""): OnlineStream {
    if (keywords.isEmpty()) return OnlineStream(this.keywords)
    return OnlineStream(keywords.split('/').map { require(it.isNotBlank()) { "blank keyword in '$keywords'" }; name(it) })
  }

  fun isReady(stream: OnlineStream) = stream.pending

  fun decode(stream: OnlineStream) {
    stream.pending = false
    if (stream.keyword.isNotEmpty() || stream.audio.size < stream.sampleRate * 0.3) return
    val crossings = (1 until stream.audio.size).count { (stream.audio[it - 1] < 0) != (stream.audio[it] < 0) }
    // A 500 Hz tone crosses zero 1,000 times a second, so pitch is 500 and the index is 500 / 250
    // − 1 = 1, the second keyword; sherpa-onnx decodes with its model instead.
    val pitch = crossings / 2.0 * stream.sampleRate / stream.audio.size
    stream.keyword = stream.keywords.getOrNull((pitch / 250).roundToInt() - 1) ?: ""
  }

  fun getResult(stream: OnlineStream) = KeywordSpotterResult(stream.keyword)

  fun reset(stream: OnlineStream) {
    stream.keyword = ""
    stream.audio = FloatArray(0)
  }

  fun release() {}

  /** A keyword's name: what follows '@', else the whole entry. */
  private fun name(entry: String) = entry.substringAfter('@', entry).trim()
}
