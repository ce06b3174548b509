/*
 * Loads a banner URL and shows it in a shared WebView, hiding a progress loader once a result or
 * an error arrives. On each onResume it asks BannerLoader for banner info. The listener stores the
 * info and posts loadWebTask to the holder view, which shows the holder and loads the URL unless
 * the WebView already shows it. onStop removes any pending post, and the WebView's state is saved
 * and restored through the instance state bundle.
 */
package net.syronix.ui.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import net.syronix.BannerLoader
import net.syronix.common.ViewIds
import net.syronix.promo.banner.BannerInfo
import net.syronix.promo.banner.BannerListener
import net.syronix.economiccalendar.R

/**
 * Shows the banner URL in a WebView kept in a static field while the view exists. It is dropped
 * with the view, since it holds the activity context, and rebuilt when the view is recreated.
 */
class TradeFragment : BaseFragment() {
    private var bannerInfo: BannerInfo? = null
    /**
     * Posted rather than run directly, so it runs on the UI thread. It checks attachment again
     * because the post may run after the fragment has left its activity.
     */
    val loadWebTask = Runnable {
        if (!isAttached()) {
            return@Runnable
        }

        (view!!.findViewById<LinearLayout>(ViewIds.web_view_holder)).visibility = View.VISIBLE
        (view!!.findViewById<ProgressBar>(ViewIds.loader)).visibility = View.GONE

        val url = bannerInfo?.url
        if (url != null && !TextUtils.isEmpty(url)) {
            // Skipping an equal URL avoids reloading the page each time onResume fetches the same
            // banner again.
            if (!url.equals(getWebView()?.url)) {
                getWebView()?.loadUrl(url)
            }
            setMenuVisible(false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setTitleRes(R.string.trade)
        return inflater.inflate(R.layout.fragment_trade, container, false)
    }

    @Suppress("DEPRECATION")
    override fun onResume() {
        super.onResume()

        val listener = object : BannerListener {
            override fun onBannerInfo(banner: BannerInfo) {
                bannerInfo = banner
                // The callback may arrive after detach or after the view is destroyed, so the view
                // is only touched while attached and present.
                if (isAttached()) {
                    view?.findViewById<LinearLayout>(ViewIds.web_view_holder)?.post(loadWebTask)
                }
            }

            override fun onBannerError(message: String) {
                // Nothing is loaded on error. The holder is shown and the loader hidden so the
                // screen stops waiting.
                view?.findViewById<LinearLayout>(ViewIds.web_view_holder)?.visibility = View.VISIBLE
                view?.findViewById<ProgressBar>(ViewIds.loader)?.visibility = View.GONE
            }
        }

        // A new listener is created on every resume, so each resume sends its own request.
        BannerLoader.load(view?.context,
            "elvlwbzemtrorqizluumqwgbgrqqyfidmd",
            "https://install.trading.example", listener)
    }

    /**
     * Requires both a host activity and the added flag, so callbacks that arrive after detach do
     * nothing.
     */
    fun isAttached(): Boolean {
        return activity != null && isAdded
    }

    override fun onStop() {
        super.onStop()

        (view!!.findViewById<LinearLayout>(ViewIds.web_view_holder)).removeCallbacks(loadWebTask)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A WebView is inserted only into an empty holder, and the existing static WebView is
        // reused instead of a new one when there is one.
        if ((view!!.findViewById<LinearLayout>(ViewIds.web_view_holder)).childCount == 0) {
            val webView = getWebView() ?: WebView(view.context)
            webView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            // A view can have only one parent, so a WebView still inside an older holder is
            // removed from it before addView.
            if (webView.parent != null) {
                (webView.parent as ViewGroup).removeView(sWebView)
            }
            (view.findViewById<LinearLayout>(ViewIds.web_view_holder)).addView(webView)
            sWebView = webView
        }

        getWebView()!!.let { webView ->
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.settings.setAppCacheEnabled(true)
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
            // When the fragment is recreated, this restores the history and page state that
            // onSaveInstanceState wrote into the bundle.
            savedInstanceState?.let {
                webView.restoreState(it)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        sWebView = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        getWebView()?.saveState(outState)
    }

    companion object {
        /**
         * Shared by every instance of this fragment, until the view holding it is destroyed.
         */
        private var sWebView: WebView? = null

        fun getWebView(): WebView? {
            return sWebView
        }
    }
}
