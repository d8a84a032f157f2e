package app.zenmerex.android.persistence

import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.LiveFormat
import app.zenmerex.android.domain.MetricDisplay
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The user's rowing setup: onboarding state, the active erg type, the 5 km benchmark per
 * machine, metric display, voice, and the two appearance choices.
 *
 * The benchmark is stored **per account and machine**: `userProfile.pb5kSeconds.<account>.<ergType>`
 * holds the flat-out 5 km time on that machine. Without an account the bare
 * `userProfile.pb5kSeconds` prefix is used; [claimUnattachedPB] copies those guest values onto an
 * account.
 */
public class UserProfile(
    private val defaults: Defaults,
    private val account: () -> Int? = { null },
) {
    /** Shared, per-setting "write locally, owe the server" ledger. See [PendingRemoteWrites]. */
    private val pendingWrites = PendingRemoteWrites(defaults, account)

    /** Mirrors [onboardingComplete] as a flow. */
    public val onboardingState: MutableStateFlow<Boolean> = MutableStateFlow(defaults.bool(onboardingCompleteKey))

    // The getter reads storage, not the flow. The flow is only seeded at construction and updated
    // by this setter, so storage writes made elsewhere do not reach it.
    public var onboardingComplete: Boolean
        get() = defaults.bool(onboardingCompleteKey)
        set(value) {
            defaults.setBoolean(onboardingCompleteKey, value)
            // Storage is written first, so a collector that reads onboardingComplete sees the new
            // value.
            onboardingState.value = value
        }

    /** Defaults to the last machine rowed, else [ErgType.Rower] when never set. */
    public var currentErgType: ErgType
        get() = ErgType.fromRaw(defaults.string(currentErgKey)) ?: lastPerformedErgType ?: ErgType.Rower
        set(value) { defaults.setString(currentErgKey, value.raw) }

    /** The machine most recently rowed, or null until one is set. Setting null is ignored. */
    public var lastPerformedErgType: ErgType?
        get() = ErgType.fromRaw(defaults.string(lastErgKey))
        set(value) { if (value != null) defaults.setString(lastErgKey, value.raw) }

    // MARK: - 5 km benchmark — per (account, machine)

    /** The 5 km benchmark for [erg], or null when unknown/unset. */
    public fun pb5kSeconds(erg: ErgType): Int? {
        val v = defaults.int(pbKey(erg))
        // A missing key and a stored 0 both read as "no benchmark".
        return if (v > 0) v else null
    }

    /** Record [seconds] as the 5 km time on [erg]. Non-positive values and null clear it.
     *  A [SettingOrigin.Local] write is marked as owed to the server; a [SettingOrigin.Server]
     *  write clears that mark. */
    public fun setPB5kSeconds(seconds: Int?, erg: ErgType, origin: SettingOrigin = SettingOrigin.Local) {
        // Null, 0 or a negative value removes the key, so pb5kSeconds(erg) then returns null.
        if (seconds != null && seconds > 0) defaults.setInt(pbKey(erg), seconds) else defaults.remove(pbKey(erg))
        when (origin) {
            // Pending marks are kept per machine, keyed by erg.raw.
            SettingOrigin.Local -> pendingWrites.mark(RemoteSetting.Benchmarks, erg.raw)
            SettingOrigin.Server -> pendingWrites.clear(RemoteSetting.Benchmarks, erg.raw)
        }
    }

    /** The benchmark for the currently-selected machine. Null until one has been set. */
    public var pb5kSeconds: Int?
        get() = pb5kSeconds(currentErgType)
        set(value) { setPB5kSeconds(value, currentErgType) }

    /** The 5 km benchmark as a pace in seconds per 500 m, or null when unknown. */
    public val pace5kPer500m: Double?
        get() = pb5kSeconds?.let { if (it > 0) it / 10.0 else null }

    /** Every benchmark held, keyed by machine. */
    public fun allBenchmarks(): Map<String, Int> =
        ErgType.entries.mapNotNull { erg -> pb5kSeconds(erg)?.let { erg.raw to it } }.toMap()

    /** The machines holding a local change not yet pushed to the server. */
    public fun unpushedBenchmarkErgs(): Set<String> = pendingWrites.pending(RemoteSetting.Benchmarks)

    /** Marks specific [ergs] as having had their current value actually pushed to the server. */
    public fun markBenchmarksPushed(ergs: Collection<String>) {
        pendingWrites.clear(RemoteSetting.Benchmarks, ergs)
    }

    /**
     * Reconciles a server snapshot of benchmarks (machine -> seconds) with local ones.
     *
     *  - locally cleared + still pending: if the server has a value, owe it a `0` tombstone and
     *    do not adopt it; otherwise just clear the pending flag.
     *  - otherwise [PendingRemoteWrites.adopt] decides between adopting the server value and
     *    keeping the local one.
     *
     * @return The values still owed to the server, keyed by machine.
     */
    public fun reconcileBenchmarks(remote: Map<String, Int>): Map<String, Int> {
        // This snapshot is taken once, before adopt callbacks start rewriting individual machines.
        val local = allBenchmarks()
        // LinkedHashMap keeps the result in ErgType.entries order.
        val owed = LinkedHashMap<String, Int>() // values still owed to the server
        for (erg in ErgType.entries) {
            val key = erg.raw
            // Non-positive server values count as absent, so a `0` tombstone already on the server
            // reads as "no value".
            val r = remote[key]?.takeIf { it > 0 }
            // Locally cleared and pending: owe a zero only while the server still has a value.
            if (local[key] == null && pendingWrites.isPending(RemoteSetting.Benchmarks, key)) {
                // With no server value, the local clear has already reached the server, so there
                // is nothing left to owe.
                if (r != null) owed[key] = 0 else pendingWrites.clear(RemoteSetting.Benchmarks, key)
                // Skipping adopt here keeps the server value from being adopted, which would undo
                // the local clear.
                continue
            }
            pendingWrites.adopt(RemoteSetting.Benchmarks, key, remote = r, local = local[key]) {
                // The write uses Server origin, so an adopted value clears its pending mark
                // instead of being marked as owed again.
                setPB5kSeconds(it, erg, SettingOrigin.Server)
            }?.let { owed[key] = it }
        }
        return owed
    }

    // MARK: - Per-machine migration

    /** True once the one-time per-erg benchmark migration has run for this install. */
    public fun hasMigratedPBPerErg(): Boolean = defaults.bool(perErgMigratedKey)

    /**
     * Copies the signed-out guest's benchmarks onto [forAccount]'s slots. Each value is claimed
     * only where the account has no such benchmark yet; the guest values are left in place.
     */
    public fun claimUnattachedPB(forAccount: Int) {
        // The bare guest key onto the account's bare slot.
        claim(pb5kKey, pb5kKey(forAccount))
        for (erg in ErgType.entries) {
            // Per-machine guest keys use the same bare prefix plus ".<raw>".
            claim("${pb5kKey}.${erg.raw}", pb5kKey(forAccount) + "." + erg.raw)
        }
    }

    /** Moves every benchmark stored under account [from] to account [to], without overwriting
     *  values [to] already holds. */
    public fun remapPB(from: Int, to: Int) {
        // Moving an account onto itself has nothing to do.
        if (from == to) return
        // `move` keeps the target's value when it already has one.
        move(pb5kKey(from), pb5kKey(to))
        for (erg in ErgType.entries) {
            // Per-machine keys are moved one by one, each keeping any value [to] already has.
            move("${pb5kKey(from)}.${erg.raw}", pb5kKey(to) + "." + erg.raw)
        }
    }

    /** A plain-text summary of the other machines' benchmarks ("<label> <time>, ...") — or null
     *  when none of them has one. */
    public fun otherBenchmarksSummary(excluding: ErgType): String? {
        // The excluded machine is dropped, and the remaining parts follow ErgType.entries order.
        val parts = ErgType.entries
            .filter { it != excluding }
            .mapNotNull { erg -> pb5kSeconds(erg)?.let { "${erg.label} ${LiveFormat.hms(it.toDouble())}" } }
        // When no other machine has a benchmark, the result is null rather than an empty string.
        return if (parts.isEmpty()) null else parts.joinToString(", ")
    }

    // MARK: - Small prefs

    /**
     * How metrics are displayed; falls back to `MetricDisplay.default` when unset. Setting it
     * is a local write, marked as owed to the server.
     */
    public var metricDisplay: MetricDisplay
        get() = MetricDisplay.fromRaw(defaults.string(metricDisplayKey)) ?: MetricDisplay.default
        set(value) = setMetricDisplay(value)

    /** Writes metric display with explicit [origin]: `Local` marks it pending, `Server` clears
     *  the pending mark. */
    public fun setMetricDisplay(value: MetricDisplay, origin: SettingOrigin = SettingOrigin.Local) {
        defaults.setString(metricDisplayKey, value.raw)
        when (origin) {
            // Unlike benchmarks, metric display has a single pending mark with no per-machine key.
            SettingOrigin.Local -> pendingWrites.mark(RemoteSetting.MetricDisplay)
            SettingOrigin.Server -> pendingWrites.clear(RemoteSetting.MetricDisplay)
        }
    }

    /**
     * Reconciles a server metric-display value (a `MetricDisplay` raw) with the local one via
     * [PendingRemoteWrites.adopt]; unknown raw values count as absent. Returns the value still
     * owed to the server, if any.
     */
    public fun reconcileMetricDisplay(remote: String?): String? {
        val r = MetricDisplay.fromRaw(remote)?.raw // unknown raw values count as absent
        // This returns the raw value still owed to the server, or null when nothing is owed.
        return pendingWrites.adopt(
            RemoteSetting.MetricDisplay, remote = r, local = metricDisplay.raw,
        ) { MetricDisplay.fromRaw(it)?.let { m -> setMetricDisplay(m, SettingOrigin.Server) } }
    }

    /** Marks the metric display as just pushed (clears the pending flag). */
    public fun markMetricDisplayPushed() {
        pendingWrites.clear(RemoteSetting.MetricDisplay)
    }

    // MARK: - Voice + appearance

    /** Whether intervals are called out by voice — on by default. */
    public var voiceEnabled: Boolean
        get() = defaults.boolean(voiceEnabledKey) ?: true
        set(value) = defaults.setBoolean(voiceEnabledKey, value)

    /** The app-wide light/dark/system choice; [Appearance.System] when unset. */
    public var appearance: Appearance
        get() = Appearance.fromRaw(defaults.string(appearanceKey)) ?: Appearance.System
        set(value) = defaults.setString(appearanceKey, value.raw)

    /** The in-workout appearance choice; [RowingAppearance.FollowApp] when unset. */
    public var rowingAppearance: RowingAppearance
        get() = RowingAppearance.fromRaw(defaults.string(rowingAppearanceKey)) ?: RowingAppearance.FollowApp
        set(value) = defaults.setString(rowingAppearanceKey, value.raw)

    public enum class Appearance(public val raw: String, public val label: String) {
        System("system", "Auto"), Light("light", "Light"), Dark("dark", "Dark");

        public companion object {
            /**
             * Null or unknown raw values give null, so the getter falls back to System.
             */
            public fun fromRaw(raw: String?): Appearance? = entries.firstOrNull { it.raw == raw }
        }
    }

    public enum class RowingAppearance(public val raw: String, public val label: String) {
        FollowApp("followApp", "Follow"), AlwaysLight("alwaysLight", "Light"), AlwaysDark("alwaysDark", "Dark");

        public companion object {
            /**
             * Null or unknown raw values give null, so the getter falls back to FollowApp.
             */
            public fun fromRaw(raw: String?): RowingAppearance? = entries.firstOrNull { it.raw == raw }
        }
    }

    // MARK: - Storage, internals, and stable copy

    public companion object {
        public const val onboardingCompleteKey: String = "userProfile.onboardingComplete"
        public const val pb5kKey: String = "userProfile.pb5kSeconds"
        public const val currentErgKey: String = "userProfile.currentErgType"
        public const val lastErgKey: String = "userProfile.lastPerformedErgType"
        public const val metricDisplayKey: String = "userProfile.metricDisplay"
        public const val voiceEnabledKey: String = "audio.voiceEnabled"
        public const val appearanceKey: String = "userProfile.appearance"
        public const val rowingAppearanceKey: String = "userProfile.rowingAppearance"
        public const val perErgMigratedKey: String = "userProfile.pb5kPerErgMigrated.v1"
        /**
         * For example, account 42 gives "userProfile.pb5kSeconds.42", and each machine adds
         * ".<raw>" after that.
         */
        public fun pb5kKey(account: Int): String = "$pb5kKey.$account"

        /** A plain-language line on why the benchmark is a 5 km time. */
        public const val fiveKExplainer: String =
            "A flat-out 5000 m is the benchmark you measure yourself against. A dynamic target " +
                "in ZenmeRex is based on your 5 km benchmark — it reads “+4 s on 5 km pace”, so the " +
                "same workout asks the same effort of you whatever shape you’re in. " +
                "If you want to get going quickly, a 500 m test can be rowed instead, and " +
                "estimated up to a 5 km time."
    }

    /** The key of [erg]'s benchmark for the current account, or for the guest when signed out. */
    private fun pbKey(erg: ErgType): String = "${currentPBKey()}.${erg.raw}"

    /** The benchmark key prefix: account-scoped when signed in, else the bare guest key. */
    private fun currentPBKey(): String = account()?.let { pb5kKey(it) } ?: pb5kKey

    /** Moves a positive [from] value to [to] only where [to] has no value yet, then removes
     *  [from]. Nothing changes when [to] already holds a value. */
    private fun move(from: String, to: String) {
        // A stored 0 counts as empty. Any non-zero target, even a negative one, blocks the move
        // and leaves the source in place.
        if (defaults.int(to) != 0) return
        val v = defaults.int(from)
        // A missing or non-positive source changes nothing, and the source key is not removed.
        if (v <= 0) return
        defaults.setInt(to, v)
        // The source is removed only after the copy, so the old account keeps no leftover value.
        defaults.remove(from)
    }

    /** Copies a positive [from] benchmark into [to] only when [to] is empty; [from] is kept. */
    private fun claim(from: String, to: String) {
        // Unlike move, the guest value is kept, so a later claim for another account can copy the
        // same values again.
        if (defaults.int(to) != 0) return
        val v = defaults.int(from)
        if (v > 0) defaults.setInt(to, v)
    }

    /**
     * One-shot migration of the benchmark stored without a machine to the [toErg] slot, run once
     * per install. Returns true if it wrote a benchmark.
     */
    public fun migratePB(toErg: ErgType): Boolean {
        if (hasMigratedPBPerErg()) return false
        // The flag is set before anything is read, so the migration runs at most once per install,
        // even when it returns false because there was nothing to copy.
        defaults.setBoolean(perErgMigratedKey, true)
        // The legacy value is the one stored under the bare prefix, with no machine suffix. It is
        // the account's bare slot when signed in, else the guest's.
        val legacy = defaults.int(currentPBKey())
        // An existing per-machine value wins; the legacy value is only written into an empty slot.
        if (legacy > 0 && pb5kSeconds(toErg) == null) {
            // This is written straight to storage, so unlike setPB5kSeconds it is not marked as
            // owed to the server.
            defaults.setInt(pbKey(toErg), legacy)
            return true
        }
        return false
    }
}
