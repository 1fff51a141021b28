/*
 * Subclasses RoundTextView without changes, passing the context and attributes straight to it.
 */
package com.dranetor.lxacc.views

import android.content.Context
import android.util.AttributeSet
import com.flyco.roundview.RoundTextView

/**
 * Only this constructor exists, so creating one always requires a non-null AttributeSet.
 */
class BaseTextVew(context: Context, attrs: AttributeSet) : RoundTextView(context, attrs)
