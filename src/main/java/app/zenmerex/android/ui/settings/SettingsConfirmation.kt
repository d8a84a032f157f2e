/*
 * Describes an alert as plain values and supplies prebuilt ones through the companion. A null
 * cancelTitle means the alert has no cancel button; otherwise it defaults to "Cancel". The caller
 * shows the alert and reacts to the confirm action; this type only carries text and the
 * destructive flag.
 */
package app.zenmerex.android.ui.settings

import app.zenmerex.android.sync.AppEnvironment

/** A confirmation alert: title, message, action labels, and whether the action is destructive. */
data class SettingsConfirmation(
    val title: String,
    val message: String,
    val confirmTitle: String,
    val destructive: Boolean,
    val cancelTitle: String? = "Cancel",
) {
    companion object {
        /**
         * The caller provides the warning, which becomes the message body.
         */
        fun signOut(warning: String) = SettingsConfirmation("Sign out?", warning, "Sign out", destructive = true)

        /**
         * Production gets a longer message naming the real database and the target's logbook
         * label, the fixed confirm text "Switch to Production", and destructive set to true. Any
         * other target gets the shorter message, "Switch to <label>", and destructive false.
         */
        fun switchRealm(target: AppEnvironment) = SettingsConfirmation(
            "Switch to ${target.label}?",
            if (target == AppEnvironment.Production) {
                "The app clears local data and reloads only your Production data from its server (you stay signed in). Sessions will reach the REAL database and ${target.logbookLabel}."
            } else {
                "The app clears local data and reloads only your ${target.label} data from its server (you stay signed in)."
            },
            if (target == AppEnvironment.Production) "Switch to Production" else "Switch to ${target.label}",
            destructive = target == AppEnvironment.Production,
        )

        /**
         * Fixed alerts are single shared vals, built once with the companion. That is safe to
         * share because the data class is immutable.
         */
        val DisconnectLogbook = SettingsConfirmation(
            "Concept2 Logbook",
            "Sessions already pushed stay in your Logbook. New ones stop being sent.",
            "Disconnect",
            destructive = true,
        )

        /**
         * Destructive because confirming deletes the heart-rate readings stored in the app's
         * history.
         */
        val WithdrawHeartRate = SettingsConfirmation(
            "Withdraw heart-rate storage?",
            "This deletes the heart-rate readings stored in your ZenmeRex history and stops recording new ones. Data already sent to Concept2 — and on to Garmin or Strava — isn't affected; remove it in those apps.",
            "Withdraw",
            destructive = true,
        )

        /** Error alert — one button, no cancel. */
        fun errorAlert(message: String) = SettingsConfirmation("Sync error", message, "OK", destructive = false, cancelTitle = null)
    }
}
