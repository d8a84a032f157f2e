package app.zenmerex.android.domain

import java.time.Instant
import java.util.UUID

/**
 * The two benchmark tests (5000 m and 500 m) as real workouts: a single effort the
 * crew can simply start like any other workout. Targets are relative to the crew 5k.
 * Built-in rows have a fixed id per test and erg type.
 */
object BenchmarkWorkouts {
    const val fiveKTitle = "5000 m test"
    const val fiveHundredTitle = "500 m test"

    /** Fixed built-in workout ids, keyed by test plus erg type. */
    private val ids: Map<Test, Map<ErgType, UUID>> = mapOf(
        Test.FiveK to mapOf(
            ErgType.Rower to UUID.fromString("AB13E457-8276-564E-9C4A-9E980A4DC301"),
            ErgType.Dynamic to UUID.fromString("7CE73809-B13C-5DC8-8326-53EF05D4F000"),
            ErgType.Skierg to UUID.fromString("08615EC2-664C-551C-AF42-B494573E16DF"),
            ErgType.Bike to UUID.fromString("726F94D1-FA2E-5774-808B-104EBD97A991")
        ),
        Test.FiveHundred to mapOf(
            ErgType.Rower to UUID.fromString("AB767CC0-AA20-51E1-9F05-85DB10F72972"),
            ErgType.Dynamic to UUID.fromString("07CD733B-11A6-5AAD-90FE-5BC741AE771B"),
            ErgType.Skierg to UUID.fromString("E10C5B25-D7B1-5A1D-8750-BAB7A235763C"),
            ErgType.Bike to UUID.fromString("0C7C10B7-CAE2-5954-A150-796085CBB725")
        )
    )

    /**
     * Legacy ids carry no erg type. test() maps them to a test, but key() returns null for them.
     */
    val legacyFiveKID: UUID = UUID.fromString("0E7A1E55-B0DE-0000-0000-000000005000")
    val legacyFiveHundredID: UUID = UUID.fromString("0E7A1E55-B0DE-0000-0000-000000000500")

    /** The benchmark test a workout id belongs to, or null for ordinary workouts. */
    fun test(of: UUID?): Test? =
        when (of) {
            // Legacy ids are checked before the per-erg table, and a null id yields null.
            legacyFiveKID -> Test.FiveK
            legacyFiveHundredID -> Test.FiveHundred
            else -> of?.let(::key)?.first
        }

    /** The test and erg type a built-in benchmark id belongs to, or null if none. */
    fun key(of: UUID): Pair<Test, ErgType>? =
        ids.firstNotNullOfOrNull { (test, ergMap) ->
            ergMap.entries.firstOrNull { it.value == of }?.key?.let { test to it }
        }

    /** The built-in id for a benchmark title and raw erg type (rower when unknown), or null. */
    fun builtInID(title: String?, ergRaw: String?): UUID? {
        // The title must match exactly. A missing or unrecognised erg type falls back to the rower
        // id.
        val test = Test.entries.firstOrNull { it.title == title } ?: return null
        val erg = ErgType.fromRaw(ergRaw) ?: ErgType.Rower
        return id(test, erg)
    }

    /**
     * The erg type defaults to rower, matching the fallback in builtInID.
     */
    fun fiveK(erg: ErgType = ErgType.Rower): WorkoutTemplate = workout(Test.FiveK, erg)

    fun fiveHundred(erg: ErgType = ErgType.Rower): WorkoutTemplate = workout(Test.FiveHundred, erg)

    fun workout(test: Test, erg: ErgType): WorkoutTemplate = single(
        id = id(test, erg),
        title = test.title,
        metres = test.metres,
        offsetSeconds = test.offsetSeconds,
        ergType = erg
    )

    /** Both benchmarks for the given erg type, 5000 m first. */
    fun all(erg: ErgType = ErgType.Rower): List<WorkoutTemplate> = listOf(fiveK(erg), fiveHundred(erg))

    /** Whether the id is a current or legacy benchmark id. */
    fun isBenchmark(id: UUID): Boolean = test(id) != null

    /**
     * Throws if the table has no id for this test and erg type.
     */
    fun id(test: Test, erg: ErgType): UUID = ids.getValue(test).getValue(erg)

    /** The id of a test without an erg type. */
    fun legacyID(test: Test): UUID =
        if (test == Test.FiveK) legacyFiveKID else legacyFiveHundredID

    private fun single(id: UUID, title: String, metres: Int, offsetSeconds: Int, ergType: ErgType): WorkoutTemplate {
        // Block and entry ids depend only on the distance, so every erg variant of one test shares
        // them. For example, 5000 m gives the suffix 000000005000.
        val block = UUID.fromString("0E7A1E55-B10C-0000-0000-${metres.toString().padStart(12, '0')}")
        val entry = UUID.fromString("0E7A1E55-E27C-0000-0000-${metres.toString().padStart(12, '0')}")
        return WorkoutTemplate(
            id = id,
            title = title,
            blocks = listOf(
                Block(
                    id = block,
                    repeatCount = 1,
                    entries = listOf(
                        BlockEntry.Work(
                            id = entry,
                            target = Target.PaceRelativeTo5k(offsetSeconds),
                            duration = Duration.Distance(metres)
                        )
                    )
                )
            ),
            createdAt = Instant.EPOCH,
            updatedAt = Instant.EPOCH,
            ergType = ergType,
        )
    }

    /**
     * raw is the key read by fromRaw. It is separate from the display title, so the two are
     * matched differently.
     */
    enum class Test(val raw: String) {
        FiveK("5000m"),
        FiveHundred("500m");

        val title: String
            get() = when (this) {
                FiveK -> fiveKTitle
                FiveHundred -> fiveHundredTitle
            }

        val metres: Int
            get() = when (this) {
                FiveK -> 5000
                FiveHundred -> 500
            }

        /** Seconds per 500 m added to the crew 5k pace; 0 targets the 5k pace itself. */
        val offsetSeconds: Int
            get() = when (this) {
                FiveK -> 0
                // The 500 m offset is read from FiveKEstimate, so the two stay in step.
                FiveHundred -> FiveKEstimate.fiveHundredTargetOffsetSeconds
            }

        companion object {
            fun fromRaw(raw: String?): Test? = entries.firstOrNull { it.raw == raw }
        }
    }
}
