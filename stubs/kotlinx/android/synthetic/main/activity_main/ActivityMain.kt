// Stand-in for the Kotlin Android Extensions compiler plugin, which no longer loads in the
// Kotlin compiler: the synthetic view property of activity_main.xml that MainActivity uses.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.webkit.WebView
import com.dravirio.httpsone.R

/**
 * Looks the view up on every access; the Kotlin Android Extensions plugin caches it.
 */
val Activity.webView: WebView
    get() = findViewById(R.id.webView)
