package nameformat

/**
 * The initials of a display name: the first letters of its first and last words, upper-cased
 * ("Charles Dickens" gives "CD", "Ada" gives "A"); "" for a blank name.
 */
fun String.toInitials(): String {
    val words = trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) {
        return ""
    }
    val first = words.first().first()
    val initials = if (words.size > 1) "$first${words.last().first()}" else "$first"
    return initials.uppercase()
}
