/*
 * Callbacks for a line change and for the outcome of starting the VPN.
 */
package com.dranetor.lxacc.intefaces

interface OnChangeLineListener {
    fun onChangeLine()
}

interface OnVpnListener {
    fun onSuccess()
    fun onFail()
}
