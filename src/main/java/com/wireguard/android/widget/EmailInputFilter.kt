package com.wireguard.android.widget

import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.Spanned
import java.util.regex.Pattern

/**
 * Returning null keeps the edit unchanged; otherwise the returned text replaces the inserted
 * range.
 */
class EmailInputFilter : InputFilter {

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        val length = dest.length
        var keep = 0
        var rep: SpannableStringBuilder? = null

        for (i in start until end) {
            var c = source[i]

            // Caps the field at MAX_EMAIL_LENGTH: with 318 chars already present, inserting 5
            // keeps the first 2 and drops the rest. Selected text that the edit replaces does
            // not count.
            if (i - start + length - (dend - dstart) >= MAX_EMAIL_LENGTH) {
                if (rep == null) {
                    rep = SpannableStringBuilder(source, start, end)
                }
                // Kept characters sit before index keep and earlier deletions shift later ones
                // down, so the current character is always at keep.
                rep.delete(keep, keep + 1)
                continue
            }

            // Validate the text as it would look after the whole edit is applied
            val builder = SpannableStringBuilder(dest)
            builder.replace(dstart, dend, source.subSequence(start, end))
            val test = builder.toString()

            // This result does not depend on i, so every character under the cap is kept or
            // dropped together.
            val valid = isValidEmail(test)

            if (!valid) {
                if (rep == null) {
                    rep = SpannableStringBuilder(source, start, end)
                }
                rep.delete(keep, keep + 1)
                continue
            }

            keep++
        }

        return rep
    }

    companion object {
        @JvmStatic
        fun newInstance(): EmailInputFilter {
            return EmailInputFilter()
        }

        private const val MAX_EMAIL_LENGTH = 320
        /**
         * Local part, '@', domain, then a final label of two or more letters.
         */
        private val EMAIL_REGEX_PATTERN = Pattern.compile("^([a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,})$")

        /**
         * True for a whole address, and for the start of one that is still being typed (the
         * match ran out of text before it failed).
         */
        private fun isValidEmail(email: String): Boolean {
            val matcher = EMAIL_REGEX_PATTERN.matcher(email)
            return matcher.matches() || matcher.hitEnd()
        }
    }
}
