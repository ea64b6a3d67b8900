/*
 * A RelativeLayout under its own name with no added behavior; @JvmOverloads gives it the
 * constructors that inflation calls.
 */
package com.wireguard.android.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

class MultiselectableRelativeLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr)
