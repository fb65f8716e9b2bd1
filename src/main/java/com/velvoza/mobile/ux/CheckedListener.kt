/*
 * Callback interface that reports a boolean checked state to its implementer.
 */
package com.velvoza.mobile.ux

interface CheckedListener {
    fun onChecked(checked: Boolean)
}
