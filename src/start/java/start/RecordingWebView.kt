// Host part: the WebView the wallet screens talk to. The page's script does not run here, so every
// call the app makes into the page is kept and decoded for the run or test to read.
package start

import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Calls super first, so ShadowWebView still keeps its own record of the script.
        super.evaluateJavascript(script, callback)
        val call = CALL.find(script)
        // Scripts can arrive from other threads. Readers of `calls` should take the same lock.
        synchronized(calls) {
            // A script that does not match is kept whole as the function name, with an empty
            // payload.
            calls += if (call == null) PageCall(script, JSONObject()) else PageCall(
                call.groupValues[1],
                JSONObject(String(java.util.Base64.getDecoder().decode(call.groupValues[2]), Charsets.UTF_8))
            )
        }
    }

    data class PageCall(val function: String, val payload: JSONObject)

    companion object {
        /**
         * Group 1 is the page function's name, and group 2 is the standard base64 of its UTF-8
         * JSON payload. The lazy .*? takes the first atob.
         */
        private val CALL = Regex("""if\(window\.(\w+)\)\{window\.\w+\(JSON\.parse\(.*?atob\('([A-Za-z0-9+/=]*)'\)""")
        /**
         * Calls are kept in arrival order and never removed here.
         */
        val calls = mutableListOf<PageCall>()
    }
}
