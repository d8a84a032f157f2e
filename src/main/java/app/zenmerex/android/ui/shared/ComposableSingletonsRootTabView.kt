package app.zenmerex.android.ui.shared

import androidx.compose.runtime.Composable

/**
 * Each of these renders nothing, giving an empty composable slot.
 */
val `lambda-115`: @Composable () -> Unit = {}

val `lambda-116`: @Composable () -> Unit = {}

val `lambda-117`: @Composable () -> Unit = {}

val `lambda-118`: @Composable () -> Unit = {}

val `lambda-119`: @Composable () -> Unit = {}
