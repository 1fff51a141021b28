/*
 * Message pop-up with a confirm button and an optional cancel button. The confirm click goes to
 * the OnConfirmListener together with the dialog, so the listener decides whether and when to
 * dismiss it. Cancel only dismisses.
 */
package com.dranetor.lxacc.dialog

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.dranetor.lxacc.R
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView

class ConfirmDialog(
    context: Context,
    private val msg: String,
    private val cancelText: String?,
    private val confirmText: String,
    private val listener: OnConfirmListener
) : BasePopupView(context) {
    interface OnConfirmListener {
        fun onConfirm(dialog: ConfirmDialog)
    }

    override fun getImplLayoutId() = R.layout.dialog_confirm

    override fun onCreate() {
        findViewById<TextView>(R.id.tvMsg).text = msg
        findViewById<TextView>(R.id.tvConfirm).apply { text = confirmText }.setOnClickListener { listener.onConfirm(this) }
        findViewById<TextView>(R.id.tvCancel).apply { text = cancelText }.setOnClickListener { dismiss() }
        // A null cancelText hides the cancel button, which leaves a single-button notice.
        if (cancelText == null) findViewById<View>(R.id.tvCancel).visibility = View.GONE
    }

    companion object {
        fun showConfirmDialog(activity: FragmentActivity, msg: String, cancelText: String?, confirmText: String, listener: OnConfirmListener) {
            XPopup.Builder(activity)
                .asCustom(ConfirmDialog(activity, msg, cancelText, confirmText, listener))
                .show()
        }

        /**
         * Single-button form: no cancel button, and confirm labelled 确定.
         */
        fun showConfirmDialog(activity: FragmentActivity, msg: String, listener: OnConfirmListener) =
            showConfirmDialog(activity, msg, null, "确定", listener)
    }
}
