/*
 * Runs the home screen of a Shadowsocks-based accelerator. On creation it logs the device in with
 * credentials derived from its Android ID, loads server profiles (stored ones, or fetched for the
 * current Mode) into ProfileAdapter, and wires the start button to VpnManager and Core. VpnManager
 * status callbacks drive initBtn. A Connected state triggers checkIp, which either switches to the
 * "open" styling or stops the service and asks for another line. While not connected, a 5-second
 * timer picks the fastest profile from the adapter and, in free mode, selects it through the same
 * handlers that EventBus events reach. Companion helpers for login, register and VPN start take
 * any FragmentActivity, so dialogs and listeners elsewhere can call them.
 */
package com.dranetor.lxacc

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentActivity

import com.dranetor.lxacc.dialog.ChooseModeDialog
import com.dranetor.lxacc.dialog.ConfirmDialog
import com.dranetor.lxacc.dialog.ImportDialog
import com.dranetor.lxacc.dialog.LoadingDialog
import com.dranetor.lxacc.event.LoginEvent
import com.dranetor.lxacc.event.PingChangeEvent
import com.dranetor.lxacc.event.ProfileChangeEvent
import com.dranetor.lxacc.event.ProfileChooseStatusChangeEvent
import com.dranetor.lxacc.http.ApiService
import com.dranetor.lxacc.http.entity.JsonResp
import com.dranetor.lxacc.http.entity.LoginResp
import com.dranetor.lxacc.http.entity.MainDefaultValueEntity
import com.dranetor.lxacc.intefaces.OnChangeLineListener
import com.dranetor.lxacc.intefaces.OnVpnListener
import com.dranetor.lxacc.log.EnvLogActivity
import com.dranetor.lxacc.log.EnvLogManager
import com.dranetor.lxacc.utils.AppManager
import com.dranetor.lxacc.utils.BatteryUtil
import com.dranetor.lxacc.utils.ErrorInfoManager
import com.dranetor.lxacc.utils.HomeUtil
import com.dranetor.lxacc.utils.NetUtils
import com.dranetor.lxacc.utils.OverDateUtil
import com.dranetor.lxacc.utils.ToastUtil
import com.dranetor.lxacc.utils.UserManager
import com.dranetor.lxacc.views.HomeLeftView
import com.dranetor.lxacc.views.HomeRightView
import com.flyco.roundview.RoundLinearLayout
import com.flyco.roundview.RoundRelativeLayout
import com.flyco.roundview.RoundTextView
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.kyle.baserecyclerview.LRecyclerView
import com.kyle.shadowsocks.core.Core
import com.kyle.shadowsocks.core.VpnManager
import com.kyle.shadowsocks.core.aidl.TrafficStats
import com.kyle.shadowsocks.core.bg.BaseService
import com.kyle.shadowsocks.core.database.ProfileManager
import com.kyle.shadowsocks.core.preference.DataStore
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.enums.PopupStatus

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

class MainActivity : AppCompatActivity() {
    /**
     * Choosing a line in the adapter calls back into toConnect, so a line change passes through
     * the same battery and profile checks as the start button.
     */
    val adapter = ProfileAdapter(object : OnChangeLineListener {
        override fun onChangeLine() {
            toConnect()
        }
    })
    /**
     * Cached copy of the VPN state. It is written at the end of onStatusChanged and in onResume.
     * The start button, onOverDate and showLineValidDialog read canStop from this field rather
     * than from VpnManager.
     */
    var state: BaseService.State = BaseService.State.Idle
    /**
     * When true, each fastest-line timer tick selects the lowest-delay profile automatically.
     * Kotlin does not run the custom setter for the initializer, so the refresh below happens only
     * on later assignments.
     */
    var isInFreeMode:Boolean = true
        set(value) {
            field = value
            adapter.notifyDataSetChanged()
            initFreeLine()
        }
    /**
     * Kept in a field so onDestroy can remove exactly the same listener object that onCreate
     * added.
     */
    val mSimpleDrawerListener:DrawerLayout.SimpleDrawerListener = DrawerListenerImpl()
    /**
     * Cleared for 5 seconds after a Stopped state. A reconnect inside that window skips the
     * battery-permission check in toConnect.
     */
    var canCheckBattery = true
    var importDialog: ImportDialog?=null
    /**
     * Handle of the 5-second fastest-line polling. It is disposed before a restart, before
     * connecting, and in onDestroy.
     */
    var fastestLineTimer: Disposable? =null
    /**
     * Animated image shown on the start button. It is started while connecting and stopped for
     * idle, stopped and open states.
     */
    var gifFromResource: GifDrawable? = null
    var modeDialog:ChooseModeDialog? = null
    /**
     * Created in onCreate. checkIsOverDate runs only after a successful IP check, and the checker
     * is stopped on Stopped and in onDestroy.
     */
    var overDateChecker: OverDateUtil?=null

    companion object{
        var logDialog: AlertDialog? = null
        var logMsg = StringBuilder()
        var gson: Gson = Gson()
        /**
         * Forwards the text to EnvLogManager; the activity argument is not read by the body.
         */
        fun addLog(activity: FragmentActivity, log: String) {
            EnvLogManager.addLog(log)
        }

        /**
         * Only shows the confirmation dialog. What happens on confirm is decided by
         * LogoutConfirmListener.
         */
        fun logout(activity: FragmentActivity) {
            ConfirmDialog.showConfirmDialog(
                activity,
                "点击确定会立即退出登录\n与此同时会强制关闭软件\n再次打开软件会自动登录\n",
                "暂不退出",
                "确认退出",
                LogoutConfirmListener(activity)
            )
        }

        /**
         * Uses the credentials saved by OnLoginListener.onLogin. Cached pings are cleared first so
         * delays are measured again. If ApiService.getInstance returns null, the safe call skips
         * the login and the listener is never invoked.
         */
        fun startVpn(activity: FragmentActivity, listener: OnVpnListener) {
            val username = UserManager.userName
            val password = UserManager.password
            NetUtils.clearPing()
            MainActivity.addLog(activity, "请求登录接口")
            ApiService.getInstance(activity)?.login(username, password, StartVpnLoginListener(activity, listener))
        }

        /**
         * Any exception thrown by VpnManager.run is caught and shown as a dialog with the
         * exception message, so the caller keeps running.
         */
        fun runVpn(activity: FragmentActivity) {
            try {
                VpnManager.getInstance().run(activity)
            } catch (e: Exception) {
                AlertDialog.Builder(activity)
                    .setMessage(e.message)
                    .setNegativeButton(
                        "确定"
                    ) { dialog, which -> dialog.dismiss() }
                    .show()
            }
        }

        /**
         * The returned ANDROID_ID is used by register as both the login-name prefix and the
         * password.
         */
        fun getAndroidId(activity: FragmentActivity): String {
            return Settings.Secure.getString(
                activity.contentResolver,
                Settings.Secure.ANDROID_ID
            )
        }

        /**
         * Non-cancelable dialog, so the user must pick one of the two buttons. "Exit" finishes the
         * activity. "Retry" calls register again with the same listener and the default
         * showLoading=true, which opens a new loading dialog. The loading dialog passed in is
         * dismissed last.
         */
        internal fun showError(
            activity: FragmentActivity,
            listener: OnLoginListener,
            t: Throwable,
            dialog: BasePopupView?
        ) {
            AlertDialog.Builder(activity)
                .setTitle("提示")
                .setMessage("登录失败" + ErrorInfoManager.transfer(t))
                .setCancelable(false)
                .setPositiveButton(
                    "退出"
                ) { dialog, _ ->
                    dialog.dismiss()
                    activity.finish()
                }
                .setNegativeButton(
                    "重试"
                ) { dialog, _ ->
                    dialog.dismiss()
                    register(activity, listener)
                }
                .create()
                .show()
            dialog?.dismiss()
        }

        /**
         * 注册
         */
        fun register(
            activity: FragmentActivity,
            listener: OnLoginListener,
            showLoading: Boolean = true
        ) {
            // Example: an ID "abc123" gives the login name "abc123" followed by the fixed suffix,
            // with "abc123" itself as the password.
            val androidId = getAndroidId(activity)
            // The !! throws a NullPointerException here if no ApiService instance is available.
            val apiService = ApiService.getInstance(activity)!!
            val id = "$androidId@accel.example"
            // With showLoading=false no popup is created, and RegisterLoginListener receives null
            // for it.
            val loadingDialog: BasePopupView? =
                if (showLoading) LoadingDialog.showLoading(activity) else null
            apiService.login(
                id,
                password = androidId,
                listener = RegisterLoginListener(
                    apiService,
                    id,
                    androidId,
                    loadingDialog,
                    listener,
                    activity
                )
            )
        }
    }

    /**
     * Order matters: the gif is loaded before the layout, and EventBus is registered before the
     * profile handlers can be reached. The initial button state is applied before register starts
     * the network login.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppManager.getInstance().addActivity(this)
        gifFromResource = GifDrawable(resources, R.mipmap.footbar_loading)
        setContentView(R.layout.activity_main)
        EventBus.getDefault().register(this)
        // Kotlin's String.toBoolean is true only for "true", ignoring case, so any other resource
        // value gives light status-bar icons.
        val immersionBar = ImmersionBar.with(this).statusBarDarkFont(getString(R.string.status_dark_font).toBoolean())
        immersionBar.navigationBarEnable(false).init()
        // Pushes the top bar below the status bar. The cast requires rlTop's parent to be a
        // LinearLayout, otherwise it throws ClassCastException.
        val topMargin = ImmersionBar.getStatusBarHeight(this)
        (findViewById<RelativeLayout>(R.id.rlTop).layoutParams as LinearLayout.LayoutParams).topMargin = topMargin
        //右侧添加一个顶部marginTop的值,防止状态栏将布局顶上去
        findViewById<HomeRightView>(R.id.rlRightTop).setPadding(0, topMargin, 0, 0)
        findViewById<HomeLeftView>(R.id.llLeftTop).setPadding(0, topMargin, 0, 0)
        val listUrls = findViewById<LRecyclerView>(R.id.listUrls)
        listUrls.adapter = adapter
        // The mode popup is created once and reused. A tap while it is already showing is ignored,
        // so no second copy is stacked.
        findViewById<RoundLinearLayout>(R.id.rlMode).setOnClickListener {
            if (modeDialog == null) {
                modeDialog = ChooseModeDialog(this)
            }
            if (modeDialog?.isShow == true) {
                return@setOnClickListener
            }
            XPopup.Builder(this)
                .asCustom(modeDialog)
                .show()
        }
        findViewById<RelativeLayout>(R.id.rlScreen).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.LEFT)
        }
        // A long press on the mode button opens the right drawer, the line list, instead of the
        // mode popup.
        findViewById<RoundLinearLayout>(R.id.rlMode).setOnLongClickListener {
            openLine()
            true
        }
        findViewById<RelativeLayout>(R.id.rlBack).setOnClickListener {
            closeLine()
        }
        // Re-fetches profiles without the dialog flag. Mode.curMode!! throws if no mode is set,
        // unlike initMode, which falls back to GLOBAL.
        findViewById<RoundLinearLayout>(R.id.llRefresh).setOnClickListener {
            getProfileByServer(Mode.curMode!!,null,false)
        }
        // Same reuse rule as the mode popup: it is created on the first tap, and later taps do
        // nothing while it is showing.
        findViewById<RoundLinearLayout>(R.id.importProfile).setOnClickListener {
            if (importDialog==null){
                importDialog = ImportDialog(this)
            }else{
                if (importDialog?.popupStatus == PopupStatus.Showing){
                    return@setOnClickListener
                }
            }
            XPopup.Builder(this)
                .asCustom(importDialog)
                .show()
        }
        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(mSimpleDrawerListener)
        // Acts as a toggle based on the cached state. If canStop is true the service is stopped;
        // otherwise the full connect path runs.
        findViewById<RoundLinearLayout>(R.id.rlStart)
            .setOnClickListener {
            if (state.canStop) {
                Core.stopService()
                return@setOnClickListener
            }
            toConnect()
        }
        VpnManager.getInstance().setOnStatusChangeListener(object:
            VpnManager.OnStatusChangeListener{
            // The button UI is updated first. On Stopped, the battery check is suspended for 5
            // seconds, the expiry checker stops, and the list is reloaded with the timer
            // restarted. The field state is assigned only at the end, so code run synchronously
            // inside these steps still sees the previous value.
            override fun onStatusChanged(state: BaseService.State, msg: String) {
                addLog(this@MainActivity,"vpn状态改变,state:${state},msg:${msg}")
                initBtn(state)
                when(state){
                    BaseService.State.Stopped -> {
                        canCheckBattery = false
                        // The timer waits on an io thread, and the flag is reset on the main
                        // thread, where the click handlers read it.
                        Observable.timer(5, TimeUnit.SECONDS, Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe{
                                canCheckBattery = true
                            }
                        overDateChecker?.stop()
                        setNewDataAndStartTimer()
                    }
                    else -> {

                    }
                }
                this@MainActivity.state=state
            }

            override fun onTrafficUpdated(profileId: Long, stats: TrafficStats) {

            }

        })
        findViewById<RoundTextView>(R.id.tvBuy).setOnClickListener {
            WebViewActivity.startSelf(this,"pay","购买")
        }
        findViewById<LinearLayoutCompat>(R.id.rlAccount).setOnClickListener {
            WebViewActivity.startSelf(this,"account","我的账号")
        }
        findViewById<LinearLayoutCompat>(R.id.rlRechargeRecord).setOnClickListener {
            WebViewActivity.startSelf(this,"rechargeRecord","充值记录")
        }
        findViewById<LinearLayoutCompat>(R.id.rlService).setOnClickListener {
            WebViewActivity.startSelf(this,"help","使用方法")
        }
        findViewById<LinearLayoutCompat>(R.id.rlInvite).setOnClickListener {
            WebViewActivity.startSelf(this,"invite","邀请奖励")
        }
        findViewById<TextView>(R.id.tvVersion).text = "当前版本：2026.06.06.1910"

        // Tapping the version text logs in again with the stored credentials; LoginFinishListener
        // handles the result.
        findViewById<TextView>(R.id.tvVersion).setOnClickListener {
            val username = UserManager.userName
            val password = UserManager.password
            ApiService.getInstance(this)?.login(username, password, LoginFinishListener(this))
        }
        // Does nothing if already in free mode. Otherwise the setter refreshes the list and card,
        // and the drawer closes. The fastest profile is then switched to: a running service is
        // reloaded, a stopped one is started. If no fastest profile exists, only the mode flag
        // changes.
        findViewById<RoundRelativeLayout>(R.id.rlFreeRoot).setOnClickListener {
            if (isInFreeMode){
                return@setOnClickListener
            }
            isInFreeMode = true
            closeLine()
            val bestProfile = adapter.getFastestDelayProfile()
            if (bestProfile?.profile != null) {
                Core.switchProfile(bestProfile.profile!!.id)
                if (VpnManager.getInstance().state.canStop) {
                    Core.reloadService()
                } else {
                    runVpn(this)
                }
            }
        }
        // When the account is found expired, a running VPN is stopped.
        overDateChecker = OverDateUtil(this,object : OverDateUtil.OnCheckOverDateHandler {
            override fun onOverDate() {
                if (state.canStop) {
                    Core.stopService()
                }
            }
        })

        initBtn(VpnManager.getInstance().state)
        // The device registers or logs in on every creation. super.onLogin stores the credentials
        // and posts LoginEvent before the account views are filled.
        MainActivity.register(this,object : OnLoginListener() {
            override fun onLogin(androidId: String, resp: LoginResp) {
                super.onLogin(androidId, resp)
                initLoginResp(resp)
            }
        })
        // With no stored profiles they are fetched for the current mode. Otherwise the saved
        // profile is shown at once with delay -2, formatted by ProfileAdapter, and the list is
        // filled from storage.
        val allProfiles = ProfileManager.getAllProfiles()
        if (allProfiles==null || allProfiles.isEmpty()){
            getProfileByServer(Mode.curMode!!)
        }else{
            initLineName(DelayProfile().apply {
                this.delay = -2
                this.profile = ProfileManager.getProfile(DataStore.profileId)
            })
            setNewData()
        }

        initPrivacy()
        // A null response sets a null text on tvRecord.
        ApiService.getInstance(this)?.getMainDefaultValue(object : ApiService.OnFinishListener<MainDefaultValueEntity?>(){
            override fun onResp(t: MainDefaultValueEntity?) {
                findViewById<TextView>(R.id.tvRecord).text = t?.app_record
            }
        })
        findViewById<TextView>(R.id.tvCooperativeOperation).text = getString(R.string.cooperativeOperation)+getString(R.string.cooperativeOperation_only)
        findViewById<TextView>(R.id.tvCopyright).text = getString(R.string.copyright)+getString(R.string.copyright_only)
        UserManager.showAd(this)
    }

    /**
     * Called from onResume. A null Mode.curMode is displayed as GLOBAL.
     */
    fun initMode() {
        val mode = Mode.curMode?:Mode.GLOBAL
        findViewById<TextView>(R.id.tvMode).text = mode.str
        findViewById<ImageView>(R.id.imgMode).setBackgroundResource(mode.img)
    }
    fun isConnectedOrConnecting():Boolean{
        return VpnManager.getInstance().state.canStop
    }
    /**
     * The battery check runs only when allowed and not already connected. Requesting permission
     * returns without connecting, so the user must tap again. The fastest-line timer is stopped
     * before startVpn, so a tick cannot change DataStore.profileId mid-connect.
     */
    private fun toConnect() {
        if (canCheckBattery && !isConnectedOrConnecting()) {
            if (!BatteryUtil.hasBatteryPermission(this)) {
                BatteryUtil.requestBatteryPermission(this)
                return
            }
        }
        if (ProfileManager.getProfile(DataStore.profileId) == null) {
            ToastUtil.toast("请等待加载完成")
            openLine()
            return
        }
        stopFastestLineTimer()
        startVpn(this,object : OnVpnListener {
            override fun onSuccess() {
                // The button stays disabled until initBtn re-enables it on Connected or Stopped.
                findViewById<RoundLinearLayout>(R.id.rlStart).isEnabled=false
            }

            override fun onFail() {
                onConnectError()
            }

        })
    }

    /**
     * The three bracketed labels are each 6 characters long, so the spans cover 0–6 (agreement),
     * 6–12 (privacy) and 12–18 (run log). EXCLUSIVE_EXCLUSIVE keeps the spans from growing if text
     * is inserted at their edges.
     */
    private fun initPrivacy() {
        val stringBuilder = SpannableStringBuilder()
        val protocol = "《用户协议》"
        val privacy = "《隐私政策》"
        val log = "《运行日志》"
        val wholeText = "$protocol$privacy$log"
        stringBuilder.append(wholeText)
        val clickableSpanProtocol = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // The progress image is made visible before the web page opens.
                findViewById<GifImageView>(R.id.progress).visibility = View.VISIBLE
                WebViewActivity.startSelf(this@MainActivity, "rule", "用户协议",RuleFinishListener(this@MainActivity))

            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Removes the default ClickableSpan underline while keeping the colour set by the
                // separate ForegroundColorSpan.
                ds.isUnderlineText = false
            }
        }
        stringBuilder.setSpan(
            clickableSpanProtocol,
            0,
            protocol.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        stringBuilder.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.privacy_txt_color)),
            0,
            protocol.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val clickableSpanPrivacy = object : ClickableSpan() {
            override fun onClick(widget: View) {
                findViewById<GifImageView>(R.id.progress).visibility = View.VISIBLE
                WebViewActivity.startSelf(this@MainActivity, "privacy", "隐私政策",PrivacyFinishListener(this@MainActivity))
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }
        stringBuilder.setSpan(
            clickableSpanPrivacy,
            protocol.length,
            protocol.length + privacy.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        stringBuilder.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.privacy_txt_color)),
            protocol.length,
            protocol.length + privacy.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(this@MainActivity, EnvLogActivity::class.java)
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }
        stringBuilder.setSpan(
            clickableSpan,
            protocol.length + privacy.length,
            protocol.length + privacy.length + log.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        stringBuilder.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)),
            protocol.length + privacy.length,
            protocol.length + privacy.length + log.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        findViewById<TextView>(R.id.tvPrivacy).text = stringBuilder
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
        findViewById<TextView>(R.id.tvPrivacy).movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * A failed start reloads the list and restarts fastest-line polling, the same as a Stopped
     * state.
     */
    private fun onConnectError() {
    setNewDataAndStartTimer()
    }
    /**
     * The first tick fires 5 seconds after the call and then every 5 seconds, on the main thread.
     * Each tick updates the free-line card. In free mode it also calls the event handlers
     * directly, which writes DataStore.profileId. Errors are only printed, and they end the
     * subscription.
     */
    private fun startFastestLineTimer() {
        fastestLineTimer?.dispose()
        fastestLineTimer =
            Observable.interval(5, TimeUnit.SECONDS, Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ _ ->
                    val delayProfile = adapter.getFastestDelayProfile()
                    if (delayProfile!=null){
                        findViewById<TextView>(R.id.tvFreeProfile).text = delayProfile.profile?.name
                        findViewById<TextView>(R.id.tvFreeDelay).text = ProfileAdapter.getDelayStr(delayProfile.delay)
                        findViewById<TextView>(R.id.tvFreeDelay).setTextColor(ProfileAdapter.getDelayColor(this,delayProfile.delay))
                        if (isInFreeMode){
                            onProfileChooseStateChange(ProfileChooseStatusChangeEvent(delayProfile))
                            onPingChange(PingChangeEvent(delayProfile.delay))
                        }
                    }
                }, { t -> t.printStackTrace() })
    }

    private fun stopFastestLineTimer() {
        fastestLineTimer?.dispose()
    }

    /**
     * Connected sets no styling here; checkIp decides between the open look and the failure
     * dialog. The button is re-enabled only on Connected or Stopped, pairing with the disable in
     * toConnect.
     */
    private fun initBtn(state: BaseService.State) {
        when(state){
            BaseService.State.Idle,BaseService.State.Stopped ->{
                findViewById<TextView>(R.id.tvStart).text = "点击开启"
                setCloseColor()
                findViewById<GifImageView>(R.id.imgStart).setImageDrawable(gifFromResource)
                gifFromResource?.stop()
            }
            BaseService.State.Connecting ->{
                findViewById<TextView>(R.id.tvStart).text = "正在连接"
                setCloseColor()
                findViewById<GifImageView>(R.id.imgStart).setImageDrawable(gifFromResource)
                gifFromResource?.start()
            }
            BaseService.State.Connected ->{
                checkIp()
            }
            BaseService.State.Stopping ->{
                findViewById<TextView>(R.id.tvStart).text = "正在关闭"
                setCloseColor()
            }
        }
        if (state == BaseService.State.Connected || state == BaseService.State.Stopped) {
            findViewById<RoundLinearLayout>(R.id.rlStart).isEnabled=true
        }
    }

    /**
     * The "closed" look is shared by the idle, stopped, connecting and stopping states.
     */
    private fun setCloseColor() {
        findViewById<TextView>(R.id.tvStart).setTextColor(ContextCompat.getColor(this,R.color.vpn_start_btn_close_txt_color))
        findViewById<RoundLinearLayout>(R.id.rlStart).delegate.backgroundColor = ContextCompat.getColor(this,R.color.vpn_start_btn_close_bg_color)
        findViewById<RoundLinearLayout>(R.id.rlStart).delegate.strokeColor = ContextCompat.getColor(this,R.color.vpn_start_btn_close_stroke_color)

        findViewById<ImageView>(R.id.imgBigPic).setBackgroundResource(R.mipmap.icon_home_bg2)
        findViewById<TextView>(R.id.tvStatus).setTextColor(ContextCompat.getColor(this,R.color.vpn_status_close_txt_color))
        findViewById<TextView>(R.id.tvStatus).text = "加速已关闭"
    }

    /**
     * Applied only after checkIp confirms the connection; it also replaces the gif with a static
     * icon.
     */
    private fun setOpenColor() {
        gifFromResource?.stop()
        findViewById<GifImageView>(R.id.imgStart).setImageDrawable(ContextCompat.getDrawable(this,R.mipmap.icon_whistle))
        findViewById<TextView>(R.id.tvStart).setTextColor(ContextCompat.getColor(this,R.color.vpn_start_btn_open_txt_color))
        findViewById<RoundLinearLayout>(R.id.rlStart).delegate.backgroundColor = ContextCompat.getColor(this,R.color.vpn_start_btn_open_bg_color)
        findViewById<RoundLinearLayout>(R.id.rlStart).delegate.strokeColor = ContextCompat.getColor(this,R.color.vpn_start_btn_open_stroke_color)

        findViewById<ImageView>(R.id.imgBigPic).setBackgroundResource(R.mipmap.icon_home_bg)
        findViewById<TextView>(R.id.tvStatus).text = "加速已开启"
        findViewById<TextView>(R.id.tvStatus).setTextColor(ContextCompat.getColor(this,R.color.vpn_status_open_txt_color))
    }

    /**
     * A true result shows the confirmation, switches to the open look and starts the expiry check.
     * A false result is wrapped as a Throwable whose message is "false". Both false and a request
     * failure go to showLineValidDialog.
     */
    private fun checkIp() {
        ApiService.getInstance(this)?.checkIp(object : ApiService.OnFinishListener<Boolean>(false){
            override fun onResp(t: Boolean) {
                if (t) {
                    ConfirmDialog.showConfirmDialog(
                        this@MainActivity,
                        "已连接国内网络\n国内应用已可用",
                        CheckIpConfirmListener()
                    )
                    findViewById<TextView>(R.id.tvStart).text = "点击关闭"
                    setOpenColor()
                    overDateChecker?.checkIsOverDate()
                }else{
                    showLineValidDialog(Throwable(t.toString()))
                }
            }

            override fun onFail(t: Throwable) {
                showLineValidDialog(t)
            }

        })
    }

    /**
     * Stops a running service before asking the user to pick another line. Confirming opens the
     * right drawer.
     */
    private fun showLineValidDialog(t: Throwable) {
        if (state.canStop) {
            Core.stopService()
        }
        ConfirmDialog.showConfirmDialog(
            this@MainActivity,
            "当前线路不可用\n请重新选择线路${ErrorInfoManager.transfer(t)}",
            object : ConfirmDialog.OnConfirmListener {
                override fun onConfirm(dialog: ConfirmDialog) {
                    openLine()
                    dialog.dismiss()
                }
            })
    }

    /**
     * Example: days 30 displays as the "remaining" label with 30. The logout row becomes visible
     * and is wired only after a login.
     */
    fun initLoginResp(loginResp: LoginResp) {
        findViewById<TextView>(R.id.tvAccount).text = loginResp.username
        findViewById<TextView>(R.id.tvEndTime).text = loginResp.expire
        findViewById<TextView>(R.id.tvDays).text = "剩余"+loginResp.days+"天"
        findViewById<LinearLayoutCompat>(R.id.rlLogout).visibility = View.VISIBLE
        findViewById<LinearLayoutCompat>(R.id.rlLogout).setOnClickListener {
            logout(this)
        }
    }

    /**
     * The progress image is shown and the failure text hidden before the request. Modes other than
     * GLOBAL and SHUNT_FLOW send no request. showDialog and handler are passed on to
     * ProfileServerListener.
     */
    fun getProfileByServer(mode: Mode, handler: ApiService.OnFinishListener<List<JsonResp>>?=null ,showDialog:Boolean=true) {
        findViewById<GifImageView>(R.id.progress).visibility = View.VISIBLE
        findViewById<TextView>(R.id.loadFail).visibility = View.GONE
        val profileServerListener = ProfileServerListener(showDialog,this,handler)
        when(mode){
            Mode.GLOBAL -> {
                ApiService.getInstance(this)?.getJsonGlobal(profileServerListener)
            }
            Mode.SHUNT_FLOW ->{
                ApiService.getInstance(this)?.getJsonChoose(profileServerListener)
            }
            else->{}
        }
    }
    /**
     * Pings are cleared so the rebuilt list measures fresh delays. Polling is skipped while
     * Connected, so an active session is not switched automatically.
     */
    internal fun setNewDataAndStartTimer() {
        NetUtils.clearPing()
        setNewData()
        if (VpnManager.getInstance().state!=BaseService.State.Connected) {
            startFastestLineTimer()
        }
    }
    /**
     * Each stored profile is wrapped in a DelayProfile without a delay. A null profile list is
     * passed to the adapter as null.
     */
    private fun setNewData() {
        adapter.setNewInstance(ProfileManager.getAllProfiles()?.map {
            DelayProfile().apply {
                this.profile = it
            }
        }?.toMutableList())
    }

    /**
     * Only the free-line card's styling changes here; list selection styling comes from
     * adapter.notifyDataSetChanged in the setter.
     */
    private fun initFreeLine(){
        if (isInFreeMode){
            findViewById<RoundRelativeLayout>(R.id.rlFreeRoot).delegate.backgroundColor = Color.parseColor("#E9FCF3")
            findViewById<RoundRelativeLayout>(R.id.rlFreeRoot).delegate.strokeWidth = 1
            findViewById<ImageView>(R.id.imgFreeSelect).visibility = View.VISIBLE
        }else{
            findViewById<RoundRelativeLayout>(R.id.rlFreeRoot).delegate.backgroundColor = Color.WHITE
            findViewById<RoundRelativeLayout>(R.id.rlFreeRoot).delegate.strokeWidth = 0
            findViewById<ImageView>(R.id.imgFreeSelect).visibility = View.GONE
        }
    }

    /**
     * The right drawer holds the line list; the left one is opened from rlScreen.
     */
    private fun openLine() {
        findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(
            Gravity.RIGHT)
    }

    private fun closeLine() {
        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(
            Gravity.RIGHT)
    }
    /**
     * Re-reads the VPN state, since it may have changed while the activity was in the background.
     */
    override fun onResume() {
        super.onResume()
        state = VpnManager.getInstance().state
        initMode()
    }

    /**
     * VpnManager's onStart and onStop are paired with the activity's visible lifetime.
     */
    override fun onStart() {
        super.onStart()
        VpnManager.getInstance().onStart()
    }

    override fun onStop() {
        super.onStop()
        VpnManager.getInstance().onStop()
    }

    /**
     * Cleans up what onCreate set up: the timer, the drawer listener, the EventBus registration
     * and the expiry checker.
     */
    override fun onDestroy() {
        super.onDestroy()
        NetUtils.clearPing()
        stopFastestLineTimer()
        findViewById<DrawerLayout>(R.id.drawerLayout).removeDrawerListener(mSimpleDrawerListener)
        EventBus.getDefault().unregister(this)
        overDateChecker?.stop()
    }

    /**
     * Back closes any open drawer. Otherwise it calls HomeUtil.goHome instead of the default back
     * behaviour.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.LEFT) || findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.RIGHT)
        ){
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
        }else{
            HomeUtil.goHome(this)
        }
    }

    /**
     * Forwards every activity result to VpnManager so it can handle results for the requests it
     * started.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        VpnManager.getInstance().onActivityResult(requestCode, resultCode, data)
    }

    @Subscribe()
    fun onProfileChange(event: ProfileChangeEvent){
        setNewDataAndStartTimer()
    }

    /**
     * Persists the chosen profile. A missing profile stores 0L. The line row is then refreshed;
     * this handler is also called directly by the fastest-line timer.
     */
    @Subscribe
    fun onProfileChooseStateChange(event: ProfileChooseStatusChangeEvent) {
        DataStore.profileId = event.delayProfile.profile?.id ?:0L
        initLineName(event.delayProfile)
    }

    /**
     * A null profile hides the line row. Otherwise the row shows the name and delay, and the click
     * listener is set again on each call.
     */
    private fun initLineName(chooseProfile: DelayProfile?) {
        if (chooseProfile != null) {
            findViewById<LinearLayoutCompat>(R.id.llLine).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayoutCompat>(R.id.llLine).visibility = View.GONE
        }
        if (chooseProfile != null){
            findViewById<TextView>(R.id.tvLineName).text = chooseProfile.profile?.name
            findViewById<TextView>(R.id.tvDelay).text = ProfileAdapter.getDelayStr(chooseProfile.delay)
            findViewById<TextView>(R.id.tvDelay).setTextColor(ProfileAdapter.getDelayColor(this,chooseProfile.delay))
            findViewById<RoundTextView>(R.id.tvChooseLine).setOnClickListener {
                openLine()
            }
        }
    }
    /**
     * Updates only the delay text and colour, leaving the line name unchanged.
     */
    @Subscribe
    fun onPingChange(event: PingChangeEvent){
        findViewById<TextView>(R.id.tvDelay).text = ProfileAdapter.getDelayStr(event.delay)
        findViewById<TextView>(R.id.tvDelay).setTextColor(ProfileAdapter.getDelayColor(this,event.delay))
    }
    /**
     * Base login callback. Subclasses call super to keep credential storage and the event. The
     * Android ID is saved as the password for later startVpn logins. The event is sticky, so
     * subscribers that register later still receive it.
     */
    open class OnLoginListener {
        open fun onLogin(androidId: String, resp: LoginResp) {
            UserManager.userName = resp.username
            UserManager.password = androidId
            EventBus.getDefault().postSticky(LoginEvent(true))
        }
    }
}
