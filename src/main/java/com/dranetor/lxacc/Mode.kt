package com.dranetor.lxacc

enum class Mode(val str: String, val img: Int) {
    GLOBAL("全局模式", R.mipmap.icon_mode_global),
    SHUNT_FLOW("智能分流", R.mipmap.icon_mode_shunt);

    companion object {
        /** The mode in use: GLOBAL until another is chosen. */
        var curMode: Mode? = GLOBAL
    }
}
