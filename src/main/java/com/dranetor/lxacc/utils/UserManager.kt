package com.dranetor.lxacc.utils

import androidx.fragment.app.FragmentActivity

object UserManager {
    var userName: String? = null
    var password: String? = null

    /** Where the ad service would show an ad. Ads are not rebuilt here: a plain stand-in that shows none. */
    fun showAd(activity: FragmentActivity) {}
}
