// Plain stand-in for the VPN core's Core (com.kyle.shadowsocks.core, not served): stops, switches and reloads
// the stand-in service of VpnManager.
package com.kyle.shadowsocks.core

import com.kyle.shadowsocks.core.bg.BaseService
import com.kyle.shadowsocks.core.preference.DataStore

object Core {
    fun stopService() = VpnManager.getInstance().move(BaseService.State.Stopping, BaseService.State.Stopped)

    fun switchProfile(id: Long) {
        DataStore.profileId = id
    }

    fun reloadService() {
        if (VpnManager.getInstance().state.canStop) {
            VpnManager.getInstance().move(BaseService.State.Connecting, BaseService.State.Connected)
        }
    }
}
