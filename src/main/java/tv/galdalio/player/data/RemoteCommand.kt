/*
 * Command with a numeric id, an action name and a string payload that defaults to empty.
 */
package tv.galdalio.player.data

data class RemoteCommand(
    val id: Int,
    val action: String,
    val payload: Map<String, String> = emptyMap(),
)
