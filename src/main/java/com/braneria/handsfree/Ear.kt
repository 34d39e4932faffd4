package com.braneria.handsfree

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.BatteryManager
import android.os.PowerManager
import android.util.Log
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.KeywordSpotter
import com.k2fsa.sherpa.onnx.KeywordSpotterConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineStream
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig
import kotlin.collections.ArrayDeque

/**
 * The always-on keyword listener. It reads the microphone, gates on voice
 * activity, and spots either the wake phrases or, when armed, the reply words.
 */
class Ear(
    private val context: Context,
    private val report: (event: String, value: String?) -> Unit,
) {
    private enum class Mode {
        WAKE,
        COMMAND,
        PAUSED,
    }

    /**
     * Written by stop() from another thread; run() sees it only at the top of the next pass, after
     * any sleep or blocking read.
     */
    @Volatile
    private var running = true
    /**
     * Guards mode, keywords, deadline and pausedAt; run() copies them into one Snapshot so a pass
     * never mixes old and new values.
     */
    private val lock = Any()
    private var mode = Mode.WAKE
    private var keywords: String = ""
    private var deadline: Long = 0L
    private var pausedAt: Long = 0L

    /** Arm for a reply: listen for these words until the timeout. */
    fun listen(words: String, timeoutMs: Long) {
        synchronized(lock) {
            mode = Mode.COMMAND
            keywords = words
            deadline = System.currentTimeMillis() + timeoutMs
        }
    }

    /** Back to wake-only. */
    fun resume() {
        // Keywords and deadline are left as they are; run() reads them only in COMMAND mode.
        synchronized(lock) { mode = Mode.WAKE }
    }

    /** Stand down and release the microphone. */
    fun pause() {
        synchronized(lock) {
            mode = Mode.PAUSED
            pausedAt = System.currentTimeMillis()
        }
    }

    fun stop() {
        running = false
    }

    fun run() {
        val spotter =
            KeywordSpotter(
                context.assets,
                KeywordSpotterConfig(
                    featConfig =
                        FeatureConfig(
                            sampleRate = RATE,
                            featureDim = 80,
                        ),
                    modelConfig =
                        OnlineModelConfig(
                            transducer =
                                OnlineTransducerModelConfig(
                                    encoder = "$DIR/encoder.int8.onnx",
                                    decoder = "$DIR/decoder.int8.onnx",
                                    joiner = "$DIR/joiner.int8.onnx",
                                ),
                            tokens = "$DIR/tokens.txt",
                            numThreads = 1,
                            modelType = "zipformer2",
                        ),
                    keywordsFile = "$DIR/keywords.txt",
                ),
            )

        // Silero VAD on 512-sample frames at 16kHz. It gates the keyword
        // decoder so a stream is only opened once speech starts.
        val vad =
            Vad(
                context.assets,
                VadModelConfig(
                    sileroVadModelConfig =
                        SileroVadModelConfig(
                            model = "$DIR/silero_vad.int8.onnx",
                            minSilenceDuration = 0.4f,
                            minSpeechDuration = 0.1f,
                            threshold = 0.5f,
                            windowSize = FRAME,
                        ),
                    sampleRate = RATE,
                    numThreads = 1,
                ),
            )

        val audio = context.getSystemService(AudioManager::class.java)
        val buffer = ShortArray(FRAME)
        var record: AudioRecord? = null
        var stream: OnlineStream? = null
        var streaming = false
        // Frames without speech since the current stream started.
        var silence = 0
        // Frames just before speech starts, fed to the decoder so the first
        // syllable of a phrase is not lost.
        val preroll = ArrayDeque<FloatArray>()
        var holding = false
        var nextHoldCheck = 0L

        try {
            while (running) {
                val now = System.currentTimeMillis()

                // Battery and call state are checked once a second rather
                // than on every frame.
                if (now >= nextHoldCheck) {
                    holding = shouldHold(audio!!)
                    nextHoldCheck = now + CHECK_MS
                }

                val state = synchronized(lock) { Snapshot(mode, keywords, deadline, pausedAt) }

                // After four minutes standing down, stand back up regardless, unless listen(),
                // resume() or pause() has been called since the snapshot.
                if (state.mode == Mode.PAUSED && now - state.since > PAUSE_LIMIT_MS) {
                    synchronized(lock) { if (mode == Mode.PAUSED && pausedAt == state.since) resume() }
                }

                if (state.mode == Mode.PAUSED || holding) {
                    record = release(record)
                    stream?.release()
                    stream = null
                    streaming = false
                    // Preroll and VAD state are dropped so audio from before the hold cannot prime
                    // the next stream.
                    preroll.clear()
                    vad.reset()
                    Thread.sleep(IDLE_SLEEP_MS)
                    continue
                }

                // Checked after the hold branch, so the deadline keeps running while held; a reply
                // window that ends during a hold reports its timeout once the hold lifts.
                if (state.mode == Mode.COMMAND && now > state.until) {
                    // No reply before the deadline: stand down and report it, unless listen(),
                    // resume() or pause() has been called since the snapshot.
                    synchronized(lock) {
                        if (mode != Mode.COMMAND || deadline != state.until) continue
                        pause()
                    }
                    report("timeout", null)
                    // The next pass sees PAUSED and releases the microphone.
                    continue
                }

                if (record == null) {
                    record = open()
                    if (record == null) {
                        Thread.sleep(IDLE_SLEEP_MS)
                        continue
                    }
                }

                val got = record.read(buffer, 0, FRAME)
                // A negative error code (the recorder died or was taken) releases it; the next pass
                // opens a new one after a sleep.
                if (got < 0) {
                    record = release(record)
                    Thread.sleep(IDLE_SLEEP_MS)
                    continue
                }
                // A short read drops the frame; only full 512-sample frames reach the VAD.
                if (got < FRAME) continue

                // Scales 16-bit PCM into [-1, 1): -32768 becomes -1.0 and 32767 about 0.99997.
                val frame = FloatArray(FRAME) { buffer[it] / 32768.0f }
                vad.acceptWaveform(frame)
                // Finished segments are discarded unread; only the speech flag is used, and
                // popping keeps the queue from growing.
                while (!vad.empty()) vad.pop()
                val inSpeech = vad.isSpeechDetected()

                if (!streaming) {
                    preroll.addLast(frame)
                    if (preroll.size > PREROLL_FRAMES) preroll.removeFirst()

                    if (inSpeech) {
                        // A stream kept after a matched phrase is released here, when the next
                        // speech starts, or on hold or exit.
                        stream?.release()
                        stream = openStream(spotter, if (state.mode == Mode.WAKE) HandsFreeService.wakeWords else state.words)
                        // Set before the null check; if the stream cannot open, the pause makes
                        // the next pass clear it.
                        streaming = true
                        silence = 0

                        if (stream == null) {
                            // These keywords could not be used: stand down
                            // and report it.
                            pause()
                            report("error", "keywords")
                            continue
                        }

                        val primed = preroll.toList()
                        preroll.clear()
                        streaming = !heard(spotter, stream, primed, state.mode)
                    }
                } else {
                    stream?.let { s ->
                        val matched = heard(spotter, s, listOf(frame), state.mode)
                        if (matched) {
                            // A phrase fired; stop streaming until the next
                            // speech starts.
                            streaming = false
                        } else {
                            // After enough silence, drop the unfinished phrase
                            // so it cannot combine with later speech.
                            if (inSpeech) silence = 0 else silence++
                            if (silence > TAIL_FRAMES) {
                                // Reached on the 17th quiet frame in a row (silence > 16), about
                                // 17 * 32 = 544 ms after speech stopped.
                                stream?.release()
                                stream = null
                                streaming = false
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception ends run() for good; the loop is not restarted here.
            Log.e(TAG, "hands-free listener stopped", e)
            report("error", e.message)
        } finally {
            release(record)
            stream?.release()
            spotter.release()
            vad.release()
        }
    }

    /** Feed frames into a live stream. Returns true when a phrase fired. */
    private fun heard(
        spotter: KeywordSpotter,
        stream: OnlineStream,
        frames: List<FloatArray>,
        current: Mode,
    ): Boolean {
        for (f in frames) {
            stream.acceptWaveform(f, RATE)
            while (spotter.isReady(stream)) spotter.decode(stream)
            val match = spotter.getResult(stream).keyword
            if (match.isNotBlank()) {
                // A phrase is out. Rewind and wait for the next one rather
                // than firing twice for one sentence.
                spotter.reset(stream)
                // Every match stands the listener down. It stays paused until listen() or resume()
                // is called, or the pause limit passes.
                pause()
                report(if (current == Mode.WAKE) "wake" else "heard", match)
                return true
            }
        }
        return false
    }

    private fun openStream(
        spotter: KeywordSpotter,
        words: String,
    ): OnlineStream? =
        try {
            // With no words given, the spotter's own keyword list is used.
            if (words.isEmpty()) spotter.createStream() else spotter.createStream(words)
        } catch (e: Exception) {
            Log.e(TAG, "could not use these keywords", e)
            null
        }

    private fun shouldHold(audio: AudioManager): Boolean {
        // Stand down during a call or while ringing, in power-save mode, and
        // on low battery while not charging.
        if (audio.mode == AudioManager.MODE_IN_CALL ||
            audio.mode == AudioManager.MODE_IN_COMMUNICATION ||
            audio.mode == AudioManager.MODE_RINGTONE
        ) {
            return true
        }
        val power = context.getSystemService(PowerManager::class.java)
        if (power.isPowerSaveMode) return true

        val battery = context.getSystemService(BatteryManager::class.java)
        val level = battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // 0..<15 covers 0 to 14: at 14% on battery it holds, at 15% it does not. A negative
        // reading is outside the range and never holds.
        if (level in 0..<LOW_BATTERY && !battery.isCharging) return true
        return false
    }

    private fun open(): AudioRecord? {
        val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // Sizes are in bytes: 512 * 8 = 4096 bytes, which is 2048 16-bit mono samples or 128 ms at
        // 16 kHz. A larger device minimum wins, and a negative error code from getMinBufferSize
        // loses to 4096.
        val size = maxOf(min, FRAME * 8)
        val r =
            try {
                AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    size,
                )
            } catch (e: Exception) {
                Log.w(TAG, "microphone not available", e)
                return null
            }
        // Construction can succeed without initializing; the record is released and run() retries
        // after a sleep.
        if (r.state != AudioRecord.STATE_INITIALIZED) {
            r.release()
            return null
        }
        r.startRecording()
        return r
    }

    private fun release(record: AudioRecord?): AudioRecord? {
        if (record != null) {
            try {
                // stop() may throw if recording never started; the error is ignored so release()
                // still runs.
                record.stop()
            } catch (_: Exception) {
            }
            record.release()
        }
        return null
    }

    private data class Snapshot(
        val mode: Mode,
        val words: String,
        val until: Long,
        val since: Long,
    )

    companion object {
        private const val TAG = "HandsFree"
        private const val DIR = "hands-free"
        private const val RATE = 16000
        private const val FRAME = 512

        // Frames of audio kept from just before speech starts (~640ms).
        private const val PREROLL_FRAMES = 20

        // With no speech for this many frames, an unfinished phrase is thrown
        // away. At 16 frames this is about half a second of quiet.
        private const val TAIL_FRAMES = 16

        // How often the more expensive state is re-checked.
        private const val CHECK_MS = 1000L

        // Below this percentage, and not charging, we stand down.
        private const val LOW_BATTERY = 15

        // Longest we ever stay standing down before resuming regardless.
        private const val PAUSE_LIMIT_MS = 4 * 60 * 1000L

        // How long to sleep while held or without a microphone, so we are not spinning.
        private const val IDLE_SLEEP_MS = 250L
    }
}
