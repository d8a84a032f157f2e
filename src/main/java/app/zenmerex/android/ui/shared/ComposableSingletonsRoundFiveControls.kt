package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.composables.icons.lucide.Ellipsis
import com.composables.icons.lucide.Globe
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus
import com.composables.icons.lucide.UserPlus
import com.composables.icons.lucide.Users

/**
 * Tapping does nothing: the click handler is empty.
 */
val `lambda-92`: @Composable () -> Unit = {
  AppBarButton(Lucide.Ellipsis, "More", {})
}

val `lambda-94`: @Composable () -> Unit = {
  AppBarButton(Lucide.Plus, "Add", {})
}

/**
 * Any option other than SkiErg falls back to the RowErg · 1 label.
 */
val `lambda-109`: @Composable () -> Unit = {
  AppMenuChip(
    listOf("SkiErg", "RowErg"),
    { if (it == "SkiErg") "SkiErg · 73" else "RowErg · 1" },
    "SkiErg",
    {},
    "Erg",
    selectedLabel = "SkiErg",
  )
}

/**
 * Counts are fixed, two join requests and eight members, and every onClick does nothing.
 */
val `lambda-149`: @Composable ColumnScope.() -> Unit = {
  SettingRow(
    "Requests to join",
    accessory = SettingAccessory.Count(2),
    icon = Lucide.UserPlus,
    onClick = {},
  )
  MenuDivider()
  SettingRow(
    "Members",
    value = "8",
    icon = Lucide.Users,
    onClick = {},
  )
  MenuDivider()
  SettingRow(
    "Open admin on the web",
    subtitle = "Name, invites, every series setting",
    accessory = SettingAccessory.External,
    icon = Lucide.Globe,
    onClick = {},
  )
}

/**
 * Only the last of the three samples carries repeatBracketEnd().
 */
val `lambda-197`: @Composable ColumnScope.() -> Unit = {
  BracketSample("work · 4:00")
  BracketSample("rest · 1:00")
  BracketSample("work · 2:00", Modifier.repeatBracketEnd())
}

val `lambda-273`: @Composable () -> Unit = {
  AppBarButton(Lucide.Ellipsis, "More", {})
}
