// Stand-in for XPopup's BasePopupView (com.lxj.xpopup, not served): the project's popups' base. show() lays the
// layout on a dimmed sheet over the activity's window (Showing, then Show once laid out); dismiss() takes it away.
package com.lxj.xpopup.core

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout
import com.lxj.xpopup.enums.PopupStatus

abstract class BasePopupView(context: Context) : FrameLayout(context) {
    var popupStatus = PopupStatus.Dismiss
    val isShow get() = popupStatus != PopupStatus.Dismiss

    init {
        setBackgroundColor(Color.parseColor("#66000000"))
        isClickable = true
    }

    protected abstract fun getImplLayoutId(): Int

    protected open fun onCreate() {}

    fun show(): BasePopupView {
        if (isShow) return this
        if (childCount == 0) {
            inflate(context, getImplLayoutId(), this)
            onCreate()
        }
        popupStatus = PopupStatus.Showing
        (context as Activity).findViewById<ViewGroup>(android.R.id.content).addView(this)
        post { if (popupStatus == PopupStatus.Showing) popupStatus = PopupStatus.Show }
        return this
    }

    fun dismiss() {
        (parent as? ViewGroup)?.removeView(this)
        popupStatus = PopupStatus.Dismiss
    }
}
