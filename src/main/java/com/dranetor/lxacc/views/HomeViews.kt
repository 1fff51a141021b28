/*
 * Two plain LinearLayouts for the home screen's left and right panels, which XML can inflate
 * through the attrs constructor.
 */
package com.dranetor.lxacc.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class HomeLeftView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs)

class HomeRightView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs)
