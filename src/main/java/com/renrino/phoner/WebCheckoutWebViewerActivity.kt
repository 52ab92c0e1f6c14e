package com.renrino.phoner

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.renrino.phoner.utils.BuildUtils
import com.renrino.phoner.utils.ColorUtils
import com.renrino.phoner.utils.DialogUtils
import com.renrino.phonerengine.PhonerSdk
import java.net.HttpCookie

class WebCheckoutWebViewerActivity : WebViewerActivity() {

	companion object CheckoutIntentFactory {
		fun createIntent(
			packageContext: Context,
			platformClientSecret: String,
			platformCustomerId: String,
			platformPriceId: String,
			dataAmount: String,
			coverage: String,
			price: String,
			planRegion: String,
			currency: String,
			duration: String,
			eSimIsSubscription: Boolean
		): Intent {
			val intent = Intent(packageContext, WebCheckoutWebViewerActivity::class.java)
			intent.putExtra("url", "https://www.checkout.example/pay")
			intent.putExtra("platformClientSecret", platformClientSecret)
			intent.putExtra("platformCustomerId", platformCustomerId)
			intent.putExtra("platformPriceId", platformPriceId)
			intent.putExtra("esimDataAmount", dataAmount)
			intent.putExtra("esimDataCoverage", coverage)
			intent.putExtra("esimPrice", price)
			intent.putExtra("eSimPlanRegion", planRegion)
			intent.putExtra("esimCurrency", currency)
			intent.putExtra("esimDuration", duration)
			// The flag is sent as the string "true" or "false" because every checkout value is
			// read back with getStringExtra and sent as a cookie value.
			intent.putExtra("esimIsSubscription", eSimIsSubscription.toString())
			return intent
		}
	}

	/**
	 * A missing extra becomes an empty string, so buildCookies always produces every cookie even
	 * when a value is absent.
	 */
	private val clientSecret by lazy { intent.getStringExtra("platformClientSecret") ?: "" }
	private val customerId by lazy { intent.getStringExtra("platformCustomerId") ?: "" }
	private val priceId by lazy { intent.getStringExtra("platformPriceId") ?: "" }
	private val isSubscription by lazy { intent.getStringExtra("esimIsSubscription") ?: "" }
	private val dataAmount by lazy { intent.getStringExtra("esimDataAmount") ?: "" }
	private val dataCoverage by lazy { intent.getStringExtra("esimDataCoverage") ?: "" }
	private val price by lazy { intent.getStringExtra("esimPrice") ?: "" }
	private val planRegion by lazy { intent.getStringExtra("eSimPlanRegion") ?: "" }
	private val currency by lazy { intent.getStringExtra("esimCurrency") ?: "" }
	private val duration by lazy { intent.getStringExtra("esimDuration") ?: "" }

	/**
	 * Creates and returns a HttpCookie with the specified name, value, and basic attributes.
	 *
	 * This function constructs a HttpCookie using the provided name and value,
	 * sets the domain and path based on the given URI, sets a max age,
	 * and enables the secure attribute.
	 *
	 * @param uri The URI used to extract domain and path information.
	 * @param name The name of the cookie.
	 * @param value The value of the cookie.
	 * @return      The constructed HttpCookie.
	 */
	private fun createCookie(uri: Uri, name: String, value: String): HttpCookie {
		return HttpCookie(name, value).apply {
			domain = uri.host
			path = uri.path
			secure = true
			maxAge = System.currentTimeMillis() + 86400000L
		}
	}

	/**
	 * Constructs a list of HttpCookies containing user, token, authentication, theme, and platform information.
	 *
	 * This function gathers essential authentication details from the SDK, determines the current theme (dark or light),
	 * parses the provided URL, and creates an array of cookies with the relevant data.
	 *
	 * @return A list of HttpCookies with user identification, authentication tokens, platform credentials, theme preference,
	 *         and platform indicator.
	 */
	private fun buildCookies(): List<HttpCookie> {
		val theme: String = if (DialogUtils.isDarkMode(this)) "dark" else "light"
		// Each cookie takes its domain and path from this URL, so the cookies are tied to the
		// checkout page.
		val uri = Uri.parse(url)

		return arrayOf(
			createCookie(uri, "userId", PhonerSdk.getUserId()),
			createCookie(uri, "token", PhonerSdk.getToken()),
			createCookie(uri, "username", PhonerSdk.getUsername()),
			createCookie(uri, "platformClientSecret", clientSecret),
			createCookie(uri, "platformCustomerId", customerId),
			createCookie(uri, "platformPriceId", priceId),
			createCookie(uri, "eSimDataAmount", dataAmount),
			createCookie(uri, "eSimCoverage", dataCoverage),
			createCookie(uri, "eSimPrice", price),
			createCookie(uri, "eSimPlanRegion", planRegion),
			createCookie(uri, "eSimCurrency", currency),
			createCookie(uri, "eSimDuration", duration),
			createCookie(uri, "eSimIsSubscription", isSubscription),
			createCookie(uri, "eSimPlatform", "android"),
			createCookie(uri, "theme", theme)
		).asList()
	}

	private fun returnSuccess() {
		// RESULT_OK is set only when the success URL is reached. Leaving by close or back keeps
		// the default cancelled result.
		setResult(RESULT_OK)
		finish()
	}

	/**
	 * Sets cookies for the given URL using CookieManager, enabling third-party cookies if supported.
	 *
	 * @param cookies the list of HttpCookie objects to set
	 */
	private fun syncCookies(cookies: List<HttpCookie>) {
		val manager = CookieManager.getInstance()

		if (BuildUtils.supportsThirdPartyCookies()) {
			manager.setAcceptThirdPartyCookies(binding.webView, true)
		}

		// Only "name=value" is written to CookieManager, so the domain, path, secure and max-age
		// fields set in createCookie do not reach the stored cookie.
		cookies.forEach { cookie ->
			val cookieString = "${cookie.name}=${cookie.value}"
			manager.setCookie(url, cookieString)
		}
	}

	override fun createWebViewClient(): WebViewClient {
		return object : WebViewClient() {
			override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
				super.doUpdateVisitedHistory(view, url, isReload)
				if (url != null) {
					// Listen for the success page and finish with success if reached
					val urlParts = url.split("/")
					// Only the last path segment is checked. A URL ending in "/success" finishes
					// the activity, but "/success/" ends in an empty segment and does not match.
					if (urlParts.isNotEmpty() && urlParts.last() == "success") {
						returnSuccess()
					}
				}
			}

			override fun onPageFinished(view: WebView?, url: String?) {
				super.onPageFinished(view, url)

				if (view != null) {
					// Set page title as header
					view.title?.let {
						// Titles of the form "Name | Region" are split into a title and a
						// subtitle; "Plan A | Europe" gives "Plan A" and "Europe". A title with no
						// bar clears the subtitle.
						val nameAndRegionStr = it.split("|")
						setTitle(nameAndRegionStr[0].trim())
						if (nameAndRegionStr.size > 1) {
							setHeaderSubtitle(nameAndRegionStr[1].trim())
						} else {
							setHeaderSubtitle("")
						}
					}

					if (view.canGoBack()) {
						showBackButton()
					} else {
						showCloseButton()
					}
				}
			}
		}
	}

	override fun loadPage() {
		// Cookies must be in CookieManager before super.loadPage() calls loadUrl, or the first
		// request goes out without them.
		val cookies = buildCookies()
		syncCookies(cookies)
		setTitle(planRegion)
		// The cache is disabled and cleared so the page is fetched fresh along with the cookies
		// just set.
		binding.webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
		binding.webView.clearCache(true)
		super.loadPage()
	}

	/**
	 * Returning true makes the base onCreate skip setUpHeader, and usesCustomHeader supplies the
	 * header instead.
	 */
	override fun skipsInitialSetup(): Boolean {
		return true
	}

	/**
	 * Force dark stays off because the page gets its colours from the "theme" cookie instead.
	 */
	override fun allowsForceDark(): Boolean {
		return false
	}

	/**
	 * Handles changes to the device configuration, such as screen rotation or theme updates.
	 *
	 * @param newConfig The new device configuration.
	 */
	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		val primaryTextColor = ColorUtils.getColor(R.color.primary_text, this)
		val backgroundColor = ColorUtils.getColor(R.color.background, this)

		val uri = Uri.parse(this.url)

		// The theme is read from newConfig because it carries the new night mode being applied.
		val theme =
			if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) "dark" else "light"
		val themeCookie = createCookie(uri, "theme", theme)

		CookieManager.getInstance().setCookie(this.url, "${themeCookie.name}=${themeCookie.value}")
		// This fires an "onThemeChange" DOM event so the loaded page can pick up the updated theme
		// cookie without reloading.
		binding.webView.loadUrl("javascript:document.dispatchEvent(new Event(\"onThemeChange\"));")

		this.setTitleColor(primaryTextColor)
		setHeaderBackground(ColorDrawable(backgroundColor))
	}

	override fun usesCustomHeader(): Boolean {
		return true
	}

	/**
	 * Called when the activity is first created. Shows the close button in the header
	 * after the base setup has loaded the page.
	 *
	 * @param icicle The saved instance state from a previous configuration.
	 */
	override fun onCreate(icicle: Bundle?) {
		super.onCreate(icicle)
		// This runs after the base onCreate, which has already loaded the page unless the network
		// check finished the activity.
		showCloseButton()
	}
}
