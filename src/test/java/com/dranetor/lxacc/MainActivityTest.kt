/*
 * Drives MainActivity under Robolectric through login, line lists, delays, free mode, mode
 * switching, import, VPN start and stop, expiry, pages, the run log and back navigation. Each test
 * sets a random ANDROID_ID, which gives it its own account name. Requests run on real io threads,
 * so waitFor polls a condition and idles the main looper until it holds or 15 s pass. Pop-ups are
 * found as children of the content view.
 */
package com.dranetor.lxacc

import android.content.Intent
import android.os.*
import android.provider.Settings
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.*
import android.webkit.WebView
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.lxacc.dialog.*
import com.dranetor.lxacc.log.EnvLogActivity
import com.dranetor.lxacc.utils.*
import com.kyle.shadowsocks.core.*
import com.kyle.shadowsocks.core.bg.BaseService
import com.kyle.shadowsocks.core.database.ProfileManager
import com.kyle.shadowsocks.core.preference.DataStore
import com.lxj.xpopup.core.BasePopupView
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import java.net.ConnectException
import java.time.Duration
import java.util.*

/** The app's jobs from MainActivity's start, against the server stand-in (stubs/server) on this machine. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val app get() = RuntimeEnvironment.getApplication()
    // New for each test instance, so every run expects a different account name.
    private val account = UUID.randomUUID().toString()

    @Before
    fun newDevice() {
        // Singletons outlive a test, so the stored lines, the chosen line id and the mode are
        // reset before each start.
        ProfileManager.clear()
        DataStore.profileId = 0
        Mode.curMode = Mode.GLOBAL
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, account)
    }

    @After
    fun close() {
        // A VPN left running is stopped, and the looper idles so the stop is handled before
        // teardown. A test that destroyed its own activity skips the destroy.
        if (VpnManager.getInstance().state.canStop) Core.stopService()
        idle()
        if (!activity.isDestroyed) controller.pause().stop().destroy()
    }

    @Test
    fun startLogsTheDeviceInAndShowsTheMainScreen() {
        start()
        // The record line is filled after login, so this waits for it separately.
        waitFor("record") { text(R.id.tvRecord).startsWith("ICP备案号") }
        println("主界面: " + texts(drawer().getChildAt(0)))
        click(R.id.rlScreen)
        waitFor("left drawer") { drawer().isDrawerOpen(Gravity.LEFT) }
        println("账号抽屉: " + texts(activity.findViewById(R.id.llLeftTop)))
        // Expected right after a first login: VPN off, global mode and 0 days left.
        assertEquals(listOf("点击开启", "加速已关闭", "全局模式", "$account@accel.example", "剩余0天"),
            listOf(R.id.tvStart, R.id.tvStatus, R.id.tvMode, R.id.tvAccount, R.id.tvDays).map { text(it) })
        assertTrue(shown(R.id.rlLogout))
    }

    @Test
    fun aFailedLoginOffersExitAndRetry() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "") // the server refuses an empty password
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Login and the fallback registration both fail. The error then appears as a system
        // AlertDialog, found through ShadowDialog.
        waitFor("error dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("登录失败账号和密码不能为空", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("重试", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        // The positive button exits and finishes the activity; the negative one is labelled 重试.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linesAreListedWithDelaysRefreshedOrShownAsFailed() {
        startWithLines()
        // 香港 01 must answer a ping and 美国 01 must not. The ms value varies, so only its form is
        // checked.
        assertTrue(rows().getValue("香港 01").matches(Regex("\\d+ms")))
        assertEquals("超时", rows().getValue("美国 01"))
        // A refresh clears and recreates every profile. New ids, not names, therefore prove the
        // list was reloaded.
        val before = ProfileManager.getAllProfiles()!!.map { it.id }
        click(R.id.llRefresh)
        // A refresh shows the inline progress without any loading pop-up.
        assertTrue(popups().isEmpty() && shown(R.id.progress))
        waitFor("refresh") { ProfileManager.getAllProfiles()!!.map { it.id } != before }
        assertFalse(shown(R.id.progress))
        // Drives the failure path directly with a ConnectException. The failure view and the
        // mapped message are checked without the server failing.
        ProfileServerListener(false, activity, null).onFail(ConnectException())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loadFail).visibility)
        assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun freeModeChoosesTheFastestReachableLine() {
        startWithLines()
        // Free mode is expected to pick a line by itself once delays are known.
        waitFor("free line") { text(R.id.tvLineName).isNotEmpty() }
        val fastest = activity.adapter.getFastestDelayProfile()!!.profile!!
        // 美国 01 times out, and getFastestDelayProfile skips negative delays, so it can never be
        // picked.
        assertNotEquals("美国 01", fastest.name)
        assertEquals(listOf(fastest.name, fastest.name), listOf(text(R.id.tvLineName), text(R.id.tvFreeProfile)))
        assertEquals(fastest.id, DataStore.profileId)
        // Destroying the activity must dispose the timer that re-picks the fastest line.
        controller.pause().stop().destroy()
        assertTrue(activity.fastestLineTimer!!.isDisposed)
    }

    @Test
    fun aTappedLineConnectsAndTheFreeCardReloadsOnTheFastest() {
        // Without the battery exemption, a start opens the settings prompt instead of connecting.
        allowBattery()
        startWithLines()
        // A tap leaves free mode and makes 日本 01 the chosen line.
        row("日本 01").performClick()
        assertFalse(activity.isInFreeMode)
        assertEquals(listOf("日本 01", "日本 01"), listOf(ProfileManager.getProfile(DataStore.profileId)!!.name, text(R.id.tvLineName)))
        waitFor("connected") { text(R.id.tvStart) == "点击关闭" }
        // Tapping the free card returns to free mode on the fastest line. With a VPN up, the state
        // right after is Connecting.
        click(R.id.rlFreeRoot)
        assertTrue(activity.isInFreeMode)
        assertEquals(activity.adapter.getFastestDelayProfile()!!.profile!!.id, DataStore.profileId)
        assertEquals(BaseService.State.Connecting, VpnManager.getInstance().state)
    }

    @Test
    fun theModeDialogSwitchesModeAndFetchesItsLines() {
        startWithLines()
        click(R.id.rlMode)
        // Exactly one ChooseModeDialog must be among the content view's children.
        val dialog = popups().filterIsInstance<ChooseModeDialog>().single()
        // Assumes the mode rows are the dialog's first visible texts, so the text index equals the
        // child index in llModes.
        dialog.findViewById<ViewGroup>(R.id.llModes).getChildAt(texts(dialog).indexOf("智能分流")).performClick()
        assertFalse(dialog.isShow)
        assertEquals("智能分流", text(R.id.tvMode))
        // The new mode's list must replace the old lines entirely.
        waitFor("mode lines") { rows().keys == setOf("分流 上海") }
    }

    @Test
    fun importAddsLinesFromSsLinksAndRefusesTextWithout() {
        startWithLines()
        click(R.id.importProfile)
        val dialog = popups().filterIsInstance<ImportDialog>().single()
        // Importing empty input must be refused, with the dialog left open.
        dialog.findViewById<View>(R.id.tvImport).performClick()
        assertEquals("没有找到有效的ss://链接", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShow)
        val sip002 = "ss://YWVzLTI1Ni1nY206c2VjcmV0@127.0.0.1:18383#%E5%AF%BC%E5%85%A5" // aes-256-gcm:secret
        val legacy = "ss://YWVzLTI1Ni1nY206cHdAMTI3LjAuMC4xOjE4Mzgx" // aes-256-gcm:pw@127.0.0.1:18381
        dialog.findViewById<EditText>(R.id.etUrls).setText("线路 $sip002\n$legacy ss://broken")
        dialog.findViewById<View>(R.id.tvImport).performClick()
        assertEquals("已导入2条线路", ShadowToast.getTextOfLatestToast())
        assertFalse(dialog.isShow)
        // The imported lines must appear under these names after the ProfileChangeEvent reload.
        waitFor("imported") { rows().keys.containsAll(setOf("导入", "127.0.0.1:18381")) }
    }

    @Test
    fun theStartButtonPromptsForBatteryConnectsChecksTheIpAndStops() {
        startWithLines()
        click(R.id.rlStart)
        // The first tap without the exemption only launches the system prompt.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
        allowBattery()
        click(R.id.rlStart) // no line chosen yet
        // Without a chosen line, the start is refused with a toast and the right drawer opens, and
        // no VPN runs.
        assertEquals("请等待加载完成", ShadowToast.getTextOfLatestToast())
        waitFor("right drawer") { drawer().isDrawerOpen(Gravity.RIGHT) }
        assertFalse(VpnManager.getInstance().state.canStop)
        waitFor("free line") { text(R.id.tvLineName).isNotEmpty() }
        click(R.id.rlStart)
        waitFor("connected") { text(R.id.tvStart) == "点击关闭" }
        assertEquals("加速已开启", text(R.id.tvStatus))
        // After connecting, the only pop-up must carry the domestic-network notice.
        assertTrue(texts(popups().single()).contains("已连接国内网络\n国内应用已可用"))
        click(R.id.rlStart)
        // Stopping shows 正在关闭 before 点击开启 returns.
        assertEquals("正在关闭", text(R.id.tvStart))
        waitFor("stopped") { text(R.id.tvStart) == "点击开启" }
    }

    @Test
    fun theExpiryCheckStopsAnUnpaidAccountsConnection() {
        allowBattery()
        startWithLines()
        row("香港 01").performClick()
        waitFor("connected") { text(R.id.tvStart) == "点击关闭" }
        // The new account has 0 days left (see the first test), so an expiry check stops the
        // connection and shows the expiry toast.
        waitFor("expiry") { text(R.id.tvStart) == "点击开启" }
        assertEquals("账号已到期，请续费后使用", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theVersionTapRefreshesTheAccountAndLogoutClosesTheApp() {
        start()
        // Blanked so that its refill proves a fresh login answer arrived.
        activity.findViewById<TextView>(R.id.tvAccount).text = ""
        click(R.id.tvVersion)
        waitFor("refresh") { text(R.id.tvAccount) == "$account@accel.example" }
        click(R.id.rlLogout)
        // The logout ConfirmDialog is the only pop-up. Confirming finishes the activities and
        // clears the saved name.
        popups().single().findViewById<View>(R.id.tvConfirm).performClick()
        assertTrue(activity.isFinishing)
        assertNull(UserManager.userName)
    }

    @Test
    fun pagesOpenInWebViewActivityUnderTheirTitles() {
        start()
        click(R.id.rlAccount)
        // The launch intent is replayed into a separately built WebViewActivity, because
        // Robolectric does not start it.
        val page = Robolectric.buildActivity(WebViewActivity::class.java, startedActivity()).setup().get()
        assertEquals("我的账号", page.findViewById<TextView>(R.id.tvTitle).text.toString())
        val url = shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        // The loaded address must end with the account page path and the account name, with @
        // encoded as %40.
        assertTrue(url, url.endsWith("/pages/account?username=$account%40accel.example"))
        // The agreement link shows the progress while its page is requested. Once the page
        // activity has started, the progress is hidden.
        clickLink(0)
        assertTrue(shown(R.id.progress))
        assertEquals("用户协议", startedActivity().getStringExtra("title"))
        assertFalse(shown(R.id.progress))
    }

    @Test
    fun theRunLogShowsWhatMainActivityLogged() {
        start()
        // The entry logged here must appear in the log screen opened from the third link, with an
        // HH:mm:ss prefix.
        MainActivity.addLog(activity, "vpn状态改变,测试")
        clickLink(2)
        val log = Robolectric.buildActivity(EnvLogActivity::class.java, startedActivity()).setup().get()
        assertTrue(texts(log.window.decorView).single().contains(Regex("\\d\\d:\\d\\d:\\d\\d vpn状态改变,测试")))
    }

    @Test
    fun backClosesAnOpenDrawerElseGoesHome() {
        start()
        click(R.id.rlScreen)
        waitFor("left drawer") { drawer().isDrawerOpen(Gravity.LEFT) }
        // The first back press only closes the drawer and starts nothing; the second sends the
        // home intent.
        activity.onBackPressed()
        waitFor("closed") { !drawer().isDrawerOpen(Gravity.LEFT) }
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.onBackPressed()
        assertTrue(shadowOf(activity).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
    }

    private fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("login") { text(R.id.tvAccount).isNotEmpty() }
    }

    private fun startWithLines() {
        start()
        waitFor("delays") { rows().size == 3 && "测速中" !in rows().values }
    }

    private fun allowBattery() =
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)

    // Polls every 20 ms and idles the looper each time, so callbacks posted from io threads run.
    // Fails after 15 s, naming what it awaited.
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
            idle()
        }
    }

    private fun idle() {
        // Runs main-looper tasks due within the next 50 ms of fake time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Robolectric draws no frames: a frame's computeScroll moves a sliding drawer on.
        drawer().computeScroll()
    }

    private fun startedActivity(): Intent {
        var intent: Intent? = null
        // Waits until the activity has started something, then returns that intent.
        waitFor("started") { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    private fun shown(id: Int) = activity.findViewById<View>(id).isShown

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun drawer() = activity.findViewById<DrawerLayout>(R.id.drawerLayout)

    private fun children(group: ViewGroup) = (0 until group.childCount).map { group.getChildAt(it) }

    private fun popups() = children(activity.findViewById(android.R.id.content)).filterIsInstance<BasePopupView>()

    private fun listRows() = children(activity.findViewById<RecyclerView>(R.id.listUrls))

    // Maps visible row names to their delay text; rows sharing a name collapse into one entry.
    private fun rows() = listRows().associate {
        it.findViewById<TextView>(R.id.tvName).text.toString() to it.findViewById<TextView>(R.id.tvDelay).text.toString()
    }

    // Returns the first visible row with that name, and throws if none exists.
    private fun row(name: String) = listRows().first { it.findViewById<TextView>(R.id.tvName).text == name }

    /** 0: 《用户协议》, 1: 《隐私政策》, 2: 《运行日志》 */
    private fun clickLink(index: Int) {
        // Each listed link text is six characters, so offset index*6+2 falls inside the index-th
        // link when they follow each other from the start. For example, index 1 reads characters 8
        // to 9.
        val view = activity.findViewById<TextView>(R.id.tvPrivacy)
        (view.text as Spanned).getSpans(index * 6 + 2, index * 6 + 3, ClickableSpan::class.java).single().onClick(view)
    }

    // Collects visible non-blank texts depth first, in layout order; hidden subtrees contribute
    // nothing.
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> children(view).flatMap { texts(it) }
        else -> emptyList()
    }
}
