package com.mimevia.tools.ideagrowr.util

import android.text.method.LinkMovementMethod
import android.widget.TextView

import androidx.core.text.HtmlCompat

import com.mimevia.tools.ideagrowr.data.Idea

import java.util.regex.Matcher

object TextUtils {

    @JvmStatic
    fun addIdeaLinks(packageName: String, text: String): String {
        // Longer names are checked first, and matching is case-insensitive; a tag already inside a
        // link is not matched again, so a shorter name never splits a longer tag.
        val allIdeas = Idea.getAllIdeas().sortedByDescending { it.compactName.length }

        var output = text
        allIdeas.forEach { idea ->
            val compactName = idea.compactName

            if (output.isNotEmpty() && output.contains("#$compactName", true))
                // The lookbehind skips a tag directly after "> because it is already a link's
                // text. The link text uses the idea's own spelling, so with compactName "Garden"
                // the text "#garden" becomes "#Garden". quoteReplacement keeps a $ or \ in a name
                // literal.
                output = output.replace(Regex("(?<!\">)#${Regex.escape(compactName)}", RegexOption.IGNORE_CASE),
                    "<a href=\"idea://?ideaId=${idea.id}\">#${Matcher.quoteReplacement(compactName)}</a>")

        }

        return output
    }

    fun addHrefs(text: String): String {
        var output = ""
        var next = ""

        text.trim().forEach {
            if (it.isWhitespace()) {
                output += when {
                    next.lowercase().startsWith("http://") -> addHref(next) + it
                    next.lowercase().startsWith("https://") -> addHref(next) + it
                    else -> next + it
                }

                next = ""
            }
            else {
                next += it
            }
        }

        // The last word has no whitespace after it, so it is flushed here.
        if (next.isNotEmpty()) {
            output += when {
                next.lowercase().startsWith("http://") -> addHref(next)
                next.lowercase().startsWith("https://") -> addHref(next)
                else -> next
            }
        }


        return output
    }

    private fun addHref(url: String): String {
        return "<a href='$url'>$url</a>"
    }

    /**
     * Drops the leading run and the trailing run of tag words (starting with # or <b>#) and keeps
     * the middle. For example, "#a #b hello #c" gives "hello", and text made only of tags gives an
     * empty string.
     */
    fun filterTextForTags(text: String): String {
        if (!text.contains("#"))
            return text.trim()

        // Filter opening tags
        var output = ""
        var next = ""
        var isOpeningTag = true

        text.trim().forEach {
            if (it.isWhitespace()) {
                if ((next.startsWith("#") || next.startsWith("<b>#")) && isOpeningTag) {}
                else {
                    isOpeningTag = false
                    output += next + it
                }

                next = ""
            }
            else
                next += it
        }

        // The final word is kept even if it is a tag, and the closing pass below removes it.
        if (next.isNotEmpty()) {
            output += next
        }

        if (!output.contains("#")) {
            return output.trim()
        }

        // Filter closing tags: the text is walked reversed, so a tag word ends with '#' or "#>b<".
        output = output.trimEnd().reversed()

        var filtered = ""

        next = ""
        var isClosingTag = true

        output.forEach {
            if (it.isWhitespace()) {
                if ((next.endsWith("#") || next.endsWith("#>b<")) && isClosingTag) {}
                else {
                    isClosingTag = false
                    filtered += next + it
                }

                next = ""
            }
            else
                next += it
        }

        if (next.isNotEmpty() && !(next.endsWith("#") || next.endsWith("#>b<"))) {
            filtered += next
        }

        return filtered.reversed().trim()
    }

    fun renderHtmlToTextView(view: TextView?, text: String) {
        if (text.isEmpty())
            view?.text = ""
        else {
            // addHrefs must run before newlines become <br />, or a URL at a line end would take
            // the tag into its href.
            val formattedText = addHrefs(text).replace("\n", "<br />")
            view?.text = HtmlCompat.fromHtml(addIdeaLinks("com.example.tools.ideagrowr", formattedText), HtmlCompat.FROM_HTML_MODE_LEGACY)
            view?.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * Unlike renderHtmlToTextView, empty text leaves the view's current text unchanged.
     */
    fun setTextExtra(view: TextView?, text: String) {
        if (text.isNotEmpty()) {
            val formattedText = addHrefs(text).replace("\n", "<br />")
            view?.text = HtmlCompat.fromHtml(addIdeaLinks("com.example.tools.ideagrowr", formattedText), HtmlCompat.FROM_HTML_MODE_LEGACY)
            view?.movementMethod = LinkMovementMethod.getInstance()
        }
    }
}
