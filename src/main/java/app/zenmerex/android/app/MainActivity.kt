package app.zenmerex.android.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import app.zenmerex.android.sync.AppEnvironment
import app.zenmerex.android.sync.SignInLink

class MainActivity : ComponentActivity() {

    /**
     * This is lazy because `application` is not yet attached while property initializers run.
     */
    private val container by lazy { (application as ZenmeRexApplication).container }
    /**
     * There is one per activity instance, so a recreated activity starts with no sign-in in
     * flight.
     */
    private val logbook = LogbookConnection(AppEnvironment.authCallbackScheme)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen on while this activity's window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Before API 31, BACK moves the task to the background instead of finishing the activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // The task is kept instead of finishing the activity, so its state survives
                    // BACK.
                    moveTaskToBack(true)
                }
            })
        }
        setContent { RootHost(container, logbook) }
        // This handles the intent that launched the activity, covering a cold start from a link.
        deliver(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This keeps getIntent() pointing at the newest intent, which is the one being consumed
        // below.
        setIntent(intent)
        deliver(intent)
    }

    /** Tell the Logbook sign-in and the container that the app went to the background. */
    override fun onPause() {
        super.onPause()
        logbook.onPaused()
        container.onBackground()
    }

    override fun onResume() {
        super.onResume()
        logbook.onResumed()
        container.onForeground()
    }

    /** Route a raise-session request, a sign-in link, a Logbook auth callback, or an https link. */
    private fun deliver(intent: Intent?) {
        // A request to bring the session screen up; handled before any link on the same intent.
        if (intent?.getBooleanExtra("app.zenmerex.android.RAISE_SESSION", false) == true) {
            // The extra is removed so the same intent, seen again on recreation, does not raise
            // the session twice.
            intent.removeExtra("app.zenmerex.android.RAISE_SESSION")
            IncomingLinks.offerRaiseSession()
        }
        val uri = intent?.data ?: return
        // A sign-in link for this app's callback scheme is parsed first.
        SignInLink.parse(uri.toString(), AppEnvironment.authCallbackScheme)?.let {
            IncomingLinks.offerSignIn(it)
            // The data is cleared so a recreated activity does not route the same link again.
            intent.data = null
            return
        }
        // A Logbook callback completes the in-flight wait; consume it so the App never re-routes it.
        if (logbook.deliver(uri.toString())) {
            intent.data = null
            return
        }
        // Other https links (App Links) are handed to the in-app router as the full URL.
        if (uri.scheme == "https") {
            IncomingLinks.offer(uri.toString())
            intent.data = null
        }
    }
}
