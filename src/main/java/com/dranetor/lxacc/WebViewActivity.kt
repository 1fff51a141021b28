/*
 * Opens a page the server names in a WebView, under a given title. startSelf first asks the server
 * for the page with the current user name. Only on an answer does it start this activity, with the
 * address and title as extras. onCreate reads the extras back, registers with AppManager and loads
 * the address.
 */
package com.dranetor.lxacc

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.dranetor.lxacc.http.ApiService
import com.dranetor.lxacc.utils.AppManager
import com.dranetor.lxacc.utils.ErrorInfoManager
import com.dranetor.lxacc.utils.ToastUtil
import com.dranetor.lxacc.utils.UserManager

class WebViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppManager.getInstance().addActivity(this)
        setContentView(R.layout.activity_web_view)
        findViewById<TextView>(R.id.tvTitle).text = intent.getStringExtra("title")
        findViewById<TextView>(R.id.tvBack).setOnClickListener { finish() }
        val webView = findViewById<WebView>(R.id.webView)
        // With a plain WebViewClient set, links keep loading inside this WebView instead of being
        // handed to another app.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(intent.getStringExtra("url")!!)
    }

    companion object {
        /** Asks the server for the page of [type], opens it, then tells [listener] that this is done or has failed. */
        fun startSelf(activity: FragmentActivity, type: String, title: String, listener: ApiService.OnFinishListener<String?>? = null) {
            // The page is launched before the optional listener hears of it. A RuleFinishListener
            // therefore hides its progress only after startActivity, or on failure only after the
            // toast.
            ApiService.getInstance(activity).getPage(type, UserManager.userName, object : ApiService.OnFinishListener<String?>() {
                override fun onResp(t: String?) {
                    activity.startActivity(Intent(activity, WebViewActivity::class.java).putExtra("url", t).putExtra("title", title))
                    listener?.onResp(t)
                }

                override fun onFail(t: Throwable) {
                    ToastUtil.toast(ErrorInfoManager.transfer(t))
                    listener?.onFail(t)
                }
            })
        }
    }
}
