/*
 * Keeps run-log lines in memory, each prefixed with the current time as HH:mm:ss, for
 * EnvLogActivity to show.
 */
package com.dranetor.lxacc.log

import java.text.SimpleDateFormat
import java.util.Date

object EnvLogManager {
    val logs = mutableListOf<String>()

    fun addLog(log: String) {
        logs.add(SimpleDateFormat("HH:mm:ss").format(Date()) + " " + log)
    }
}
