package com.melmelix.asgardforge;

import com.melmelix.forge.recipes.ForgeRecipe;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps a forge recipe's stages onto the fixed native tick ranges of the
 * forging cinematic.
 *
 * <h2>Segments</h2>
 * Native ranges - FORGE 0-590, ENCHANT 590-860, ANVIL 860-985, MJ_ANVIL
 * 590-985, FINALE 985-1007, HANDOFF 1007-1060 and DUNK 2000-2150. A segment's
 * loop ranges stretch to fill the stage's duration while its fixed ticks play
 * one to one; a stage never runs shorter than {@link #minTicks}.
 */
public final class ForgePlan {
    /** Native ticks of the dunk segment: start, dip, cool, lift and end. */
    public static final int DUNK = 2000, DUNK_AT = 2030, DUNK_COOL = 2034, DUNK_LIFT = 2134, DUNK_END = 2150;

    /** Upper bound for a stage's requested ticks. */
    public static final int MAX_TICKS = 6000;

    private ForgePlan() {}

    /** The kind of cinematic segment. */
    public enum Kind { FORGE, ENCHANT, ANVIL, MJ_ANVIL, FINALE, DUNK, HANDOFF }

    /**
     * One planned segment: the native range [a, b), its loop ranges as
     * start/end pairs, and the duration it is played for. When
     * {@code duration > fixed()} the loops stretch to fill it.
     */
    public record Seg(Kind kind, int stage, int a, int b, int[] loops, int duration) {
        /** The ticks of the native range outside the loops. */
        int fixed() { return fixedOf(a, b, loops); }

        /** The native engine tick at this segment's local tick {@code local}.
         * Fixed ticks play one to one; the variable part of the duration is
         * shared among the loops in proportion to their native length, the
         * last loop taking the remainder. With duration == b - a the mapping
         * is the identity. */
        public int nativeAt(int local) {
            // The fixed ticks play one to one; the loops share the rest of the duration.
            int fixed = fixed(), raw = 0;
            for (int i = 0; i < loops.length; i += 2) raw += loops[i + 1] - loops[i];
            int plays = loops.length / 2;
            // Each loop gets at least one tick even when the duration is below the fixed part.
            int variable = Math.max(plays, duration - fixed);
            int pos = a, local2 = local, given = 0;
            for (int i = 0; i < loops.length; i += 2) {
                int la = loops[i], lb = loops[i + 1];
                if (local2 < la - pos) return pos + local2;   // the wait before this loop
                local2 -= la - pos;
                int rawLen = lb - la;
                // The last loop takes whatever rounding left, so the local ticks add up to the
                // duration.
                int nPlays = i + 2 >= loops.length
                        ? variable - given                          // the last loop takes the remainder
                        : Math.max(1, Math.round((float) variable * rawLen / Math.max(1, raw)));
                nPlays = Math.max(1, nPlays);
                given += nPlays;
                // The long product keeps local2 * rawLen from overflowing on long durations. The
                // result stays inside [la, lb).
                if (local2 < nPlays) return la + (int) ((long) local2 * rawLen / nPlays);
                local2 -= nPlays;
                pos = lb;
            }
            // Once the end is reached the mapping stops at b, however far local runs.
            return Math.min(b, pos + local2);               // the end's wait
        }
    }

    /** The fixed (non-loop) ticks of a segment spanning [start, end). */
    private static int fixedOf(int start, int end, int[] loops) {
        int fixed = end - start;
        // Loops are start/end pairs, so the array length must be even.
        for (int i = 0; i < loops.length; i += 2) fixed -= loops[i + 1] - loops[i];
        return fixed;
    }

    // Native loop ranges of each segment, as start/end pairs.
    private static final int[] FORGE_LOOPS  = { 76, 330, 392, 560 };
    private static final int[] ENCHANT_LOOPS = { 645, 845 };
    private static final int[] ANVIL_LOOPS   = { 896, 985 };
    private static final int[] MJ_LOOPS     = { 645, 905 };
    /**
     * The dunk's loop starts four ticks after the dip.
     */
    private static final int[] DUNK_LOOPS   = { DUNK_AT + 4, DUNK_LIFT };

    private static final int[] NONE = {};

    /** Maps a recipe station to the segment kind played for it. */
    private static Kind kindOf(ForgeRecipe.Station s, boolean mjolnir) {
        return switch (s) {
            case FURNACE -> Kind.FORGE;
            case COOLING_BATH -> Kind.FORGE;
            case ENCHANTING -> Kind.ENCHANT;
            case ANVIL -> mjolnir ? Kind.MJ_ANVIL : Kind.ANVIL;
        };
    }

    /** The segment for a {@link Kind} at stage {@code stage} (-1 for the
     * appended ending) with the given duration. FINALE, DUNK and HANDOFF
     * have fixed durations. */
    private static Seg seg(Kind k, int stage, int duration) {
        return switch (k) {
            case FORGE   -> new Seg(k, stage, 0, 590, FORGE_LOOPS, duration);
            case ENCHANT -> new Seg(k, stage, 590, 860, ENCHANT_LOOPS, duration);
            case ANVIL   -> new Seg(k, stage, 860, 985, ANVIL_LOOPS, duration);
            case MJ_ANVIL-> new Seg(k, stage, 590, 985, MJ_LOOPS, duration);
            // FINALE, DUNK and HANDOFF ignore the given duration and play at their native length.
            case FINALE  -> new Seg(k, stage, 985, 1007, NONE, 22);
            case DUNK    -> new Seg(k, stage, DUNK, DUNK_END, DUNK_LOOPS, 150);
            case HANDOFF -> new Seg(k, stage, 1007, 1060, NONE, 53);
        };
    }

    /** The shortest a station's segment can be: its fixed ticks plus ten
     * ticks per loop (at least one). */
    public static int minTicks(ForgeRecipe.Station station, boolean mjolnir) {
        Seg s = seg(kindOf(station, mjolnir), 0, 0);
        // Example: FORGE has 590 - 422 = 168 fixed ticks and two loops, so its minimum is 188.
        return s.fixed() + 10 * Math.max(1, s.loops().length / 2);
    }

    public static List<Seg> build(List<ForgeRecipe.Stage> stages, ForgeRecipe.Station output,
                                   boolean mjolnir, int crafts) {
        List<Seg> plan = new ArrayList<>();
        ForgeRecipe.Station prev = null;
        for (int i = 0; i < stages.size(); i++) {
            ForgeRecipe.Stage st = stages.get(i);
            Kind kind = kindOf(st.station(), mjolnir);
            // The stage's ticks are clamped between its minimum and MAX_TICKS;
            // the part above the fixed ticks is multiplied by the craft count.
            int total = Math.max(minTicks(st.station(), mjolnir),
                    Math.min(MAX_TICKS, st.ticks()));
            Seg base = seg(kind, i, 0);
            // Only the loop part grows with the craft count. A count of zero or less counts as
            // one.
            long dur = base.fixed() + (long) (total - base.fixed()) * Math.max(1, crafts);
            // The duration is capped at 536870911 (2^29 - 1), which keeps it within int.
            plan.add(seg(kind, i, (int) Math.min(536870911L, dur)));
            // A cooling-bath stage counts as a furnace stage.
            prev = st.station() == ForgeRecipe.Station.COOLING_BATH ? ForgeRecipe.Station.FURNACE : st.station();
        }
        // Ending: a cooling-bath output ends in the dunk; otherwise the output
        // station is appended unless the last stage already played it, then
        // the finale. The handoff always comes last.
        ForgeRecipe.Station finish = output != null ? output : ForgeRecipe.Station.ANVIL;
        if (finish == ForgeRecipe.Station.COOLING_BATH) {
            plan.add(seg(Kind.DUNK, -1, 0));
        } else {
            // prev is null when there are no stages, so the output station is always appended
            // then.
            if (prev != finish) plan.add(seg(kindOf(finish, mjolnir), -1,
                    defaultTicks(finish, mjolnir)));
            plan.add(seg(Kind.FINALE, -1, 0));
        }
        plan.add(seg(Kind.HANDOFF, -1, 0));
        return plan;
    }

    /** The default duration of a station: the length of its native range. */
    public static int defaultTicks(ForgeRecipe.Station station, boolean mjolnir) {
        Seg s = seg(kindOf(station, mjolnir), 0, 0);
        return s.b() - s.a();
    }

    /** The planned segment index and local tick for a native engine tick.
     * Only segments played at their native length match; otherwise the last
     * segment at local tick 0 is returned. */
    public static int[] seek(List<ForgePlan.Seg> plan, int nativeT) {
        for (int i = 0; i < plan.size(); i++) {
            ForgePlan.Seg s = plan.get(i);
            // A stretched or shrunk segment never matches, because its local ticks do not map one
            // to one.
            if (nativeT >= s.a() && nativeT < s.b() && s.duration() == s.b() - s.a()) {
                return new int[] { i, nativeT - s.a() };
            }
        }
        // An empty plan gives index 0, which the caller must not look up.
        return new int[] { Math.max(0, plan.size() - 1), 0 };
    }
}
