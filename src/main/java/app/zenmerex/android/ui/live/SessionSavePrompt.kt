package app.zenmerex.android.ui.live

import androidx.compose.runtime.Composable
import app.zenmerex.android.app.SessionModel
import app.zenmerex.android.ui.shared.AlertButton
import app.zenmerex.android.ui.shared.AppAlert

/**
 * When the end-of-piece prompt should ask, and what it should say.
 */
object SessionSavePrompt {
    const val SAVE_TITLE = "Save this workout?"
    const val SHORT_MESSAGE = "That was under 5 minutes. Keep it or discard?"
    const val WHERE_TITLE = "Where does this go?"
    const val WHERE_MESSAGE = "This build can push to either Logbook. Where does this one belong?"
    const val KEEP_MESSAGE = "Keep it, or discard a piece rowed only to check something?"
    const val SAVE = "Save"
    const val DISCARD = "Discard"

    /**
     * Any target other than "production" gets the dev title.
     */
    fun saveTitle(logbookTarget: String): String =
        if (logbookTarget == "production") "Save to production Logbook" else "Save to dev Logbook"

    /** Short session → prompt. More than one target → always prompt. */
    fun asks(activeSeconds: Double, logbookTargets: List<String>): Boolean =
        SessionModel.isShortSession(activeSeconds) || logbookTargets.size > 1

    /** Targets that are also connected, in target order. */
    fun offerable(logbookTargets: List<String>, logbooksConnected: List<String>): List<String> =
        logbookTargets.filter { it in logbooksConnected }

    /**
     * The prompt to put up. [Content.saves] holds one save row per offerable target, followed by a
     * bare "Save" row when no logbook is connected.
     */
    fun content(logbookTargets: List<String>, logbooksConnected: List<String>): Content {
        // With zero or one target, the prompt is raised only for a short session, so it uses the
        // short-session wording and one bare Save row whatever is connected.
        if (logbookTargets.size <= 1) {
            return Content(
                title = SAVE_TITLE,
                message = SHORT_MESSAGE,
                saves = listOf(SaveOption(SAVE, logbookTarget = null)),
            )
        }

        val offerable = offerable(logbookTargets, logbooksConnected)
        val saves = buildList {
            for (target in offerable) add(SaveOption(saveTitle(target), logbookTarget = target))
            // The bare row is added only when no logbook is connected at all, and it comes after
            // any target rows.
            if (logbooksConnected.isEmpty()) add(SaveOption(SAVE, logbookTarget = null))
        }
        // Only two or more connected targets get the where-does-it-go wording. Targets
        // [production, dev] with only dev connected gives one "Save to dev Logbook" row and the
        // keep wording.
        return if (offerable.size > 1) {
            Content(title = WHERE_TITLE, message = WHERE_MESSAGE, saves = saves)
        } else {
            Content(title = SAVE_TITLE, message = KEEP_MESSAGE, saves = saves)
        }
    }

    data class Content(val title: String, val message: String, val saves: List<SaveOption>)

    /** A null [logbookTarget] is the bare "Save" row. */
    data class SaveOption(val title: String, val logbookTarget: String?)
}

/** [content] as a dialog: one button per save row (its Logbook target to [onSave]), then Discard. */
@Composable
fun SessionSavePromptDialog(content: SessionSavePrompt.Content, onSave: (String?) -> Unit, onDiscard: () -> Unit) = AppAlert(
    content.title, content.message,
    content.saves.map { AlertButton(it.title) { onSave(it.logbookTarget) } } +
        AlertButton(SessionSavePrompt.DISCARD, AlertButton.Role.Destructive, onDiscard),
)
