// Stand-in for the VPN core's DataStore (com.kyle.shadowsocks.core, not served): the chosen profile.
package com.kyle.shadowsocks.core.preference

object DataStore {
    var profileId = 0L
}
