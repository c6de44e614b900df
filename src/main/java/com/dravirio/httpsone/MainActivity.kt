/*
 * Hosts a single WebView that loads the start address kept in the url field, after checking
 * SharedPreferences for whether the user has accepted a consent dialog. onCreate calls run(),
 * which shows that dialog on first launch, then sets up the WebView and loads the page behind the
 * dialog. The WebViewClient sends three listed external schemes to other apps. It lets certificate
 * errors through only when the server certificate matches the bundled client.crt asset. The back
 * key walks WebView history but never steps back onto the start address, and the stored count
 * value links run() with the dialog's OK button.
 */
package com.dravirio.httpsone

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import java.io.InputStream
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {


    // Start page address; onKeyDown also compares history entries against it, so back navigation
    // stops before reaching this page again.
    var url="https://jk.app.example/app/index.php?i=3&c=auth&a=login&forward=aT0zJmM9ZW50cnkmZWlkPTQ%3D&wxref=mp.weixin.qq.com#wechat_redirect"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Runs before the WebView setup, so onCreate is held for the 1.5 s pause in run(), and the
        // consent dialog, when needed, is created before the page starts loading.
        run()
        webView.setWebChromeClient(WebChromeClient())
        webView.getSettings().setUseWideViewPort(true)
        val mWebSettings = webView.getSettings()
        mWebSettings.setUseWideViewPort(true)

        mWebSettings.setLoadWithOverviewMode(true)

        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true)

        mWebSettings.setJavaScriptEnabled(true)

        // setMixedContentMode only exists from API 21, so older devices keep their default
        // mixed-content handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE)
        }

        mWebSettings.setBuiltInZoomControls(true)
        mWebSettings.setDisplayZoomControls(true)
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS)

        mWebSettings.setAllowFileAccess(true)
        mWebSettings.setAppCacheEnabled(true)
        mWebSettings.setDomStorageEnabled(true)
        mWebSettings.setPluginState(WebSettings.PluginState.ON)
        mWebSettings.setSupportZoom(true)

        mWebSettings.setLoadWithOverviewMode(true);
        // Every load goes to the network instead of the HTTP cache, so the page is fetched fresh
        // each time.
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE)



        webView.setVerticalScrollBarEnabled(false)


        webView.setHorizontalScrollBarEnabled(false)

        webView.setBackgroundColor(ContextCompat.getColor(this,android.R.color.transparent));
        // The drawable shows behind the page while the WebView has nothing drawn yet; it replaces
        // the transparent colour set on the line before.
        webView.setBackgroundResource(R.drawable.kaiji);
        webView.loadUrl(url)

        webView.webViewClient = object:WebViewClient(){
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // contains() matches the scheme text anywhere in the address, not only as a
                // prefix; matching addresses go to an external app through ACTION_VIEW instead of
                // loading here.
                if (url.contains("weixin://") || url.contains("alipays://") || url.contains("tel:")) {
                    try {
                        // Returning true in both branches keeps the WebView from loading a scheme
                        // it cannot render, even when no app accepts the intent.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        return true
                    } catch (e:Exception) {
                        //防止crash (如果手机上没有安装处理某个scheme开头的url的APP,
                        // 会导致crash)
                        return true
                    }
                }
                // Any other link loads in the WebView.
                return super.shouldOverrideUrlLoading(view, url)
            }


            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // If view, its context or its assets are null, raw is null and is passed on to
                // SSLSocketCert as null.
                val raw:InputStream? = view?.getContext()?.assets?.open("client.crt");
                val certificate= error?.certificate;
                // The two strings from SSLSocketCert, one for the bundled asset and one for the
                // server certificate in the error, are compared ignoring case. On a mismatch or a
                // null handler, the default WebViewClient handling cancels the load.
                if (SSLSocketCert.getSSLCertSHA256FromCert(raw).equals(SSLSocketCert.getSSLCertFromServer(certificate), true) && handler != null)
                {
                //如果SHA256相同，则信任该证书
                    handler.proceed();
                }
                else
                {
                    //其余错误系统默认处理
                    super.onReceivedSslError(view, handler, error)
                }
            }



            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)


            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

            }
            /**
             * 当加载完整的一个页面（包括frame）的时候调用
             */
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
            }

        }


    }


    // With no history, back is consumed, so it never closes the activity from the first page;
    // otherwise it goes back one step unless that step is the start address. For example, with
    // history [url, page A] at index 1, the previous item equals url, so there is no goBack and
    // the key falls through to the default handling.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (!findViewById<WebView>(R.id.webView).canGoBack()) {
                return true
            }
            var mWebBackForwardList = findViewById<WebView>(R.id.webView).copyBackForwardList();
            // currentIndex is 0 on the first entry, which leaves no previous item to inspect.
            if (mWebBackForwardList.currentIndex > 0) {
                var item = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.currentIndex - 1);
                if (item.url != url) {
                    findViewById<WebView>(R.id.webView).goBack()
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }



    override fun onResume() {
        super.onResume()
    }


    override fun onPause() {
        super.onPause()
    }


    // Sleeps the calling thread, here the main thread inside onCreate, then reads "count" from the
    // private "count" preferences file. A value of 0, also the default when nothing is stored,
    // means the dialog has not been accepted yet. An InterruptedException during the sleep skips
    // the check, so no dialog appears that time.
    fun run() {
        try {
            Thread.sleep(1500)
            val sharedPref = this.getSharedPreferences("count", Context.MODE_PRIVATE)
            val count = sharedPref.getInt("count", 0)
            if (count == 0)
                showBaseUseDialog()

        } catch (e: InterruptedException) {
        }


    }

    // Builds the consent dialog with SYDialog, with setCancelable and setCancelableOutSide passed
    // false, and wires its buttons and links in onBuildChildView once the layout is inflated.
    fun showBaseUseDialog() {
        SYDialog.Builder(this@MainActivity).setDialogView(R.layout.layout_dialog)
                .setScreenWidthP(0.75f).setGravity(Gravity.CENTER).setWindowBackgroundP(0.7f)
                .setCancelable(false).setCancelableOutSide(false)
                .setOnDismissListener(object : IDialog.OnDismissListener {
                    override fun onDismiss(dialog: IDialog) {

                    }

                })
                .setBuildChildListener(object : IDialog.OnBuildListener {
                    override fun onBuildChildView(dialog: IDialog, view: View, layoutRes: Int) {
                        val ok = view.findViewById<Button>(R.id.btn_ok)
                        val cancel = view.findViewById<Button>(R.id.btn_cancel)
                        val yonghuxieyi = view.findViewById<TextView>(R.id.yonghuxieyi)
                        val yinsixieyi = view.findViewById<TextView>(R.id.yinsixieyi)
                        // Both text views open their agreement screens on top of this activity and
                        // leave the dialog in place underneath.
                        yonghuxieyi.setOnClickListener {
                            val intent = Intent(this@MainActivity,XieYiActivity::class.java)
                            startActivity(intent)
                        }
                        yinsixieyi.setOnClickListener {
                            val intent = Intent(this@MainActivity,YinSiActivity::class.java)
                            startActivity(intent)
                        }
                        // Finishing without writing count leaves it at 0, so the dialog appears
                        // again on the next launch.
                        cancel.setOnClickListener { this@MainActivity.finish() }

                        ok.setOnClickListener {
                            val sharedPref = this@MainActivity.getSharedPreferences("count", Context.MODE_PRIVATE)
                            sharedPref.getInt("count", 0)
                            val editor = sharedPref.edit();
                            editor.putInt("count",1);
                            // commit() writes synchronously, so count is 1 before the dialog
                            // closes, and later calls to run() skip the dialog.
                            editor.commit()
                            dialog.dismiss()
                        }
                    }

                }          ).show()
    }
}
