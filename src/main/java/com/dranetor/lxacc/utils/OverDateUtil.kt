/*
 * Re-logs in with the saved account to catch expiry while the app runs. Each answer with days at
 * or below zero shows a toast and calls the handler. Failed logins are ignored. Calling
 * checkIsOverDate again replaces the running schedule instead of adding a second one, and stop
 * cancels it.
 */
package com.dranetor.lxacc.utils

import androidx.fragment.app.FragmentActivity
import com.dranetor.lxacc.http.ApiService
import com.dranetor.lxacc.http.entity.LoginResp
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/** Logs in now and every 5 minutes: an account with no days left is over date. */
class OverDateUtil(private val activity: FragmentActivity, private val handler: OnCheckOverDateHandler) {
    interface OnCheckOverDateHandler {
        fun onOverDate()
    }

    private var checker: Disposable? = null
    private val listener = object : ApiService.OnFinishListener<LoginResp>() {
        override fun onResp(t: LoginResp) {
            // Both 0 and negative days count as expired; 1 does not.
            if (t.days <= 0) {
                ToastUtil.toast("账号已到期，请续费后使用")
                handler.onOverDate()
            }
        }

        override fun onFail(t: Throwable) {}
    }

    fun checkIsOverDate() {
        checker?.dispose()
        // Ticks are counted on an io thread, but each login is started from the main thread.
        checker = Observable.interval(0, 5, TimeUnit.MINUTES, Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { ApiService.getInstance(activity).login(UserManager.userName, UserManager.password, listener) }
    }

    fun stop() {
        checker?.dispose()
    }
}
