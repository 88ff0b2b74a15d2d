package com.melmelix.serum.anim.client;

import com.melmelix.client.anim.Ease;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A keyframed clip of per-part rotations and offsets, built in code with a
 * {@link Builder} and sampled every frame.
 */
public final class Clip {

    /** The animated parts. */
    public enum Part {
        HEAD, BODY, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG, ROOT,
        FP,
        FP_OTHER;

        static final Part[] VALUES = values();

        /** The opposite side's part; parts without a side map to themselves. */
        Part mirror() {
            switch (this) {
                case RIGHT_ARM:
                    return LEFT_ARM;
                case LEFT_ARM:
                    return RIGHT_ARM;
                case RIGHT_LEG:
                    return LEFT_LEG;
                case LEFT_LEG:
                    return RIGHT_LEG;
                default:
                    return this;
            }
        }
    }

    /** One keyframe: rotation {@code (rx, ry, rz)} and offset {@code (ox, oy, oz)} at
     *  {@code time}, reached from the previous key with {@code ease}. */
    public record Key(float time, float rx, float ry, float rz, float ox, float oy, float oz, Ease ease) {}

    /** Authored length. */
    public final float length;
    /** Loop by modulo? Otherwise the clip holds its final pose. */
    public final boolean loop;
    /** Blend-in duration. */
    public final float in;
    /** Blend-out duration. */
    public final float out;
    /** Hold window: a play longer than the clip stretches the span from
     *  {@code holdFrom} to {@code holdTo}. Off unless {@code holdTo > holdFrom}. */
    public final float holdFrom;
    public final float holdTo;
    /** Pivot distance in blocks. */
    public final float pivot;
    /** A play shorter than the clip runs from here to the end at natural pace.
     *  {@code mark < 0} off. */
    public final float mark;
    /** Whether the clip is sided; cleared by {@link Builder#unsided()}. */
    public final boolean sided;

    /**
     * Every array here is non-empty and sorted by time, because build only creates a channel for a
     * part that p added a key to.
     */
    private final Map<Part, Key[]> channels;

    private Clip(float length, boolean loop, float in, float out, float holdFrom, float holdTo,
                 float pivot, float mark, boolean sided, Map<Part, Key[]> channels) {
        this.length = length;
        this.loop = loop;
        this.in = in;
        this.out = out;
        this.holdFrom = holdFrom;
        this.holdTo = holdTo;
        this.pivot = pivot;
        this.mark = mark;
        this.sided = sided;
        this.channels = channels;
    }

    public boolean has(Part part) {
        return channels.containsKey(part);
    }

    /**
     * Samples one channel at {@code t}, writing
     * {@code {rx, ry, rz, ox, oy, oz}} into {@code out}: wrapped when
     * {@link #loop}, otherwise clamped to the clip, eased between the
     * surrounding keys.
     *
     * @return whether this part has a channel
     */
    public boolean sample(Part part, float t, float[] out) {
        Key[] keys = channels.get(part);
        if (keys == null) {
            return false;
        }
        // The double modulo keeps negative t inside the clip: with length 20, t -5 gives 15. A
        // zero length skips the wrap and clamps to 0.
        float u = loop && length > 0.0F
                ? ((t % length) + length) % length
                : Math.max(0.0F, Math.min(t, length));
        Key a = keys[0];
        Key b = keys[0];
        // At or before the first key, a and b are both the first key. Past the last key, both stay
        // on the last.
        if (u > a.time) {
            b = keys[keys.length - 1];
            a = b;
            for (int i = 1; i < keys.length; i++) {
                // The >= means a u exactly on a key makes that key b, with k at the eased end.
                if (keys[i].time >= u) {
                    a = keys[i - 1];
                    b = keys[i];
                    break;
                }
            }
        }
        float span = b.time - a.time;
        // A single key, or two keys at the same time, gives a zero span. Then k is 1 and b's pose
        // is used, which avoids dividing by zero.
        float k = span <= 0.0F ? 1.0F : b.ease.apply((u - a.time) / span);
        out[0] = a.rx + (b.rx - a.rx) * k;
        out[1] = a.ry + (b.ry - a.ry) * k;
        out[2] = a.rz + (b.rz - a.rz) * k;
        out[3] = a.ox + (b.ox - a.ox) * k;
        out[4] = a.oy + (b.oy - a.oy) * k;
        out[5] = a.oz + (b.oz - a.oz) * k;
        return true;
    }

    /** Play duration for a requested tick count: the authored length when none is
     *  given, the full count for held clips that it covers, no shorter than the
     *  post-mark part for marked clips, else clamped between half and double
     *  the length. */
    public float duration(int ticks) {
        // Zero or negative ticks, including the special values, play the authored length.
        if (ticks <= 0) {
            return length;
        }
        // Example: length 20 with a hold, ticks 50 returns 50.
        if (holdTo > holdFrom && ticks >= length) {
            return ticks;
        }
        if (mark >= 0.0F && ticks < length) {
            // Example: length 20, mark 12, ticks 5 gives max(9, 5) = 9.
            return Math.max(length - mark + 1.0F, ticks);
        }
        // Example: length 20, ticks 50 gives 40 and ticks 5 gives 10.
        return Math.max(length * 0.5F, Math.min(length * 2.0F, ticks));
    }

    /**
     * Maps elapsed play time to clip time for a play of {@code duration}.
     * Looping clips pass through; held clips spend the extra time in the hold
     * window; marked clips squeeze the part before {@code mark} and play the
     * rest at natural pace; anything else scales uniformly.
     */
    public float time(float elapsed, float duration) {
        if (loop) {
            return elapsed;
        }
        // Unstretched play: natural time.
        if (Math.abs(duration - length) < 0.001F) {
            return Math.min(elapsed, length);
        }
        if (holdTo > holdFrom && duration > length) {
            float tail = duration - length;        // extra time beyond the clip
            float frozen = holdTo - holdFrom;      // the hold window in clip time
            if (elapsed <= holdFrom) {
                return elapsed;                    // natural pace up to the hold
            }
            if (elapsed < holdFrom + frozen + tail) {
                // Example: length 20, hold 8 to 12, duration 30 gives tail 10 and frozen 4.
                // Elapsed 8 to 22 covers clip 8 to 12, elapsed 15 gives 10, and elapsed 30 ends at
                // 20.
                return holdFrom + (elapsed - holdFrom) / (frozen + tail) * frozen;
            }
            return Math.min(length, elapsed - tail);
        }
        if (mark >= 0.0F && duration < length) {
            // Example: length 20, mark 12, duration 14 gives pre 6. Elapsed 0 to 6 covers clip 0
            // to 12, and 6 to 14 covers 12 to 20.
            float pre = duration - (length - mark);   // time left for the part before the mark
            if (pre <= 0.0F) {
                return Math.min(length, mark + elapsed); // too short: post-mark part only
            }
            return elapsed < pre
                    ? elapsed * mark / pre                           // squeezed pre-mark part
                    : Math.min(length, mark + (elapsed - pre));      // post-mark at pace
        }
        // Example: length 20 over duration 40 plays at half speed.
        return Math.min(length, elapsed * length / duration);
    }

    /** Blend weight at {@code elapsed} of {@code duration}: smooth fade-in over
     *  {@link #in}, smooth fade-out over the last {@link #out}; 1 where neither applies. */
    public float envelope(float elapsed, float duration) {
        // A non-positive in or out turns that fade off. Both weights clamp to 0 to 1, so an
        // elapsed past duration gives weight 0.
        float wIn = in <= 0.0F ? 1.0F : Math.min(1.0F, Math.max(0.0F, elapsed / in));
        float wOut = out <= 0.0F ? 1.0F : Math.min(1.0F, Math.max(0.0F, (duration - elapsed) / out));
        return smooth(wIn) * smooth(wOut);
    }

    static float smooth(float t) {
        // This is smoothstep: 0 and 1 map to themselves with zero slope, and 0.5 stays 0.5.
        return t * t * (3.0F - 2.0F * t);
    }

    /** This clip for the opposite side (see {@link Part#mirror()}): every channel
     *  moves to its twin part, with ry, rz and ox negated. All other settings
     *  carry over. */
    public Clip mirrored() {
        Map<Part, Key[]> flipped = new EnumMap<>(Part.class);
        channels.forEach((part, keys) -> {
            Key[] twin = new Key[keys.length];
            for (int i = 0; i < keys.length; i++) {
                Key k = keys[i];
                // Times and easing carry over unchanged, so the mirror stays in step with the
                // original.
                twin[i] = new Key(k.time, k.rx, -k.ry, -k.rz, -k.ox, k.oy, k.oz, k.ease);
            }
            // Unsided parts map to themselves, so their keys are flipped in place.
            flipped.put(part.mirror(), twin);
        });
        // sided carries over as well, so a mirrored clip still reports itself as sided.
        return new Clip(length, loop, in, out, holdFrom, holdTo, pivot, mark, sided, flipped);
    }

    public static Builder of(float length) {
        return new Builder(length);
    }

    public static final class Builder {
        private final float length;
        private boolean loop;
        private float in = 4.0F;
        private float out = 5.0F;
        /**
         * A value of -1 leaves the hold and mark off until they are set.
         */
        private float holdFrom = -1.0F;
        private float holdTo = -1.0F;
        private float pivot = 0.9F;
        private float mark = -1.0F;
        private boolean sided = true;
        private float cursor;
        private Ease ease = Ease.IN_OUT;
        private final Map<Part, List<Key>> channels = new EnumMap<>(Part.class);

        private Builder(float length) {
            this.length = length;
        }

        public Builder loop() { this.loop = true; return this; }
        public Builder blend(float in, float out) { this.in = in; this.out = out; return this; }
        public Builder hold(float from, float to) { this.holdFrom = from; this.holdTo = to; return this; }
        public Builder pivot(float blocks) { this.pivot = blocks; return this; }
        public Builder mark(float time) { this.mark = time; return this; }
        public Builder unsided() { this.sided = false; return this; }

        /** Move the cursor with the default easing: subsequent keys land here. */
        public Builder at(float time) { return at(time, Ease.IN_OUT); }

        /** Move the cursor and set the easing for the keys added after it. */
        public Builder at(float time, Ease ease) {
            this.cursor = time;
            this.ease = ease;
            return this;
        }

        public Builder p(Part part, float rx, float ry, float rz) {
            return p(part, rx, ry, rz, 0.0F, 0.0F, 0.0F);
        }

        public Builder p(Part part, float rx, float ry, float rz, float ox, float oy, float oz) {
            // Each key takes the cursor time and easing in effect when it is added.
            channels.computeIfAbsent(part, p -> new ArrayList<>())
                    .add(new Key(cursor, rx, ry, rz, ox, oy, oz, ease));
            return this;
        }

        public Clip build() {
            Map<Part, Key[]> built = new EnumMap<>(Part.class);
            channels.forEach((part, keys) -> {
                // at() can move the cursor backwards, but sample needs ascending times. The sort
                // is stable, so keys at the same time keep their insertion order.
                keys.sort((a, b) -> Float.compare(a.time, b.time));
                built.put(part, keys.toArray(new Key[0]));
            });
            return new Clip(length, loop, in, out, holdFrom, holdTo, pivot, mark, sided, built);
        }
    }
}
