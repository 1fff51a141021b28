package com.dranetor.lxacc

import com.kyle.shadowsocks.core.database.Profile

class DelayProfile {
    var profile: Profile? = null
    /** -2: not measured yet; -1: unreachable; else milliseconds. */
    var delay = -2
}
