package com.melmelix.ironman.workshop.arms.client;

import com.melmelix.ironman.bench.BenchCrafting;
import com.melmelix.ironman.bench.BenchHost;
import com.melmelix.ironman.bench.BenchSet;
import com.melmelix.ironman.bench.BenchStep;
import com.melmelix.ironman.bench.StepType;
import com.melmelix.ironman.bench.client.BenchLooks;
import com.melmelix.ironman.workshop.arms.ArmRig;
import com.melmelix.ironman.workshop.arms.BenchArms;
import com.melmelix.ironman.workshop.arms.WorkshopArmBlockEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * ArmAnimator
 *
 * <p>Per-arm state machine + pose evaluator + autonomous-beat system.
 * Client only.</p>
 *
 * <p>Pose output is ARM-LOCAL.</p>
 *
 * <h3>Selection priority (highest first)</h3>
 * <ol>
 *   <li><b>Synced task</b> — rides the BE sync.</li>
 *   <li><b>Autonomous beat</b> from {@link BenchCrafting#autoStep}.
 *       If this arm is the one {@link BenchArms#nearest nearest} to the work point, it drives; the others hold or watch.</li>
 *   <li><b>Beat gap</b> — briefly keeps the last beat while auto crafting is on.</li>
 *   <li><b>Wake / fold</b> — {@code wakeTick} within the animation window.</li>
 *   <li><b>Ready</b> — awake and idle.</li>
 *   <li><b>Stowed</b> — folded.</li>
 * </ol>
 *
 * <p>Blends from the last pose on transition (smooth-step).</p>
 */
public final class ArmAnimator {

    private ArmAnimator() {}

    /** Per-arm mutable animation state, hung off {@link WorkshopArmBlockEntity#clientState}. */
    static final class State {
        /**
         * Empty until the first select, so the first pass always counts as a script change and
         * starts a blend.
         */
        String key      = "";
        ArmRig.Script script;
        double t0;
        final ArmRig.Pose cur    = new ArmRig.Pose();
        final ArmRig.Pose target = new ArmRig.Pose();
        final ArmRig.Pose from   = new ArmRig.Pose();
        /**
         * Far in the past, so the blend factor starts well above 1 and no blend runs until select
         * sets a real start.
         */
        double blendStart  = -1000.0;
        /**
         * Negative until the first pose call; look() treats that as a long gap and snaps the look
         * target most of the way at once.
         */
        double lastTime    = -1.0;
        float  blendLen    = 5f;

        /** Eased look target, LOCAL. NaN until the first target. */
        float lookX = Float.NaN, lookY, lookZ;
        /** The active beat's work point, LOCAL. NaN: none. */
        float workX = Float.NaN, workY, workZ;
        /** Last beat's script, held so the gap can keep it; -1000: none yet. */
        ArmRig.Script lastBeat;
        /**
         * With no beat seen yet, the beat-gap test's "now - lastBeatEnd < 8" fails for any real
         * game time.
         */
        double lastBeatEnd = -1000.0;

        String fxKey = "";
        double fxT;
        /** Whether this arm is driving the current beat. */
        boolean beat;
        /**
         * Set by the first pose call, which copies the target straight into cur so a freshly
         * created state does not blend in from the stowed pose.
         */
        boolean init;
    }

    /** Per-BE state, created on first use and cached on the block entity. */
    static State state(WorkshopArmBlockEntity be) {
        if (be.clientState instanceof State st) return st;
        State st = new State();
        // Seeds cur with the stowed pose at t=0, so a pose read before any evaluation still gives
        // a folded arm.
        ArmRig.build(0, 0, null, null, 1f, 0L).eval(0f, st.cur);
        be.clientState = st;
        return st;
    }

    /**
     * Shared, immutable-by-use scripts; kind 2 is the one pose() feeds the look target into, and
     * kinds above 3 count as work scripts for the longer blend.
     */
    private static final ArmRig.Script STOWED = ArmRig.build(0, 0, null, null, 1f, 0L);
    private static final ArmRig.Script READY  = ArmRig.build(2, 0, null, null, 1f, 0L);
    private static final ArmRig.Script UNFOLD = ArmRig.build(1, 0, null, null, 26f, 0L);
    private static final ArmRig.Script FOLD   = ArmRig.build(3, 0, null, null, 26f, 0L);

    /**
     * Offsets for the carried piece, in LOCAL pixels:
     * {@code [hang below the tip, place lift, step height]}.
     */
    static float[] fit(Level level, BlockPos bench, BenchCrafting.AutoStep auto) {
        // With no bench, or a step index outside the set, this falls back to the default hang of
        // 0.6 and no lift or height.
        BenchHost host = bench == null ? null : BenchHost.at(level, bench);
        final BenchSet set = host != null && host.craft() != null ? host.craft().set() : null;
        BenchStep st = set != null && auto.step() >= 0 && auto.step() < set.steps.size()
                ? set.steps.get(auto.step()) : null;
        BenchStep.Target t = st == null ? null : st.target(auto.beat());
        if (t == null) return new float[] {0.6f, 0f, 0f};
        // Block units become pixels by ×16; for example, a piece top of 0.25 gives a hang of 0.6 +
        // 4 = 4.6.
        return new float[] {
                0.6f + BenchLooks.pieceTop(set.look, t) * 16f,
                st.type == StepType.PLACE ? t.lift * 16f : 0f,
                st.height * 16f};
    }

    // ─── Chase ───────────────────────────────────────────────────────

    /** Reused event buffers, so the carrier query never allocates. */
    private static final float[] EV_T = new float[96];
    /**
     * Three floats per event (x, y, z) for each of the 96 slots. These buffers are shared across
     * all arms, so carrier must read them before another query reuses them.
     */
    private static final float[] EV_P = new float[288];
    private static final int[]   EV_K = new int[96];

    /**
     * Select a script by priority and start a blend when it changes.
     * Shared by {@link #pose} and {@link #carrier}.
     */
    static void select(WorkshopArmBlockEntity be, State st, Level level, double now) {
        ArmRig.Script want = null;
        double t0 = now;
        String key;
        // Reset on every call; only the owning-arm branch sets it, and carrier relies on it to
        // tell whether this arm drives the beat.
        st.beat = false;

        long taskStart = be.taskStart();
        // A synced task wins over everything else, but only inside its own tick window, inclusive
        // at both ends.
        if (be.taskKind() != 0
                && now >= taskStart
                && now <= taskStart + be.taskDuration()) {
            // Adding the start tick to the key means a repeated task of the same kind still counts
            // as a change and restarts from its beginning.
            key = "task:" + be.taskKind() + ":" + taskStart;
            if (!key.equals(st.key)) want = be.script();
            t0 = taskStart;
        } else {
            // Every arm at the bench sees the same step, so the owner is a
            // pure function of position.
            BenchCrafting.AutoStep auto = be.hostKind() == 1 && be.hostPos() != null
                    ? BenchCrafting.autoStep(level, be.hostPos()) : null;
            if (auto != null && !auto.path().isEmpty()) {
                List<BlockPos> arms = BenchArms.arms(level, be.hostPos());
                Vec3 work = workPoint(auto);
                int owner = BenchArms.nearest(arms, work);
                // Arms compare by block position, so only one arm at the bench matches the owner
                // index.
                boolean mine = owner >= 0 && arms.get(owner).equals(be.getBlockPos());

                // Remember the work point for the look target, LOCAL.
                float[] lw = be.toLocal(work, new float[3], 0);
                st.workX = lw[0];
                st.workY = lw[1];
                st.workZ = lw[2];

                if (mine) {
                    // The start tick is part of the key, so the same step and beat run again later
                    // still rebuild the script.
                    key = "beat:" + auto.step() + ":" + auto.beat() + ":" + auto.startTick();
                    if (!key.equals(st.key)) {
                        // Continue from the previous beat's end when it directly
                        // precedes this one and is of the same kind.
                        boolean flow = st.lastBeat != null
                                && auto.beat() > 0
                                && st.lastBeatEnd >= auto.startTick() - 3
                                && st.lastBeat.kind == kindOf(auto.type());
                        want = beatScript(be, auto, level, flow ? st.lastBeat : null);
                        st.lastBeat = want;
                    }
                    st.beat = true;
                    // This is updated every tick while owning, not only on change, so the beat gap
                    // measures from the real end of the beat.
                    st.lastBeatEnd = auto.startTick() + auto.durationTicks();
                    t0 = auto.startTick();
                } else if (assists(auto.type())) {
                    // Hold a point offset from the work point back toward this arm.
                    key = "hold:" + auto.step() + ":" + auto.beat() + ":" + auto.startTick();
                    if (!key.equals(st.key)) {
                        float d = (float) Math.sqrt(lw[0] * lw[0] + lw[2] * lw[2]);
                        // The arm backs off by 2.8 px along the horizontal line toward itself.
                        // When the work point is within 0.1 px of the axis the direction is
                        // undefined, so it defaults to +Z.
                        float ox = d > 0.1f ? -lw[0] / d * 2.8f : 0f;
                        float oz = d > 0.1f ? -lw[2] / d * 2.8f : 2.8f;
                        want = ArmRig.build(15, 0,
                                new float[] {lw[0] + ox, lw[1], lw[2] + oz}, null,
                                auto.durationTicks(), auto.startTick());
                    }
                    t0 = auto.startTick();
                } else {
                    key = "watch";
                    if (!key.equals(st.key)) want = READY;
                    // Kind-2 scripts are evaluated against the look target, so a zero start time
                    // leaves nothing that depends on elapsed time.
                    t0 = 0;
                }
            } else if (st.lastBeat != null
                    && now - st.lastBeatEnd < 8.0
                    && now >= st.lastBeatEnd
                    && autoOn(be, level)) {
                // Short gap between beats: keep the last beat's script instead
                // of dropping back to ready. Time-boxed and gated on auto.
                key = "beatgap:" + st.lastBeatEnd;
                if (!key.equals(st.key)) want = st.lastBeat;
                // This backdates the start so the held script is evaluated at its end, matching
                // where the beat finished.
                t0 = st.lastBeatEnd - st.lastBeat.duration;
            } else {
                // Clearing the work point sends the look target back to players or home.
                st.workX = Float.NaN;
                long wake = be.wakeTick();
                // The 26-tick window matches the length of the UNFOLD and FOLD scripts.
                boolean anim = now - wake < 26.0 && now >= wake;
                if (be.awake()) {
                    key = anim ? "unfold:" + wake : "ready";
                    want = anim ? UNFOLD : READY;
                    t0 = anim ? wake : 0;
                } else {
                    key = anim ? "fold:" + wake : "stowed";
                    want = anim ? FOLD : STOWED;
                    t0 = anim ? wake : 0;
                }
            }
        }

        if (!key.equals(st.key)) {
            // A key change with no script, such as a repeated task whose key still matched, falls
            // back to READY rather than null.
            if (want == null) want = READY;
            // Longer blend when leaving a lowered pose for a work script.
            boolean wasIn = st.cur.lift < -4f;
            st.from.set(st.cur);
            st.blendStart = now;
            st.blendLen   = wasIn && want.kind > 3 ? 12f : 5f;
            st.key = key;
            st.script = want;
        }
        // A state that never changed key has no script yet; this guarantees pose() never evaluates
        // null.
        if (st.script == null) st.script = STOWED;
        st.t0 = t0;
    }

    /**
     * Evaluate the arm's current pose, advancing the state machine.
     */
    public static ArmRig.Pose pose(WorkshopArmBlockEntity be, float partialTick) {
        Level level = be.getLevel();
        State st = state(be);
        // With no level, the last computed pose is returned unchanged and the state is not
        // advanced.
        if (level == null) return st.cur;
        double now = level.getGameTime() + (double) partialTick;
        select(be, st, level, now);

        look(be, st, level, now);
        float t = (float) (now - st.t0);
        if (st.script.kind == 2) {
            // The ready pose follows the look target.
            st.script.eval(t, st.lookX, st.lookY, st.lookZ, st.target, be.envelope());
        } else {
            st.script.eval(t, Float.NaN, 0, 0, st.target, be.envelope());
        }

        if (!st.init) {
            st.init = true;
            st.cur.set(st.target);
            st.blendStart = -1000.0;
        }
        // A smooth-step factor from 0 to 1 over blendLen ticks. For example, 2.5 ticks into a
        // 5-tick blend gives k = 0.5.
        float k = st.blendLen <= 0 ? 1f : (float) ((now - st.blendStart) / st.blendLen);
        if (k < 1f) st.cur.blend(st.from, st.target, ArmRig.smoother(k));
        else st.cur.set(st.target);

        st.lastTime = now;
        return st.cur;
    }

    /** Whether the host bench is crafting automatically. */
    private static boolean autoOn(WorkshopArmBlockEntity be, Level level) {
        BenchHost h = be.hostPos() == null ? null : BenchHost.at(level, be.hostPos());
        return h != null && h.craft() != null && h.craft().auto();
    }

    // ─── The hand-off ────────────────────────────────────────────────

    /**
     * The world point where the piece of the current place/insert beat is
     * carried, or {@code null} when no arm is carrying it right now.
     */
    public static Vec3 carrier(BlockPos bench, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        Level level = mc.level;
        if (level == null || bench == null) return null;
        BenchCrafting.AutoStep auto = BenchCrafting.autoStep(level, bench);
        if (auto == null || auto.path().isEmpty()) return null;
        if (auto.type() != StepType.PLACE && auto.type() != StepType.INSERT) return null;

        List<BlockPos> arms = BenchArms.arms(level, bench);
        int owner = BenchArms.nearest(arms, workPoint(auto));
        if (owner < 0 || !(level.getBlockEntity(arms.get(owner)) instanceof WorkshopArmBlockEntity be)) return null;

        ArmRig.Pose p = pose(be, partialTick);
        State st = state(be);
        if (!st.beat || st.script == null) return null;

        float[] fit = fit(level, bench, auto);

        // While gripping, the piece hangs fit[0] pixels below the tool tip.
        if (p.carry) return be.toWorld(p.tipX, p.tipY - fit[0], p.tipZ);

        // Not carrying: nothing before the grip fires, afterwards the end of the path.
        double t = level.getGameTime() + (double) partialTick - st.t0;
        // When no grip event exists (grip stays -1), the piece always shows at the path end with
        // the place lift.
        float grip = -1f;
        int n = st.script.events(EV_T, EV_K, EV_P);
        // Event kind 2 is treated as the grip; only the first one found counts.
        for (int i = 0; i < n; i++) if (EV_K[i] == 2) { grip = EV_T[i]; break; }
        List<Vec3> path = auto.path();
        return (grip >= 0 && t < grip)
                ? null
                : path.get(path.size() - 1).add(0, fit[1] / 16.0, 0);
    }

    /** Where the arm works: the path's end for place/insert, its start otherwise. */
    static Vec3 workPoint(BenchCrafting.AutoStep auto) {
        List<Vec3> p = auto.path();
        // Assumes a non-empty path; both callers check path().isEmpty() first.
        return auto.type() != StepType.PLACE && auto.type() != StepType.INSERT ? p.get(0) : p.get(p.size() - 1);
    }

    private static boolean assists(StepType t) {
        return t == StepType.HAMMER || t == StepType.SCREW
                || t == StepType.WELD || t == StepType.SOLDER
                || t == StepType.WIRE || t == StepType.INSERT;
    }

    static int kindOf(StepType t) {
        // An exhaustive switch with no default, so adding a StepType without a case here fails to
        // compile.
        return switch (t) {
            case PLACE  -> 4;
            case INSERT -> 12;
            case HAMMER -> 5;
            case SCREW  -> 8;
            case WELD   -> 7;
            case SOLDER -> 6;
            case WIRE   -> 9;
            case WRAP   -> 10;
            case POUR   -> 11;
        };
    }

    /**
     * Build a beat script from the autonomous tool path, in ARM-LOCAL pixels.
     */
    static ArmRig.Script beatScript(WorkshopArmBlockEntity be, BenchCrafting.AutoStep auto, Level level, ArmRig.Script prev) {
        List<Vec3> bw = auto.path();
        int n = bw.size();
        int kind = kindOf(auto.type());
        // Convert the path to LOCAL once.
        float[] all = new float[n * 3];
        for (int i = 0; i < n; i++) be.toLocal(bw.get(i), all, i * 3);
        float[] pts = all;
        float[] src = null;
        int extra = 0;
        switch (kind) {
            case 4, 12 -> {
                float[] fit = fit(level, be.hostPos(), auto);
                // Pick up at the path's start, set down at its end.
                src = new float[] {
                        all[0],
                        all[1] - fit[2] + fit[0],
                        all[2]};
                pts = new float[] {
                        all[n * 3 - 3],
                        all[n * 3 - 2] + fit[1] + fit[0],
                        all[n * 3 - 1]};
                // A single-point path has no separate source, so only the set-down point is kept.
                if (n < 2) src = null;
            }
            case 10 -> {
                // Wrap around the path's center; extra carries the mean radius.
                float cx = 0, cy = 0, cz = 0;
                for (int i = 0; i < n; i++) { cx += all[i*3]; cy += all[i*3+1]; cz += all[i*3+2]; }
                cx /= n; cy /= n; cz /= n;
                float r = 0;
                for (int i = 0; i < n; i++)
                    r += (float) Math.hypot(all[i*3] - cx, all[i*3+2] - cz);
                // The mean horizontal radius is stored in tenths; for example, a radius of 1.25 px
                // becomes 13.
                extra = Math.round((r / n) * 10f);
                pts = new float[] {cx, cy, cz};
            }
            case 11 -> {
                // Pour from the rest point, if any.
                src = auto.rest() == null ? null : be.toLocal(auto.rest(), new float[3], 0);
            }
            default -> {}
        }
        // Keep the held tool only if this beat uses the same one; flag 2 marks
        // that more beats follow.
        int flags = (prev != null && prev.endTool() == ArmRig.toolFor(kind, extra) ? 1 : 0)
                | (auto.beat() < auto.beatsTotal() - 1 ? 2 : 0);
        return ArmRig.build(kind, extra, pts, src, auto.durationTicks(),
                auto.startTick() ^ be.getBlockPos().asLong(), flags, prev == null ? null : prev.end);
    }

    // ─── Look target ─────────────────────────────────────────────────

    /**
     * Eases the look target toward the work point, else the nearest
     * non-spectator player in range, else back home.
     */
    private static void look(WorkshopArmBlockEntity be, State st, Level level, double now) {
        float tx = Float.NaN;
        float ty = 0, tz = 0;
        if (!Float.isNaN(st.workX)) {
            tx = st.workX; ty = st.workY; tz = st.workZ;
        } else {
            // Nearest non-spectator player within range.
            Vec3 o = be.origin();
            // 64 is a squared distance, so only players within 8 blocks count.
            Player best = null; double bd = 64.0;
            for (Player p : level.players()) {
                double d = p.distanceToSqr(o);
                if (!p.isSpectator() && d < bd) { bd = d; best = p; }
            }
            if (best != null) {
                float[] l = be.toLocal(best.getEyePosition(), new float[3], 0);
                tx = l[0]; ty = l[1]; tz = l[2];
            }
        }
        // Elapsed time since the last evaluation, clamped.
        double dt = st.lastTime < 0 ? 100.0 : Math.max(0, Math.min(10, now - st.lastTime));
        if (Float.isNaN(tx)) {
            // No target: ease back home.
            if (!Float.isNaN(st.lookX)) {
                // This is framerate-independent exponential easing: the time constant is 10 ticks
                // going home and 7 ticks going toward a target.
                float a = (float) (1.0 - Math.exp(-dt / 10.0));
                st.lookX += (0f - st.lookX) * a;
                st.lookY += (ArmRig.READY[1] - st.lookY) * a;
                st.lookZ += (-30f - st.lookZ) * a;
            }
            return;
        }
        // The first target starts easing from the home look point rather than from NaN.
        if (Float.isNaN(st.lookX)) { st.lookX = 0; st.lookY = ArmRig.READY[1]; st.lookZ = -30f; }
        float a = (float) (1.0 - Math.exp(-dt / 7.0));
        st.lookX += (tx - st.lookX) * a;
        st.lookY += (ty - st.lookY) * a;
        st.lookZ += (tz - st.lookZ) * a;
    }
}
