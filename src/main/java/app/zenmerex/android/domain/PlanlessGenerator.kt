/*
 * Turns a session length, target power and interval cap into an ordered list of steady and
 * interval phases. generate runs one straight pass. It draws warmup and cooldown lengths and
 * powers, then picks a total phase count and splits the middle into steady and cluster counts. It
 * builds the clusters, trims them to the rep budget and trades reps against steady time. The
 * steady blocks fill what is left, the two kinds are interleaved, and the cooldown is recomputed
 * to absorb rounding. Last, work powers and then middle steady powers are shifted toward the
 * target average. Nothing persists between calls; the rng is the only state, and moving any draw
 * changes every later result.
 */
package app.zenmerex.android.domain

import kotlin.math.max
import kotlin.math.min

/**
 * Builds a workout without a plan: a steady warmup and cooldown around a middle section that
 * interleaves steady blocks with interval clusters, after which powers are nudged so the
 * session average lands on the target.
 *
 * Every `RandomNumberGenerator` draw goes through `SwiftRandom`, in a fixed order, so a given
 * generator state always yields the same workout.
 */
object PlanlessGenerator {
    /**
     * Work multipliers for cluster reps; the ceiling is also the top of makeCluster's intensity
     * draw, and both bound work power when balanceAverage shifts it.
     */
    private const val clusterWorkCeil = 1.6
    private const val clusterWorkFloor = 1.08
    /**
     * Cooldown length is drawn as a fraction of the whole session, then clamped to the seconds
     * band below.
     */
    private const val cooldownFractionMax = 0.11
    private const val cooldownFractionMin = 0.08
    private const val cooldownSecondsMax = 300
    private const val cooldownSecondsMin = 120
    /**
     * Absolute band that watts clamps every returned power into, whatever factor it is given.
     */
    private const val maxIntensity = 1.6
    private const val minIntensity = 0.75
    /**
     * Recovery band: makeCluster draws rest power from it and recoveryWatts clamps to it.
     */
    private const val restCeil = 0.7
    private const val restFloor = 0.55
    /**
     * Band that balanceAverage may move middle steady blocks within.
     */
    private const val steadyCeil = 1.12
    private const val steadyFloor = 0.75
    /**
     * Length band in seconds for one steady block, shared by clusterBudget, buildSteadyBlocks,
     * pullTowardBandPreservingSum and reconcileClusterTime.
     */
    private const val steadyMax = 360
    private const val steadyMin = 180
    /**
     * Per-block power multiplier range drawn in buildSteadyBlocks.
     */
    private const val steadyTempoMax = 1.08
    private const val steadyTempoMin = 0.88
    /**
     * Warmup fraction of the session; e.g. 3600 s gives 360..504 s, which the seconds clamp brings
     * down to 360.
     */
    private const val warmupFractionMax = 0.14
    private const val warmupFractionMin = 0.1
    private const val warmupSecondsMax = 360
    private const val warmupSecondsMin = 150

    /** [targetWatts] is the average power the whole session is balanced towards. */
    fun generate(durationSeconds: Int, targetWatts: Int, maxIntervals: Int, rng: RandomNumberGenerator): List<PlanlessPhase> {
        val warmupSeconds = bookendSeconds(durationSeconds, warmupFractionMin, warmupFractionMax, warmupSecondsMin, warmupSecondsMax, rng)
        // For a 200 W target this gives roughly 166..178 W.
        val warmupWatts = watts(targetWatts, SwiftRandom.doubleIn(rng, 0.83, 0.89))
        val cooldownSeconds = bookendSeconds(durationSeconds, cooldownFractionMin, cooldownFractionMax, cooldownSecondsMin, cooldownSecondsMax, rng)
        val cooldownWatts = watts(targetWatts, SwiftRandom.doubleIn(rng, 0.81, 0.84))

        // The phase target counts warmup and cooldown, hence the minus 2 below, with at least 2
        // middle phases.
        val phaseTarget = totalPhaseTarget(durationSeconds, rng)
        val middlePhaseCount = max(2, phaseTarget - 2)
        // Guards very short sessions where the two bookends alone exceed the duration.
        val middleSeconds = max(0, durationSeconds - warmupSeconds - cooldownSeconds)
        val (initialSteadyCount, initialClusterCount) = middleSplit(middlePhaseCount, rng)
        val initialClusterBudget = clusterBudget(middleSeconds, initialSteadyCount, initialClusterCount)
        // Clusters are sized first; steady blocks later get whatever middle time the clusters
        // leave.
        var clusters = buildClusters(initialClusterCount, initialClusterBudget, targetWatts, rng)

        // Warmup and cooldown count against maxIntervals just like the middle steady blocks.
        val steadyPhaseTotal = initialSteadyCount + 2 // warmup + cooldown
        // E.g. maxIntervals 20 with 3 middle steady blocks leaves 20 - 5 = 15 reps for all
        // clusters together.
        val repBudget = max(0, maxIntervals - steadyPhaseTotal)
        clusters = enforceRepBudget(clusters, repBudget)
        // Runs after trimming, so any reps it adds still respect the budget and any dropped
        // cluster raises the steady count.
        val (reconciledClusters, reconciledSteadyCount) = reconcileClusterTime(clusters, middleSeconds, initialSteadyCount, repBudget)
        clusters = reconciledClusters
        val steadyCount = reconciledSteadyCount

        val clusterSecondsTotal = clusters.sumOf(::clusterSeconds)
        // Steady time is recomputed from the reconciled clusters, not from the earlier cluster
        // budget.
        val steadyBlocks = buildSteadyBlocks(steadyCount, max(0, middleSeconds - clusterSecondsTotal), targetWatts, rng)
        val middle = interleave(steadyBlocks, clusters, rng)

        val middleSecondsActual = middle.sumOf { it.totalSeconds }
        // Rounding in steady blocks and whole rep counts leave a gap that the cooldown absorbs; it
        // never drops below cooldownSecondsMin, so the session can run past durationSeconds.
        val cooldownSecondsAdjusted = max(cooldownSecondsMin, durationSeconds - warmupSeconds - middleSecondsActual)
        val session = ArrayList<PlanlessPhase>(middle.size + 2)
        session.add(PlanlessPhase.Steady(warmupSeconds, warmupWatts))
        session.addAll(middle)
        session.add(PlanlessPhase.Steady(cooldownSecondsAdjusted, cooldownWatts))

        return balanceAverage(session, targetWatts)
    }

    private fun totalPhaseTarget(durationSeconds: Int, rng: RandomNumberGenerator): Int {
        // Centres on 12 phases per hour; e.g. 2700 s gives 9.0, and the jitter spreads that to
        // 7..11.
        val centre = 12.0 * (durationSeconds.toDouble() / 3600.0)
        val jitter = SwiftRandom.doubleIn(rng, -2.0, 2.0)
        val candidate = Rounding.halfAwayFromZeroToInt(centre + jitter)
        // A session of exactly one hour is held to 10..14 phases before the general clamp.
        val bounded = if (durationSeconds == 3600) min(14, max(10, candidate)) else candidate
        // One phase per 5 minutes, kept within 4..8; e.g. 900 s gives 3, raised to 4, and 3600 s
        // gives 12, capped at 8.
        val floor = max(4, min(8, durationSeconds / 300))
        return min(16, max(floor, bounded))
    }

    private fun middleSplit(middlePhaseCount: Int, rng: RandomNumberGenerator): Pair<Int, Int> {
        return when {
            // Small counts take fixed splits and draw nothing from the rng.
            middlePhaseCount < 3 -> when {
                middlePhaseCount <= 0 -> Pair(2, 0)
                middlePhaseCount == 1 -> Pair(1, 0)
                else -> Pair(1, 1)
            }
            else -> {
                // E.g. 8 middle phases give 3.6, rounded to 4 steady blocks, then jittered to
                // 3..5.
                val baseSteady = Rounding.halfAwayFromZeroToInt(middlePhaseCount.toDouble() * 0.45)
                val jitter = SwiftRandom.intIn(rng, -1, 1)
                // Keeps at least 2 steady blocks and at least 1 cluster.
                val steadyCount = clamp(baseSteady + jitter, 2, middlePhaseCount - 1)
                Pair(steadyCount, middlePhaseCount - steadyCount)
            }
        }
    }

    private fun clusterBudget(middleSeconds: Int, steadyCount: Int, clusterCount: Int): Int {
        if (clusterCount <= 0) return 0
        // Reserves the minimum length for every steady block; e.g. middle 2400 s with 4 blocks
        // reserves 720 s and leaves 1680 s for clusters.
        val steadyFloorSeconds = steadyCount * steadyMin
        val budget = middleSeconds - steadyFloorSeconds
        // Never less than 90 s per cluster, even when the steady reserve swallows the whole
        // middle.
        return max(clusterCount * 90, budget)
    }

    private fun buildClusters(count: Int, secondsBudget: Int, targetWatts: Int, rng: RandomNumberGenerator): List<PlanlessPhase> {
        if (count <= 0) return emptyList()
        // Each cluster gets an equal share; e.g. 1680 s over 3 clusters is 560 s each.
        val share = max(90, secondsBudget / count)
        val clusters = ArrayList<PlanlessPhase>(count)
        for (i in 0 until count) {
            clusters.add(makeCluster(share, targetWatts, rng))
        }
        return clusters
    }

    private fun makeCluster(budgetSeconds: Int, targetWatts: Int, rng: RandomNumberGenerator): PlanlessPhase {
        val intensity = SwiftRandom.doubleIn(rng, 1.1, clusterWorkCeil)
        val workWatts = watts(targetWatts, intensity)

        // Harder clusters get shorter work reps: 120 s at 1.1x down to 20 s at 1.6x.
        val high = (intensity - 1.1) / 0.5
        // E.g. intensity 1.35 gives high 0.5 and 70 s of work.
        var workSeconds = roundedToStep(Rounding.halfAwayFromZeroToInt(120.0 - 100.0 * high), 5)
        // A 560 s budget gives 186 / 3, at least 90, so the cap is 141 and rounds to 140; a 200 s
        // budget gives 66, under 90, so the cap is 200 / 6 = 33, which rounds to 35.
        val sliceCap = if (budgetSeconds / 3 >= 90) (budgetSeconds / 3 - 45) else (budgetSeconds / 6)
        workSeconds = min(workSeconds, roundedToStep(sliceCap, 5))
        // The 20 s floor wins even when the slice cap is smaller.
        workSeconds = max(20, workSeconds)

        val workJitter = SwiftRandom.doubleIn(rng, 0.5, 1.0)
        // Rest is 50..100% of work; e.g. 70 s at 0.6 gives 42, clamped unchanged, then rounded to
        // 40.
        var restSeconds = Rounding.halfAwayFromZeroToInt(workSeconds.toDouble() * workJitter)
        restSeconds = clamp(restSeconds, 15, 45)
        restSeconds = roundedToStep(restSeconds, 5)

        val recoveryFraction = SwiftRandom.doubleIn(rng, restFloor, restCeil)
        val restWatts = recoveryWatts(targetWatts, recoveryFraction)

        // The max guards the division below, though work is at least 20 s anyway.
        val perRep = max(1, workSeconds + restSeconds)
        // E.g. 560 / (100 + 45) = 3.86, which rounds to 4 reps.
        val rawReps = Rounding.halfAwayFromZeroToInt(budgetSeconds.toDouble() / perRep.toDouble())
        // Clamping to 3..12 reps lets a cluster run longer or shorter than its budget;
        // reconcileClusterTime evens this out afterwards.
        val reps = clamp(rawReps, 3, 12)
        return PlanlessPhase.Intervals(reps, workSeconds, workWatts, restSeconds, restWatts)
    }

    private fun buildSteadyBlocks(count: Int, secondsBudget: Int, targetWatts: Int, rng: RandomNumberGenerator): List<PlanlessPhase> {
        if (count <= 0) return emptyList()
        // Integer division leaves a remainder, which goes to the last block; e.g. 1000 s over 3
        // gives 333, 333, 334.
        val even = secondsBudget / count
        val durations = IntArray(count) { even }
        durations[count - 1] += secondsBudget - even * count
        val bounded = pullTowardBandPreservingSum(durations, steadyMin, steadyMax)
        for (i in 0 until count) {
            // Each of count passes picks a random donor a and receiver b and moves up to 60 s
            // between them while both stay in band.
            val a = SwiftRandom.intBelow(rng, 0, count)
            val b = SwiftRandom.intBelow(rng, 0, count)
            if (a == b) continue
            val shift = SwiftRandom.intIn(rng, 0, 60)
            // If either block is already out of band this goes to zero or below, and the pass is
            // skipped.
            val shiftable = min(bounded[a] - steadyMin, steadyMax - bounded[b])
            val delta = min(shift, shiftable)
            if (delta <= 0) continue
            bounded[a] -= delta
            bounded[b] += delta
        }
        return bounded.map { seconds ->
            val jitter = SwiftRandom.doubleIn(rng, steadyTempoMin, steadyTempoMax)
            // Rounding to 15 s can move each block up to 7 s off its length; the cooldown
            // recomputation in generate takes up the difference.
            PlanlessPhase.Steady(roundedToStep(seconds, 15), watts(targetWatts, jitter))
        }
    }

    private fun pullTowardBandPreservingSum(values: IntArray, low: Int, high: Int): IntArray {
        // Works on a copy; every move takes from one block and gives the same amount to another,
        // so the sum never changes.
        val result = values.copyOf()
        // Bounded by the guard count; each pass moves seconds into one out-of-band block or exits.
        var guardCount = 0
        while (guardCount < 2000) {
            guardCount++
            val lowIndex = result.indices.firstOrNull { result[it] < low }
            if (lowIndex != null) {
                var donor: Int? = null
                for (i in result.indices) {
                    if (donor == null || result[i] > result[donor]) donor = i
                }
                val d = donor
                if (d != null && result[d] > low && d != lowIndex) {
                    // E.g. low 180, a 120 s block and a 400 s donor give need 60 and give min(60,
                    // 220) = 60.
                    val need = low - result[lowIndex]
                    val give = min(need, result[d] - low)
                    if (give <= 0) return result
                    result[lowIndex] += give
                    result[d] -= give
                    continue
                }
            }

            // No block above high means every block is in band, or short ones could not be helped,
            // so the result is returned as is.
            val highIndex = result.indices.firstOrNull { result[it] > high } ?: return result
            var recipient: Int? = null
            for (i in result.indices) {
                if (recipient == null || result[i] < result[recipient]) recipient = i
            }
            val r = recipient ?: return result
            // If the smallest block is already at high, every block is, and nothing can absorb the
            // excess.
            if (result[r] >= high || r == highIndex) return result
            val excess = result[highIndex] - high
            val take = min(excess, high - result[r])
            if (take <= 0) return result
            result[highIndex] -= take
            result[r] += take
        }
        return result
    }

    private fun interleave(steady: List<PlanlessPhase>, clusters: List<PlanlessPhase>, rng: RandomNumberGenerator): List<PlanlessPhase> {
        val s = ArrayDeque(steady)
        val c = ArrayDeque(clusters)
        val result = ArrayList<PlanlessPhase>(steady.size + clusters.size)
        // Starts with a steady block whenever one exists.
        var takeSteady = s.isNotEmpty()
        while (true) {
            if (s.isEmpty() && c.isEmpty()) break
            // Once one queue is empty the other is appended in order with no further rng draws.
            if (s.isEmpty()) {
                result.add(c.removeFirst())
                continue
            }
            if (c.isEmpty()) {
                result.add(s.removeFirst())
                continue
            }
            if (takeSteady) {
                result.add(s.removeFirst())
            } else {
                result.add(c.removeFirst())
            }
            takeSteady = !takeSteady
            // The second draw happens only when the first is true; when both are, the toggle is
            // undone and the same kind comes up twice in a row.
            if (SwiftRandom.bool(rng) && SwiftRandom.bool(rng)) {
                takeSteady = !takeSteady
            }
        }
        return result
    }

    private fun enforceRepBudget(clusters: List<PlanlessPhase>, repBudget: Int): List<PlanlessPhase> {
        val c = ArrayList(clusters)
        fun totalReps(list: List<PlanlessPhase>) = list.sumOf(::clusterReps)

        while (totalReps(c) > repBudget) {
            // Only clusters above 3 reps may lose reps.
            val candidates = c.indices.filter { clusterReps(c[it]) > 3 }
            // Takes from the cluster with the most reps, the first on ties; e.g. budget 10 with 5,
            // 5, 4 goes to 4, 5, 4, then 4, 4, 4, then 3, 4, 4, then 3, 3, 4.
            val idx = firstMaxIndex(candidates) { clusterReps(c[it]) }
            if (idx != null) {
                bumpReps(c, idx, -1)
                continue
            }
            // When every cluster is down to 3 reps and the total is still too high, whole clusters
            // are dropped from the end; a zero budget removes them all.
            if (c.isEmpty()) break
            c.removeAt(c.size - 1)
        }
        return c
    }

    private data class Reconciled(val clusters: List<PlanlessPhase>, val steadyCount: Int)

    /**
     * Adjusts cluster reps so the steady time left in the middle fits the steady band: adds reps
     * (within the rep budget) when the steady blocks would be too long, and removes reps or drops
     * whole clusters, each turning into an extra steady block, when they would be too short.
     */
    private fun reconcileClusterTime(
        clusters: List<PlanlessPhase>,
        middleSeconds: Int,
        initialSteadyCount: Int,
        repBudget: Int,
    ): Reconciled {
        /**
         * With no steady blocks or no clusters there is no steady band to fit, so the inputs come
         * back unchanged.
         */
        if (initialSteadyCount <= 0 || clusters.isEmpty()) return Reconciled(clusters, initialSteadyCount)
        val c = ArrayList(clusters)
        var steadyCount = initialSteadyCount

        fun totalSeconds(list: List<PlanlessPhase>) = list.sumOf(::clusterSeconds)
        fun totalReps(list: List<PlanlessPhase>) = list.sumOf(::clusterReps)
        fun perRepSeconds(phase: PlanlessPhase): Int {
            val iv = phase as? PlanlessPhase.Intervals ?: return 0
            return iv.workSeconds + iv.restSeconds
        }
        fun bumpRepsBy(idx: Int, delta: Int) {
            val phase = c[idx]
            val iv = phase as? PlanlessPhase.Intervals ?: return
            c[idx] = iv.copy(reps = iv.reps + delta)
        }

        // Bounded by the guard count; each pass adds a rep, removes a rep, drops a cluster or exits.
        var guardCount = 0
        while (guardCount < 2000) {
            guardCount++
            val steadyFloorSecs = steadyCount * steadyMin
            val steadyCeilSecs = steadyCount * steadyMax
            val clusterSecs = totalSeconds(c)
            // This is the time the steady blocks would share; e.g. middle 2400 s and 3 blocks give
            // a band of 540..1080 s, and 1500 s of clusters leaves 900, which is in band.
            val steadyUnallocated = middleSeconds - clusterSecs

            if (steadyUnallocated > steadyCeilSecs) {
                // The rep budget is what maxIntervals leaves after the steady phases; never add past it.
                if (totalReps(c) >= repBudget) break // reps full; rest stays
                val candidates = c.indices.filter { clusterReps(c[it]) < 12 }
                // Lengthening the cluster with the longest rep uses up surplus steady time in the
                // fewest passes.
                val idx = firstMaxIndex(candidates) { perRepSeconds(c[it]) } ?: break
                bumpRepsBy(idx, 1)
                continue
            }
            if (steadyUnallocated < steadyFloorSecs) {
                val candidates = c.indices.filter { clusterReps(c[it]) > 3 }
                // Shortening the cluster with the longest rep frees the most time per pass.
                val shrinkable = firstMaxIndex(candidates) { perRepSeconds(c[it]) }
                if (shrinkable != null) {
                    bumpRepsBy(shrinkable, -1)
                    continue
                }
                if (c.size > 1) {
                    // Dropping the longest cluster adds one steady block, which raises both the
                    // floor and the ceiling on the next pass.
                    val dropIdx = firstMaxIndex(c.indices.toList()) { clusterSeconds(c[it]) } ?: break
                    c.removeAt(dropIdx)
                    steadyCount += 1
                    continue
                }
                // A single cluster already at 3 reps stays even though the steady blocks remain
                // short.
                break
            }
            // Steady time is inside the band, so nothing more is needed.
            break
        }
        return Reconciled(c, steadyCount)
    }

    private fun balanceAverage(phases: List<PlanlessPhase>, targetWatts: Int): List<PlanlessPhase> {
        var result = ArrayList(phases)
        val target = targetWatts.toDouble()

        fun total(list: List<PlanlessPhase>) = list.sumOf { it.totalSeconds }.toDouble()
        fun totalEnergy(list: List<PlanlessPhase>) = list.sumOf { it.energy }
        val totalSecs = total(result)
        // An empty or zero-length session is returned untouched.
        if (totalSecs <= 0) return result
        val needEnergy = target * totalSecs

        // Warmup and cooldown sit at the first and last index and are never adjusted; only middle
        // steady blocks are.
        val steadyIdx = result.indices.filter { it != 0 && it != result.size - 1 && result[it] is PlanlessPhase.Steady }
        val workLow = watts(targetWatts, clusterWorkFloor).toDouble()
        val workHigh = watts(targetWatts, clusterWorkCeil).toDouble()

        // Bounded: a fixed 8 passes, so the loop can't run forever, and it exits the moment a
        // pass stops changing any phase (converged).
        var workSecs = 0.0
        for (phase in result) {
            // Only work time counts, because only work power is shifted; rest power stays as
            // drawn.
            if (phase is PlanlessPhase.Intervals) workSecs += (phase.reps * phase.workSeconds).toDouble()
        }
        if (workSecs > 0) {
            run passLoop@{
                repeat(8) {
                    val deficit = needEnergy - totalEnergy(result)
                    // The shortfall is spread evenly over work seconds; e.g. a deficit of 12000
                    // over 1200 work seconds raises each work power by 10.
                    val perSec = deficit / workSecs
                    // Under half a unit, rounding would leave every power unchanged.
                    if (kotlin.math.abs(perSec) < 0.5) return@passLoop
                    var changed = false
                    for (i in result.indices) {
                        val phase = result[i]
                        if (phase is PlanlessPhase.Intervals) {
                            // Clamping to the work band can leave part of the deficit, which the
                            // next pass or the steady stage picks up.
                            val nw = Rounding.halfAwayFromZeroToInt(clampD(phase.workWatts + perSec, workLow, workHigh))
                            if (nw != phase.workWatts) changed = true
                            result[i] = phase.copy(workWatts = nw)
                        }
                    }
                    if (!changed) return@passLoop
                }
            }
        }

        val steadyLow = watts(targetWatts, steadyFloor).toDouble()
        val steadyHigh = watts(targetWatts, steadyCeil).toDouble()
        if (steadyIdx.isNotEmpty()) {
            run passLoop@{
                repeat(8) {
                    val deficit = needEnergy - totalEnergy(result)
                    // Recomputed each pass from the current phases.
                    val steadySecs = steadyIdx.sumOf { result[it].totalSeconds.toDouble() }
                    if (steadySecs <= 0) return@passLoop
                    val perSec = deficit / steadySecs
                    if (kotlin.math.abs(perSec) < 0.5) return@passLoop
                    var changed = false
                    for (i in steadyIdx) {
                        val phase = result[i]
                        if (phase is PlanlessPhase.Steady) {
                            val nw = Rounding.halfAwayFromZeroToInt(clampD(phase.watts + perSec, steadyLow, steadyHigh))
                            if (nw != phase.watts) changed = true
                            result[i] = phase.copy(watts = nw)
                        }
                    }
                    if (!changed) return@passLoop
                }
            }
        }
        return result
    }

    // ---- helpers ---------------------------------------------------------

    private fun clusterSeconds(phase: PlanlessPhase): Int {
        // Non-interval phases count as 0, so summing over a mixed list totals only cluster time.
        val iv = phase as? PlanlessPhase.Intervals ?: return 0
        return iv.reps * (iv.workSeconds + iv.restSeconds)
    }

    private fun clusterReps(phase: PlanlessPhase): Int {
        val iv = phase as? PlanlessPhase.Intervals ?: return 0
        return iv.reps
    }

    private fun bumpReps(list: MutableList<PlanlessPhase>, i: Int, by: Int) {
        val phase = list[i]
        if (phase is PlanlessPhase.Intervals) list[i] = phase.copy(reps = phase.reps + by)
    }

    private fun firstMaxIndex(indices: Iterable<Int>, key: (Int) -> Int): Int? {
        var best: Int? = null
        var bestKey = Int.MIN_VALUE
        for (i in indices) {
            val k = key(i)
            // Strict comparison keeps the first index on ties; an empty input yields null.
            if (best == null || k > bestKey) {
                best = i
                bestKey = k
            }
        }
        return best
    }

    private fun firstMinIndex(indices: Iterable<Int>, key: (Int) -> Int): Int? {
        var best: Int? = null
        var bestKey = Int.MAX_VALUE
        for (i in indices) {
            val k = key(i)
            // Mirrors firstMaxIndex: first index on ties, null when empty.
            if (best == null || k < bestKey) {
                best = i
                bestKey = k
            }
        }
        return best
    }

    private fun watts(target: Int, factor: Double): Int {
        // E.g. target 200 with factor 1.7 gives 340, clamped to 320.
        val raw = Rounding.halfAwayFromZeroToInt(target * factor)
        // Every power from this helper stays within 0.75x..1.6x of target, whatever the factor.
        val lo = Rounding.halfAwayFromZeroToInt(target * minIntensity)
        val hi = Rounding.halfAwayFromZeroToInt(target * maxIntensity)
        return clamp(raw, lo, hi)
    }

    private fun bookendSeconds(durationSeconds: Int, fractionMin: Double, fractionMax: Double, boundsMin: Int, boundsMax: Int, rng: RandomNumberGenerator): Int {
        val fraction = SwiftRandom.doubleIn(rng, fractionMin, fractionMax)
        val raw = Rounding.halfAwayFromZeroToInt(durationSeconds.toDouble() * fraction)
        // Clamping comes before rounding to 30 s; since all the bookend bounds are multiples of
        // 30, the result stays within them.
        return roundedToStep(clamp(raw, boundsMin, boundsMax), 30)
    }

    private fun recoveryWatts(target: Int, factor: Double): Int {
        val raw = Rounding.halfAwayFromZeroToInt(target * factor)
        val lo = Rounding.halfAwayFromZeroToInt(target * restFloor)
        val hi = Rounding.halfAwayFromZeroToInt(target * restCeil)
        return clamp(raw, lo, hi)
    }

    private fun roundedToStep(value: Int, step: Int): Int {
        if (step <= 0) return value
        // Rounds half away from zero; e.g. 37 with step 5 gives 35, 38 gives 40, and 37.5 would
        // give 40.
        return Rounding.halfAwayFromZeroToInt(value.toDouble() / step.toDouble()) * step
    }

    private fun clamp(value: Int, low: Int, high: Int): Int {
        // An inverted range returns low rather than throwing.
        if (high < low) return low
        return min(max(value, low), high)
    }

    private fun clampD(value: Double, low: Double, high: Double): Double {
        if (high < low) return low
        return min(max(value, low), high)
    }
}
