/*
 * Featured app entry with its remote icon url and an optional downloaded icon path.
 */
package app.widget

data class FeaturedApp(
    val id: String,
    val name: String,
    val slug: String,
    val iconUrl: String,
    val iconPath: String?
)
