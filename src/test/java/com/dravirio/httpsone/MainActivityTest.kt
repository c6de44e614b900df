/*
 * Robolectric tests of MainActivity's start-up, consent dialog, agreement links, URL routing,
 * SSL-error handling and back navigation. Each test starts a fresh activity with launch(), and
 * dialog checks read ShadowDialog's latest dialog. Consent is stored in the "count"
 * SharedPreferences, which stay in place across launches within one test. A test must therefore
 * call ShadowDialog.reset() before relaunching to tell whether a new dialog appeared.
 */
package com.dravirio.httpsone

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.text.method.ScrollingMovementMethod
import android.view.Gravity
import android.view.KeyEvent
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.widget.TextView
import java.io.File
import kotlinx.android.synthetic.main.activity_main.webView
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() drives the activity through create, start, resume and visible, so the page load and
     * the consent dialog have already happened.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Clicks a view inside the most recent dialog; if no dialog has been shown, getLatestDialog
     * gives null and this throws.
     */
    private fun click(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).performClick()

    /**
     * Sends both halves of a key press, so handling tied to either the down or the up event is
     * exercised.
     */
    private fun pressBack(activity: Activity) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun launchLoadsStartUrl() {
        val activity = launch()
        val web = activity.webView
        assertEquals(activity.url, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled && web.settings.useWideViewPort)
        assertEquals(WebSettings.LOAD_NO_CACHE, web.settings.cacheMode)
        assertEquals(R.drawable.kaiji, shadowOf(web.background).createdFromResId)
    }

    @Test
    fun consentOkIsStoredAndNotAskedAgain() {
        val activity = launch()
        val dialog = ShadowDialog.getLatestDialog()
        // The consent dialog must not close on back or on an outside touch; only its buttons close
        // it.
        assertFalse(shadowOf(dialog).isCancelable || shadowOf(dialog).isCancelableOnTouchOutside)
        val window = dialog.window!!.attributes
        // 0.75 of the screen width, truncated the same way SYDialog.Builder.show() does it.
        assertEquals((activity.resources.displayMetrics.widthPixels * 0.75f).toInt(), window.width)
        assertEquals(Gravity.CENTER, window.gravity)
        assertEquals(0.7f, window.dimAmount, 0.001f)
        click(R.id.btn_ok)
        assertFalse(dialog.isShowing)
        // OK stores 1 under "count"; the relaunch below must then show no dialog at all.
        assertEquals(1, activity.getSharedPreferences("count", Context.MODE_PRIVATE).getInt("count", 0))
        ShadowDialog.reset()
        launch()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun consentCancelClosesAppAndAsksAgain() {
        val activity = launch()
        click(R.id.btn_cancel)
        assertTrue(activity.isFinishing)
        // Cancel writes nothing, so the empty preferences make the next launch ask again.
        assertTrue(activity.getSharedPreferences("count", Context.MODE_PRIVATE).all.isEmpty())
        ShadowDialog.reset()
        launch()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    /**
     * Clicks a link in the consent dialog and checks the explicit intent's target screen. It then
     * starts that screen with the same intent and checks that tv_yinsi shows the expected text and
     * scrolls.
     */
    private fun assertLinkOpens(link: Int, screen: Class<out Activity>, text: Int) {
        val activity = launch()
        click(link)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(screen.name, intent.component!!.className)
        val view = Robolectric.buildActivity(screen, intent).setup().get().findViewById<TextView>(R.id.tv_yinsi)
        assertEquals(activity.getString(text), view.text.toString())
        assertTrue(view.movementMethod is ScrollingMovementMethod)
    }

    @Test
    fun userAgreementLinkOpensAgreement() = assertLinkOpens(R.id.yonghuxieyi, XieYiActivity::class.java, R.string.xieyi_text)

    @Test
    fun privacyLinkOpensPrivacyPolicy() = assertLinkOpens(R.id.yinsixieyi, YinSiActivity::class.java, R.string.yinsi_text)

    @Test
    fun outsideSchemesGoToOtherApps() {
        val activity = launch()
        val web = activity.webView
        for (url in listOf("tel:10086", "weixin://dl/chat", "https://x.example/?to=alipays://pay")) {
            assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url))
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse(url), intent.data)
        }
        // An ordinary https link stays in the WebView: the client returns false and starts no
        // activity.
        assertFalse(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://jk.app.example/next"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    private fun proceeds(activity: MainActivity, certificate: Certificate): Boolean {
        // Shadow.newInstanceOf builds the handler without its constructor so the shadow can record
        // proceed and cancel calls.
        val handler = Shadow.newInstanceOf(SslErrorHandler::class.java)
        val error = SslError(SslError.SSL_UNTRUSTED, SslCertificate(certificate as X509Certificate), "https://jk.app.example/")
        shadowOf(activity.webView).webViewClient.onReceivedSslError(activity.webView, handler, error)
        // True only when the handler proceeded and never cancelled.
        return shadowOf(handler).wasProceedCalled() && !shadowOf(handler).wasCancelCalled()
    }

    @Test
    fun sslErrorProceedsOnlyForBundledCertificate() {
        val activity = launch()
        assertTrue(proceeds(activity, CertificateFactory.getInstance("X.509").generateCertificate(activity.assets.open("client.crt"))))
        // Any certificate other than the bundled one will do, so this takes the first entry of the
        // JDK's cacerts store, loaded without a password.
        val cacerts = KeyStore.getInstance(File(System.getProperty("java.home"), "lib/security/cacerts"), null as CharArray?)
        assertFalse(proceeds(activity, cacerts.getCertificate(cacerts.aliases().nextElement())))
    }

    @Test
    fun backGoesThroughHistoryAndClosesBeforeStartUrl() {
        val activity = launch()
        val web = activity.webView
        // With no history to go back to, back must not close the activity.
        pressBack(activity)
        assertFalse(activity.isFinishing)
        // After these pushes the current page is /b and the start URL is the oldest entry.
        listOf(activity.url, "https://jk.app.example/a", "https://jk.app.example/b").forEach { shadowOf(web).pushEntryToHistory(it) }
        pressBack(activity)
        assertEquals("https://jk.app.example/a", web.url)
        assertFalse(activity.isFinishing)
        // From /a the only earlier entry is the start URL, so the activity finishes instead of
        // going back to it.
        pressBack(activity)
        assertTrue(activity.isFinishing)
    }
}
