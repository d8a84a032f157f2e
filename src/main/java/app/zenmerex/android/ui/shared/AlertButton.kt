package app.zenmerex.android.ui.shared

/** A single action button in an alert. */
data class AlertButton(
    val title: String,
    val role: Role = Role.Default,
    val action: () -> Unit,
) {
    /** The kind of action a button stands for. */
    enum class Role { Default, Destructive, Cancel }
}
