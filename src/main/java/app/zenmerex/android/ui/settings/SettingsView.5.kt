package app.zenmerex.android.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.PowerMath
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.MenuDivider
import app.zenmerex.android.ui.shared.NavigationChevron
import app.zenmerex.android.ui.shared.SettingAccessory
import app.zenmerex.android.ui.shared.SettingRow
import java.util.Locale

// ---- 5 K benchmark tile ------------------------------------------------

/**
 * The Settings entry for the 5 km benchmark. Shows the time under the current
 * Erg Type if one is set, otherwise the first per-type benchmark that is set
 * (labelled with that type); only when nothing is set does it say "Not set".
 */
@Composable
private fun BenchmarkTile(state: SettingsState, onEdit: () -> Unit) {
    // Real time under the current picker selection, else the first genuinely-set
    // per-type seed, tagged with its own type.
    val pb5kSeconds = state.pb5kSeconds
    // A stored time of zero or less counts as unset, just like null. The fallback takes the first
    // set type in ErgType.entries declaration order, so reordering that enum changes which
    // benchmark is shown here.
    val featured: Pair<ErgType, Int>? = pb5kSeconds?.takeIf { it > 0 }?.let { state.ergType to it }
        ?: ErgType.entries.firstNotNullOfOrNull { type ->
            state.benchmarkFor(type)?.takeIf { it > 0 }?.let { type to it }
        }

    // The whole tile is clickable in both states, so the editor is reachable even when no
    // benchmark is set.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppTheme.Radius.md))
            .background(AppTheme.Palette.benchmarkTile)
            .clickable(onClick = onEdit)
            .padding(AppTheme.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
            horizontalAlignment = Alignment.Start,
        ) {
            val label = featured?.let { "${it.first.label} · 5 km benchmark" } ?: "5 km benchmark"
            // Locale.ROOT keeps the caps label the same on every device, because a default locale
            // such as Turkish would change how "i" is uppercased.
            AppText(
                label.uppercase(Locale.ROOT),
                style = AppTheme.Typography.capsLabel,
                color = AppTheme.Palette.textSecondary,
            )
            if (featured != null) {
                // The type is dropped here because the label above already names it.
                val (_, sec) = featured
                // 5 km is ten 500 m splits, so this is seconds per 500 m.
                val pace = sec.toDouble() / 10.0
                // For example, a 1200 s (20:00) benchmark gives a pace of 120.0 s per 500 m, and
                // that pace is what the watts are derived from.
                val watts = PowerMath.avgWattsFromPace500(pace)
                AppText(
                    LiveFormat.hms(sec),
                    style = AppTheme.Typography.metricValueHero,
                    color = AppTheme.Palette.textPrimary,
                )
                AppText(
                    "${PaceMath.formatTenths(pace)} /500 m · $watts W",
                    style = AppTheme.Typography.caption,
                    color = AppTheme.Palette.textSecondary,
                )
            } else {
                AppText(
                    "Not set",
                    style = AppTheme.Typography.headline,
                    color = AppTheme.Palette.textSecondary,
                )
                AppText(
                    "Set one and every workout is coloured by effort",
                    style = AppTheme.Typography.caption,
                    color = AppTheme.Palette.textSecondary,
                )
            }
        }
        NavigationChevron()
    }
}

// ---- Account ------------------------------------------------------------

@Composable
private fun AccountRows(state: SettingsState, onEditName: () -> Unit) {
    SettingRow("Display name", value = state.shownAccountName, onClick = onEditName)
    MenuDivider()
    // The email row is read-only.
    SettingRow("Email", value = state.account?.email ?: "—", accessory = SettingAccessory.None)
}
