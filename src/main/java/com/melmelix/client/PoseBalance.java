package com.melmelix.client;

import com.melmelix.mixin.client.PoseStackAccessor;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Deque;

/**
 * Keeps pose stack push/pops balanced around effect rendering: the depth is recorded on
 * entry and anything left pushed is rolled back on exit.
 *
 * The accessor capture is best-effort: if the stack cannot be read, depth() returns -1
 * and restore() leaves the stack untouched.
 */
public final class PoseBalance {

    /**
     * Static helpers only.
     */
    private PoseBalance() {}

    /** Current number of saved poses, or -1 if it cannot be read. */
    public static int depth(PoseStack stack) {
        try {
            // The accessor exposes the pose stack's internal deque; a failed cast or missing mixin
            // is caught and reported as -1.
            return ((PoseStackAccessor) stack).melmelix$stack().size();
        } catch (RuntimeException | LinkageError e) {
            return -1;
        }
    }

    /** Pop back down to {@code depth}; depths below 1 are ignored. */
    public static void restore(PoseStack stack, int depth) {
        // The base pose must stay, so a depth of 0 or below, including the -1 failure marker,
        // never pops anything.
        if (depth < 1) {
            return;
        }
        try {
            Deque<PoseStack.Pose> poses = ((PoseStackAccessor) stack).melmelix$stack();
            while (poses.size() > depth) {
                // Removes the newest entries so the stack returns to exactly the recorded depth.
                poses.removeLast();
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    // Active render frames, LIFO, for the depth guards below.
    private static final int MAX = 64;
    private static final PoseStack[] STACKS = new PoseStack[MAX];
    private static final int[] DEPTHS = new int[MAX];
    private static int top = 0;

    /** Begin an effect render: remember the depth this pose stack started at. */
    public static void enter(PoseStack stack) {
        // On overflow the frame record wraps back to slot 0, overwriting older frames instead of
        // growing.
        if (top >= MAX) {
            top = 0;
        }
        STACKS[top] = stack;
        DEPTHS[top] = depth(stack);
        // Frames are recorded in order, so exit can scan backwards for the most recent one.
        top++;
    }

    /** End an effect render: roll the stack back. Also drops any inner frames left open. */
    public static void exit(PoseStack stack) {
        // Searches newest first, so nested frames on the same stack match their own entry.
        for (int i = top - 1; i >= 0; i--) {
            if (STACKS[i] == stack) {
                restore(stack, DEPTHS[i]);
                for (int j = i; j < top; j++) {
                    STACKS[j] = null;
                }
                // Inner frames that were never exited are discarded along with this one.
                top = i;
                return;
            }
        }
    }

    /**
     * A counter rather than a flag, so nested quietly calls keep quiet() true until the outermost
     * returns.
     */
    private static int quiet;

    /** True while a {@link #quietly(Runnable)} draw is running. */
    public static boolean quiet() {
        return quiet > 0;
    }

    /** Run {@code draw} with the quiet flag raised, lowering it again afterwards. */
    public static void quietly(Runnable draw) {
        // The finally block lowers the counter even if the draw throws.
        quiet++;
        try {
            draw.run();
        } finally {
            quiet--;
        }
    }
}
