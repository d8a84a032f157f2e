package app.zenmerex.android.ui.shared

import androidx.compose.ui.unit.Dp

/** The plan's edge bleeds: the `escape` overhang and the `leading`/`trailing` edges. */
private class PlanBleeds(val escape: Dp, val leading: Dp, val trailing: Dp)
