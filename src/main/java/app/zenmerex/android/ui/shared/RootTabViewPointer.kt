package app.zenmerex.android.ui.shared

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes every pointer change in the initial pass, so nothing beneath receives input.
internal suspend fun PointerInputScope.consumeAllPointerEvents() {
    awaitPointerEventScope {
        while (true) {
            // The Initial pass reaches this node before its descendants, so every change is
            // already consumed when they see it. The loop never exits on its own and ends only
            // when the coroutine is cancelled.
            awaitPointerEvent(PointerEventPass.Initial).changes.forEach { change ->
                change.consume()
            }
        }
    }
}
