/*
 * Checks whether this package is exempt from battery optimisation. The request opens the system
 * prompt to grant that. Its outcome is seen only by checking again later.
 */
package com.dranetor.lxacc.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

object BatteryUtil {
    fun hasBatteryPermission(context: Context) =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(context.packageName)

    fun requestBatteryPermission(activity: Activity) {
        activity.startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.packageName))
        )
    }
}
