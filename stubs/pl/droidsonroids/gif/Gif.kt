// Stand-in for android-gif-drawable (pl.droidsonroids.gif), whose AAR holds only Android native libraries: it shows
// the GIF's first frame; start() and stop() do nothing (animating is a renderer's work).
package pl.droidsonroids.gif

import android.content.Context
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.drawable.Animatable
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.widget.ImageView

class GifDrawable(res: Resources, id: Int) : BitmapDrawable(res, BitmapFactory.decodeResource(res, id)), Animatable {
    override fun start() {}

    override fun stop() {}

    override fun isRunning() = false
}

class GifImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs)
