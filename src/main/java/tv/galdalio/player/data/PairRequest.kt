/*
 * Holds the two required strings, a code and a token, sent to pair a device.
 */
package tv.galdalio.player.data

data class PairRequest(
    val code: String,
    val token: String,
)
