package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState
import app.zenmerex.android.sync.ClubHistoryEntry

// Read and write helpers for the state cells of the club admin screens: the history pages, the
// loading flags, the series details sheet and the chosen time zone.

/** Whether the first history page has arrived (or failed). */
internal fun isLoaded(state: MutableState<Boolean>): Boolean = state.value

/** Whether the server offers older history entries. */
internal fun isOlderVisible(state: MutableState<Boolean>): Boolean = state.value

/** Whether an older history page is being fetched. */
internal fun isLoading(state: MutableState<Boolean>): Boolean = state.value

internal fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun clubHistoryEntries(state: MutableState<List<ClubHistoryEntry>>): List<ClubHistoryEntry> = state.value

internal fun setClubHistoryEntries(state: MutableState<List<ClubHistoryEntry>>, value: List<ClubHistoryEntry>) {
    state.value = value
}

/** The number of the last history page loaded; pages count from 1. */
internal fun clubHistoryPageNumber(state: MutableState<Int>): Int = state.value

internal fun setClubHistoryPageNumber(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun setClubHistoryOlder(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setClubHistoryLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Whether the series details sheet is saving. */
internal fun isSeriesDetailsBusy(state: MutableState<Boolean>): Boolean = state.value

internal fun setSeriesDetailsBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** The series details sheet's failure line, or null. */
internal fun seriesDetailsFailure(state: MutableState<String?>): String? = state.value

internal fun setSeriesDetailsFailure(state: MutableState<String?>, value: String?) {
    state.value = value
}

/** The description as typed in the series details sheet. */
internal fun seriesDetailsDescription(state: MutableState<String>): String = state.value

/** Stores the zone the server saved for the club. */
internal fun setClubTimeZoneChosen(state: MutableState<String>, value: String) {
    state.value = value
}
