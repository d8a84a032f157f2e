package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import app.zenmerex.android.sync.ClubWorkoutItem

/**
 * Fetches the workout's link and copies it to the clipboard. A failed
 * fetch sets `LinkState.Failed`, a copied link sets `LinkState.Copied`.
 */
internal class WorkoutCopyLinkAction(
    private val clipboard: ClipboardManager,
    private val env: ClubsEnvironment,
    private val workout: ClubWorkoutItem,
    private val linkState: MutableState<LinkState?>,
) {
    suspend operator fun invoke() {
        // A thrown fetch and a response with a null url both end as null here, so both report
        // Failed.
        val url = runCatching { env.client.clubWorkoutLink(workout.id) }.getOrNull()?.url
        linkState.value =
            if (url == null) {
                LinkState.Failed
            } else {
                // The clipboard is written before Copied is set, so Copied follows a completed
                // copy.
                clipboard.setText(AnnotatedString(url))
                LinkState.Copied
            }
    }
}
