// Stand-in for XPopup (com.lxj.xpopup, not served on the registry): the builder the project calls.
package com.lxj.xpopup

import android.content.Context
import com.lxj.xpopup.core.BasePopupView

class XPopup {
    class Builder(context: Context) {
        fun asCustom(popupView: BasePopupView?): BasePopupView = popupView!!
    }
}
