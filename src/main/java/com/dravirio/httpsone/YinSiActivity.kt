/*
 * Shows the activity_yinsi layout and gives its tv_yinsi text view a scrolling movement method,
 * letting text longer than the view scroll in place.
 */
package com.dravirio.httpsone

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.method.ScrollingMovementMethod
import android.widget.TextView

class YinSiActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_yinsi)
        val  yinsi = findViewById<TextView>(R.id.tv_yinsi)
        yinsi.movementMethod = ScrollingMovementMethod.getInstance()
    }
}
