package app.zenmerex.android.ui.shared

import androidx.compose.ui.graphics.vector.ImageVector
import com.composables.icons.lucide.CircleUser
import com.composables.icons.lucide.List
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Settings
import com.composables.icons.lucide.Users
import com.composables.icons.lucide.Zap

/**
 * The five root tabs, each with its persisted [raw] key, title and glyph.
 */
enum class RootTab(val raw: String, val title: String, val glyph: ImageVector) {
    /**
     * The raw keys are persisted, so renaming one makes a stored tab parse as null.
     */
    Row("row", "Erg", Lucide.Zap),
    Log("log", "History", Lucide.List),
    You("you", "You", Lucide.CircleUser),
    Clubs("clubs", "Clubs", Lucide.Users),
    Settings("settings", "Settings", Lucide.Settings);

    /**
     * Null rather than a default lets each caller choose its own fallback tab.
     */
    companion object {
        /** Parses the persisted tab from its stable [raw] string, or null if unknown. */
        fun fromRaw(raw: String?): RootTab? = entries.firstOrNull { it.raw == raw }
    }
}
