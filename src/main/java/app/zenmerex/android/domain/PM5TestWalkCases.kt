/*
 * Builds a fixed, ordered list of manual test cases for the erg, each pairing a display name and a
 * plain-text expectation with either a free row or a workout template to load. `make` declares
 * local builder functions that give every template, block and entry a fresh random UUID and stamp
 * the template with the single instant passed in. The expected strings are read by the person
 * walking the tests; nothing in this code checks them. Calling `make` twice yields equal-looking
 * cases with different ids.
 */
package app.zenmerex.android.domain

import java.time.Instant
import java.util.UUID

/**
 * Manual test walk on the erg: each case names a workout to load and the
 * behaviour expected from it. All templates share the instant [now].
 */
object PM5TestWalkCases {

    /**
     * One test step, where `expected` is free text for the tester, such as a mode name or a
     * description of the behaviour to watch for.
     */
    data class Case(
        val name: String,
        val expected: String,
        val load: Load,
    )

    /**
     * What a case starts: either a free row with no template or a prebuilt template. Being sealed,
     * a `when` over it must handle both subclasses.
     */
    sealed class Load {
        /**
         * Carries no data; as a data object it has a stable equality and a readable `toString`.
         */
        data object Free : Load()
        /**
         * Wraps a template that `make` has already built with its ids and timestamps.
         */
        data class Template(val template: WorkoutTemplate) : Load()
    }

    /**
     * `now` defaults to the current instant at each call, and every template in the returned list
     * gets that same instant for both `createdAt` and `updatedAt`.
     */
    fun make(now: Instant = Instant.now()): List<Case> {
        // `restMode` defaults to `RestMode.Timed`; only the three until-ready cases (6, 6b, 6c)
        // pass `RestMode.Undefined`.
        fun template(
            title: String,
            blocks: List<Block>,
            restMode: RestMode = RestMode.Timed,
        ): WorkoutTemplate = WorkoutTemplate(
            id = UUID.randomUUID(),
            title = title,
            blocks = blocks,
            createdAt = now,
            updatedAt = now,
            restMode = restMode,
        )

        // `target` defaults to null, meaning no target. Only case 5 passes one,
        // `Target.Pace(150.0)`, which is 150 s per 500 m, the 2:30/500m in its name.
        fun work(duration: Duration, target: Target? = null): BlockEntry =
            BlockEntry.Work(id = UUID.randomUUID(), target = target, duration = duration)

        // Accepts any `Duration`, although every case here passes a time, such as `time(15)` for a
        // 0:15 rest.
        fun rest(duration: Duration): BlockEntry =
            BlockEntry.Rest(id = UUID.randomUUID(), duration = duration)

        // `reps` becomes `repeatCount`, and the vararg entries keep their given order. For
        // example, `block(3, work(time(20)), rest(time(10)))` is three reps of 20 s work followed
        // by 10 s rest, the Tabata case.
        fun block(reps: Int, vararg entries: BlockEntry): Block =
            Block(id = UUID.randomUUID(), repeatCount = reps, entries = entries.toList())

        // The argument is in whole metres, so `dist(100)` is the 100 m used by the distance cases.
        fun dist(meters: Int): Duration.Distance = Duration.Distance(meters = meters)
        // The argument is in whole seconds, so `time(20)` is the 0:20 that appears in the case
        // names.
        fun time(seconds: Int): Duration.Time = Duration.Time(seconds = seconds)

        // The cases run 1 to 9, with lettered variants placed right after their base case. Case 8
        // is the only one that loads `Load.Free`. Case 9 puts `Duration.Open` work before a 100 m
        // work in one block, to check the switch from justRow to fixedDistance on Next.
        return listOf(
            // 1. Fixed distance → fixedDistance
            Case(
                name = "Fixed distance 100 m",
                expected = "fixedDistance",
                load = Load.Template(template("Test 100 m", listOf(block(1, work(dist(100)))))),
            ),
            // 2. Fixed time → fixedTime
            Case(
                name = "Fixed time 0:20",
                expected = "fixedTime",
                load = Load.Template(template("Test 0:20", listOf(block(1, work(time(20)))))),
            ),
            // 3. Variable + rest → variableInterval
            Case(
                name = "Variable 2×100 m / 0:15 r",
                expected = "variableInterval",
                load = Load.Template(
                    template("Test var", listOf(block(2, work(dist(100)), rest(time(15))))),
                ),
            ),
            // 3b. Back-to-back distinct work, no rest → variableInterval;
            //     the clock must reset for the second work.
            Case(
                name = "Work 0:20 → work 0:20 (no rest)",
                expected = "variableInterval; 2nd work clock resets to 0",
                load = Load.Template(
                    template("Test b2b", listOf(block(1, work(time(20)), work(time(20))))),
                ),
            ),
            // 3c. A plain work interval first, then a cluster — must not
            //     rest before the first cluster work.
            Case(
                name = "Work 0:20 → interval 3×0:20/0:10",
                expected = "plain work then a cluster (no rest before it)",
                load = Load.Template(
                    template(
                        "Test work+cluster",
                        listOf(
                            block(1, work(time(20))),
                            block(3, work(time(20)), rest(time(10))),
                        ),
                    ),
                ),
            ),
            // 4. Pause/resume → nudge resumes; pre-pause work kept in
            //    both avg and total.
            Case(
                name = "Pause test 2×1:00 / 0:20 r",
                expected = "pause mid-work → nudge resumes; pre-pause work kept in avg/total",
                load = Load.Template(
                    template("Test pause", listOf(block(2, work(time(60)), rest(time(20))))),
                ),
            ),
            // 5. Variable interval with a pace target
            Case(
                name = "Targeted variable 2×100 m @2:30/500m",
                expected = "variableInterval + pace target",
                load = Load.Template(
                    template(
                        "Test target",
                        listOf(
                            block(2, work(dist(100), Target.Pace(150.0)), rest(time(15))),
                        ),
                    ),
                ),
            ),
            // 6. Undefined rest with time works: rests end on the pull
            Case(
                name = "Undefined rest 2×0:20 (until-ready)",
                expected = "NATIVE undefined rest: one program, erg-owned rests end on the pull",
                load = Load.Template(
                    template(
                        "Test undef",
                        listOf(block(2, work(time(20)), rest(time(15)))),
                        restMode = RestMode.Undefined,
                    ),
                ),
            ),
            // 6b. Undefined rest with distance works
            Case(
                name = "Undefined rest 2×100 m (distance, until-ready)",
                expected = "NATIVE undefined rest (distance works), rests end on the pull",
                load = Load.Template(
                    template(
                        "Test undef-dist",
                        listOf(block(2, work(dist(100)), rest(time(15)))),
                        restMode = RestMode.Undefined,
                    ),
                ),
            ),
            // 6c. Several works per rep + undefined rest
            Case(
                name = "Multi-work until-ready 2×(2×0:20)",
                expected = "NATIVE undefined rest, multi-work; rests end on the pull",
                load = Load.Template(
                    template(
                        "Test undef-multi",
                        listOf(
                            block(2, work(time(20)), work(time(20)), rest(time(15))),
                        ),
                        restMode = RestMode.Undefined,
                    ),
                ),
            ),
            // 7. Uniform work+rest → fixedTimeInterval
            Case(
                name = "Tabata 3×0:20 / 0:10",
                expected = "fixedTimeInterval (uniform)",
                load = Load.Template(
                    template("Test tabata", listOf(block(3, work(time(20)), rest(time(10))))),
                ),
            ),
            // 8. Free row → justRow
            Case(
                name = "Free / JustRow",
                expected = "justRow",
                load = Load.Free,
            ),
            // 9. justRow → Next → fixedDistance
            Case(
                name = "Open warm-up → 100 m",
                expected = "justRow → fixedDistance on Next",
                load = Load.Template(
                    template(
                        "Test open+tail",
                        listOf(block(1, work(Duration.Open), work(dist(100)))),
                    ),
                ),
            ),
        )
    }
}
