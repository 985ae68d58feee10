/*
 * Plays short sound effects through a SoundPool and longer clips through a single MediaPlayer.
 * Call setup before the effect version of play, or effects are silently skipped. Each clip play
 * stops and releases the previous player. The current clip's JSON stays in data until it completes
 * or stopMediaPlayer runs.
 */
package cn.talneno.utils

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.SoundPool
import android.net.Uri
import cn.talneno.config.App
import cn.talneno.core.Core
import org.json.JSONObject
import java.io.IOException

object SoundHelper {

    val resources: HashMap<SoundType, Int> = HashMap()
    /**
     * Built lazily on first use, routed as a voice-call stream. At most 3 effects can play at
     * once.
     */
    val soundpool: SoundPool by lazy {
        val attribute = AudioAttributes.Builder()
                .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
                .build()
        SoundPool.Builder()
                .setMaxStreams(3)
                .setAudioAttributes(attribute)
                .build()
    }

    var mediaPlayer: MediaPlayer? = null
    var data: JSONObject? = null

    @Throws(IOException::class)
    fun setup() {
        // Loads sounds/<value>.mp3 for each SoundType. A missing asset throws IOException out of
        // setup and skips the remaining types.
        SoundType.values().forEach { sound ->
            val fileDescriptor =
                    Core.instance.assets.openFd("sounds/${sound.value}.mp3")
            val resourceID = soundpool.load(fileDescriptor, 1)
            fileDescriptor.close()
            resources[sound] = resourceID
        }
    }

    fun play(soundType: SoundType, enable: Boolean = true) {
        if (!enable) {
            return
        }
        val resourceID = resources[soundType]
        if (resourceID != null) {
            // Plays at half volume on both channels, priority 1, with no repeat (loop 0) and
            // normal rate 1.0.
            soundpool.play(
                    resourceID,
                    .5f,
                    .5f,
                    1,
                    0,
                    1.0f)
        }
    }

    fun play(json: JSONObject, onComplete: () -> Unit) {
        try {
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
            data = json
            val src = json.optString("src")
            // create can return null. Then the method returns without calling onComplete, and data
            // still holds json.
            mediaPlayer = MediaPlayer.create(App.instance, Uri.parse(src))
            val player = mediaPlayer ?: return
            player.setOnPreparedListener {
                it.start()
            }
            // Clears both fields before onComplete, so the callback may start the next clip.
            player.setOnCompletionListener {
                mediaPlayer?.stop()
                mediaPlayer?.release()
                mediaPlayer = null
                data = null
                onComplete()
            }
            player.start()
        } catch (e: Throwable) {
            e.printStackTrace()
            onComplete()
        }
    }

    fun pauseMediaPlayer() {
        mediaPlayer?.pause()
    }

    fun resumeMediaPlayer() {
        mediaPlayer?.start()
    }

    /**
     * Clears state without calling any pending onComplete.
     */
    fun stopMediaPlayer() {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
        data = null
    }

}
