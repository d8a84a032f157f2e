package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.LeaderEntry

/** The top of a board plus my own row, if any. */
data class BoardRows(val top: List<LeaderEntry>, val me: LeaderEntry?)
