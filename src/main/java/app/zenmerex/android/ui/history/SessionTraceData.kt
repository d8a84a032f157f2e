/*
 * Builds per-kind time series from a recording's samples. The factory first marks working samples
 * with one sweep over the sorted bands. Then, for each chart kind, it drops non-positive values
 * and pace at or above 600, starts a new run wherever the time gap exceeds the kind's
 * breakSeconds, and records which kept samples are working.
 */
package app.zenmerex.android.ui.history

import app.zenmerex.android.domain.IntervalBands
import app.zenmerex.android.domain.Recording
import kotlin.math.max

/** Time-resolved series for one session. */
data class SessionTraceData(
  val series: Map<ChartKind, TraceSeries> = emptyMap(),
  val bands: List<IntervalBands.Band> = emptyList(),
  val lo: Double = 0.0,
  val hi: Double = 1.0,
) {
  /**
   * Lists kinds in enum order whose series exists and is non-empty; a kind absent from the map is
   * excluded because null == false is false.
   */
  val present: List<ChartKind> get() = ChartKind.entries.filter { series[it]?.isEmpty == false }

  companion object {
    fun of(recording: Recording, bands: List<IntervalBands.Band>): SessionTraceData {
      val s = recording.samples
      if (s.t.isEmpty()) return SessionTraceData(bands = bands)

      val t = s.t.map { it.toDouble() }
      // hi stays at least one unit past lo, so a single sample at t = 5 gives lo 5 and hi 6 rather
      // than a zero span.
      val lo = t.first(); val hi = max(t.last(), lo + 1)

      // One single-pass linear sweep tests membership: samples and bands are both time-sorted, so a
      // moving band index replaces an O(samples × bands) scan.
      val inWorking = BooleanArray(t.size)
      if (bands.isNotEmpty()) {
        var b = 0
        for (i in t.indices) {
          val time = t[i]
          while (b < bands.size && bands[b].end < time) b += 1
          // Once every band ends before this time, the remaining samples stay false and the sweep
          // stops early.
          if (b >= bands.size) break
          inWorking[i] = time >= bands[b].start && time <= bands[b].end
        }
      } else {
        java.util.Arrays.fill(inWorking, true)
      }

      val map = HashMap<ChartKind, TraceSeries>()
      for (kind in ChartKind.entries) {
        val xs = DoubleArrayList(t.size); val ys = DoubleArrayList(t.size)
        val segsMut = mutableListOf<IntRange>(); val wIdx = mutableListOf<Int>(); val wFlag = mutableListOf<Boolean>()
        var segStart = 0
        for (i in t.indices) {
          val y = when (kind) {
            ChartKind.Pace -> s.pace[i].toDouble(); ChartKind.Power -> s.watts[i].toDouble()
            ChartKind.HR -> s.hr[i].toDouble(); ChartKind.SR -> s.strokeRate[i].toDouble()
          }
          if (y <= 0 || (kind == ChartKind.Pace && y >= 600)) continue
          // A gap > breakSeconds ends the current run.
          if (xs.size > 0 && t[i] - xs.last() > kind.breakSeconds) {
            segsMut.add(segStart until xs.size); segStart = xs.size
          }
          // Records positions in xs, not in t, since skipped samples shift the indices.
          if (inWorking[i]) wIdx.add(xs.size)
          wFlag.add(inWorking[i]); xs.add(t[i]); ys.add(y)
        }
        // Closes the final run; a kind with no kept samples gets no runs at all.
        if (xs.size > segStart) segsMut.add(segStart until xs.size)
        // Fewer than two working samples → every sample is treated as working.
        val flags: List<Boolean>; val work: List<Int>
        if (wIdx.size < 2) { flags = List(xs.size) { true }; work = (0 until xs.size).toList() }
        else { flags = wFlag; work = wIdx }
        map[kind] = TraceSeries(kind, xs, ys, segsMut, flags, work)
      }
      return SessionTraceData(map, bands, lo, hi)
    }
  }
}
