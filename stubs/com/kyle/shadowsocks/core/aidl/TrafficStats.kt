// Stand-in for the VPN core's TrafficStats (com.kyle.shadowsocks.core, not served): no traffic, nothing to count.
package com.kyle.shadowsocks.core.aidl

class TrafficStats
