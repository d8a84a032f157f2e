/*
 * Defines the byte values a host uses to frame CSAFE messages to a PM and to read its replies. It
 * covers delimiters and stuffing bytes, top-level commands, and sub-command codes that only have
 * meaning inside their wrapping SETPMCFG, SETPMDATA or GETPMDATA command. Enums pair each PM-side
 * setting with its raw byte through `raw`. WorkoutState is the one enum that also decodes: fromRaw
 * turns a reported number back into a state, and kind groups that state into a phase.
 */
package app.zenmerex.android.ble

/**
 * CSAFE (Concept2 Standard Application Frame) opcodes, frame delimiters,
 * and PM-internal enums.
 */
object CSAFEOpcodes {
    // Frame control bytes
    const val FRAME_START  = 0xF1
    const val FRAME_END    = 0xF2
    /**
     * In CSAFE, a payload byte that collides with a control byte (0xF0 to 0xF3) is sent as this
     * escape followed by the byte XORed with STUFF_XOR_MASK, so 0xF1 travels as 0xF3 0x01.
     */
    const val STUFF_ESCAPE = 0xF3
    const val STUFF_XOR_MASK = 0xF0

    // Single-byte commands the host writes to the CSAFE Tx characteristic
    const val CSAFE_RESET_CMD            = 0x81
    const val CSAFE_GOIDLE_CMD           = 0x82
    const val CSAFE_GOFINISHED_CMD       = 0x86
    const val CSAFE_GOREADY_CMD          = 0x87
    const val GETPMCFG_CMD               = 0x7E
    const val GETPMDATA_CMD              = 0x7F
    const val SETPMDATA_CMD              = 0x77
    const val SETPMCFG_CMD               = 0x76

    // SETPMCFG sub-commands
    const val CSAFE_SETTIMEDATE          = 0x22
    const val PM_CONFIGURE_WORKOUT       = 0x14

    // SETPMDATA sub-commands
    const val PM_SET_WORKOUTTYPE          = 0x01
    const val PM_SET_WORKOUTDURATION      = 0x03
    const val PM_SET_RESTDURATION         = 0x04
    const val PM_SET_SPLITDURATION        = 0x05
    const val PM_SET_TARGETPACETIME       = 0x06
    const val PM_SET_SCREENSTATE          = 0x13
    /**
     * Shares 0x22 with CSAFE_SETTIMEDATE, so the wrapping command decides which one is meant.
     */
    const val PM_SET_TIMEANDDATE          = 0x22
    const val PM_SET_INTERVALTYPE         = 0x17
    const val PM_SET_WORKOUTINTERVALCOUNT = 0x18

    // GETPMDATA sub-commands
    const val PM_GET_RESTTIME                = 0xCF
    const val PM_GET_WORKOUTTYPE             = 0x89
    const val PM_GET_INTERVALTYPE            = 0x8E
    const val PM_GET_WORKOUTSTATE            = 0x8D
    const val PM_GET_WORKOUTINTERVALCOUNT    = 0x9F
    const val PM_GET_ERRORVALUE2             = 0xC9
    const val PM_GET_WORKDISTANCE            = 0xA3
    /**
     * 0x86 is also CSAFE_GOFINISHED_CMD, so it reads as this sub-command only inside GETPMDATA.
     */
    const val PM_GET_SCREENSTATESTATUS       = 0x86

    // Screen types
    enum class ScreenType(val raw: Int) { Workout(0x01), Programs(0x04) }
    enum class ScreenValue(val raw: Int) {
        None(0x00), PrepareToRowWorkout(0x01), TerminateWorkout(0x02),
        RearmWorkout(0x03), RefreshLogCard(0x04), GotoMainScreen(0x06),
    }
    enum class IntervalType(val raw: Int) {
        Time(0x00), Distance(0x01), Rest(0x02), TimeRestUndefined(0x03), DistanceRestUndefined(0x04),
    }
    enum class DurationType(val raw: Int) {
        /**
         * These raw values use only bits 6 and 7, leaving the low six bits clear.
         */
        Time(0x00), Calories(0x40), WattMin(0xC0), Distance(0x80),
    }

    // Workout types
    enum class WorkoutType(val raw: Int) {
        /**
         * Raw values skip 0x02, 0x04 and 0x0B and start at 0x01, so an entry's ordinal never
         * equals its raw value.
         */
        JustRowSplits(0x01),
        FixedDistanceSplits(0x03),
        FixedTimeSplits(0x05),
        FixedTimeInterval(0x06),
        FixedDistanceInterval(0x07),
        VariableInterval(0x08),
        VariableUndefinedRest(0x09),
        FixedCalorieSplits(0x0A),
        FixedCalorieInterval(0x0C),
    }

    // PM-reported workout state
    enum class WorkoutState(val raw: Int) {
        WaitToBegin(0), WorkoutRow(1), CountdownPause(2),
        IntervalRest(3), IntervalWorkTime(4), IntervalWorkDistance(5),
        IntervalRestEndToWorkTime(6), IntervalRestEndToWorkDist(7),
        IntervalWorkTimeToRest(8), IntervalWorkDistanceToRest(9),
        WorkoutEnd(10), Terminate(11), WorkoutLogged(12), Rearm(13);

        enum class Kind { Work, Rest, End, Other }
        /**
         * Only states 0 to 2 (WaitToBegin, WorkoutRow, CountdownPause) fall through to Other. Raw
         * 3, 8 and 9 are Rest, 4 to 7 are Work, and 10 to 13 are End.
         */
        val kind: Kind get() = when (this) {
            IntervalWorkTime, IntervalWorkDistance,
                IntervalRestEndToWorkTime, IntervalRestEndToWorkDist -> Kind.Work
            IntervalRest, IntervalWorkTimeToRest, IntervalWorkDistanceToRest -> Kind.Rest
            WorkoutEnd, Terminate, WorkoutLogged, Rearm -> Kind.End
            else -> Kind.Other
        }

        companion object {
            /**
             * Searches the entries in order, so a raw value outside 0 to 13, such as 14, returns
             * null instead of throwing.
             */
            fun fromRaw(raw: Int): WorkoutState? = entries.firstOrNull { it.raw == raw }
        }
    }
}
