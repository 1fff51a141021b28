// Stand-in for XPopup's PopupStatus (com.lxj.xpopup, not served on the registry).
package com.lxj.xpopup.enums

enum class PopupStatus { Show, Showing, Dismiss }
