/*
 * Callbacks that connect server answers and dialog clicks to the main screen. A login answer hands
 * the account to MainActivity. If the first login fails, registration is tried next. A line-list
 * answer replaces every stored profile and restarts the delay timer. Logout stops a VPN that can
 * be stopped, then clears the saved account and closes every tracked activity. ApiService delivers
 * every answer on the main thread, so these listeners touch views directly.
 */
package com.dranetor.lxacc

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentActivity
import com.dranetor.lxacc.dialog.ConfirmDialog
import com.dranetor.lxacc.dialog.LoadingDialog
import com.dranetor.lxacc.http.ApiService
import com.dranetor.lxacc.http.entity.JsonResp
import com.dranetor.lxacc.http.entity.LoginResp
import com.dranetor.lxacc.intefaces.OnVpnListener
import com.dranetor.lxacc.utils.AppManager
import com.dranetor.lxacc.utils.ErrorInfoManager
import com.dranetor.lxacc.utils.ToastUtil
import com.dranetor.lxacc.utils.UserManager
import com.kyle.shadowsocks.core.Core
import com.kyle.shadowsocks.core.VpnManager
import com.kyle.shadowsocks.core.database.Profile
import com.kyle.shadowsocks.core.database.ProfileManager
import com.lxj.xpopup.core.BasePopupView

class DrawerListenerImpl : DrawerLayout.SimpleDrawerListener()

/** An unknown account is registered first; when that fails too, the error dialog shows. */
class RegisterLoginListener(
    private val apiService: ApiService,
    private val id: String,
    private val androidId: String,
    private val loadingDialog: BasePopupView?,
    private val listener: MainActivity.OnLoginListener,
    private val activity: FragmentActivity
) : ApiService.OnFinishListener<LoginResp>() {
    /**
     * Reached directly after a successful login, or through the registration callback below, so a
     * new account ends the same way as a known one: the dialog closes and the listener gets the
     * androidId with the answer.
     */
    override fun onResp(t: LoginResp) {
        loadingDialog?.dismiss()
        listener.onLogin(androidId, t)
    }

    /**
     * Any Throwable triggers registration, not only an unknown account. Registration uses the same
     * id and androidId. Only its own failure reaches MainActivity.showError, which also receives
     * the loading dialog.
     */
    override fun onFail(t: Throwable) {
        apiService.register(id, androidId, object : ApiService.OnFinishListener<LoginResp>() {
            override fun onResp(t: LoginResp) = this@RegisterLoginListener.onResp(t)

            override fun onFail(t: Throwable) = MainActivity.showError(activity, listener, t, loadingDialog)
        })
    }
}

class LoginFinishListener(private val activity: MainActivity) : ApiService.OnFinishListener<LoginResp>() {
    override fun onResp(t: LoginResp) = activity.initLoginResp(t)

    override fun onFail(t: Throwable) = ToastUtil.toast(ErrorInfoManager.transfer(t))
}

class StartVpnLoginListener(private val activity: FragmentActivity, private val listener: OnVpnListener) :
    ApiService.OnFinishListener<LoginResp>() {
    override fun onResp(t: LoginResp) {
        MainActivity.runVpn(activity)
        listener.onSuccess()
    }

    override fun onFail(t: Throwable) {
        ToastUtil.toast(ErrorInfoManager.transfer(t))
        listener.onFail()
    }
}

class LogoutConfirmListener(activity: FragmentActivity) : ConfirmDialog.OnConfirmListener {
    override fun onConfirm(dialog: ConfirmDialog) {
        dialog.dismiss()
        // The service is stopped only in a state that can stop. The account is cleared after that,
        // and every activity is finished last.
        if (VpnManager.getInstance().state.canStop) {
            Core.stopService()
        }
        UserManager.userName = null
        UserManager.password = null
        AppManager.getInstance().finishAllActivity()
    }
}

class CheckIpConfirmListener : ConfirmDialog.OnConfirmListener {
    override fun onConfirm(dialog: ConfirmDialog) = dialog.dismiss()
}

/** Hides the progress once the page is opened, or has failed to. */
open class RuleFinishListener(private val activity: FragmentActivity) : ApiService.OnFinishListener<String?>() {
    override fun onResp(t: String?) {
        activity.findViewById<View>(R.id.progress).visibility = View.GONE
    }
}

class PrivacyFinishListener(activity: FragmentActivity) : RuleFinishListener(activity)

class ProfileServerListener(
    showDialog: Boolean,
    private val activity: MainActivity,
    private val handler: ApiService.OnFinishListener<List<JsonResp>>?
) : ApiService.OnFinishListener<List<JsonResp>>() {
    /**
     * Built with the listener, so the loading pop-up appears as soon as the listener is created
     * with showDialog true, before any answer.
     */
    private val loadingDialog = if (showDialog) LoadingDialog.showLoading(activity) else null

    /**
     * Clears first, then creates one profile per entry, so no line from an earlier list remains.
     * An empty list still counts as a load failure: an answer of [] leaves no lines and reveals
     * loadFail.
     */
    override fun onResp(t: List<JsonResp>) {
        ProfileManager.clear()
        t.forEach { ProfileManager.createProfile(Profile(name = it.name, host = it.host, remotePort = it.port, password = it.password, method = it.method)) }
        activity.setNewDataAndStartTimer()
        finish(t.isEmpty())
        handler?.onResp(t)
    }

    /**
     * The chained handler hears of the failure only after the progress is hidden and the toast is
     * shown.
     */
    override fun onFail(t: Throwable) {
        finish(true)
        ToastUtil.toast(ErrorInfoManager.transfer(t))
        handler?.onFail(t)
    }

    /**
     * Shared ending for both paths. This method can make loadFail visible but never hides it
     * again.
     */
    private fun finish(loadFail: Boolean) {
        loadingDialog?.dismiss()
        activity.findViewById<View>(R.id.progress).visibility = View.GONE
        if (loadFail) activity.findViewById<View>(R.id.loadFail).visibility = View.VISIBLE
    }
}
