// Stand-in for FlycoRoundView (com.flyco.roundview, not served on the registry): the three round views the
// project lays out, each with a delegate whose colours and stroke restyle the view's background.
package com.flyco.roundview

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

class RoundViewDelegate(private val view: View) {
    var backgroundColor = 0
        set(value) { field = value; update() }
    var strokeColor = 0
        set(value) { field = value; update() }
    var strokeWidth = 1
        set(value) { field = value; update() }

    private fun update() {
        view.background = GradientDrawable().apply {
            cornerRadius = 48f
            setColor(backgroundColor)
            setStroke(strokeWidth * 2, strokeColor)
        }
    }
}

class RoundLinearLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    val delegate = RoundViewDelegate(this)
}

class RoundRelativeLayout(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    val delegate = RoundViewDelegate(this)
}

open class RoundTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    val delegate = RoundViewDelegate(this)
}
