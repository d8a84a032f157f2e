package app.zenmerex.android.ui.clubs

/**
 * A screen's load state, generic over what it loads: still loading, loaded
 * with a value, signed out, or failed.
 */
sealed interface DoorState<out T> {
    /**
     * Typed as Nothing, so with the out variance this one object fits any DoorState<T>.
     */
    data object Loading : DoorState<Nothing>
    data class Loaded<T>(val value: T) : DoorState<T>
    data object SignedOut : DoorState<Nothing>
    data object Failed : DoorState<Nothing>
}
