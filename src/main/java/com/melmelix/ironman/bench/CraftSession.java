package com.melmelix.ironman.bench;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

/**
 * One live assembly, stored in the host's tag under {@code craft}.
 *
 * <p>An assembly is {@code setId} + the set's step list + a per-step bit mask of completed
 * beats. The set itself is looked up in {@link BenchSets}.
 *
 * <p>Lifecycle: IDLE →(start)→ ACTIVE →(mark/setStep)→ FINISHED →(clear)→ IDLE.
 *
 * <p>The session is render state too: {@link #serial} bumps on mutations, and
 * {@link #lastStep} / {@link #lastBeat} + {@link #lastQuality} record the latest beat.
 */
public final class CraftSession {

    /**
     * State codes are persisted as ints under "state"; load clamps unknown values into 0..2, so
     * reordering or renumbering them changes saved sessions.
     */
    public static final int IDLE = 0;
    public static final int ACTIVE = 1;
    public static final int FINISHED = 2;

    /**
     * Caps the done array; beats on steps at or past 24 are silently dropped by mark, and longer
     * saved masks are truncated on load and resume.
     */
    private static final int MAX_STEPS = 24;

    private int state = IDLE;
    private String setId = "";
    /** Context the caller provided at start. */
    private CompoundTag ctx = new CompoundTag();
    private UUID owner;
    private UUID operator;

    /**
     * Index of the current step; every step below it counts as fully done in stepDone and
     * progress, whatever its mask says.
     */
    private int step;
    /** Per-step completed-beat mask, grown lazily. */
    private long[] done = new long[0];
    /** "step*64+beat" → variant index for beats that used a non-default variant. */
    private final Map<Integer, Integer> variants = new TreeMap<>();

    // Aggregate quality = running mean over confirmed beats.
    private float qualitySum;
    /**
     * Count of recorded beats; quality() returns 1.0 while this is 0, so a fresh session never
     * divides by zero.
     */
    private int qualityN;

    /** Everything paid in at start. */
    private final List<ItemStack> materials = new ArrayList<>();
    private ItemStack result = ItemStack.EMPTY;

    // ---- automation ----
    private boolean auto;
    private long autoStart;
    private int autoTicks;
    private int autoBeat = -1;
    private float autoScale = 1.0f;

    // ---- render / sync ----
    private int serial;
    private int lastStep = -1;
    private int lastBeat = -1;
    private float lastQuality;
    /**
     * Package-visible with no accessor here, and neither saved nor reset by clear().
     */
    long lastBeatTick;

    // Client-computed arrival times (never serialized): per-beat first-seen + step start.
    private final Map<Integer, Long> seen = new HashMap<>();
    private long startedMillis;
    private long finishedMillis;
    private long stepMillis;
    /**
     * False until the first load; the first sync on a client never stamps fresh arrival times.
     */
    private boolean loadedOnce;

    // ---- accessors ----

    public boolean idle() {
        return state == IDLE;
    }

    public boolean active() {
        return state == ACTIVE;
    }

    public boolean finished() {
        return state == FINISHED;
    }

    public int state() {
        return state;
    }

    public String setId() {
        return setId;
    }

    public BenchSet set() {
        // BenchSets may not know setId, so this can be null even while ACTIVE or FINISHED.
        return state == IDLE ? null : BenchSets.get(setId);
    }

    public CompoundTag ctx() {
        return ctx;
    }

    public UUID owner() {
        return owner;
    }

    public UUID operator() {
        return operator;
    }

    public int step() {
        return step;
    }

    public BenchStep currentStep() {
        BenchSet s = set();
        return s == null || state != ACTIVE ? null : s.step(step);
    }

    public long doneMask(int stepIndex) {
        return stepIndex < 0 || stepIndex >= done.length ? 0L : done[stepIndex];
    }

    public boolean beatDone(int stepIndex, int beat) {
        // Beats outside 0..63 have no bit in a long mask and always read as not done.
        return beat >= 0 && beat < 64 && (doneMask(stepIndex) & (1L << beat)) != 0L;
    }

    public int beats(int stepIndex) {
        return Long.bitCount(doneMask(stepIndex));
    }

    /** Placement slots share the beat mask. */
    public boolean placed(int stepIndex, int slot) {
        return beatDone(stepIndex, slot);
    }

    public int variant(int stepIndex, int beat) {
        // Key packs step and beat as step*64+beat, e.g. step 2 beat 5 gives 133; beats outside
        // 0..63 would collide with a neighbouring step.
        return variants.getOrDefault(stepIndex * 64 + beat, 0);
    }

    /** Aggregate quality 0..1: mean of the recorded beat qualities, 1.0 when none. */
    public float quality() {
        return qualityN <= 0 ? 1.0f : qualitySum / qualityN;
    }

    public boolean auto() {
        return auto && state == ACTIVE;
    }

    public long autoStart() {
        return autoStart;
    }

    public int autoTicks() {
        return autoTicks;
    }

    public int autoBeat() {
        return autoBeat;
    }

    public float autoScale() {
        return autoScale;
    }

    public ItemStack result() {
        return result;
    }

    public List<ItemStack> materials() {
        return materials;
    }

    public int serial() {
        return serial;
    }

    public int lastStep() {
        return lastStep;
    }

    public int lastBeat() {
        return lastBeat;
    }

    public float lastQuality() {
        return lastQuality;
    }

    public boolean stepDone(int stepIndex) {
        // Steps already passed, and every step once FINISHED, count as done without checking
        // masks; IDLE never does.
        if (state == FINISHED || stepIndex < step) return state != IDLE;
        BenchSet s = set();
        BenchStep st = s == null ? null : s.step(stepIndex);
        return st != null && (doneMask(stepIndex) & st.requiredMask()) == st.requiredMask();
    }

    /** Assembly completion 0..1. */
    public float progress() {
        BenchSet s = set();
        if (s == null) return 0f;
        if (state == FINISHED) return 1f;
        int n = 0;
        for (int i = 0; i < s.steps.size(); i++) {
            long req = s.steps.get(i).requiredMask();
            // Done bits outside requiredMask are ignored. Example: 3 of 4 required beats on step 1
            // with step 0 passed (2 beats) gives n = 5.
            n += i < step ? Long.bitCount(req) : Long.bitCount(doneMask(i) & req);
        }
        // The clamp keeps extra counted beats from pushing completion past 1.
        return Math.min(1f, (float) n / s.totalBeats());
    }

    /**
     * Client-measured age of a beat in ms (time since this client first saw it done), or a
     * huge value if it landed before the first sync. -1 while not done. Render-side only.
     */
    public float beatMillis(int stepIndex, int beat) {
        if (!beatDone(stepIndex, beat)) return -1f;
        Long t = seen.get(stepIndex * 64 + beat);
        // Zero marks a beat that was already done before this client first saw it, so it reads as
        // long finished (1e7 ms) rather than freshly animating.
        return t == null || t == 0 ? 1e7f : (System.currentTimeMillis() - t);
    }

    /** Client-measured ms since the current step became current (1e7 if pre-existing). */
    public float stepMillis() {
        return stepMillis == 0 ? 1e7f : (System.currentTimeMillis() - stepMillis);
    }

    public float finishedMillis() {
        return state != FINISHED ? -1f : finishedMillis == 0 ? 1e7f
                : (System.currentTimeMillis() - finishedMillis);
    }

    public float startedMillis() {
        return startedMillis == 0 ? 1e7f : (System.currentTimeMillis() - startedMillis);
    }

    // ---- mutation (host / bot driver only) ----

    private void ensure(int stepCount) {
        if (stepCount >= done.length) {
            // Grows to hold index stepCount, not just stepCount entries, but never beyond
            // MAX_STEPS; callers must still bounds-check.
            long[] n = new long[Math.min(MAX_STEPS, stepCount + 1)];
            System.arraycopy(done, 0, n, 0, done.length);
            done = n;
        }
    }

    /** Open an assembly. {@code paid} is adopted (not copied) — it is the consumed input. */
    public void start(String setId, CompoundTag ctx, UUID owner, List<ItemStack> paid) {
        // clear() bumps serial too, so a start advances it by two.
        clear();
        this.state = ACTIVE;
        this.setId = setId;
        // The caller's ctx is copied, so later edits to it do not reach the session.
        this.ctx = ctx == null ? new CompoundTag() : ctx.copy();
        this.owner = owner;
        this.materials.addAll(paid);
        serial++;
    }

    /** Re-open an assembly that is already partly built: adopts the step, done-masks and
     *  materials given. */
    public void resume(String setId, CompoundTag ctx, UUID owner, int step, long[] doneMasks,
                       List<ItemStack> materials) {
        // Runs start first, which clears everything, so step and masks set below are not wiped.
        start(setId, ctx, owner, materials == null ? List.of() : materials);
        this.step = Math.max(0, step);
        if (doneMasks != null) {
            // Masks are copied and capped; the caller's array is not kept.
            this.done = Arrays.copyOf(doneMasks, Math.min(MAX_STEPS, doneMasks.length));
        }
    }

    void setOperator(UUID who) {
        this.operator = who;
    }

    void mark(int stepIndex, int beat, int variant, float quality) {
        ensure(stepIndex);
        // Quality and last-beat fields update even when the bit cannot be stored (step past
        // MAX_STEPS or beat outside 0..63).
        if (stepIndex < done.length && beat >= 0 && beat < 64) {
            done[stepIndex] |= 1L << beat;
        }
        if (variant != 0) variants.put(stepIndex * 64 + beat, variant);
        // Clamped to 0..1 for the mean, while lastQuality keeps the raw value.
        qualitySum += Math.max(0f, Math.min(1f, quality));
        qualityN++;
        lastStep = stepIndex;
        lastBeat = beat;
        lastQuality = quality;
        serial++;
    }

    void unmark(int stepIndex, int beat) {
        if (stepIndex < done.length && beat >= 0 && beat < 64) {
            done[stepIndex] &= ~(1L << beat);
            // Only the bit and variant are undone; the beat's quality stays in the running mean.
            variants.remove(stepIndex * 64 + beat);
            serial++;
        }
    }

    void setStep(int step) {
        this.step = step;
        serial++;
    }

    /** The set is complete. Ends beat work; the result is kept until the session is cleared. */
    void finish(ItemStack result) {
        this.state = FINISHED;
        this.result = result == null ? ItemStack.EMPTY : result;
        // Materials are dropped here, so drops() then yields only the result.
        materials.clear();
        this.auto = false;
        this.autoBeat = -1;
        BenchSet s = BenchSets.get(setId);
        // Moving step past the last index makes every step read as done.
        this.step = s == null ? step : s.steps.size();
        serial++;
    }

    void setAuto(boolean on, float scale) {
        this.auto = on;
        // Non-positive scale falls back to 1 so auto durations stay finite.
        this.autoScale = scale <= 0 ? 1f : scale;
        this.autoBeat = -1;
        serial++;
    }

    /**
     * No serial bump: auto beat timing alone does not count as a mutation for sync.
     */
    void autoBeat(int beat, long start, int ticks) {
        this.autoBeat = beat;
        this.autoStart = start;
        this.autoTicks = ticks;
    }

    /** Back to IDLE. */
    public void clear() {
        state = IDLE;
        setId = "";
        ctx = new CompoundTag();
        owner = null;
        operator = null;
        step = 0;
        done = new long[0];
        variants.clear();
        qualitySum = 0;
        qualityN = 0;
        materials.clear();
        result = ItemStack.EMPTY;
        auto = false;
        autoBeat = -1;
        autoStart = 0;
        autoTicks = 0;
        lastStep = -1;
        lastBeat = -1;
        serial++;
    }

    /** Copies of everything the session still owns: the finished result and the materials. */
    public void drops(List<ItemStack> out) {
        if (state == FINISHED && !result.isEmpty()) out.add(result.copy());
        for (ItemStack s : materials) {
            if (!s.isEmpty()) out.add(s.copy());
        }
    }

    // ---- persistence ----

    public void save(CompoundTag hostTag, HolderLookup.Provider registries) {
        // Nothing is written, so load on the other side sees no "craft" tag and resets.
        if (state == IDLE) return; // an idle host writes no tag
        CompoundTag t = new CompoundTag();
        t.putInt("state", state);
        t.putString("set", setId);
        t.put("ctx", ctx.copy());
        if (owner != null) t.putUUID("owner", owner);
        if (operator != null) t.putUUID("operator", operator);
        t.putInt("step", step);
        t.putLongArray("done", done);
        if (!variants.isEmpty()) {
            // Flattened as key,value pairs; load reads them back two at a time.
            int[] v = new int[variants.size() * 2];
            int i = 0;
            for (Map.Entry<Integer, Integer> e : variants.entrySet()) {
                v[i++] = e.getKey();
                v[i++] = e.getValue();
            }
            t.putIntArray("variants", v);
        }
        t.putFloat("q_sum", qualitySum);
        t.putInt("q_n", qualityN);
        if (!materials.isEmpty()) {
            ListTag list = new ListTag();
            for (ItemStack s : materials) {
                if (!s.isEmpty()) list.add(s.save(registries));
            }
            t.put("materials", list);
        }
        if (!result.isEmpty()) t.put("result", result.save(registries));
        t.putBoolean("auto", auto);
        t.putLong("auto_start", autoStart);
        t.putInt("auto_ticks", autoTicks);
        t.putInt("auto_beat", autoBeat);
        t.putFloat("auto_scale", autoScale);
        t.putInt("serial", serial);
        t.putInt("last_step", lastStep);
        t.putInt("last_beat", lastBeat);
        t.putFloat("last_q", lastQuality);
        hostTag.put("craft", t);
    }

    /**
     * @param client true on the client: beat-arrival times are measured here (never
     *               serialized) by diffing the new mask against what this instance last saw.
     */
    public void load(CompoundTag hostTag, HolderLookup.Provider registries, boolean client) {
        // Snapshot of the previous state, used as the diff source for arrival times.
        int oldState = state;
        int oldStep = step;
        String oldSet = setId;
        long[] oldDone = done;
        boolean watched = loadedOnce;
        loadedOnce = true;
        // 10 is the NBT compound tag type id.
        if (!hostTag.contains("craft", 10)) {
            // No session tag: reset, but keep the serial across the reset.
            int keep = serial;
            clear();
            // Serial survives the reset so watchers comparing serials still see a change.
            serial = keep;
            seen.clear();
            startedMillis = 0;
            finishedMillis = 0;
            stepMillis = 0;
            return;
        }
        CompoundTag t = hostTag.getCompound("craft");
        // Clamped so a corrupt or unknown state value cannot leave the session outside the three
        // states.
        state = Math.max(0, Math.min(FINISHED, t.getInt("state")));
        setId = t.getString("set");
        ctx = t.getCompound("ctx").copy();
        owner = t.hasUUID("owner") ? t.getUUID("owner") : null;
        operator = t.hasUUID("operator") ? t.getUUID("operator") : null;
        step = Math.max(0, t.getInt("step"));
        long[] d = t.getLongArray("done");
        done = Arrays.copyOf(d, Math.min(MAX_STEPS, d.length));
        variants.clear();
        int[] v = t.getIntArray("variants");
        // A trailing odd element is ignored.
        for (int i = 0; i + 1 < v.length; i += 2) variants.put(v[i], v[i + 1]);
        qualitySum = t.getFloat("q_sum");
        qualityN = t.getInt("q_n");
        materials.clear();
        ListTag list = t.getList("materials", 10);
        for (int i = 0; i < list.size(); i++) {
            ItemStack s = ItemStack.parseOptional(registries, list.getCompound(i));
            if (!s.isEmpty()) materials.add(s);
        }
        result = t.contains("result", 10)
                ? ItemStack.parseOptional(registries, t.getCompound("result"))
                : ItemStack.EMPTY;
        auto = t.getBoolean("auto");
        autoStart = t.getLong("auto_start");
        autoTicks = t.getInt("auto_ticks");
        // Absent keys default to -1 and 1.0 to match the in-memory defaults, since getInt would
        // give 0.
        autoBeat = t.contains("auto_beat") ? t.getInt("auto_beat") : -1;
        autoScale = t.contains("auto_scale") ? t.getFloat("auto_scale") : 1.0f;
        serial = t.getInt("serial");
        lastStep = t.contains("last_step") ? t.getInt("last_step") : -1;
        lastBeat = t.contains("last_beat") ? t.getInt("last_beat") : -1;
        lastQuality = t.getFloat("last_q");
        if (!client) return;

        long now = System.currentTimeMillis();
        // First load (or a different set): the done beats are pre-existing state and get no
        // fresh arrival time, unless a session just started on a host this client already saw.
        boolean same = oldState != IDLE && oldSet.equals(setId) && watched;
        if (!same) {
            seen.clear();
            // Fresh means this client already watched the host idle and now sees a session, so the
            // start animates.
            boolean fresh = watched && oldState == IDLE;
            startedMillis = fresh ? now : 0;
            stepMillis = fresh ? now : 0;
            finishedMillis = 0;
            for (int s = 0; s < done.length; s++) {
                for (int b = 0; b < 64; b++) {
                    if ((done[s] & (1L << b)) != 0) seen.put(s * 64 + b, fresh ? now : 0L);
                }
            }
            if (state == FINISHED) finishedMillis = fresh ? now : 0;
            return;
        }
        // Same set: only beats whose bit flipped on this sync get a new arrival time.
        for (int s = 0; s < done.length; s++) {
            // Steps beyond the old array count as having had no done beats.
            long was = s < oldDone.length ? oldDone[s] : 0L;
            long fresh = done[s] & ~was;
            long gone = was & ~done[s];
            for (int b = 0; b < 64; b++) {
                if ((fresh & (1L << b)) != 0) seen.put(s * 64 + b, now);
                // Unmarked beats lose their arrival time so a remark animates again.
                if ((gone & (1L << b)) != 0) seen.remove(s * 64 + b);
            }
        }
        if (step != oldStep) stepMillis = now;
        if (state == FINISHED && oldState != FINISHED) finishedMillis = now;
    }
}
