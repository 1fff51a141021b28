/*
 * Client for the app's server. Every call posts a form to baseUrl plus a path and parses the JSON
 * reply, with MainActivity.gson, into the listener's type. One instance is kept per process, built
 * from the server_url string on the first getInstance call.
 */
package com.dranetor.lxacc.http

import android.content.Context
import com.dranetor.lxacc.MainActivity
import com.dranetor.lxacc.R
import com.dranetor.lxacc.http.entity.JsonResp
import com.dranetor.lxacc.http.entity.LoginResp
import com.dranetor.lxacc.http.entity.MainDefaultValueEntity
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/** Each call runs on an io thread and answers on the main thread; a refused one fails with the server's message. */
class ApiService private constructor(private val baseUrl: String) {
    private val client = OkHttpClient()

    /**
     * Base for every callback. Subclasses override onResp, and most also override onFail.
     */
    open class OnFinishListener<T>(private val defaultValue: T? = null) {
        open fun onResp(t: T) {}

        /** A failure answers [defaultValue] unless overridden. */
        @Suppress("UNCHECKED_CAST")
        open fun onFail(t: Throwable) = onResp(defaultValue as T)
    }

    fun login(username: String?, password: String?, listener: OnFinishListener<LoginResp>) =
        request("api/login", listener, "username" to username, "password" to password)

    fun register(username: String?, password: String?, listener: OnFinishListener<LoginResp>) =
        request("api/register", listener, "username" to username, "password" to password)

    fun checkIp(listener: OnFinishListener<Boolean>) = request("api/checkIp", listener)

    fun getJsonGlobal(listener: OnFinishListener<List<JsonResp>>) = request("api/lines", listener, "mode" to "global")

    fun getJsonChoose(listener: OnFinishListener<List<JsonResp>>) = request("api/lines", listener, "mode" to "choose")

    fun getMainDefaultValue(listener: OnFinishListener<MainDefaultValueEntity?>) = request("api/mainDefaultValue", listener)

    fun getPage(type: String, username: String?, listener: OnFinishListener<String?>) =
        request("api/page", listener, "type" to type, "username" to username)

    private inline fun <reified T> request(path: String, listener: OnFinishListener<T>, vararg params: Pair<String, String?>) {
        // A null value is sent as an empty field, so a logged-out username still sends username=
        // rather than leaving the key out.
        val form = FormBody.Builder().apply { params.forEach { (key, value) -> add(key, value ?: "") } }.build()
        // Because T is reified, the TypeToken keeps the full generic type, such as List<JsonResp>,
        // so Gson builds JsonResp objects rather than maps.
        val type = object : TypeToken<T>() {}.type
        Observable.fromCallable {
            // execute blocks, so it runs inside fromCallable on the io scheduler. use closes the
            // response whether parsing succeeds or throws.
            client.newCall(Request.Builder().url(baseUrl + path).post(form).build()).execute().use {
                val body = it.body!!.string()
                // The body is read before the status check, so a non-2xx reply becomes an
                // IOException carrying that text. ErrorInfoManager.transfer falls through to that
                // text as the toast.
                if (!it.isSuccessful) throw IOException(body)
                MainActivity.gson.fromJson<T>(body, type)
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ listener.onResp(it) }, { listener.onFail(it) })
    }

    companion object {
        private var instance: ApiService? = null

        /**
         * The context is read only on the first call. Later calls return the same instance
         * whatever context they pass.
         */
        fun getInstance(context: Context): ApiService =
            instance ?: ApiService(context.getString(R.string.server_url)).also { instance = it }
    }
}
