package sdk.data.utils

object MobileModelFormatter {

    /**
     * Indents every line of a multi-line string.
     */
    fun indent(text: String, spaces: Int = 2): String {
        val padding = " ".repeat(spaces)
        // lines() splits on every kind of line break, and an empty string still gives one padded
        // line. For example, indent("a\nb", 2) gives "  a\n  b".
        return text.lines().joinToString("\n") { padding + it }
    }

    /**
     * Joins the non-null elements with a separator.
     */
    fun joinCompact(vararg items: Any?, separator: String = ", "): String {
        return items.filterNotNull().joinToString(separator)
    }

    /**
     * Formats a "label: value" pair only if the value is not null.
     */
    fun label(label: String, value: Any?, unit: String = ""): String? =
        value?.let { "$label: $value$unit" }

    /**
     * Formats a list of items under a title, one indented item per line.
     */
    fun <T> formatList(title: String, items: List<T>, indentSpaces: Int = 2): String {
        // An empty list gives "Title: None" rather than a count header with nothing under it.
        if (items.isEmpty()) return "$title: None"

        val formatted = items.joinToString("\n") {
            indent(it.toString(), indentSpaces)
        }

        // For example, formatList("Cells", listOf(1, 2)) gives "Cells (2):\n  1\n  2".
        return "$title (${items.size}):\n$formatted"
    }

}
