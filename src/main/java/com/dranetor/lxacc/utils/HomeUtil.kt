/*
 * Sends the user to the home screen with a new-task intent, without finishing the calling
 * activity.
 */
package com.dranetor.lxacc.utils

import android.app.Activity
import android.content.Intent

object HomeUtil {
    fun goHome(activity: Activity) {
        activity.startActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
