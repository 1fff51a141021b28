/*
 * Loading pop-up. showLoading builds and shows it at once and returns the view, so the caller can
 * dismiss it when its request finishes.
 */
package com.dranetor.lxacc.dialog

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.dranetor.lxacc.R
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView

class LoadingDialog(context: Context) : BasePopupView(context) {
    override fun getImplLayoutId() = R.layout.dialog_loading

    companion object {
        fun showLoading(activity: FragmentActivity): BasePopupView =
            XPopup.Builder(activity).asCustom(LoadingDialog(activity)).show()
    }
}
