/*
 * Holds volume settings: full playback volume, split audio silent and disabled.
 */
package tv.galdalio.player.player

data class PlayerAudioConfig(
    val playbackVolume: Float = 1f,
    val splitAudioVolume: Float = 0f,
    val splitAudioEnabled: Boolean = false,
)
