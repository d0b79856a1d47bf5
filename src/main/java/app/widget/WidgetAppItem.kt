/*
 * Row data for the my-apps widget list, created from preferences for any kind other than 0.
 */
package app.widget

data class WidgetAppItem(
    val id: String,
    val name: String,
    val slug: String,
    val iconPath: String?
)
