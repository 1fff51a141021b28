/*
 * Pop-up that lists every Mode as a row with its label and icon. Choosing a different mode stores
 * it in Mode.curMode, has MainActivity redraw its mode view and fetches that mode's lines.
 * Choosing the current mode only closes the pop-up.
 */
package com.dranetor.lxacc.dialog

import android.widget.LinearLayout
import android.widget.TextView
import com.dranetor.lxacc.MainActivity
import com.dranetor.lxacc.Mode
import com.dranetor.lxacc.R
import com.lxj.xpopup.core.BasePopupView

class ChooseModeDialog(private val activity: MainActivity) : BasePopupView(activity) {
    override fun getImplLayoutId() = R.layout.dialog_choose_mode

    override fun onCreate() {
        for (mode in Mode.values()) {
            findViewById<LinearLayout>(R.id.llModes).addView(TextView(context).apply {
                text = mode.str
                setCompoundDrawablesWithIntrinsicBounds(mode.img, 0, 0, 0)
                setOnClickListener {
                    if (mode != Mode.curMode) {
                        Mode.curMode = mode
                        activity.initMode()
                        activity.getProfileByServer(mode)
                    }
                    dismiss()
                }
            })
        }
    }
}
