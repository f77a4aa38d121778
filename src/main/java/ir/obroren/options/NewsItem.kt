/*
 * Immutable record of one news entry, with title, link and date kept as strings.
 */
package ir.obroren.options

data class NewsItem(
    val title: String,
    val link: String,
    val date: String,
)
