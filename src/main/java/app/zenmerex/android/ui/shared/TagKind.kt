package app.zenmerex.android.ui.shared

/**
 * The tag family: a view picks a *semantic meaning* and the tone follows. [Club] carries a club
 * colour string.
 */
sealed interface TagKind {
    data object Accent : TagKind
    data object Success : TagKind
    /**
     * Colour may be null; as a data class, Clubs with equal colour strings are equal.
     */
    data class Club(val colour: String?) : TagKind
    data object Error : TagKind
    data object Neutral : TagKind
    data object Strong : TagKind
}
