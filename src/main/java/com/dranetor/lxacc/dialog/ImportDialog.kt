/*
 * Pop-up that turns pasted text into new lines. On import, each profile Profile.findAllUrls
 * returns is stored through ProfileManager. A ProfileChangeEvent then lets subscribers reload, and
 * a toast reports the count. Finally the input is cleared and the pop-up closed.
 */
package com.dranetor.lxacc.dialog

import android.content.Context
import android.widget.EditText
import android.widget.TextView
import com.dranetor.lxacc.R
import com.dranetor.lxacc.event.ProfileChangeEvent
import com.dranetor.lxacc.utils.ToastUtil
import com.kyle.shadowsocks.core.database.Profile
import com.kyle.shadowsocks.core.database.ProfileManager
import com.lxj.xpopup.core.BasePopupView
import org.greenrobot.eventbus.EventBus

/** Adds a line for each ss:// link; text without one is refused. */
class ImportDialog(context: Context) : BasePopupView(context) {
    override fun getImplLayoutId() = R.layout.dialog_import

    override fun onCreate() {
        val input = findViewById<EditText>(R.id.etUrls)
        findViewById<TextView>(R.id.tvImport).setOnClickListener {
            val profiles = Profile.findAllUrls(input.text)
            // When nothing is found, the dialog stays open and the text is kept so it can be
            // corrected.
            if (profiles.isEmpty()) {
                ToastUtil.toast("没有找到有效的ss://链接")
                return@setOnClickListener
            }
            profiles.forEach { ProfileManager.createProfile(it) }
            EventBus.getDefault().post(ProfileChangeEvent())
            ToastUtil.toast("已导入${profiles.size}条线路")
            input.text.clear()
            dismiss()
        }
    }
}
