/*
 * Shows every EnvLogManager entry, one per line, in a scrolling text view built in code. The text
 * is read once in onCreate, so entries added later appear only when the screen is opened again.
 */
package com.dranetor.lxacc.log

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dranetor.lxacc.utils.AppManager

class EnvLogActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppManager.getInstance().addActivity(this)
        setContentView(ScrollView(this).apply { addView(TextView(context).apply { text = EnvLogManager.logs.joinToString("\n") }) })
    }
}
