/*
 * Response holding an optional ok flag and an optional saved count.
 */
package tv.galdalio.player.data

data class SavedResponse(val ok: Boolean? = null, val saved: Int? = null)
