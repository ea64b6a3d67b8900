/*
 * Limits a key field to text that can only grow into the base64 form Key.Format.BASE64 expects.
 * Each inserted character is checked against the position it would land at and against the field's
 * length after the edit. Rejected characters are removed from a copy of the inserted text.
 */
package com.wireguard.android.widget

import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.Spanned
import com.wireguard.crypto.Key

class KeyInputFilter : InputFilter {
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

            // Only base64 characters before the last position, '=' exactly at the last one
            val valid =
                ((dStart + (i - sStart) + 1 < Key.Format.BASE64.length && isAllowed(c)) || (dStart + (i - sStart) + 1 == Key.Format.BASE64.length && c == '='))
                        && (i - sStart + length - (dEnd - dStart) < Key.Format.BASE64.length)

            // keep is the current character's index inside rep, because each earlier rejected
            // character has already been deleted. Returning null when nothing was rejected lets
            // the framework insert the source unchanged.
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
        fun newInstance(): KeyInputFilter {
            return KeyInputFilter()
        }

        private fun isAllowed(c: Char): Boolean {
            return c.isLetterOrDigit() || c == '+' || c == '/'
        }
    }
}
