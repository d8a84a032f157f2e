package app.zenmerex.android.app

import android.app.Application
import app.zenmerex.android.BuildConfig
import app.zenmerex.android.ble.PM5Log
import java.io.File

/** The app's Application: owns the [AppContainer] and installs the file-backed row log. */
class ZenmeRexApplication : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        val log = PM5Log(File(filesDir, "pm5.log"), "${BuildConfig.VERSION_NAME} (${BuildConfig.COMMIT.take(7)})")
        PM5Log.install(log)
        container = AppContainer(this)
        // Every log line also goes to the active realm's diagnostics (which drops it while off).
        log.sink = container::recordDiagnostic
    }
}
