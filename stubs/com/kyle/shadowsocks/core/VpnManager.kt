// Plain stand-in for the VPN core's VpnManager (com.kyle.shadowsocks.core, not served): the VPN, a device-level
// service, isn't rebuilt. It only goes through the states on the main thread, telling the listener each time.
package com.kyle.shadowsocks.core

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.kyle.shadowsocks.core.aidl.TrafficStats
import com.kyle.shadowsocks.core.bg.BaseService
import com.kyle.shadowsocks.core.database.ProfileManager
import com.kyle.shadowsocks.core.preference.DataStore

class VpnManager private constructor() {
    interface OnStatusChangeListener {
        fun onStatusChanged(state: BaseService.State, msg: String)
        fun onTrafficUpdated(profileId: Long, stats: TrafficStats)
    }

    var state = BaseService.State.Idle
        private set
    private var listener: OnStatusChangeListener? = null

    fun setOnStatusChangeListener(listener: OnStatusChangeListener) {
        this.listener = listener
    }

    fun run(activity: Activity) {
        ProfileManager.getProfile(DataStore.profileId) ?: throw IllegalStateException("线路不存在: ${DataStore.profileId}")
        move(BaseService.State.Connecting, BaseService.State.Connected)
    }

    /** [now] at once, [then] on the main thread unless another state came in between. */
    internal fun move(now: BaseService.State, then: BaseService.State) {
        change(now)
        Handler(Looper.getMainLooper()).post { if (state == now) change(then) }
    }

    private fun change(state: BaseService.State) {
        this.state = state
        listener?.onStatusChanged(state, ProfileManager.getProfile(DataStore.profileId)?.name ?: "")
    }

    fun onStart() {}

    fun onStop() {}

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    companion object {
        private val instance = VpnManager()

        fun getInstance() = instance
    }
}
