package com.melmelix.quest;

import com.melmelix.story.ChapterProgress;

import net.minecraft.server.level.ServerPlayer;

/**
 * Folds raw quest steps into groups: a group is done when every step in it is done.
 */
public final class StepGroups {

    private StepGroups() {
    }

    /**
     * Groups {@code raw} by {@code ends}, where {@code ends[i]} is the exclusive end of group {@code i}.
     * A later group done counts every earlier one done too.
     */
    public static boolean[] group(boolean[] raw, int[] ends, int n) {
        // Groups past the end of ends stay false unless a later group sets them.
        boolean[] out = new boolean[n];
        int from = 0;
        for (int i = 0; i < n && i < ends.length; i++) {
            // An empty or backward range never counts as done. Steps beyond raw are skipped rather
            // than failing.
            boolean all = ends[i] > from;
            for (int m = from; m < ends[i] && m < raw.length; m++) all &= raw[m];
            out[i] = all;
            from = ends[i];
        }
        // Spreads completion backward. For example, out {F,T,F} becomes {T,T,F}.
        for (int i = n - 2; i >= 0; i--) out[i] |= out[i + 1];
        return out;
    }

    /**
     * Every mark's chapter condition, read through with {@link #group}.
     */
    public static boolean[] cond(ServerPlayer p, String[] marks, int[] ends, int n) {
        boolean[] raw = new boolean[marks.length];
        for (int i = 0; i < marks.length; i++) raw[i] = p != null && ChapterProgress.hasMark(p, marks[i]);
        return group(raw, ends, n);
    }

    /**
     * The number of raw steps covered by the first {@code done} groups.
     */
    public static int marks(int[] ends, int done) {
        // Returns the end of the last done group, capped at the number of groups. For example,
        // with ends {2,5,9} and done 2, the result is 5.
        return done <= 0 ? 0 : ends[Math.min(done, ends.length) - 1];
    }
}
