/*
 * Copies the alarm stream's current volume into a float Compose state as the raw volume index, not
 * a fraction.
 */
package care.ssgs.app

import android.media.AudioManager
import androidx.compose.runtime.MutableFloatState

fun updateVolume(audio: AudioManager, volume: MutableFloatState) {
    volume.floatValue = audio.getStreamVolume(AudioManager.STREAM_ALARM).toFloat()
}
