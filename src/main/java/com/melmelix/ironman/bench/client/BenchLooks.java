package com.melmelix.ironman.bench.client;

import com.melmelix.ironman.bench.BenchClear;
import com.melmelix.ironman.bench.BenchHost;
import com.melmelix.ironman.bench.BenchSet;
import com.melmelix.ironman.bench.BenchStep;
import com.melmelix.ironman.bench.CraftSession;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Registry of bench looks, piece drawers, piece overrides and measured piece sizes,
 * all keyed by look id (and piece name as `look#name`).
 */
public final class BenchLooks {

    /** Piece kinds handed to looks in {@link LookCtx#kind}. */
    public static final int WAITING = 1;
    public static final int CARRIED = 2;
    public static final int LAID = 3;
    public static final int GHOST = 4;

    private BenchLooks() {
    }

    @FunctionalInterface
    public interface BenchLook {
        /** Draws the bench in bench-local space using the given context. */
        void draw(LookCtx ctx);
    }

    public static final class LookCtx {
        public BenchHost host;
        public CraftSession session;
        public BenchSet set;
        public PoseStack pose;
        public MultiBufferSource buffers;
        public int light;
        public double time;
        public int era;
        /** The step and slot of the piece being drawn, `-1` when none. */
        public int pieceStep = -1, pieceSlot = -1;
        public int kind;
        public float tipX, tipY, tipZ;
        public boolean working;
        float openNow, liftNow;
        BiFunction<Integer, Integer, Float> progress;

        public float open() {
            return openNow;
        }

        public float lift() {
            return liftNow;
        }

        /** How much of a beat has happened; without a progress reader, 1 if the session marks it done, else 0. */
        public float beatProgress(int step, int beat) {
            // With a progress reader it takes precedence over the session's done flag.
            return progress == null ? (session.beatDone(step, beat) ? 1f : 0f)
                    : progress.apply(step, beat);
        }

        /** Draws `body` as a see-through shell at the given alpha. */
        public void shell(float alpha, Consumer<MultiBufferSource> body) {
            BenchGhost.draw(buffers, 0xE6F4FF, alpha, false, body);
        }

        /** The fitted offset and scale for a box, as computed by BenchClear for this kind. */
        public float[] fit(float x0, float y0, float z0, float x1, float y1, float z1) {
            return BenchClear.fit(kind,
                    x0, y0, z0, x1, y1, z1);
        }

        /** Runs `body` with the pose moved and uniformly scaled so the box fits, scaled about its horizontal centre. */
        public void fitted(float[] box, Runnable body) {
            float[] s = fit(box[0], box[1], box[2], box[3], box[4], box[5]);
            // Only x and z are centred; y is not re-centred, so the box scales from its base
            // upward rather than about its middle.
            float cx = (box[0] + box[3]) * .5f, cz = (box[2] + box[5]) * .5f;
            pose.pushPose();
            try {
                // Order matters: move to the fitted offset plus the centre, scale, then undo the
                // centre. For example, a box centred at x=2 with scale 0.5 keeps x=2 where the
                // centre was.
                pose.translate(s[0] + cx, s[1], s[2] + cz);
                pose.scale(s[3], s[3], s[3]);
                pose.translate(-cx, 0, -cz);
                body.run();
            } finally {
                // Popped in finally so an exception in body cannot leave the pose stack
                // unbalanced.
                pose.popPose();
            }
        }

        /**
         * How much of a step is done: 1 for finished or past steps, 0 for future ones,
         * otherwise the averaged progress of its required beats.
         */
        public float stepProgress(int step) {
            if (session.finished() || step < session.step())
                return 1f;
            BenchStep st = set.step(step);
            if (st == null || step > session.step())
                return 0f;
            // The divisor counts the required beats from the mask, at least 1 so that a step with
            // none divides by 1 instead of 0.
            int n = Math.max(1, Long.bitCount(st.requiredMask()));
            float sum = 0f;
            for (int b = 0; b < st.beats(); b++)
                if (!st.optional(b))
                    sum += beatT(step, b);
            // Clamped because beatT values are summed over the required beats and the result could
            // otherwise pass 1.
            return Math.min(1f, sum / n);
        }

        /** One beat's eased progress from its elapsed milliseconds, 0 if it has not started. */
        public float beatT(int step, int beat) {
            float ms = session.beatMillis(step, beat);
            // A negative millisecond value marks a beat that has not started; 380 ms is the full
            // beat, so 190 ms passes 0.5 into smooth.
            return ms < 0f ? 0f : BenchGeo.smooth(ms / 380f);
        }
    }

    /* ---------------------------------------------------------------- overrides */

    /** Replaces the drawing of a piece while it is active. */
    public interface PieceOverride {
        boolean active(LookCtx ctx);

        void draw(LookCtx ctx, float fx, float fy, float fz, float scale, int level);
    }

    private static final Map<String, PieceOverride> OVERRIDES = new ConcurrentHashMap<>();
    /* Keyed by look and piece name: {halfX, halfZ, height}. */
    private static final Map<String, float[]> SIZES = new ConcurrentHashMap<>();

    public static void overridePiece(String lookId, String name, PieceOverride override) {
        OVERRIDES.put(lookId + "#" + name, override);
    }

    static PieceOverride override(String lookId, String name) {
        return lookId == null || name == null ? null : OVERRIDES.get(lookId + "#" + name);
    }

    /** Records a piece's half extents; its height is taken as the smaller of the two. */
    public static void pieceSize(String lookId, String name, float halfX, float halfZ) {
        // Used as a height, the smaller half extent: halfX 0.3 and halfZ 0.2 give a height of 0.2.
        SIZES.put(lookId + "#" + name, new float[] { halfX, halfZ, Math.min(halfX, halfZ) });
    }

    /** Records a piece's half extents and height. */
    public static void pieceBox(String lookId, String name, float halfX, float height, float halfZ) {
        SIZES.put(lookId + "#" + name, new float[] { halfX, halfZ, height });
    }

    /** A piece's recorded size, or `null` if none was recorded. */
    static float[] pieceSize(String lookId, String name) {
        return lookId == null || name == null ? null : SIZES.get(lookId + "#" + name);
    }

    /**
     * The height of a target's top: the recorded size first, then the model piece,
     * otherwise a small height for icons and 0 for the rest.
     */
    public static float pieceTop(String lookId, BenchStep.Target t) {
        if (t == null) return 0f;
        float[] box = pieceSize(lookId, t.piece);
        // The recorded size wins over the model piece; a negative value is read as 0.
        if (box != null) return Math.max(0f, box[2]);
        var m = t.piece == null ? null : BenchModels.piece(lookId, t.piece);
        if (m != null) return Math.max(0f, m.maxY());
        // Reached only when neither a recorded size nor a model piece exists for the name.
        return t.icon.isEmpty() ? 0f : 0.025f;
    }

    /* ---------------------------------------------------------------- registry */

    private static final Map<String, BenchLook> LOOKS = new ConcurrentHashMap<>();
    /** Custom drawers for pieces of a given look. */
    private static final Map<String, PieceDrawer> PIECES = new ConcurrentHashMap<>();
    @FunctionalInterface
    public interface PieceDrawer {
        void draw(LookCtx ctx, float x, float y, float z, float scale, int level);
    }

    public static void registerPiece(String lookId, String name, PieceDrawer drawer) {
        PIECES.put(lookId + "#" + name, drawer);
    }

    static PieceDrawer piece(String look, String name) {
        return look == null || name == null ? null : PIECES.get(look + "#" + name);
    }

    public static void register(String lookId, BenchLook look) {
        LOOKS.put(lookId, look);
    }

    static BenchLook get(String lookId) {
        return lookId == null ? null : LOOKS.get(lookId);
    }
}
