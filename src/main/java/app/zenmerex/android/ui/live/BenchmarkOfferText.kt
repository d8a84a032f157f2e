package app.zenmerex.android.ui.live

import app.zenmerex.android.domain.BenchmarkOutcome
import app.zenmerex.android.domain.LiveFormat

/**
 * The words on the set-benchmark sheet. Calm, declarative, and — for an
 * estimate off a 500 m piece — honest about what a short test can and can't
 * prove.
 */
object BenchmarkOfferText {

    /** Accept button title. */
    const val ACCEPT: String = "Set as my 5 km benchmark"

    /** Test distance and erg label, joined by a middle dot. */
    fun kicker(o: BenchmarkOutcome): String {
        // Any kind other than FiveK is labelled a 500 m test.
        val piece = if (o.kind == BenchmarkOutcome.Kind.FiveK) "5000 m test" else "500 m test"
        return "$piece · ${o.erg.label}"
    }

    /**
     * isEstimate is tested before improvesOnStored, so an estimate that beats the stored time
     * still reads as a projection.
     */
    fun headline(o: BenchmarkOutcome): String = when {
        // An estimate must never promote to a grand claim — even from "no
        // stored 5 km", we say what it IS: a projection, not a benchmark.
        o.isEstimate ->
            "That is worth about ${LiveFormat.hms(o.fiveKSeconds.toDouble())}."

        // A null improvesOnStored matches neither branch and falls through to the no-benchmark
        // line.
        o.improvesOnStored == true -> "A new 5 km benchmark."
        o.improvesOnStored == false -> "That is where you are today."
        else -> "Your 5 km benchmark." // no benchmark existed
    }

    /** The "Currently set to …" / provenance line. */
    fun provenance(o: BenchmarkOutcome): String {
        val measured = LiveFormat.hms(o.measuredSeconds)
        return when {
            o.isEstimate ->
                "From $measured over 500 m — Paul's Law, checked against the record books."

            o.storedSeconds != null -> {
                val stored = o.storedSeconds
                // The sign is dropped: 1210 s against a stored 1225 s gives "15 s", and the
                // direction word comes from improvesOnStored.
                val delta = kotlin.math.abs(o.fiveKSeconds - stored)
                // Anything but true, including null, is worded as slower.
                val way = if (o.improvesOnStored == true) "faster" else "slower"
                "Currently set to ${LiveFormat.hms(stored.toDouble())} · $delta s $way"
            }

            else -> "Measured over the full 5000 m."
        }
    }

    /** The meaning line — what accepting actually changes. */
    fun consequence(o: BenchmarkOutcome): String =
        if (o.isEstimate)
            "A 500 m is short enough to flatter, so treat this as a starting point. " +
                "Row a real 5000 m when you have twenty minutes and it replaces this."
        else
            "Every relative target re-resolves against this — a workout written " +
                "“+4 s on 5 km pace” moves with it."

    /** The dismiss button — names what dismissing KEEPS when there's a stored
     *  benchmark, so "Not now" is never ambiguous. */
    fun dismissTitle(o: BenchmarkOutcome): String =
        o.storedSeconds?.let { "Keep ${LiveFormat.hms(it.toDouble())}" } ?: "Not now"
}
