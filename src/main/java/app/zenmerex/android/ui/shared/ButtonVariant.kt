package app.zenmerex.android.ui.shared

/** The visual variants of a button. */
enum class ButtonVariant { Primary, Secondary, Insertion, Danger, Ghost }
