/*
 * Shows a web page in an embedded WebView, taking the url and an optional title from the launching
 * intent's extras. setup wires the back button, configures WebView settings, and installs the
 * chrome, page and download clients before loading the url. A state layout shows a loading view
 * while a page loads and switches to content once a page finishes. Downloads are handed to an
 * external browser through a VIEW intent. If the download is the url this screen opened, the
 * screen also closes a second later.
 */
package cn.talneno.ui.common

import android.content.Intent
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.DownloadListener
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import cn.talneno.BaseActivity
import cn.talneno.R
import cn.talneno.core.extensions.bindExtra
import kotlinx.android.synthetic.main.activity_web.*
import org.jetbrains.anko.onClick

class WebActivity : BaseActivity() {

    /**
     * Read from the intent extra "url"; when absent it is null and setup loads an empty string.
     */
    val url: String? by bindExtra("url")
    /**
     * Optional title; when null or blank, the page's own title is shown instead once it arrives.
     */
    val pageTitle: String? by bindExtra("title")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        setup()
    }

    /**
     * While true, every page start shows the loading view again.
     */
    var init = true

    private fun setup() {
        backIV.onClick {
            finish()
        }
        titleTV.text = pageTitle
        webV.settings.apply {
            javaScriptEnabled = true
            loadWithOverviewMode = true
            blockNetworkImage = false
            displayZoomControls = false
            setAppCacheEnabled(true)
            databaseEnabled = true
            domStorageEnabled = true
            allowUniversalAccessFromFileURLs = false
            if (Build.VERSION.SDK_INT >= 21) {
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
        }
        webV.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                // Only use the page title when no title was passed in
                if ((titleTV.text?.isBlank() != false)) {
                    titleTV.text = title
                }
            }
        }
        webV.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Swallow navigation to non-http schemes
                if (url != null && !url.startsWith("http")) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url)
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                Log.d("ERROR", "ERROR")
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                Log.d("ERROR", "ERROR")
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                Log.d("WebActivity:SslError", error.toString())
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                if (init) {
                    stateLayout.showLoading()
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                stateLayout.showContent()
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                Log.d("WebActivity:SslError", error.toString())
            }
        }
        webV.setDownloadListener(object : DownloadListener {
            override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
                // The opened url itself is a download: close this screen after handing it to the browser
                if (url == this@WebActivity.url) {
                    // finish runs 1000 ms later, after the browser intent below has already been
                    // started.
                    webV.postDelayed({
                        finish()
                    }, 1000)
                }
                val intent = Intent(Intent.ACTION_VIEW)
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.data = Uri.parse(url)
                startActivity(intent)
            }
        })
        // A missing extra becomes an empty string rather than null.
        load(url ?: "")
    }

    private fun load(url: String) {
        webV.loadUrl(url)
        // The loading view appears at once; onPageFinished later switches it to content.
        stateLayout.showLoading()
    }

    fun loadErrorPage() {
        // Replaces the current page with an empty HTML document that has no base or history URL.
        webV.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
        webV.invalidate();
    }

    /**
     * Returns the asset manager from the activity's own resources.
     */
    override fun getAssets(): AssetManager {
        return resources.assets
    }

}
