package tv.galdalio.player.data

/**
 * The answer to one remote command, sent with the next sync: status "ok" or "failed" with a
 * message.
 */
data class CommandAckBody(
    val id: Int,
    val status: String,
    val message: String? = null,
)
