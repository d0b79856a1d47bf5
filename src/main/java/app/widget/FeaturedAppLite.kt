/*
 * Featured app data that carries only the remote icon url, without a local icon path.
 */
package app.widget

data class FeaturedAppLite(
    val id: String,
    val name: String,
    val slug: String,
    val iconUrl: String
)
