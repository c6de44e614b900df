/*
 * A dismissable dialog with callbacks for its dismissal and for filling its inflated content view.
 */
package com.dravirio.httpsone

import android.view.View

interface IDialog {
    fun dismiss()

    interface OnDismissListener {
        fun onDismiss(dialog: IDialog)
    }

    interface OnBuildListener {
        fun onBuildChildView(dialog: IDialog, view: View, layoutRes: Int)
    }
}
