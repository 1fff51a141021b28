/*
 * Turns a request failure into toast text. Timeouts and connection or lookup failures get fixed
 * messages. Anything else gets its own message, or its toString when it has none.
 */
package com.dranetor.lxacc.utils

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

object ErrorInfoManager {
    fun transfer(t: Throwable): String = when (t) {
        is SocketTimeoutException -> "连接超时"
        is ConnectException, is UnknownHostException -> "网络连接失败"
        else -> t.message ?: t.toString()
    }
}
