/*
 * EventBus payloads for login state, the chosen line's delay, a changed line list and a tapped
 * line.
 */
package com.dranetor.lxacc.event

import com.dranetor.lxacc.DelayProfile

class LoginEvent(val isLogin: Boolean)

class PingChangeEvent(val delay: Int)

class ProfileChangeEvent

class ProfileChooseStatusChangeEvent(val delayProfile: DelayProfile)
