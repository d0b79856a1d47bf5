/*
 * Row data for the hot-apps widget list, created from preferences when kind is 0.
 */
package app.widget

data class HotAppItem(
    val id: String,
    val name: String,
    val slug: String,
    val iconPath: String?
)
