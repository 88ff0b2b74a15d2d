package com.melmelix.asgard.trial.client;

import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * Shared per-entity motion smoothing for the trial bosses. Each bone contributes {@link #STRIDE}
 * channels (rotation, position, scale) that are read back after the model has posed itself. When
 * the target pose jumps (a key change or a channel leaving its extrapolated path), the difference
 * is carried by a critically-damped offset spring that decays back to zero, so the rendered pose
 * stays continuous. Rotation differences are wrapped to the shortest arc.
 *
 * <p>Each {@link Track} also holds {@link Slot} schedulers that pick randomised gestures, seeded
 * per entity.
 */
final class BossMotion {
    /** Channels per bone: xRot, yRot, zRot, x, y, z (local position), xScale, yScale, zScale. */
    static final int STRIDE = 9;
    /** Largest deviation from the extrapolated target that is not treated as a pose switch:
     * rotation (rad), position and scale channels. */
    static final float JUMP_ROT = 0.15F;
    static final float JUMP_POS = 1.2F;
    static final float JUMP_SCALE = 0.04F;

    /**
     * Keys are held weakly, so a track is dropped once its entity is no longer referenced
     * elsewhere.
     */
    private final Map<Object, Track> tracks = new WeakHashMap<>();
    private final ModelPart[] parts;
    private final int channels;

    BossMotion(ModelPart[] parts) {
        this.parts = parts;
        // Every per-track array is this long; channel i belongs to bone i / STRIDE, field i %
        // STRIDE.
        this.channels = parts.length * STRIDE;
    }

    Track track(Object entity, int seed) {
        // The seed only matters on first sight of an entity; later calls return the existing
        // track.
        return tracks.computeIfAbsent(entity, e -> new Track(channels, seed));
    }

    /** Hermite smoothstep. */
    static float ease(float k) {
        k = Mth.clamp(k, 0F, 1F);
        return k * k * (3F - 2F * k);
    }

    /** 0 outside [0, len], smoothstep on/off with {@code in}-wide ramps. */
    static float bump(float u, float len, float in) {
        if (u <= 0 || u >= len) {
            return 0;
        }
        // Both ramps are in-wide, so when len < 2 * in the peak stays below 1; e.g. len 10, in 3
        // peaks at ease(5/3)=1 only because clamp caps it.
        return ease(u / in) * ease((len - u) / in);
    }

    /** A sine decaying over [0, len] with a short entry ramp; 0 outside that span. */
    static float wobble(float u, float len, float freq) {
        if (u <= 0 || u >= len) {
            return 0;
        }
        float k = 1F - u / len;
        // Envelope (1 - u/len)^2 fades the sine to 0 at len, and ease(u/2) ramps it in over the
        // first 2 units.
        return Mth.sin(u * freq) * k * k * ease(u / 2F);
    }

    /** Exact integrator of a critically-damped linear system toward 0, sharing one exp across
     * the vector. */
    static void decay(float[] x, float[] v, float omega, float dt) {
        // One exp serves every channel because omega and dt are shared.
        float e = (float) Math.exp(-omega * dt);
        for (int i = 0; i < x.length; i++) {
            // j = v + omega*x is the constant of the critically-damped solution x(t) = (x0 + j t)
            // e^(-omega t).
            float j = v[i] + omega * x[i];
            x[i] = (x[i] + j * dt) * e;
            v[i] = (v[i] - omega * j * dt) * e;
        }
    }

    private static float wrap(float d, int ch) {
        // Only the three rotation channels wrap, so 6.2 rad minus 0.1 rad becomes about -0.18, the
        // short way round.
        return ch < 3 ? Mth.wrapDegrees(d * (float) (180D / Math.PI)) * (float) (Math.PI / 180D) : d;
    }

    private static float limit(int ch) {
        // Channels 0-2 are rotation, 3-5 position, 6-8 scale.
        return ch < 3 ? JUMP_ROT : ch < 6 ? JUMP_POS : JUMP_SCALE;
    }

    private void read(float[] into) {
        for (int i = 0; i < parts.length; i++) {
            ModelPart p = parts[i];
            int o = i * STRIDE;
            into[o] = p.xRot;
            into[o + 1] = p.yRot;
            into[o + 2] = p.zRot;
            into[o + 3] = p.x;
            into[o + 4] = p.y;
            into[o + 5] = p.z;
            into[o + 6] = p.xScale;
            into[o + 7] = p.yScale;
            into[o + 8] = p.zScale;
        }
    }

    private void write(float[] from) {
        for (int i = 0; i < parts.length; i++) {
            ModelPart p = parts[i];
            int o = i * STRIDE;
            p.xRot = from[o];
            p.yRot = from[o + 1];
            p.zRot = from[o + 2];
            p.x = from[o + 3];
            p.y = from[o + 4];
            p.z = from[o + 5];
            p.xScale = from[o + 6];
            p.yScale = from[o + 7];
            p.zScale = from[o + 8];
        }
    }

    /**
     * Opens a frame: steps the track's clock and resets the track and its slot schedulers when the
     * time went backwards or jumped by more than 20 ticks.
     *
     * @return the elapsed time capped at 3 ticks (0 when the track was reset)
     */
    float begin(Track tr, float t) {
        // A small 0.001 slack keeps equal times from float noise counting as going backwards.
        boolean fresh = Float.isNaN(tr.lastT) || t < tr.lastT - 0.001F || t - tr.lastT > 20;
        // Capping dt at 3 ticks keeps a stalled frame from flinging the springs.
        float dt = fresh ? 0 : Math.min(t - tr.lastT, 3F);
        tr.fresh = fresh;
        tr.lastT = t;
        if (fresh) {
            tr.primed = false;
            for (Slot slot : tr.slots()) {
                slot.reset(t, tr.rng);
            }
        }
        return dt;
    }

    /**
     * Reads the pose the model just set as the target and writes back target plus the decaying
     * continuity offset. A pose switch (a new {@code key}, or a channel leaving its extrapolated
     * path by more than its limit) moves the jump into the offset spring; the new pose's velocity
     * is measured on the following frame.
     */
    void settle(Track tr, int key, float omega, float dt) {
        float[] tgt = tr.tgt;
        read(tgt);
        // The first frame, and any frame after begin() resets the track, take this branch.
        if (!tr.primed) {
            // First frame: start exactly on the target with no velocity or offset.
            System.arraycopy(tgt, 0, tr.prevTgt, 0, channels);
            System.arraycopy(tgt, 0, tr.out, 0, channels);
            Arrays.fill(tr.off, 0F);
            Arrays.fill(tr.ov, 0F);
            Arrays.fill(tr.tv, 0F);
            tr.primed = true;
            tr.key = key;
            tr.pendingTv = false;
            tr.maxStep = 0F;
            write(tr.out);
            return;
        }
        // Must follow the priming branch so a reset frame with dt 0 still seeds the arrays.
        if (dt <= 0) {
            // No time passed: hold the last output.
            write(tr.out);
            return;
        }
        boolean sw = key != tr.key;
        // The velocity recorded at a switch was zeroed, so it is measured here, one frame late.
        if (tr.pendingTv) {
            // Frame after a switch: measure the new pose's velocity and take it out of the offset
            // spring so the output keeps its velocity.
            for (int i = 0; i < channels; i++) {
                int ch = i % STRIDE;
                float v = wrap(tgt[i] - tr.prevTgt[i], ch) / dt;
                // Subtracting from ov keeps target velocity plus offset velocity equal to what the
                // output had.
                tr.ov[i] -= v;
                tr.tv[i] = v;
            }
            tr.pendingTv = false;
        } else if (!sw) {
            // A channel that leaves its extrapolated path too far counts as a switch.
            for (int i = 0; i < channels; i++) {
                int ch = i % STRIDE;
                // Compared with tgt at prevTgt + tv*dt, so a fast but steady motion is not
                // mistaken for a switch.
                float jump = wrap(tgt[i] - (tr.prevTgt[i] + tr.tv[i] * dt), ch);
                if (Math.abs(jump) > limit(ch)) {
                    sw = true;
                    break;
                }
            }
        }
        // The offset decays before this frame's jump is added, so a new jump starts at full size.
        decay(tr.off, tr.ov, omega, dt);
        if (sw) {
            for (int i = 0; i < channels; i++) {
                float predicted = tr.prevTgt[i] + tr.tv[i] * dt;
                // The offset makes target + offset equal the predicted pose, so the output does
                // not jump.
                tr.off[i] += wrap(predicted - tgt[i], i % STRIDE);
                // The old target velocity moves into the offset so the output keeps moving as
                // before.
                tr.ov[i] += tr.tv[i];
                tr.tv[i] = 0F;
            }
            tr.pendingTv = true;
            tr.key = key;
            tr.switches++;
        } else {
            for (int i = 0; i < channels; i++) {
                tr.tv[i] = wrap(tgt[i] - tr.prevTgt[i], i % STRIDE) / dt;
            }
        }
        // Stored after the branches, which all read the previous frame's target.
        System.arraycopy(tgt, 0, tr.prevTgt, 0, channels);
        float step = 0F;
        for (int i = 0; i < channels; i++) {
            float o = tgt[i] + tr.off[i];
            if (i % STRIDE < 3) {
                // Passing channel 0 forces wrapping; only rotation channels reach here.
                step = Math.max(step, Math.abs(wrap(o - tr.out[i], 0)));
            }
            tr.out[i] = o;
        }
        // Largest rotation change written this frame.
        tr.maxStep = step;
        write(tr.out);
    }

    /** Critically-damped spring chasing a moving scalar target. */
    static final class Smooth {
        float x;
        float v;

        Smooth(float x) {
            this.x = x;
        }

        float to(float target, float omega, float dt) {
            if (dt > 0) {
                float y = x - target;
                float e = (float) Math.exp(-omega * dt);
                float j = v + omega * y;
                // Same closed form as decay(), applied to the distance from the target.
                x = target + (y + j * dt) * e;
                v = (v - omega * j * dt) * e;
            }
            return x;
        }
    }

    /** A gesture stream with irregular gaps between gestures. */
    static final class Slot {
        final int n;
        final float minLen;
        final float maxLen;
        final float minGap;
        final float maxGap;
        /**
         * g and pg are -1 when no gesture or no previous gesture is set; env() and prevEnv()
         * return 0 then.
         */
        int g = -1;
        int pg = -1;
        float at;
        float len = 1;
        float pat;
        float plen = 1;
        float next;

        Slot(int n, float minLen, float maxLen, float minGap, float maxGap) {
            this.n = n;
            this.minLen = minLen;
            this.maxLen = maxLen;
            this.minGap = minGap;
            this.maxGap = maxGap;
        }

        void reset(float t, Random r) {
            pg = -1;
            g = -1;
            // After a reset the first gesture waits at least minGap + 10 ticks, and at most half
            // the gap range more.
            next = t + minGap + r.nextFloat() * (maxGap - minGap) * 0.5F + 10F;
        }

        static float fade(float len) {
            // Ramps are 30% of the length, capped at 12 ticks.
            return Math.min(12F, len * 0.3F);
        }

        /** Starts a new gesture when one is due; while {@code calm} is low the start is deferred. */
        void tick(float t, Random r, float calm) {
            if (t < next) {
                return;
            }
            // A low calm pushes the start back 8-20 ticks rather than dropping it.
            if (calm < 0.35F) {
                next = t + 8F + r.nextFloat() * 12F;
                return;
            }
            // The outgoing gesture is kept so its tail can still be blended through prevEnv().
            pg = g;
            pat = at;
            plen = len;
            int ng = r.nextInt(n);
            // Rerolling over the other n - 1 indices means the same gesture never plays twice in a
            // row when n > 1.
            if (n > 1 && ng == g) {
                ng = (ng + 1 + r.nextInt(n - 1)) % n;
            }
            g = ng;
            at = t;
            len = minLen + r.nextFloat() * (maxLen - minLen);
            // The next gesture may begin while this one's tail still fades.
            next = t + len - fade(len) * r.nextFloat() + minGap + r.nextFloat() * (maxGap - minGap);
        }

        float env(float t) {
            return g < 0 ? 0 : bump(t - at, len, fade(len));
        }

        float prevEnv(float t) {
            return pg < 0 ? 0 : bump(t - pat, plen, fade(plen));
        }
    }

    /**
     * Per-entity state: target snapshots, continuity offsets, the written output, the animation
     * clock and event bookkeeping, smoothed scalars, gesture slots and a per-entity RNG.
     */
    static final class Track {
        final float[] tgt;
        final float[] prevTgt;
        final float[] tv;
        final float[] off;
        final float[] ov;
        final float[] out;

        final Random rng;
        float lastT = Float.NaN;
        float maxStep;
        int key;
        int switches;
        boolean primed;
        boolean pendingTv;
        /** Whether the last begin() reset the track. */
        boolean fresh;

        int lastState = -1;
        int lastMove = -1;
        int attackKind = -1;
        int recoverKind = -1;
        float stateAt;
        /**
         * -1e9 puts the last attack and recovery far in the past so they read as long finished.
         */
        float attackAt = -1e9F;
        float recoverAt = -1e9F;
        int lastDripTick;
        float breath;
        final Smooth calm = new Smooth(1F);
        final Smooth calmBody = new Smooth(1F);
        final Smooth calmHead = new Smooth(1F);
        final Smooth look = new Smooth(1F);
        Slot[] ground = new Slot[0];
        Slot[] air = new Slot[0];

        Track(int channels, int seed) {
            tgt = new float[channels];
            prevTgt = new float[channels];
            tv = new float[channels];
            off = new float[channels];
            ov = new float[channels];
            out = new float[channels];
            // Seed is mixed by a multiply and add so neighbouring seeds give unrelated streams.
            rng = new Random(seed * 0x9E3779B97F4A7C15L + 0x2545F4914F6CDD1DL);
        }

        Slot[] slots() {
            // A fresh array each call; callers may hold it without seeing later slot changes.
            Slot[] all = new Slot[ground.length + air.length];
            System.arraycopy(ground, 0, all, 0, ground.length);
            System.arraycopy(air, 0, all, ground.length, air.length);
            return all;
        }
    }
}
