package app.zenmerex.android.ble

/** Errors specific to PM5 programming. */
sealed class ProgrammerError(message: String) : Exception(message) {
    /** PM5 didn't reply within the timeout window. */
    class NoResponse : ProgrammerError("PM5 didn't respond within 2 s. Try reconnecting or shortening the workout.")

    /** PM5 rejected the program with [errorCode]. */
    class Rejected(val errorCode: Int) : ProgrammerError(
        "PM5 rejected the workout (code ${errorCode.toString(16).uppercase()}). " +
            "Likely cause: workout too large or unsupported."
    )

    /** Connection / write failure. */
    class WriteFailed(val detail: String) : ProgrammerError("BLE write failed: $detail")

    /** PM5 is not currently connected. */
    class NotAttached : ProgrammerError("PM5 not connected — pair the monitor first.")
}
