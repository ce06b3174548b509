package app.events

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.databinding.WebStyleBinding
import net.syronix.economiccalendar.R
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

/**
 * A simple [Fragment] subclass.
 */
class StyleInjectFragment : ToolbarFragment() {
    private lateinit var binding: WebStyleBinding
    var shouldReload = true
        private set
    /**
     * The same callback instance must be registered in onResume and unregistered in onPause,
     * because unregistering matches by instance.
     */
    private var networkCallback = NetworkReconnectCallback()

    // Loads the page once a network becomes available
    private inner class NetworkReconnectCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Network callbacks keep arriving while registered, and registering reports the current
            // network at every resume, so the flag is cleared: a reload would drop the injected style.
            if (shouldReload) {
                shouldReload = false
                scheduleStyleInjection()
            }
        }
    }

    private fun scheduleStyleInjection() {
        // Posting through the view moves the reload onto the UI thread, since onAvailable is
        // called off the main thread. The reload then runs 150 ms later.
        binding.webView.postDelayed({ refreshWebView() }, 150)
    }

    private fun refreshWebView() {
        binding.placeholder.visibility = View.GONE
        setBottomNavVisible(false)
        binding.webView.refresh()
        binding.webView.onWindowVisibilityChanged(View.VISIBLE)
    }

    private fun readStyleSheet(): String {
        val style = StringBuilder()
        var reader: BufferedReader? = null
        try {
            val inputStream = activity?.assets?.open("style.css")
            // Precondition: the fragment is attached. Without an activity the !! throws
            // NullPointerException, which the IOException handler below does not catch.
            reader = BufferedReader(InputStreamReader(inputStream!!, "UTF-8"))
            var line: String? = reader.readLine()
            // Every line gets a trailing escaped "\n", which keeps the script's quoted string on one
            // line. After an IOException, whatever was read so far is returned, which may be empty.
            while (line != null) {
                style.append(line)
                style.append("\\n")
                line = reader.readLine()
            }
        } catch (e: IOException) {
        } finally {
            try {
                reader?.close()
            } catch (e: IOException) {
            }
        }
        return style.toString()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        setTitleRes(R.string.trade, R.drawable.action_bar_background_other)
        binding = WebStyleBinding.inflate(inflater, container, false)
        // A new view has no page yet.
        shouldReload = true
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        val connectivityManager = activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val builder = NetworkRequest.Builder()
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        // A request with both transport types matches a network that has either Wi-Fi or cellular.
        connectivityManager.registerNetworkCallback(builder.build(), networkCallback)
        // The asset text is passed to window.atob, so style.css has to hold Base64 text.
        val style = readStyleSheet()
        // Append the stylesheet to the head of the loaded page
        binding.webView.loadUrl(
            "javascript:(function() {"
                + "var parent = document.getElementsByTagName('head').item(0);"
                + "var style = document.createElement('style');"
                + "style.type = 'text/css';"
                + "style.innerHTML = window.atob('$style');"
                + "parent.appendChild(style)})()"
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Restored in onViewCreated when the fragment is recreated.
        binding.webView.saveState(outState)
    }

    override fun onPause() {
        super.onPause()
        val connectivityManager = activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState != null) {
            binding.webView.restoreState(savedInstanceState)
        }
    }
}
