package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Gallery row content: list notice rows in their plain, selected and indicator forms.
internal val listNoticeRowsGalleryContent: @Composable ColumnScope.() -> Unit = {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

            ListNoticeRow(
                "These are the standard pieces.",
                "Row one and it starts learning your paces.",
            )

            // This row differs from the first only by isSelected, so the two can be compared
            // directly.
            ListNoticeRow(
                "What makes it count.",
                "Finish every rep, on a RowErg.",
                isSelected = true,
            )

            ListNoticeRow(
                "You have done this piece before",
                "See every one you have rowed, in the context it was rowed in.",
                hasIndicator = true,
            )
        }
    }

// Gallery row content: a segmented pair with a toggle, above a list-based segmented pair.
internal val segmentsGalleryContent: @Composable ColumnScope.() -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The options are already display strings, so the label lambda returns them
                // unchanged. The no-op onSelect keeps "Pace" selected no matter what is tapped.
                SegmentPair(
                    option1 = "Pace",
                    option2 = "Power",
                    label = { it },
                    selected = "Pace",
                    onSelect = {},
                    contentDescription = "Metric",
                )
                // The weighted spacer takes all width left in the row, pushing the toggle to the
                // far end. This only works because the row fills the maximum width.
                Spacer(modifier = Modifier.weight(1f))
                SegmentToggle(checked = true, onCheckedChange = {}, label = "average")
            }

            // The selected value is one of the listed options, so "spm" shows as the chosen
            // segment.
            SegmentPair(
                options = listOf("None", "♥", "spm"),
                label = { it },
                selected = "spm",
                onSelect = {},
                contentDescription = "Second pane",
            )
        }
    }
