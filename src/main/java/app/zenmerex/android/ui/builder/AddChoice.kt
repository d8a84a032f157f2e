/*
 * Lists the kinds of step that can be added, each with its display label.
 */
package app.zenmerex.android.ui.builder

enum class AddChoice(val label: String) {
    Work("Work"),
    Rest("Rest"),
    Warmup("Warm-up"),
    Cooldown("Cool-down"),
}
