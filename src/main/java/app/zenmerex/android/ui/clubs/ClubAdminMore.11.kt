package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import app.zenmerex.android.sync.ClubHistoryEntry
import app.zenmerex.android.sync.ClubHistoryPage
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.bandedPlainRow
import app.zenmerex.android.ui.shared.bandedRow
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun LazyListScope.clubHistoryRows(
    shown: List<ClubHistoryEntry>,
    previewPage: ClubHistoryPage?,
    loaded: MutableState<Boolean>,
    schedule: ClubSchedule,
    now: Instant,
    olderOffered: MutableState<Boolean>,
    client: SyncClient?,
    scope: CoroutineScope,
    clubId: UUID,
    page: MutableState<ClubHistoryPage?>,
    entries: MutableState<List<ClubHistoryEntry>>,
    loading: MutableState<Boolean>,
) {
    clubPageHead { AppText("History of what the admins set for this club.") }
    // Shows only once loading has finished or a preview page is given, so an empty list is not
    // reported as "No changes yet" before the first load arrives.
    if (shown.isEmpty() && (isLoaded(loaded) || previewPage != null)) {
        bandedPlainRow(key = "empty") {
            AppText(
                "No changes yet.",
                style = AppTheme.Typography.subheadline,
                color = AppTheme.Palette.textSecondary,
            )
        }
    } else if (shown.isNotEmpty()) {
        shown.forEachIndexed { i, entry ->
            bandedRow(key = "entry-$i", isFirst = i == 0) {
                Column(
                    modifier = Modifier.clubMenuRow(),
                    verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
                ) {
                    // The actor stands out as the label; the rest is the quiet sentence.
                    val actor = entry.actorName
                    // The actor's name is bold, and the summary follows after one space in the
                    // regular weight.
                    val text = buildAnnotatedString {
                        withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(actor) }
                        append(" ${entry.summary}")
                    }
                    BasicText(
                        text,
                        style = AppTheme.Typography.subheadline.copy(
                            color = AppTheme.Palette.textPrimary,
                        ),
                    )
                    // The time label depends on the club schedule and the passed-in current
                    // instant, not on the clock at draw time.
                    val whenText = historyWhen(entry, schedule, now)
                    AppText(
                        whenText,
                        style = AppTheme.Typography.caption,
                        color = AppTheme.Palette.textSecondary,
                    )
                }
            }
        }
        // The preview never pages.
        if (isOlderVisible(olderOffered) && previewPage == null) {
            bandedPlainRow(key = "older") {
                AppButton(
                    text = "Older",
                    onClick = remember(client, scope, clubId, page, entries, olderOffered) {
                        {
                            // With no client, the tap does nothing and the loading state is left
                            // unchanged.
                            client?.let {
                                // This is set before the coroutine starts, so the button's enabled
                                // check, which reads the same state, can turn off before a second
                                // tap.
                                setLoading(loading, true)
                                scope.launch {
                                    loadClubHistory(
                                        it, clubId, page, entries, olderOffered, loading,
                                    )
                                }
                            }
                        }
                    },
                    fullWidth = true,
                    variant = ButtonVariant.Secondary,
                    enabled = !isLoading(loading),
                )
            }
        }
    }
}
