package app.zenmerex.android.app

import app.zenmerex.android.domain.BenchmarkWorkouts
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.OpenWorkout
import app.zenmerex.android.sync.ScheduleState
import app.zenmerex.android.sync.SyncClient
import java.util.UUID

/**
 * What the picker shows, split by where it comes from:
 *
 * • [open] — the club's open scored events, from `fetchOpenWorkouts`.
 *
 * • [catalogue] — the official programme (`fetchOfficialWorkouts`) minus benchmarks,
 *   Grand Prix workouts and anything already listed in [open].
 *
 * • [benchmarks] — the benchmark workouts of the official programme, keyed by id.
 */
data class WorkoutSources(
  val open: List<OpenWorkout> = emptyList(),
  val catalogue: List<ClubWorkoutItem> = emptyList(),
  /**
   * Benchmark workouts keyed by their id. Built from the reversed feed, so when
   * the feed repeats an id the first occurrence wins.
   */
  val benchmarks: Map<UUID, ClubWorkoutItem> = emptyMap(),
) {
  companion object {
    val empty = WorkoutSources()

    /**
     * Split the two feeds (a pure partition, no IO):
     *  1. [open] is kept as given.
     *  2. Benchmarks of [official] go to [benchmarks].
     *  3. The remaining official items go to [catalogue], except those already in
     *     [open] and Grand Prix workouts.
     */
    fun split(
      open: List<OpenWorkout>,
      official: List<ClubWorkoutItem>,
    ): WorkoutSources {
      // A set gives constant-time membership tests in the catalogue filter below.
      val openIds = open.map { it.workout.id }.toSet()
      val (benchmarks, baseCatalogue) = partitionBenchmarks(official)
      // Only the catalogue drops Grand Prix items. Benchmarks are taken out first, so a Grand Prix
      // or open benchmark still lands in benchmarks.
      val catalogue = baseCatalogue.filter { it.id !in openIds && !it.isGrandPrix }
      // associateBy keeps the last value per key, so reversing makes the first win. For example,
      // feed [A1, B, A2] becomes [A2, B, A1], so A maps to A1.
      return WorkoutSources(
        open = open,
        catalogue = catalogue,
        benchmarks = benchmarks.reversed().associateBy { it.id },
      )
    }

    /**
     * Splits [items] into benchmarks (items with a nested `benchmark`, or whose id is
     * a known benchmark) and everything else, keeping the feed order in both.
     */
    fun partitionBenchmarks(
      items: List<ClubWorkoutItem>,
    ): Pair<List<ClubWorkoutItem>, List<ClubWorkoutItem>> =
      items.partition { it.benchmark != null || BenchmarkWorkouts.isBenchmark(it.id) }

    /**
     * The subset of [rows] the picker may offer: drops closed and upcoming workouts
     * as well as Grand Prix workouts.
     */
    fun stillOpen(rows: List<OpenWorkout>): List<OpenWorkout> =
      rows.filter {
        it.workout.state != ScheduleState.Closed &&
          it.workout.state != ScheduleState.Upcoming &&
          !it.workout.isGrandPrix
      }

    /**
     * Fetch both feeds and [split] them. Signed-out short-circuits to [empty].
     * Each fetch is isolated — a failure in one degrades that half to an empty list
     * rather than blanking the whole picker.
     */
    suspend fun load(
      client: SyncClient,
      isSignedIn: Boolean,
    ): WorkoutSources {
      // Neither feed is fetched when signed out.
      if (!isSignedIn) return empty
      // Closed and upcoming events are dropped before the split, so they no longer hide their
      // official copies, which can then show in the catalogue.
      val open = stillOpen(runCatching { client.fetchOpenWorkouts() }.getOrDefault(emptyList()))
      val official = runCatching { client.fetchOfficialWorkouts() }.getOrDefault(emptyList())
      return split(open, official)
    }
  }
}
