// Stand-in for the VPN core's BaseService (com.kyle.shadowsocks.core, not served): its states.
package com.kyle.shadowsocks.core.bg

object BaseService {
    enum class State(val canStop: Boolean = false) { Idle, Connecting(true), Connected(true), Stopping, Stopped }
}
