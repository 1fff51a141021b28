/*
 * Shows a short toast on the latest live activity, and does nothing when none is tracked.
 */
package com.dranetor.lxacc.utils

import android.widget.Toast

object ToastUtil {
    fun toast(msg: String?) {
        val activity = AppManager.getInstance().currentActivity() ?: return
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }
}
