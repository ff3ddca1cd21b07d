// Host part: what the device and the Android system do for the app under Robolectric. It installs
// the stand-ins of stubs/ (keystore, Alchemy and station server), enrolls a strong biometric,
// starts the launcher, loads the wallet page and hands on the page's calls. Runs and tests use it.
package start

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.media3.session.MediaSessionService
import com.dorvotor.gtavi.ps5wallet.LauncherActivity
import com.jalrirel.music.player.PlaybackService
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import standin.AlchemyStandIn
import standin.AndroidKeyStoreStandIn

object Host {
    /** The local server standing in for Alchemy and the station, started once per process. */
    val server: AlchemyStandIn by lazy { AlchemyStandIn().also { it.start() } }

    private var playbackService: ServiceController<PlaybackService>? = null

    /** A phone with a strong biometric enrolled and the keystore stand-in installed. */
    fun prepare(biometricEnrolled: Boolean = true) {
        // Installed before anything reads keys.
        AndroidKeyStoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        // canAuthenticate follows biometricEnrolled; the type stays BIOMETRIC_STRONG either way.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(biometricEnrolled)
            setAuthenticatorType(android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        // Clears the page call record, so after counts start from zero for this phone.
        synchronized(RecordingWebView.calls) { RecordingWebView.calls.clear() }
        // The system starts the player's session service when the app binds to it.
        playbackService?.destroy()
        // Any previous session service is destroyed first, so repeated prepare leaves one running.
        val playback = Robolectric.buildService(PlaybackService::class.java).create().also { playbackService = it }.get()
        val component = ComponentName(app, PlaybackService::class.java)
        // Bound with the session-service action and registered for the component, so the app's
        // bindService gets this binder.
        val binder = playback.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component))
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
    }

    /** Starts the launcher and the screen it opens; returns that screen's controller. */
    fun launch(): ActivityController<out Activity> {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // Fails if the launcher started no activity.
        val next = shadowOf(launcher).nextStartedActivity ?: error("The launcher opened nothing")
        return open(next)
    }

    /** Starts the screen an intent names, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun open(intent: Intent): ActivityController<out Activity> {
        // The intent must name a component; its class is loaded and started with the intent.
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup()
    }

    fun webView(activity: Activity): WebView = find(activity.window.decorView) ?: error("No WebView on screen")

    fun pageUrl(activity: Activity): String? = shadowOf(webView(activity)).lastLoadedUrl

    /** The page has finished loading: the WebView reports it to the app. */
    fun pageLoaded(activity: Activity) {
        val view = webView(activity)
        // Replays onPageFinished with the last loaded URL, as the WebView would after loading.
        shadowOf(view).webViewClient.onPageFinished(view, shadowOf(view).lastLoadedUrl)
        idle()
    }

    /** The bridge object the page's script calls, by its JavaScript name. */
    fun bridge(activity: Activity, name: String): Any =
        shadowOf(webView(activity)).getJavascriptInterface(name) ?: error("No bridge $name")

    /** Calls a bridge method the way the page's script does. */
    fun call(activity: Activity, name: String, method: String, vararg args: Any): Any? {
        val target = bridge(activity, name)
        // Overloads of equal arity are not told apart; arguments pass through reflection
        // unconverted, then idle runs what the call posted.
        val function = target.javaClass.methods.first { it.name == method && it.parameterCount == args.size }
        return function.invoke(target, *args).also { idle() }
    }

    /** The user confirms the biometric prompt on screen. */
    fun approveBiometric() {
        // Idle first so the prompt is showing, then again so the success callback runs.
        idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
    }

    /**
     * A snapshot taken under the lock the record is cleared with.
     */
    fun calls(): List<RecordingWebView.PageCall> = synchronized(RecordingWebView.calls) { RecordingWebView.calls.toList() }

    /** Waits, running the main thread, until the app calls the page's function; returns its payload. */
    fun await(function: String, timeoutMs: Long = 30_000, after: Int = 0): JSONObject {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            // The newest matching call after index after wins when the function came several
            // times.
            calls().drop(after).lastOrNull { it.function == function }?.let { return it.payload }
            check(System.currentTimeMillis() < deadline) {
                "The page never got $function; it got ${calls().drop(after).map { it.function }}"
            }
            // Wall-clock time passes between polls, so the timeout is real time, not looper time.
            Thread.sleep(20)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Depth-first; the first WebView found wins.
     */
    private fun find(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
}
