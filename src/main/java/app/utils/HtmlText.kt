package app.utils

import android.text.Spanned
import androidx.core.text.HtmlCompat

/** The text of HTML-formatted message content, with its markup applied as spans. */
fun String.formattedHtmlToSpannable(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)
