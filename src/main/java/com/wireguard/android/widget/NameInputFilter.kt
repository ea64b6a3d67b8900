/*
 * Limits a name field to at most 32 characters drawn from letters, digits and _=+.-, and deletes
 * each inserted character that fails from a copy of the inserted text.
 */
package com.wireguard.android.widget

import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.Spanned

class NameInputFilter : InputFilter {
    override fun filter(
        source: CharSequence,
        sStart: Int,
        sEnd: Int,
        dest: Spanned,
        dStart: Int,
        dEnd: Int
    ): CharSequence? {
        val length = dest.length
        var keep = 0
        var rep: SpannableStringBuilder? = null

        for (i in sStart until sEnd) {
            var c = source[i]

            // With 30 characters present and nothing selected, pasting 5 keeps 2: offsets 0 and 1
            // give lengths 30 and 31, and offset 2 reaches 32.
            val valid = (dStart + (i - sStart) < 32 && isAllowed(c)) && (i - sStart + length - (dEnd - dStart) < 32)
            if (!valid) {
                if (rep == null) {
                    rep = SpannableStringBuilder(source, sStart, sEnd)
                }
                rep.delete(keep, keep + 1)
                continue
            }
            keep += 1
        }

        return rep
    }

    companion object {
        @JvmStatic
        fun newInstance(): NameInputFilter {
            return NameInputFilter()
        }

        private fun isAllowed(c: Char): Boolean {
            return c.isLetterOrDigit() || "_=+.-".indexOf(c) >= 0
        }
    }
}
