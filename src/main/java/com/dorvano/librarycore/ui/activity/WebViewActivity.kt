package com.dorvano.librarycore.ui.activity

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.dorvano.librarycore.R

/**
 * Shows the "Title" extra and loads the "CustomURL" extra, keeping its links inside the view.
 */
class WebViewActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        findViewById<TextView>(R.id.webview_title).text = intent.getStringExtra("Title")
        findViewById<WebView>(R.id.webview).apply {
            webViewClient = WebViewClient()
            loadUrl(intent.getStringExtra("CustomURL") ?: "")
        }
    }
}
