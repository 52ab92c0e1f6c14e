/*
 * Shows a URL in a WebView with a progress bar and header controls, and serves as a base screen
 * that subclasses adjust through open hooks. onCreate binds the inner view, reads the "url" extra,
 * and sets up the header unless skipsInitialSetup() returns true. It then checks the network and
 * only then calls loadPage, which configures the settings and the clients from
 * createWebChromeClient and createWebViewClient before loading. Back presses walk the WebView
 * history before leaving the screen.
 */
package com.renrino.phoner

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.renrino.phoner.databinding.ActivityWebviewerBinding
import com.renrino.phoner.utils.BuildUtils
import com.renrino.phoner.utils.DialogUtils
import com.renrino.phonerengine.ViewUtils

open class WebViewerActivity : BaseActivity3() {

	companion object ViewerIntentFactory {
		@JvmStatic
		fun createIntent(packageContext: Context, url: String): Intent {
			return Intent(packageContext, WebViewerActivity::class.java).apply {
				putExtra("url", url)
			}
		}
	}

	/**
	 * Both are lateinit and assigned in onCreate; loadPage and onBackPressed read them, so calling
	 * either earlier throws.
	 */
	protected lateinit var url: String
	protected lateinit var binding: ActivityWebviewerBinding
	override fun getLayoutResId(): Int {
		return R.layout.activity_webviewer
	}

	open fun createWebChromeClient(): WebChromeClient {
		return object : WebChromeClient() {
			override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
				return super.onConsoleMessage(consoleMessage)
			}

			override fun onProgressChanged(view: WebView?, newProgress: Int) {
				super.onProgressChanged(view, newProgress)
				binding.progressBar.progress = newProgress
				// The bar is hidden only when progress is exactly 100; any lower value shows it
				// again, so a new navigation brings it back.
				if(newProgress == 100) {
					ViewUtils.hide(binding.progressBar)
				} else {
					ViewUtils.show(binding.progressBar)
				}
			}
		}
	}

	open fun createWebViewClient(): WebViewClient {
		return WebViewClient()
	}

	/**
	 * Load the page into the WebView and configure WebChrome and Client
	 */
	@Suppress("DEPRECATION")
	@SuppressLint("SetJavaScriptEnabled")
	open fun loadPage() {
		val wvSettings = binding.webView.settings
		wvSettings.builtInZoomControls = true
		wvSettings.displayZoomControls = false
		wvSettings.javaScriptEnabled = true

		// Force dark is applied only when the build supports it, the subclass allows it and the
		// app is in dark mode; otherwise the setting is left untouched.
		if (BuildUtils.supportsForceDark()) {
			if (allowsForceDark() && DialogUtils.isDarkMode(this)) {
				wvSettings.forceDark = WebSettings.FORCE_DARK_ON
			}
		}

		// The clients are set before loadUrl so the first load already reports progress and goes
		// through the subclass's WebViewClient.
		binding.webView.apply {
			webChromeClient = createWebChromeClient()
			webViewClient = createWebViewClient()
		}

		binding.webView.loadUrl(url)
	}

	/**
	 * Handle onBackPressed event to navigate back in the WebView if possible.
	 */
	override fun onBackPressed() {
		if (binding.webView.canGoBack()) {
			binding.webView.goBack()
		} else {
			super.onBackPressed() // Call the super method if WebView can't go back.
		}
	}

	open fun allowsForceDark(): Boolean { return true }

	open fun skipsInitialSetup(): Boolean { return false }

	/** Whether the screen sets its header's title, subtitle and buttons itself. */
	open fun usesCustomHeader(): Boolean { return false }

	/** A second line under the header's title; empty clears it. */
	fun setHeaderSubtitle(subtitle: String) {
		// For example, title "Plan" with subtitle "EU" shows "Plan\nEU", while an empty subtitle
		// shows only the title.
		baseBinding.baseTitle.text = if (subtitle.isEmpty()) title else "$title\n$subtitle"
	}

	fun showBackButton() {
		baseBinding.baseBack.setText(R.string.back)
		ViewUtils.show(baseBinding.baseBack)
	}

	fun showCloseButton() {
		baseBinding.baseBack.setText(R.string.close)
		ViewUtils.show(baseBinding.baseBack)
	}

	fun setHeaderBackground(background: android.graphics.drawable.Drawable) {
		baseBinding.baseHeader.background = background
	}

	override fun onCreate(icicle: Bundle?) {
		super.onCreate(icicle)
		binding = ActivityWebviewerBinding.bind(innerView)
		url = intent.getStringExtra("url")
			?: "https://www.company.example/"

		if (!skipsInitialSetup()) setUpHeader()

		// Without a network an error dialog is shown whose callback finishes the activity, and the
		// early return keeps loadPage from running.
		if (!BuildUtils.isNetworkAvailable()) {
			DialogUtils.showErrorDialog(this, R.string.network_error_try_again, {
				this.finish()
			})
			return
		}

		this.loadPage()
	}
}
