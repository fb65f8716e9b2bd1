/*
 * Reacts to the result of the request with code 125. For each denied permission it updates the
 * shared BaseMicrophoneView.micDisabled flag, and when that flag is set it shows a dialog that
 * links to the app's system settings page. The dialog and its builder are built on first need and
 * then reused. It also keeps its own id-to-view cache for view lookups.
 */
package com.velvoza.mobile.ux

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import com.velvoza.mobile.PushToTalk.BaseMicrophoneView
import com.velvoza.mobile.R

@SuppressLint("Registered")
open class PermissionAlertActivity : LocalizedActivity() {
    private var permissionDialog: AlertDialog? = null
    private var dialogBuilder: AlertDialog.Builder? = null


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // request code of the microphone permission request
        if (requestCode == 125) {
            // Results are matched by index, so permissions[i] pairs with grantResults[i].
            for (permissionIndex in permissions.indices) {
                val permission = permissions[permissionIndex]
                if (grantResults[permissionIndex] == PackageManager.PERMISSION_DENIED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // shouldShowRequestPermissionRationale returns false once the user has
                        // refused further prompts, so micDisabled becomes true then. Below API 23
                        // the flag keeps whatever value it already had.
                        BaseMicrophoneView.micDisabled =
                            !shouldShowRequestPermissionRationale(permission)
                    }
                    if (BaseMicrophoneView.micDisabled) {
                        // The builder is only set by createPermissionDialog, so a later denial
                        // reuses the dialog already built.
                        if (dialogBuilder == null) createPermissionDialog()
                        permissionDialog?.show()

                    }
                }

            }
        }
    }

    private fun createPermissionDialog() {
        dialogBuilder = DialogUtils.createAlertBuilder(this, -1)
        dialogBuilder?.setTitle(getString(R.string.permission_denied))
        dialogBuilder?.setMessage(getString(R.string.turn_on_microphone_permission))
        dialogBuilder?.setNegativeButton(
            getString(R.string.tab_settings)
        ) { _, _ ->
            val myAppSettings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // The package scheme with this app's package name opens this app's details page.
            myAppSettings.data = Uri.fromParts("package", packageName, null)
            startActivity(myAppSettings)
        }
        dialogBuilder?.setPositiveButton(getString(R.string.dlgOKBtn)) { _, _ ->
            val dialog = permissionDialog
            dialog?.dismiss()
        }
        dialogBuilder?.setOnDismissListener { }
        permissionDialog = dialogBuilder?.create()
    }

    private var viewCache2: HashMap<Int, View>? = null
    override fun findViewCached(id: Int): View? {
        // A null lookup result is stored as well, but a null entry reads as a miss, so the next
        // call searches again.
        if (viewCache2 == null) viewCache2 = HashMap()
        val map = viewCache2!!
        val cachedView = map[id]
        if (cachedView == null) {
            val view = findViewById<View>(id)
            map[id] = view
            return view
        }
        return cachedView
    }

}
