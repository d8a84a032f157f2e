package app.zenmerex.android.sync

import app.zenmerex.android.BuildConfig
import app.zenmerex.android.persistence.NamedRealm
import app.zenmerex.android.persistence.StorageRealm

/**
 * The backend realms the app can sync to: the real Production backend and the Preview one a
 * test build bakes in. Each realm keeps its own local data, sign-in and logbook forwarding.
 */
enum class AppEnvironment(
    val raw: String,
    val label: String,
    val logbookLabel: String,
) {
    Production("production", "Production", "the Concept2 Logbook"),
    Preview("preview", "Preview", "the Concept2 development Logbook");

    /** Production always talks to the production backend; Preview to the backend the build bakes. */
    val backendURL: String
        get() = if (this == Production) PRODUCTION_BACKEND_URL else bakedBackendURL

    /** Suffix of this realm's stored files and keys: none for the baked realm, so its names stay as they were. */
    fun storageSuffix(baked: AppEnvironment): String = if (this == baked) "" else "-$raw"

    /** The storage namespace of this realm, relative to [baked]. */
    fun storage(baked: AppEnvironment): StorageRealm = NamedRealm(name = raw, storageSuffix = storageSuffix(baked))

    companion object {
        /** The production backend (SyncCredentials.isNonProductionBuild compares against the same address). */
        const val PRODUCTION_BACKEND_URL = "https://sync.backend.example"

        /** Java system property that points the baked backend at another server (a local one) without a rebuild. */
        const val BACKEND_URL_PROPERTY = "zenmerex.backendUrl"

        /** The backend this build bakes, unless [BACKEND_URL_PROPERTY] names another. */
        val bakedBackendURL: String
            get() = System.getProperty(BACKEND_URL_PROPERTY) ?: BuildConfig.BACKEND_URL

        /** The scheme of the sign-in and Logbook callbacks the OS hands back to the app. */
        val authCallbackScheme: String get() = BuildConfig.AUTH_SCHEME

        /** The realm the build bakes: Production only when it bakes the production backend. */
        val baked: AppEnvironment
            get() = if (bakedBackendURL == PRODUCTION_BACKEND_URL) Production else Preview

        /** Only a non-production build may switch realms at runtime. */
        fun isSwitchable(): Boolean = baked != Production

        /** The realm stored under [raw], or null for a missing or unknown value. */
        fun fromRaw(raw: String?): AppEnvironment? = entries.firstOrNull { it.raw == raw }
    }
}
