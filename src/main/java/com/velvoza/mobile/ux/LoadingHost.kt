/*
 * Lets callers hide loading UI and reach the host's LoadingLayout.
 */
package com.velvoza.mobile.ux

interface LoadingHost {
    fun hideLoading()
    fun getLoadingLayout(): LoadingLayout
}
