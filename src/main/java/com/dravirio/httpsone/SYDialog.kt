/*
 * Builds and shows a title-less platform Dialog from a layout resource, and hands callers an
 * IDialog wrapper around it. The Builder setters only store values and return the builder for
 * chaining. show() then applies them in a fixed order: inflate, set content and cancel rules, hook
 * dismissal, let the build listener fill the view, show, and finally size, place and dim the
 * window.
 */
package com.dravirio.httpsone

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Window
import android.view.WindowManager

/**
 * The constructor is private, so an SYDialog only comes from Builder.show(), which always wraps a
 * dialog it has just shown.
 */
class SYDialog private constructor(private val dialog: Dialog) : IDialog {

    override fun dismiss() = dialog.dismiss()

    class Builder(private val context: Context) {
        // 0 is not a valid layout resource, so setDialogView must be called before show().
        private var layoutRes = 0
        // 1f means full screen width; for example, 0.75f on a 1080-pixel-wide screen gives 810
        // pixels.
        private var screenWidthP = 1f
        private var gravity = Gravity.CENTER
        // With the default of 0 the screen behind is not dimmed at all.
        private var windowBackgroundP = 0f
        private var cancelable = true
        private var cancelableOutSide = true
        private var onDismissListener: IDialog.OnDismissListener? = null
        private var buildChildListener: IDialog.OnBuildListener? = null

        fun setDialogView(layoutRes: Int) = apply { this.layoutRes = layoutRes }
        // The dialog's width as a share of the screen's.
        fun setScreenWidthP(screenWidthP: Float) = apply { this.screenWidthP = screenWidthP }
        fun setGravity(gravity: Int) = apply { this.gravity = gravity }
        // How far the screen behind is dimmed, from 0 to 1.
        fun setWindowBackgroundP(windowBackgroundP: Float) = apply { this.windowBackgroundP = windowBackgroundP }
        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
        fun setCancelableOutSide(cancelableOutSide: Boolean) = apply { this.cancelableOutSide = cancelableOutSide }
        fun setOnDismissListener(listener: IDialog.OnDismissListener) = apply { onDismissListener = listener }
        fun setBuildChildListener(listener: IDialog.OnBuildListener) = apply { buildChildListener = listener }

        fun show(): SYDialog {
            val dialog = Dialog(context)
            val syDialog = SYDialog(dialog)
            val view = LayoutInflater.from(context).inflate(layoutRes, null)
            // Android only accepts window features before content is added, so this call must stay
            // ahead of setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(view)
            dialog.setCancelable(cancelable)
            dialog.setCanceledOnTouchOutside(cancelableOutSide)
            // The listener field is read only when the dialog is dismissed, and it receives the
            // wrapper rather than the raw Dialog.
            dialog.setOnDismissListener { onDismissListener?.onDismiss(syDialog) }
            // Runs before show(), so buttons and text are wired up before the dialog appears; the
            // listener can dismiss the dialog through the wrapper it is given.
            buildChildListener?.onBuildChildView(syDialog, view, layoutRes)
            dialog.show()
            dialog.window?.apply {
                // The product is truncated toward zero by toInt(); the height follows the content.
                setLayout((context.resources.displayMetrics.widthPixels * screenWidthP).toInt(),
                        WindowManager.LayoutParams.WRAP_CONTENT)
                setGravity(gravity)
                setDimAmount(windowBackgroundP)
            }
            return syDialog
        }
    }
}
