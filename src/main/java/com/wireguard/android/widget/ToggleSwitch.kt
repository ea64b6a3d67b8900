/*
 * A SwitchMaterial under its own name, adding nothing; @JvmOverloads supplies the constructors
 * that inflation uses.
 */
package com.wireguard.android.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.switchmaterial.SwitchMaterial

class ToggleSwitch @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SwitchMaterial(context, attrs)
