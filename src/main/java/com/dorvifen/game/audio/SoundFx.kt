/*
 * Builds each Sfx as a short mono 16-bit PCM WAV, caches it under cacheDir/sfx and loads it into
 * one shared SoundPool. init must run first: it creates the pool, then renders, writes and loads
 * the files on an IO coroutine without blocking the caller. The pool's load listener and play
 * share the soundIds and loaded maps, so play skips any sound whose load has not yet been
 * reported. After release, play returns early until init is called again.
 */
package com.dorvifen.game.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.util.Log
import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.exp
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Plays the game's SFX with low latency by pre-rendering each [Sfx] to a tiny WAV (procedural tones)
 * in cacheDir and loading them into a [SoundPool]. If a sound isn't loaded yet a [play] call is simply skipped.
 */
object SoundFx {
    private const val TAG = "SoundFx"
    /**
     * Part of each cached file name, so changing it makes init render new files instead of reusing
     * old ones.
     */
    private const val CACHE_VERSION = 1
    private const val RATE = 22050
    private const val TARGET_PEAK = 0.9

    @Volatile var enabled: Boolean = true
    private var pool: SoundPool? = null
    private val soundIds = ConcurrentHashMap<Sfx, Int>()
    /**
     * Holds only the sample ids that SoundPool reported as loaded with status 0.
     */
    private val loaded = Collections.newSetFromMap(ConcurrentHashMap<Int, Boolean>())

    fun init(context: Context) {
        // While a pool exists, further init calls do nothing; after release, init builds a new
        // pool.
        if (pool != null) return
        val sp = SoundPool.Builder()
            .setMaxStreams(6)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .build()
        // Registered before any load call, so no completion report can arrive before the listener
        // is in place.
        sp.setOnLoadCompleteListener { _, sampleId, status ->
            if (status == 0) loaded.add(sampleId) else Log.w(TAG, "load failed for $sampleId")
        }
        pool = sp
        val appContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val dir = File(appContext.cacheDir, "sfx").apply { mkdirs() }
                Sfx.entries.forEach { sfx ->
                    val file = File(dir, "v${CACHE_VERSION}_${sfx.name.lowercase()}.wav")
                    // An existing file is reused as is; its contents are not checked against what
                    // build would produce now.
                    if (!file.exists()) file.writeBytes(wav(build(sfx)))
                    // The id is stored before loading finishes, so play also needs it to be in
                    // loaded.
                    soundIds[sfx] = sp.load(file.absolutePath, 1)
                }
            } catch (t: Throwable) {
                Log.w(TAG, "sfx init failed: ${t.message}")
            }
        }
    }

    fun play(sfx: Sfx, rate: Float = 1f, volume: Float = 1f) {
        if (!enabled) return
        val sp = pool ?: return
        val id = soundIds[sfx] ?: return
        if (id !in loaded) return
        val v = volume.coerceIn(0f, 1f)
        // Priority 1 with loop count 0 plays the sound once; the rate is clamped to SoundPool's
        // 0.5 to 2.0 range.
        sp.play(id, v, v, 1, 0, rate.coerceIn(0.5f, 2.0f))
    }

    fun release() {
        pool?.release()
        pool = null
        soundIds.clear()
        loaded.clear()
    }

    // ----- procedural one-shot synthesis -----
    private fun build(sfx: Sfx): ShortArray = when (sfx) {
        Sfx.PLACE -> render(70) { t, p -> // thump + click
            (sin(2 * Math.PI * 196 * t) * 0.55 * exp(-p * 22) +
                sin(2 * Math.PI * 392 * t) * 0.18 * exp(-p * 40) +
                Random.nextDouble(-1.0, 1.0) * 0.12 * exp(-p * 90))
        }
        Sfx.CLEAR -> render(320) { t, p -> // rising sparkle
            (sin(2 * Math.PI * 880 * t) * 0.5 * exp(-p * 7) +
                sin(2 * Math.PI * 1320 * t) * 0.3 * exp(-p * 11) +
                sin(2 * Math.PI * 1760 * t) * 0.2 * exp(-p * 16))
        }
        Sfx.INVALID -> render(120) { t, p -> // low buzz
            val env = exp(-p * 16)
            (sin(2 * Math.PI * 104 * t) * 0.6 * env + sin(2 * Math.PI * 78 * t) * 0.15 * env)
        }
        Sfx.TWIST -> render(45) { t, p -> sin(2 * Math.PI * 760 * t) * 0.45 * exp(-p * 45) }
        Sfx.STASH -> render(140) { t, p -> // two-tone swap
            val f = if (p < 0.5) 520.0 else 780.0
            // p % 0.5 restarts the decay at the halfway switch, so each of the two tones gets its
            // own envelope.
            sin(2 * Math.PI * f * t) * 0.45 * exp(-(p % 0.5) * 14)
        }
        Sfx.RECORD -> render(620) { t, p -> // fanfare: A5 -> C#6 -> E6
            val step = (p * 3).toInt().coerceAtMost(2)
            val freq = doubleArrayOf(880.0, 1108.7, 1318.5)[step]
            val pp = p * 3 - step
            sin(2 * Math.PI * freq * t) * 0.5 * exp(-pp * 5) +
                sin(2 * Math.PI * freq * 2 * t) * 0.2 * exp(-pp * 9)
        }
        Sfx.GAMEOVER -> render(520) { t, p -> // two descending notes
            val freq = if (p < 0.45) 392.0 else 294.0
            val pp = if (p < 0.45) p else p - 0.45
            sin(2 * Math.PI * freq * t) * 0.45 * exp(-pp * 6) +
                sin(2 * Math.PI * (freq / 2) * t) * 0.15 * exp(-pp * 6)
        }
    }

    private fun render(ms: Int, voice: (Double, Double) -> Double): ShortArray {
        // Sample count at 22050 Hz; for example 70 ms gives 1543 samples.
        val n = ms * RATE / 1000
        val out = DoubleArray(n)
        var peak = 0.0
        val fadeIn = 8
        val fadeOut = 44
        for (i in 0 until n) {
            // Ramps linearly from 0 over the first 8 samples and back to 0 over the last 44, which
            // keeps the start and end of the clip from clicking.
            val env = minOf(i.toDouble() / fadeIn, (n - 1 - i).toDouble() / fadeOut).coerceAtMost(1.0)
            val s = voice(i.toDouble() / RATE, i.toDouble() / n) * env
            out[i] = s
            if (s > peak) peak = s else if (-s > peak) peak = -s
        }
        // Scales the loudest sample to 0.9 of full scale; if the whole clip is effectively silent,
        // the factor is 0.
        val norm = if (peak > 1e-6) TARGET_PEAK / peak else 0.0
        val shorts = ShortArray(n)
        for (i in 0 until n) {
            // Because the peak is normalized to 0.9, each value stays within about ±29490, which
            // fits in a Short.
            val v = (out[i] * norm * 32767).toInt()
            shorts[i] = v.toShort()
        }
        return shorts
    }

    private fun wav(samples: ShortArray): ByteArray {
        val dataSize = samples.size * 2
        val out = ByteArray(44 + dataSize)
        var p = 0
        fun ascii(s: String) { for (c in s) out[p++] = c.code.toByte() }
        fun le32(v: Int) { repeat(4) { out[p++] = ((v shr (8 * it)) and 0xff).toByte() } }
        fun le16(v: Int) { repeat(2) { out[p++] = ((v shr (8 * it)) and 0xff).toByte() } }
        // Writes the 44-byte RIFF header with little-endian fields: format 1 (PCM), 1 channel,
        // RATE Hz, RATE*2 bytes per second, block align 2 and 16 bits per sample.
        ascii("RIFF"); le32(36 + dataSize); ascii("WAVE")
        ascii("fmt "); le32(16); le16(1); le16(1); le32(RATE); le32(RATE * 2); le16(2); le16(16)
        ascii("data"); le32(dataSize)
        for (s in samples) le16(s.toInt())
        return out
    }
}
