/*
 * Measures each line as a TCP connect time off the main thread and caches it by profile id.
 * Repeated pings for one id reuse the first result until clearPing empties the cache. The result
 * is delivered on the main thread.
 */
package com.dranetor.lxacc.utils

import com.kyle.shadowsocks.core.database.Profile
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap

object NetUtils {
    private const val TIMEOUT = 3000
    private val pings = ConcurrentHashMap<Long, Int>()

    fun clearPing() = pings.clear()

    /** The TCP connect time to host:port (-1: unreachable), measured off the main thread once until clearPing. */
    fun ping(profile: Profile, onResult: (Int) -> Unit) {
        Observable.fromCallable { pings.getOrPut(profile.id) { connectTime(profile) } }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(onResult)
    }

    /**
     * The time runs from just before connect until it returns: a connect finishing after 84 ms
     * gives 84. A refusal, an unknown host or no connection within 3000 ms throws an IOException,
     * which gives -1.
     */
    private fun connectTime(profile: Profile): Int = try {
        val start = System.currentTimeMillis()
        Socket().use { it.connect(InetSocketAddress(profile.host, profile.remotePort), TIMEOUT) }
        (System.currentTimeMillis() - start).toInt()
    } catch (e: IOException) {
        -1
    }
}
