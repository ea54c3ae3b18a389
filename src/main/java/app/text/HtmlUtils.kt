package app.text

import android.text.Html
import android.text.Spanned
import android.text.TextUtils

/** The HTML helpers of broadcast posts, whose headline and description are HTML. */
object HtmlUtils {

    /** Escapes text for use inside an XML/HTML element. */
    @JvmStatic
    fun escape(text: String?): String = TextUtils.htmlEncode(text ?: "")

    /** The HTML shown as styled text, trailing blank lines removed. */
    @JvmStatic
    fun fromHtml(html: String?): CharSequence =
        Html.fromHtml(html ?: "", Html.FROM_HTML_MODE_COMPACT).trimEnd()

    /** The styled text of a forwarded broadcast's body. */
    @JvmStatic
    fun format(html: String?): Spanned = Html.fromHtml(html ?: "", Html.FROM_HTML_MODE_COMPACT)

    /** The HTML's text without markup, as a preview line shows it. */
    @JvmStatic
    fun toPlainText(html: String?): String = fromHtml(html).toString()
}
