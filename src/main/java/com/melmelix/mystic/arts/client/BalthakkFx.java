package com.melmelix.mystic.arts.client;

import com.melmelix.client.LowPerf;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

/**
 * Balthakk — a ground-hugging lightning strand running from the caster to the target.
 *
 * The head travels along a path of ground nodes, popping sparks and dust at each one,
 * then the strand holds, breaks up and leaves glowing marks at the nodes.
 * Hand casts may split into up to three strands: right fist, left fist, and one
 * rising from between both fists.
 */
final class BalthakkFx extends ArtsFx.Effect {
    private static final float HOLD = 3f;
    private static final float DIE = 6f;
    private static final float MARK = 26f;

    private final Vec3 from, to;
    private final int target, tier, hop, travel;
    private final boolean hands;
    private final long seed;
    private final float scale;
    private final int strand, strands;      // 0 right fist, 1 left fist, 2 between both fists
    private final float lane;               // side offset sign: +1 right, -1 left, 0 centered
    private final float share, girth;       // particle budget and width per strand

    // path nodes relative to `from`: node 0 is the start, the last is the target
    private boolean built;
    private float fX, fZ, sX, sZ;
    private float[] wx, wy, wz, dist, ah, ab, ap;
    private int[] kind;                     // 0 endpoint, 1 ground contact, 2 raised graze
    private int nodes;
    private float total, amp, endH;
    private int n;
    private float[] gy;
    private Vec3 fist0;
    private float fdx, fdy, fdz;            // start drift following the live fist
    private float ddx, ddy, ddz;            // end drift following the target
    private Vec3 lastHead;                  // strand head from the last draw

    private int nextNode = 1;
    private final List<Vec3> lastPts = new ArrayList<>();   // lit strand points from the last draw, for shedding sparks
    static final float IMPACT_BIG = 1.35f;

    BalthakkFx(int caster, float born, Vec3 from, Vec3 to, int target, int tier, int hop,
               int travel, boolean hands, long seed) {
        this(caster, born, from, to, target, tier, hop, travel, hands, seed, 0, 1);
    }

    /** Number of strands: one per tier for a first-hop hand cast, otherwise one. */
    static int strands(int tier, int hop, boolean hands) {
        return hands && hop == 0 ? Mth.clamp(tier, 1, 3) : 1;
    }

    BalthakkFx(int caster, float born, Vec3 from, Vec3 to, int target, int tier, int hop,
               int travel, boolean hands, long seed, int strand, int strands) {
        super(caster, born);
        this.from = from;
        this.to = to;
        this.target = target;
        this.tier = Mth.clamp(tier, 1, 3);
        this.hop = hop;
        this.travel = Math.max(2, travel);
        // travel is floored at 2 so headD's (travel - lead) divisor stays positive: lead is at
        // most 1.5 + 2 * 0.7 = 2.9 only when travel is large, and at travel 2 lead is 0.5 + 0.16 *
        // strand, below 2.
        this.hands = hands;
        this.strands = Mth.clamp(strands, 1, 3);
        // strand is clamped after strands so it always indexes a real strand; a strand of 2 with
        // strands 2 becomes 1, the left fist.
        this.strand = Mth.clamp(strand, 0, this.strands - 1);
        // independent wander, node placement and sparks per strand
        this.seed = this.strand == 0 ? seed : seed ^ -7046029254386353131L * this.strand;
        // scale is computed from the clamped tier, so a tier of 5 sizes like tier 3 (1.5, or 1.2
        // on later hops).
        this.scale = scale(this.tier, hop);
        // side lane: right and left strands spread apart, single and centered strands stay on the line
        this.lane = this.strands == 1 || this.strand == 2
                ? 0f : this.strand == 0 ? 1f : -1f;
        // split the FX budget so several strands don't each draw a full share
        this.share = this.strands == 1 ? 1f : this.strands == 2 ? 0.75f : 0.6f;
        this.girth = this.strands == 1 ? 1f : this.strands == 2 ? 0.92f : 0.85f;
    }

    // launch point: right fist, left fist, or just above their midpoint
    private Vec3 origin(Player p, float partial) {
        if (strand == 1) return HandAnchors.fist(p, false, partial);
        Vec3 right = HandAnchors.fist(p, true, partial);
        if (strand == 2) {
            Vec3 left = HandAnchors.fist(p, false, partial);
            return new Vec3((right.x + left.x) * 0.5, (right.y + left.y) * 0.5 + 0.3,
                    (right.z + left.z) * 0.5);
        }
        return right;
    }

    // side-lane weight along the path, falling to zero at the target
    static float fan(float u) {
        u = Mth.clamp(u, 0f, 1f);
        return (float) Math.pow(1 - u, 0.7) * (1 + 1.6f * u);
    }
    // lane spread grows with path length
    static float laneWidth(float len) {
        return Mth.clamp(0.7f + 0.035f * len, 0.7f, 1.8f);
    }
    // how far the target may move before the strand end stops following it
    static float followReach(int travel) {
        return 5f + 0.2f * travel;
    }
    // size by tier, smaller for follow-up hops
    static float scale(int tier, int hop) {
        return (tier == 1 ? 1f : tier == 2 ? 1.22f : 1.5f) * (hop == 0 ? 1f : 0.8f);
    }

    // top of the nearest colliding block at or below the sample; falls back to y
    static float groundY(Level level, double x, double y, double z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int top = Mth.floor(y + 1.6);
        for (int yy = top; yy >= top - 6; yy--) {
            pos.set(Mth.floor(x), yy, Mth.floor(z));
            BlockState st = level.getBlockState(pos);
            if (st.isAir()) continue;
            VoxelShape shape = st.getCollisionShape(level, pos);
            if (!shape.isEmpty()) return yy + (float) shape.max(Direction.Axis.Y);
        }
        return (float) y;
    }

    // target entity, or null when unset, missing or dead
    private Entity targetEntity() {
        if (target < 0) return null;
        Minecraft mc = Minecraft.getInstance();
        Entity e = mc.level == null ? null : mc.level.getEntity(target);
        return e != null && e.isAlive() ? e : null;
    }

    // -------------------------------------------------------------------------
    // shared path: heading, lanes, nodes, sampled line
    // -------------------------------------------------------------------------

    private void build(float partial) {
        built = true;
        Level level = Minecraft.getInstance().level;
        Player p = ArtsFx.player(caster);
        double dx = to.x - from.x, dz = to.z - from.z;
        double l = Math.hypot(dx, dz);
        // Path length is floored at 0.2 so the node loop and the d / len ratios never divide by
        // zero when caster and target share a column.
        float len = (float) Math.max(0.2, l);
        // With no horizontal offset the heading defaults to +Z so the side vector sX, sZ stays a
        // unit vector.
        if (l < 1e-4) {
            fX = 0f; fZ = 1f;
        } else {
            fX = (float) (dx / l);
            fZ = (float) (dz / l);
        }
        // The side vector is the heading turned a quarter turn in the horizontal plane; lane
        // offsets are measured along it.
        sX = -fZ; sZ = fX;
        float grow = tier == 1 ? 1f : tier == 2 ? 1.12f : 1.25f;

        // Capacity 14 covers the start, the optional hand landing node, at most ten ground nodes
        // and the end node (13 in all).
        float[] x = new float[14], y = new float[14], z = new float[14];
        int[] kd = new int[14];
        int m = 0;
        Vec3 start = from.add(0, 0.95, 0);   // default start: chest height
        if (hands && p != null) {
            Vec3 fist = origin(p, partial);
            // A fist more than 4 blocks from the caster position (16 squared) is ignored and the
            // chest-height start is kept.
            if (fist.distanceToSqr(from) < 16.0) start = fist;
        }
        // fist0 is the reference that follow() measures later fist drift against, so it must be
        // set before any draw.
        fist0 = start;
        x[m] = (float) (start.x - from.x);
        y[m] = (float) (start.y - from.y);
        z[m] = (float) (start.z - from.z);
        kd[m++] = 0;
        // hand casts first drop to the ground in front of the caster
        if (hands) {
            float fs = lane * 0.6f;
            float ff = strand == 2 ? 0.55f : 0f;   // the centered strand lands a bit further ahead
            float px = sX * fs + fX * ff, pz = sZ * fs + fZ * ff;
            x[m] = px;
            // A single hand strand lands at a fixed 0.06 above the caster's foot level; split
            // strands sample the ground under their sideways landing point.
            y[m] = strands == 1 || level == null ? 0.06f
                    : groundY(level, from.x + px, from.y, from.z + pz) - (float) from.y + 0.06f;
            z[m] = pz;
            kd[m++] = 1;
        }

        // ground nodes spaced 3.2-6.8 apart (wider on long paths), stopping short of the target
        float d = 0f;
        // Spacing widens only past 26 blocks: at len 52 each gap is doubled, at 10 it stays
        // 3.2-6.8 (times 0.8 on later hops).
        float apart = (hop == 0 ? 1f : 0.8f) * Math.max(1f, len / 26f);
        float lw = lane * laneWidth(len);
        for (int i = 0; i < 10; i++) {
            d += (3.2f + 3.6f * ArtsDraw.hash(seed ^ 0x48L, i * 3L)) * apart;
            // Stops once less than 2.6 remains, so the last arc into the target is never too short
            // to hop.
            if (len - d < 2.6f) break;
            // Random side jitter is capped at 1.3 and shrunk to 60% for split strands, then the
            // lane offset is added, tapering to zero by fan() at the target.
            float side = (ArtsDraw.hash(seed ^ 0x48L, i * 3L + 1) - 0.5f) * 2f
                    * Math.min(1.3f, 0.3f + 0.1f * len) * (strands == 1 ? 1f : 0.6f)
                    + lw * fan(d / len);
            // some nodes graze above the ground instead of touching it
            boolean graze = ArtsDraw.hash(seed ^ 0x48L, i * 3L + 2) < 0.3f;
            float px = fX * d + sX * side, pz = fZ * d + sZ * side;
            float clear = graze ? 0.3f + 0.4f * ArtsDraw.hash(seed ^ 0x4aL, i) : 0.06f;
            // ground is searched around the straight line between the endpoints
            double yLine = Mth.lerp(d / len, from.y, to.y);
            float g = level == null ? (float) yLine
                    : groundY(level, from.x + px, yLine, from.z + pz);
            x[m] = px; y[m] = g - (float) from.y + clear; z[m] = pz;
            kd[m++] = graze ? 2 : 1;
        }
        Entity e = targetEntity();
        // The end node aims at half the target's height, at most 1.3, or 0.1 above the point when
        // no live target exists.
        endH = e != null ? Math.min(e.getBbHeight() * 0.5f, 1.3f) : 0.1f;
        x[m] = (float) (to.x - from.x);
        y[m] = (float) (to.y - from.y) + endH;
        z[m] = (float) (to.z - from.z);
        kd[m++] = 0;
        nodes = m;
        wx = x; wy = y; wz = z; kind = kd;

        // per-arc hop height, sideways bow and arch shape
        int arcs = nodes - 1;
        ah = new float[arcs]; ab = new float[arcs]; ap = new float[arcs];
        dist = new float[nodes];
        boolean tall = false;
        for (int i = 0; i < arcs; i++) {
            float cx = x[i + 1] - x[i], cy = y[i + 1] - y[i], cz = z[i + 1] - z[i];
            float c = Mth.sqrt(cx * cx + cy * cy + cz * cz);
            float h = 0.35f + 1.25f * ArtsDraw.hash(seed ^ 0x4cL, i * 3L);
            // A second tall hop is folded back down: an h of 1.5 after a tall one becomes 0.75.
            if (tall && h > 1.1f) h = 0.35f + (h - 1.1f);   // never two tall hops in a row
            tall = h > 1.1f;
            // short arcs hop lower
            h = Math.min(2.0f, h * grow) * Math.min(1f, 0.3f + c * 0.2f);
            // The first hand arc only drops from the fist to the ground, so it gets a tiny hop of
            // 10% of its length.
            if (i == 0 && hands) h = 0.1f * c;
            else if (i == arcs - 1) h *= 0.7f;
            ah[i] = h;
            ab[i] = (ArtsDraw.hash(seed ^ 0x4cL, i * 3L + 1) - 0.5f) * 2f
                    * (0.25f + 0.5f * ArtsDraw.hash(seed ^ 0x4eL, i)) * Math.min(1f, c * 0.3f);
            ap[i] = 0.7f + 0.7f * ArtsDraw.hash(seed ^ 0x4cL, i * 3L + 2);
            // Path distance counts each arc's hop height on top of its chord, so the head slows
            // over tall hops instead of skipping them.
            dist[i + 1] = dist[i] + c + h;
        }
        // total is floored at 0.3 because it divides sample spacing, headD and the break-up
        // ratios.
        total = Math.max(0.3f, dist[nodes - 1]);
        // wander amplitude grows with path length, smaller on follow-up hops
        amp = Math.min(1f, 0.45f + total / 14f) * (hop == 0 ? 1f : 0.8f);

        // sample count and floor height table; fewer samples in low-performance mode
        boolean low = LowPerf.on();
        // Samples are about 0.16 apart (0.3 in low-performance mode), clamped to 16..240; a
        // 20-long path gives 126 samples, or 68 in low mode.
        n = Mth.clamp(Mth.ceil(total / (low ? 0.3f : 0.16f)) + 1, 16, low ? 110 : strands == 1 ? 240 : 200);
        gy = new float[n];
        float[] b = new float[4];
        for (int i = 0; i < n; i++) {
            // base() reads fdx..ddz, which are still zero here, so the floor table is measured on
            // the undrifted path.
            base(total * i / (n - 1), b);
            // gy holds the floor under each sample; point() keeps wander at least 0.06 above it.
            gy[i] = level == null ? b[3] - 0.06f : groundY(level, from.x + b[0],
                    from.y + b[3], from.z + b[2]) - (float) from.y;
        }
    }

    /**
     * The exponent p shifts the arch peak: below 1 it peaks early, above 1 it peaks late; u is
     * clamped so the sine never goes negative.
     */
    private static float arch(float u, float p) {
        return (float) Math.sin(Math.PI * Math.pow(Mth.clamp(u, 0f, 1f), p));
    }

    // path geometry at distance d: out = x, y with hop, z, y without hop;
    // the first and last arcs include the fist and target drift
    private void base(float d, float[] out) {
        int j = 0;
        while (j < nodes - 2 && d > dist[j + 1]) j++;
        float u = Mth.clamp((d - dist[j]) / Math.max(1e-4f, dist[j + 1] - dist[j]), 0f, 1f);
        float ax = wx[j], ay = wy[j], az = wz[j];
        float bx = wx[j + 1], by = wy[j + 1], bz = wz[j + 1];
        // Drift only moves the first and last arcs, so inner nodes stay fixed on the ground while
        // the ends follow fist and target.
        if (j == 0) { ax += fdx; ay += fdy; az += fdz; }
        if (j + 1 == nodes - 1) { bx += ddx; by += ddy; bz += ddz; }
        float bow = ab[j] * Mth.sin((float) Math.PI * u);
        out[0] = Mth.lerp(u, ax, bx) + sX * bow;
        out[3] = Mth.lerp(u, ay, by);
        out[1] = out[3] + ah[j] * arch(u, ap[j]);
        out[2] = Mth.lerp(u, az, bz) + sZ * bow;
    }

    // wander weight: damped near inner nodes, fading to zero at both ends
    private float env(float d) {
        float e = 1f;
        for (int j = 1; j < nodes - 1; j++) {
            // Wander is pulled down to 25% within about 1.1 of each inner node so the strand
            // visibly touches its ground contacts.
            e = Math.min(e, 0.25f + 0.75f * ArtsDraw.smooth(Math.abs(d - dist[j]) / 1.1f));
        }
        // Both ends fade wander to zero, over 0.7 at the start and 1.0 at the target, so the
        // strand stays attached to the fist and the target.
        return e * ArtsDraw.smooth(d / 0.7f) * ArtsDraw.smooth((total - d) / 1.0f);
    }

    // delay before the head leaves; later strands start a little later
    private float lead() {
        // With travel 10 the lead is 1.5 plus 0.7 per strand index, so strand 2 leaves at 2.9.
        return Math.min(1.5f, travel * 0.25f) + strand * Math.min(0.7f, travel * 0.08f);
    }

    // head distance along the path: reaches the target when travel ends
    private float headD(float t) {
        float lead = lead();
        // The head sits at 0 until lead, then moves linearly to total exactly at t = travel.
        return total * Mth.clamp((t - lead) / (travel - lead), 0f, 1f);
    }

    // bulges that run down the strand about once per period
    private float surge(float d, float t) {
        float period = 5f;
        // A per-seed phase keeps strands and casts from pulsing in step.
        float ph = ArtsDraw.hash(seed, 94) * period;
        int m = Mth.floor((t + ph) / period);
        float b = 0f;
        // Two periods are checked so a bulge started in the previous period can finish running
        // down the strand.
        for (int q = m; q >= m - 1; q--) {
            float t0 = q * period - ph + ArtsDraw.hash(seed ^ 0x5fL, q) * 2f;
            if (t >= t0) {
                // Each bulge travels at 2.4 per tick with a Gaussian width of about 0.9.
                float x = (d - (t - t0) * 2.4f) / 0.9f;
                b = Math.max(b, (float) Math.exp(-x * x));
            }
        }
        return b;
    }

    // sample i with wander applied, kept above the floor
    private void point(int i, float t, float[] out) {
        float d = total * i / (n - 1);
        base(d, out);
        float e = env(d) * amp;
        float side = Lightning.wander(seed ^ 0x51deL, d, t) * e;
        out[0] += sX * side;
        out[2] += sZ * side;
        // Vertical wander is 70% of sideways wander and never goes below 0.06 above the floor
        // under the sample.
        out[1] = Math.max(out[1] + Lightning.wander(seed ^ 0xa17L, d, t) * 0.7f * e,
                gy[i] + 0.06f);
    }

    // -------------------------------------------------------------------------
    // sampled polyline with width, brightness and path distance per point
    // -------------------------------------------------------------------------
    private static final class Stream {
        final float[] x, y, z, w, k, d;
        int n;

        Stream(int cap) {
            x = new float[cap];
            y = new float[cap];
            z = new float[cap];
            w = new float[cap];
            k = new float[cap];
            d = new float[cap];
        }

        // point at a path distance (linear between samples)
        void at(float dd, float[] out) {
            int i = 1;
            while (i < n - 1 && d[i] < dd) i++;
            float u = Mth.clamp((dd - d[i - 1]) / Math.max(1e-5f, d[i] - d[i - 1]), 0f, 1f);
            out[0] = Mth.lerp(u, x[i - 1], x[i]);
            out[1] = Mth.lerp(u, y[i - 1], y[i]);
            out[2] = Mth.lerp(u, z[i - 1], z[i]);
        }

        // points offset by the given origin
        List<Vector3f> rel(float ox, float oy, float oz) {
            List<Vector3f> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                out.add(new Vector3f(ox + x[i], oy + y[i], oz + z[i]));
            }
            return out;
        }
    }

    // 0..1 break-up once the hold after arrival has passed
    private float collapse(float t) {
        float after = t - travel;
        return after > HOLD ? Mth.clamp((after - HOLD) / DIE, 0f, 1f) : 0f;
    }

    // the main strand up to the head, or null when there is nothing to draw
    private Stream stream(float t) {
        float after = t - travel;
        float hd = headD(t), q = collapse(t);
        // Nothing is drawn before the head leaves or once break-up has completed.
        if (hd <= 0.02f || q >= 1f) return null;
        Stream s = new Stream(n);
        float[] a = new float[4];
        float[] b = new float[4];
        // one shared flicker for the whole strand
        float flick = 0.92f + 0.16f * Lightning.vn2(seed ^ 0x33L, t * 0.8f, 0f);
        for (int i = 0; i < n; i++) {
            float d = total * i / (n - 1);
            // The first sample at or past the head becomes the head point itself and ends the
            // loop.
            boolean last = d >= hd;
            if (last) {
                // the head sits between this sample and the previous one
                int i0 = Math.max(0, i - 1);
                float dp = total * i0 / (n - 1);
                float w = Mth.clamp((hd - dp) / Math.max(1e-4f, d - dp), 0f, 1f);
                point(i0, t, a);
                point(i, t, b);
                a[0] = Mth.lerp(w, a[0], b[0]);
                a[1] = Mth.lerp(w, a[1], b[1]);
                a[2] = Mth.lerp(w, a[2], b[2]);
                d = hd;
            } else {
                point(i, t, a);
            }
            float bump = surge(d, t);
            float w = (0.78f
                    + 0.50f * Lightning.vn2(seed ^ 0x71L, d / 1.1f - t * 0.2f, t * 0.1f)
                    + 0.90f * Math.max(0f, Lightning.vn2(seed ^ 0x72L, d / 3.1f - t * 0.25f, t * 0.07f) - 0.35f))
                    * (1f + 0.6f * bump) * (0.55f + 0.45f * ArtsDraw.smooth(d / 0.6f)), // thinner right at the start
                k = (0.85f + 0.15f * Lightning.vn2(seed ^ 0x73L, d / 0.6f - t * 0.9f, 0f)) * flick
                    * (1f + 0.5f * bump);
            if (after < 0f) {
                w *= 0.35f + 0.65f * ArtsDraw.smooth((hd - d) / 0.9f);   // head-tapered while running
            } else {
                // after arrival the end near the target swells
                float near = ArtsDraw.smooth((d - (total - 2.2f)) / 2.2f) * (1f - q);
                w *= 1f + 0.45f * near;
                k *= 1f + 0.45f * near;
            }
            if (q > 0f) {
                // break-up: pieces go dark in noise order, the start first
                float grounded = d / total;
                float frag = Lightning.vn2(seed ^ 0xf4L, d / 0.45f, t * 0.5f) * 0.5f + 0.5f;
                if (frag < q * 1.25f + 0.3f * (1f - grounded) - 0.2f) k = 0f;
                w *= 1f - 0.6f * q;
            }
            int j = s.n++;
            s.x[j] = a[0];
            s.y[j] = a[1];
            s.z[j] = a[2];
            s.w[j] = w;
            s.k[j] = k;
            s.d[j] = d;
            if (last) break;
        }
        // A single point cannot form a strand, so callers treat fewer than 2 as nothing to draw.
        return s.n < 2 ? null : s;
    }

    // a second, weaker strand wandering around the main one past the first arc
    private Stream companion(Stream main, float t) {
        // The companion starts after the first arc, or 30% along if that arc is longer.
        float d0 = Math.min(dist[1], total * 0.3f);
        long cs = seed ^ 0xc0ffeeL;
        Stream s = new Stream(main.n);
        for (int i = 0; i < main.n; i++) {
            float d = main.d[i];
            // The small tolerance keeps the sample exactly at d0.
            if (d < d0 - 1e-4f) continue;
            float e2 = ArtsDraw.smooth((d - d0) / 1.2f) * ArtsDraw.smooth((total - d) / 1.2f)
                    * env(d) * 0.75f;
            float side = Lightning.wander(cs ^ 0x77L, d, t) * e2;
            int j = s.n++;
            s.x[j] = main.x[i] + sX * side;
            s.y[j] = main.y[i] + Math.abs(Lightning.wander(cs ^ 0x79L, d, t)) * 0.8f * e2;
            s.z[j] = main.z[i] + sZ * side;
            // Tier 2 companions are thinner (55%) than tier 3 ones (70%).
            s.w[j] = main.w[i] * (tier == 2 ? 0.55f : 0.7f);
            s.k[j] = main.k[i] * 0.9f;
            s.d[j] = d;
        }
        return s.n < 2 ? null : s;
    }

    // short strand from the left fist joining the main strand
    private Stream left(Stream main, float t, float lx, float ly, float lz) {
        // Joins the main strand at most 1.6 along, or 30% of short paths.
        float dm = Math.min(1.6f, total * 0.3f);
        float hd = main.d[main.n - 1];
        int m = 8;
        Stream s = new Stream(m + 1);
        float[] at = new float[3];
        main.at(dm, at);
        // Brightness follows the main strand's start so the joining strand goes dark with it
        // during break-up.
        float k = Math.max(0f, main.k[0]);
        for (int i = 0; i <= m; i++) {
            float u = (float) i / m;
            // Stops before the join point passes the head, so the strand cannot reach ahead of the
            // lit part.
            if (dm * u > hd) break;                  // never past the head
            float pin = Mth.sin((float) Math.PI * u) * 0.16f;
            float ks = Lightning.kn2(seed ^ 0x1eL, u * 4f, t * 0.3f) * pin;
            int j = s.n++;
            s.x[j] = Mth.lerp(u, lx, at[0]) + sX * ks;
            s.y[j] = Mth.lerp(u, ly, at[1]) + Lightning.kn2(seed ^ 0x1fL, u * 4f, t * 0.3f) * pin;
            s.z[j] = Mth.lerp(u, lz, at[2]) + sZ * ks;
            s.w[j] = 0.6f * (0.6f + 0.4f * u);
            s.k[j] = k;
            s.d[j] = i * 0.2f;
        }
        return s.n < 2 ? null : s;
    }

    // -------------------------------------------------------------------------
    // short-lived forks along the strand
    // -------------------------------------------------------------------------

    // each slot repeatedly spawns a fork, either an arc back onto the strand or a
    // reaching branch, sometimes with its own small sub-fork
    private void filaments(ArtsDraw.Ctx c, Lightning.Batch batch, Stream main,
                           float t, float ox, float oy, float oz) {
        float hd = main.d[main.n - 1];
        float q = collapse(t);
        // fork count grows with tier and path length
        int slots = c.low ? 2 : Math.round((Lightning.branches() + (tier - 1) * 1.5f)
                * Mth.clamp(total / 6f, 0.6f, 2.5f) * share);
        slots = Math.min(slots, 40);
        float[] at = new float[3];
        long base = seed ^ 0xf1L;
        int m = 12;
        for (int j = 0; j < slots; j++) {
            float life = 4f + 5f * ArtsDraw.hash(base, j);
            // Each slot cycles with its own life and offset; g counts the cycle and a is the 0..1
            // age within it.
            float x = (t + ArtsDraw.hash(base, j + 64) * life) / life;
            int g = Mth.floor(x);
            float a = x - g;
            // A new key per cycle gives each life of a slot a fresh root, length and shape.
            long key = base + j * 977L + g * 131071L;
            // Roots lie between 0.4 and total - 0.8, with a minimum spread of 0.1 on short paths.
            float d0 = 0.4f + ArtsDraw.hash(key, 1) * Math.max(0.1f, total - 1.2f);
            if (d0 > hd - 0.3f) continue;             // never roots past the head
            float ln = 1f + 2.8f * ArtsDraw.hash(key, 2);
            boolean rec = ArtsDraw.hash(key, 3) < 0.45f;          // arcs back onto the strand
            float ampf = (0.25f + 0.6f * ArtsDraw.hash(key, 4)) * Math.min(1.3f, scale);
            float ang = ArtsDraw.hash(key, 5) * Mth.TWO_PI;
            float cs = Mth.cos(ang), up = Math.abs(Mth.sin(ang));
            // quick fade in, hold, slow fade out over each life
            float br = ArtsDraw.smooth(a / 0.15f) * (1f - ArtsDraw.smooth((a - 0.45f) / 0.55f)) * (1f - q);
            br *= 0.7f + 0.3f * ArtsDraw.hash(key, 7) + 0.8f * surge(d0, t);   // brighter while a surge passes
            if (br <= 0.02f) continue;
            List<Vector3f> pts = new ArrayList<>(m + 1);
            float[] ws = new float[m + 1], ks = new float[m + 1];
            for (int i = 0; i <= m; i++) {
                float v = (float) i / m;
                float kx = Lightning.kn2(key, v * ln / 0.33f, t * 0.3f);
                float ky = Lightning.kn2(key ^ 0x3dL, v * ln / 0.33f, t * 0.3f);
                float dd, off, kink;
                if (rec) {
                    // Returning arcs run ln along the strand and bow out by sin, so both ends sit
                    // on it.
                    dd = Math.min(hd, d0 + ln * v);
                    float sh = (float) Math.pow(Mth.sin((float) Math.PI * v), 0.8);
                    off = ampf * sh * (0.5f + 0.5f * ArtsDraw.smooth(a / 0.3f));
                    kink = 0.2f * sh;
                    ws[i] = 0.34f;
                    ks[i] = br;
                } else {
                    // Reaching branches cover 55% of ln along the strand while drifting ever
                    // further out.
                    dd = Math.min(hd, d0 + ln * 0.55f * v);
                    off = ampf * 1.7f * (float) Math.pow(v, 0.85) * (0.4f + 0.6f * ArtsDraw.smooth(a / 0.35f));
                    kink = 0.2f * (float) Math.pow(v, 0.6);
                    ws[i] = 0.34f * (1f - 0.6f * v);           // continues from the spine at v=0
                    ks[i] = br * (1f - 0.75f * v);
                }
                main.at(dd, at);
                float side = cs * off + kx * kink;
                // The fork point is kept 0.04 above the floor sample nearest its path distance.
                float floor = gy[Mth.clamp(Math.round(dd / total * (n - 1)), 0, n - 1)] + 0.04f;
                pts.add(new Vector3f(ox + at[0] + sX * side,
                        oy + Math.max(at[1] + up * off + ky * kink, floor),
                        oz + at[2] + sZ * side));
            }
            batch.filament(c, pts, ws, ks, scale);
            // some reaching branches split once more from their middle
            if (!rec && ArtsDraw.hash(key, 6) < 0.4f) {
                // Sub-forks start at the middle point (6 of 12) and head along the local direction
                // from point 5 to 7.
                Vector3f o = pts.get(6);
                Vector3f dir = new Vector3f(pts.get(7)).sub(pts.get(5));
                // continue skips only the sub-fork; the parent branch has already been drawn.
                if (dir.lengthSquared() < 1e-10f) continue;
                dir.normalize();
                float bx = (ArtsDraw.hash(key, 8) - 0.5f) * 0.8f;
                float by = (ArtsDraw.hash(key, 9) - 0.2f) * 0.8f;
                float bz = (ArtsDraw.hash(key, 10) - 0.5f) * 0.8f;
                List<Vector3f> fork = new ArrayList<>(5);
                float[] fw = new float[5], fk = new float[5];
                Vector3f p = new Vector3f(o);
                fork.add(new Vector3f(p));
                fw[0] = 0.2f; fk[0] = ks[6];
                for (int i = 1; i < 5; i++) {
                    dir.add(bx + Lightning.kn2(key ^ 0x51L, i, t * 0.3f) * 0.5f,
                            by, bz + Lightning.kn2(key ^ 0x52L, i, t * 0.3f) * 0.5f);
                    if (dir.lengthSquared() < 1e-10f) break;
                    dir.normalize();
                    p.add(dir.x * ln * 0.14f, dir.y * ln * 0.14f, dir.z * ln * 0.14f);
                    fork.add(new Vector3f(p));
                    fw[i] = 0.2f * (1f - 0.2f * i); fk[i] = ks[6] * (1f - 0.22f * i);
                }
                // Only complete 5-point sub-forks are drawn; a degenerate direction leaves fewer.
                if (fork.size() == 5) batch.filament(c, fork, fw, fk, scale);
            }
        }
    }

    // drift of both path ends for this frame
    private void follow(float partial) {
        ddx = 0f; ddy = 0f; ddz = 0f;
        // the end follows the target while it stays within reach of the original point
        Entity e = targetEntity();
        if (e != null) {
            Vec3 p = e.getPosition(partial);
            double hx = p.x - to.x, hz = p.z - to.z;
            float reach = followReach(travel);
            // Reach is measured horizontally only; height follow is clamped to 3 each way.
            if (hx * hx + hz * hz <= reach * reach) {
                // Past the reach the end snaps back to the original point instead of stretching.
                ddx = (float) hx; ddy = (float) Mth.clamp(p.y - to.y, -3, 3); ddz = (float) hz;
            }
        }
        // the start follows the live fist while it stays close to the launch point
        fdx = 0f; fdy = 0f; fdz = 0f;
        Player p = ArtsFx.player(caster);
        if (hands && p != null) {
            Vec3 fist = origin(p, partial);
            // Same 4-block limit as in build(): a fist further from fist0 stops pulling the start.
            if (fist.distanceToSqr(fist0) < 16.0) {
                fdx = (float) (fist.x - fist0.x);
                fdy = (float) (fist.y - fist0.y);
                fdz = (float) (fist.z - fist0.z);
            }
        }
    }

    @Override
    Vec3 at() {
        // lastHead is written by draw(), so this lags the head by one frame.
        return lastHead != null ? lastHead : from;   // falls back to the start before the first draw
    }

    // world position of node j
    private Vec3 node(int j) {
        return new Vec3(from.x + wx[j], from.y + wy[j], from.z + wz[j]);
    }

    private float nodeTime(int j) {
        float lead = lead();
        // Mirrors headD: node j is reached when the head distance equals dist[j], so ticks and the
        // drawn strand agree.
        return lead + (dist[j] / total) * (travel - lead);   // when the head reaches node j
    }

    // sparks, flash and block dust where the head touches a ground node;
    // `fwd` is the travel direction
    private void kick(Vec3 at, Vec3 fwd) {
        Random r = ArtsFx.rng();
        boolean low = LowPerf.on();
        ArtsFx.burst(at.add(0, 0.12, 0), Lightning.count(8f * scale * share), 0.18f, 0.12f, 0);
        int up = LowPerf.particles(Lightning.count(12f * scale * share));
        for (int i = 0; i < up; i++) {
            Vec3 v = fwd.scale(0.06 + r.nextFloat() * 0.12)
                    .add(r.nextGaussian() * 0.09, 0.18 + r.nextFloat() * 0.34, r.nextGaussian() * 0.09);
            ArtsFx.Spark s = ArtsFx.spark(at.add(r.nextGaussian() * 0.12, 0.08, r.nextGaussian() * 0.12),
                    v, 9 + r.nextInt(10), 0.055f * scale, 0);
            s.grav = 0.03f;
            s.drag = 0.95f;
            s.bounce = true;
            s.stretch = 2.4f;
        }
        ArtsFx.flash(at.add(0, 0.2, 0), 0.6f * scale, 4f);
        // dust from the block underneath, skipped in low-performance mode
        Level level = Minecraft.getInstance().level;
        if (level == null || low) return;
        BlockPos under = BlockPos.containing(at.x, at.y - 0.2, at.z);
        BlockState st = level.getBlockState(under);
        // Invisible-render blocks have no texture for block particles, so they are skipped.
        if (st.isAir() || st.getRenderShape() == RenderShape.INVISIBLE) return;
        BlockParticleOption dust = new BlockParticleOption(ParticleTypes.BLOCK, st);
        int bits = 6 + r.nextInt(5);
        for (int i = 0; i < bits; i++) {
            level.addParticle(dust, at.x + r.nextGaussian() * 0.18, at.y + 0.1,
                    at.z + r.nextGaussian() * 0.18,
                    fwd.x * 0.08 + r.nextGaussian() * 0.09, 0.22 + r.nextFloat() * 0.25,
                    fwd.z * 0.08 + r.nextGaussian() * 0.09);
        }
    }

    // -------------------------------------------------------------------------
    // particles per tick: node kicks, head sparks, shedding, embers at the marks
    // -------------------------------------------------------------------------

    @Override
    void tick(float now) {
        float t = now - born;
        // The effect lives through travel, hold, break-up and the full mark cooling time.
        if (t > travel + HOLD + DIE + MARK) {
            dead = true;
            return;
        }
        // tick may run before the first draw; build is one-shot, so the path built here is the one
        // drawn.
        if (!built) build(1f);

        Random r = ArtsFx.rng();
        boolean low = LowPerf.on();
        Vec3 fwd = new Vec3(fX, 0, fZ);
        // ground nodes kick as the head passes them
        while (nextNode < nodes - 1 && t >= nodeTime(nextNode)) {
            if (kind[nextNode] == 1) kick(node(nextNode), fwd);
            nextNode++;
        }
        // sparks off the head while it travels
        float lead = lead();
        // lastHead is null until the first draw has placed the head.
        if (t >= lead && t <= travel + 1 && lastHead != null) {
            int k = Lightning.count(low ? 1f : 4f * scale * share);
            for (int i = 0; i < k; i++) {
                Vec3 v = fwd.scale(0.06 + r.nextFloat() * 0.12)
                        .add(r.nextGaussian() * 0.07, r.nextGaussian() * 0.07, r.nextGaussian() * 0.07);
                ArtsFx.spray(lastHead, v, 1, 0.25f, 9f, 0.05f * scale, 1f);
            }
        }
        // the lit strand sheds sparks, then falling embers while it breaks up
        int lit = lastPts.size();
        // Sparks shed only while the strand holds; the falling embers run through the break-up
        // plus 1 tick.
        if (lit > 0 && t <= travel + HOLD) {
            int shed = Lightning.count(low ? 1f : 4f * scale * share);
            for (int i = 0; i < shed; i++) {
                Vec3 q = lastPts.get(r.nextInt(lit));
                Vec3 v = fwd.scale(r.nextFloat() * 0.10)
                        .add(r.nextGaussian() * 0.06, 0.02 + r.nextFloat() * 0.10, r.nextGaussian() * 0.06);
                ArtsFx.spray(q, v, 1, 0.3f, 8f, 0.045f * scale, 0.95f);
            }
        } else if (lit > 0 && t <= travel + HOLD + DIE + 1) {
            int shed = Lightning.count(low ? 2f : 7f * scale * share);
            for (int i = 0; i < shed; i++) {
                Vec3 q = lastPts.get(r.nextInt(lit));
                ArtsFx.Spark s = ArtsFx.spark(q,
                        new Vec3(r.nextGaussian() * 0.03, -0.01 - r.nextFloat() * 0.03, r.nextGaussian() * 0.03),
                        12 + r.nextInt(12), (0.04f + r.nextFloat() * 0.04f) * scale, i);
                s.heat = 0.55f + r.nextFloat() * 0.3f;
                s.grav = 0.012f;
                s.drag = 0.95f;
                s.bounce = true;
            }
        }
        // occasional rising embers at the struck ground nodes
        if (t > travel + HOLD && nextNode > 1 && r.nextInt(low ? 6 : 3) == 0 && Lightning.sparks() > 0f) {
            // Picks among nodes already struck; nextNode > 1 keeps the bound positive.
            int j = 1 + r.nextInt(nextNode - 1);
            if (kind[j] == 1) {
                ArtsFx.Spark s = ArtsFx.spark(node(j).add(r.nextGaussian() * 0.15, 0.05,
                        r.nextGaussian() * 0.15), new Vec3(r.nextGaussian() * 0.01, 0.02 + r.nextFloat() * 0.02,
                        r.nextGaussian() * 0.01), 10 + r.nextInt(10), 0.035f, 5);
                s.heat = 0.5f;
                s.drag = 0.97f;
                s.grav = -0.001f;
            }
        }
    }

    @Override
    void draw(ArtsDraw.Ctx c, float now) {
        if (!built) build(c.partial);
        float t = now - born;
        // Drift is refreshed before stream(), since base() reads it for every sample.
        follow(c.partial);
        float after = t - travel;
        float ox = (float) (from.x - c.cam.x);
        float oy = (float) (from.y - c.cam.y);
        float oz = (float) (from.z - c.cam.z);
        // beat ticks with the draw cadence and differs per seed, so needle patterns jump in steps
        // instead of per frame.
        long beat = (long) ArtsDraw.cadence(now) * 53L + seed;
        Lightning.Batch batch = new Lightning.Batch();
        Player p = ArtsFx.player(caster);
        Vector3f[] fists = null;
        // charged fists: glow, sigils, crackle and needles, drawn once by the first strand
        if (hands && p != null && t < 8f && strand == 0) {
            // Fist charge ramps up over 1.5 ticks, then fades to zero by tick 8.
            float k = t < 1.5f ? t / 1.5f : Math.max(0f, 1f - (t - 1.5f) / 6.5f);
            fists = new Vector3f[]{c.rel(HandAnchors.fist(p, true, c.partial)),
                    c.rel(HandAnchors.fist(p, false, c.partial))};
            VertexConsumer soft = c.glow(ArtsDraw.SOFT);
            if (strands == 3) {
                Vector3f mid = new Vector3f(fists[0]).add(fists[1]).mul(0.5f).add(0f, 0.3f, 0f);
                ArtsDraw.sprite(soft, c, mid, 0.3f * scale * (0.6f + 0.4f * k), 0, 1, 0f,
                        ArtsDraw.col(ArtsDraw.ORANGE, 0.5f * k * Lightning.near(c, mid)));
                ArtsDraw.sprite(soft, c, mid, 0.11f * scale, 0, 1, 0f, ArtsDraw.col(ArtsDraw.HOT, 0.8f * k));
            }
            for (int side = 0; side < 2; side++) {
                float near = Lightning.near(c, fists[side]);
                ArtsDraw.sprite(soft, c, fists[side], 0.36f * scale * (0.6f + 0.4f * k), 0, 1, 0f,
                        ArtsDraw.col(ArtsDraw.ORANGE, 0.5f * k * near));
                ArtsDraw.sprite(soft, c, fists[side], 0.13f * scale, 0, 1, 0f, ArtsDraw.col(ArtsDraw.HOT, 0.8f * k));
            }
            if (t < 3f) {
                VertexConsumer sig = c.glow(ArtsDraw.SIGIL);
                float g = ArtsDraw.pop(t / 1.2f) * (1f - ArtsDraw.smooth((t - 1.6f) / 1.4f));
                for (int side = 0; side < 2; side++) {
                    ArtsDraw.disc(sig, c, fists[side], c.left, c.up, 0.15f * scale * g,
                            now * (side == 0 ? 0.5f : -0.5f), ArtsDraw.col(ArtsDraw.GOLD, 0.9f * g));
                }
            }
            if (t < 2.5f) {
                // small sparks radiating from each fist, shrinking as they fade
                float g = 1f - t / 2.5f;
                int count = c.low ? 3 : 7;
                for (int side = 0; side < 2; side++) {
                    for (int j = 0; j < count; j++) {
                        long key = seed + side * 31L + j;
                        Vector3f d = new Vector3f(ArtsDraw.hash(key, 1) - 0.5f, ArtsDraw.hash(key, 2) - 0.3f,
                                ArtsDraw.hash(key, 3) - 0.5f);
                        if (d.lengthSquared() < 1e-6f) continue;
                        d.normalize();
                        float r0 = (0.12f + 0.5f * ArtsDraw.hash(key, 4)) * g + 0.04f;
                        List<Vector3f> pts = new ArrayList<>(6);
                        float[] ws = new float[6], ks = new float[6];
                        for (int i = 0; i < 6; i++) {
                            float v = i / 5f;
                            float pin = 0.05f * Mth.sin((float) Math.PI * v);
                            float rr = r0 * (1f - v);
                            pts.add(new Vector3f(fists[side])
                                    .add(d.x * rr + Lightning.kn2(key, v * 4f, t * 0.5f) * pin,
                                            d.y * rr + Lightning.kn2(key ^ 9L, v * 4f, t * 0.5f) * pin,
                                            d.z * rr + Lightning.kn2(key ^ 5L, v * 4f, t * 0.5f) * pin));
                            // Width is divided by scale because filament() multiplies by scale
                            // again, so these sparks stay the same size at every tier.
                            ws[i] = 0.14f / scale;
                            ks[i] = 0.9f * (0.4f + 0.6f * v);
                        }
                        batch.filament(c, pts, ws, ks, scale);
                    }
                }
            }
            VertexConsumer px = c.pixels();
            for (int side = 0; side < 2; side++) {
                ArtsDraw.needles(px, c, fists[side], 8, 0.03f, 0.3f * scale * k, beat + side, 0.012f, k, 1f);
            }
        }
        // glowing marks at the struck ground nodes
        Vector3f ux = new Vector3f(1, 0, 0);
        Vector3f uz = new Vector3f(0, 0, 1);
        float glow = Lightning.glow();
        // Endpoints are skipped; only ground contact nodes reached by the head leave marks.
        for (int j = 1; j < nodes - 1; j++) {
            float ago = t - nodeTime(j);
            if (kind[j] != 1 || ago < 0f) continue;
            float cool = Math.max(0f, 1f - ago / MARK);
            // Marks glow hot for 5 ticks and cool over MARK (26).
            float hot = Math.max(0f, 1f - ago / 5f);
            if (cool <= 0.01f) continue;
            Vector3f o = new Vector3f(ox + wx[j], oy + wy[j], oz + wz[j]);
            VertexConsumer soft = c.glow(ArtsDraw.SOFT);
            ArtsDraw.disc(soft, c, o, ux, uz, 0.85f * scale, 0f,
                    ArtsDraw.col(ArtsDraw.ORANGE, (0.45f * cool * cool + 0.5f * hot) * glow));
            if (hot > 0f) {
                ArtsDraw.sprite(soft, c, new Vector3f(o).add(0, 0.12f, 0),
                        (0.5f + 0.5f * (1f - hot)) * scale, 0, 1, 0f,
                        ArtsDraw.col(ArtsDraw.PALE, 0.6f * hot));
                // streakPx is shared context state and is reset to 1 after each use.
                c.streakPx = 2f;
                ArtsDraw.needles(c.pixels(), c, new Vector3f(o).add(0, 0.1f, 0), c.low ? 5 : 9, 0.05f,
                        0.6f * scale, beat + j * 7L, 0.016f, hot, 1f);
                c.streakPx = 1f;
            }
        }
        Stream main = stream(t);
        // Cleared every frame so tick sheds only from the strand as last drawn.
        lastPts.clear();
        if (main == null) {
            batch.draw(c);
            // Before departure the head reports the launch point; after break-up lastHead keeps
            // its final position.
            if (collapse(t) < 1f) lastHead = fist0;
            return;
        }
        int last = main.n - 1;
        lastHead = new Vec3(from.x + main.x[last], from.y + main.y[last], from.z + main.z[last]);
        // Every second lit sample is enough spread for shedding and halves the list.
        for (int i = 1; i < main.n; i += 2) {
            if (main.k[i] > 0.05f) {
                lastPts.add(new Vec3(from.x + main.x[i], from.y + main.y[i], from.z + main.z[i]));
            }
        }
        batch.strand(c, main.rel(ox, oy, oz), main.w, main.k, main.d, scale * girth, t);
        // The companion is only for single, non-hand strands of tier 2 or more.
        if (tier >= 2 && strands == 1 && !hands && !c.low) {
            Stream second = companion(main, t);
            if (second != null) {
                batch.strand(c, second.rel(ox, oy, oz), second.w, second.k, second.d, scale * girth, t);
            }
        }
        // Single hand strands start from the right fist; this adds the left fist joining it.
        if (fists != null && strands == 1) {
            Stream other = left(main, t, fists[1].x - ox, fists[1].y - oy, fists[1].z - oz);
            if (other != null) {
                batch.strand(c, other.rel(ox, oy, oz), other.w, other.k, other.d, scale, t);
            }
        }
        filaments(c, batch, main, t, ox, oy, oz);
        batch.draw(c);
        // bright head while travelling and just after arrival
        if (after < 0.5f) {
            Vector3f head = new Vector3f(ox + main.x[last], oy + main.y[last], oz + main.z[last]);
            float near = Lightning.near(c, head);
            VertexConsumer soft = c.glow(ArtsDraw.SOFT);
            ArtsDraw.sprite(soft, c, head, 0.5f * scale, 0, 1, 0f, ArtsDraw.col(ArtsDraw.GOLD, 0.4f * near));
            ArtsDraw.sprite(soft, c, head, 0.2f * scale, 0, 1, 0f, ArtsDraw.col(ArtsDraw.HOT, 0.75f * near));
            c.streakPx = 2f;
            ArtsDraw.needles(c.pixels(), c, head, 12, 0.04f, 0.5f * scale, beat, 0.016f, near, 1f);
            c.streakPx = 1f;
        }
    }

    // impact burst: sparks, flash, glowing ground rings and arcs around the struck column
    static final class Erupt extends ArtsFx.Effect {
        private static final float LIFE = 11f;
        private static final float MARK = 34f;

        private final Vec3 at;
        private final float scale, height;
        private final int tier;
        private final long seed;

        Erupt(float born, Vec3 at, int tier, int hop, float height, long seed) {
            super(-1, born);
            this.at = at;
            this.tier = Mth.clamp(tier, 1, 3);
            // Impacts are 1.35 times the strand size for the same tier and hop, scaled further by
            // the impact setting.
            scale = BalthakkFx.scale(this.tier, hop) * 1.35f * Lightning.impact();
            // Height is floored at 1.2 so the column and coils stay visible on small targets.
            this.height = Math.max(1.2f, height);
            this.seed = seed;

            Random r = ArtsFx.rng();
            Vec3 mid = at.add(0, this.height * 0.45, 0);
            ArtsFx.burst(mid, Lightning.count(20f * scale), 0.3f, 0.15f, 0);
            // sparks thrown upward from the ground
            int up = LowPerf.particles(Lightning.count(22f * scale));
            for (int i = 0; i < up; i++) {
                Vec3 v = new Vec3(r.nextGaussian() * 0.11, 0.2 + r.nextFloat() * 0.4,
                        r.nextGaussian() * 0.11);
                ArtsFx.Spark s = ArtsFx.spark(at.add(r.nextGaussian() * 0.2, 0.1, r.nextGaussian() * 0.2),
                        v, 10 + r.nextInt(10), 0.06f * scale, 0);
                s.grav = 0.03f;
                s.drag = 0.95f;
                s.bounce = true;
                s.stretch = 2.4f;
            }
            ArtsFx.flash(mid, 1.3f * scale, 5f);
        }

        @Override
        void tick(float now) {
            float t = now - born;
            // Sparks run for LIFE, then embers and the scorch last MARK more.
            if (t > LIFE + MARK) {
                dead = true;
                return;
            }
            Random r = ArtsFx.rng();
            if (t < LIFE) {                            // sparks around the column, thinning out
                int k = Lightning.count((LowPerf.on() ? 1f : 4f)
                        * scale * (1f - t / LIFE));
                for (int i = 0; i < k; i++) {
                    Vec3 q = at.add(r.nextGaussian() * 0.4 * scale, r.nextFloat() * height,
                            r.nextGaussian() * 0.4 * scale);
                    ArtsFx.spray(q, new Vec3(r.nextGaussian() * 0.08, 0.04 + r.nextFloat() * 0.1,
                            r.nextGaussian() * 0.08), 1, 0.3f, 8f, 0.045f * scale, 0.95f);
                }
            } else if (r.nextInt(4) == 0 && Lightning.sparks() > 0f) {
                // occasional rising embers at the mark
                ArtsFx.Spark s = ArtsFx.spark(at.add(r.nextGaussian() * 0.5 * scale, 0.05,
                        r.nextGaussian() * 0.5 * scale), new Vec3(r.nextGaussian() * 0.01, 0.02 + r.nextFloat() * 0.03,
                        r.nextGaussian() * 0.01), 10 + r.nextInt(10), 0.035f, 5);
                s.heat = 0.5f;
                s.drag = 0.97f;
                s.grav = -0.001f;
            }
        }

        @Override
        Vec3 at() {
            return at;
        }

        // repeating arcs: even ones coil around the column, odd ones crawl outward along the ground
        private void arcs(ArtsDraw.Ctx c, Lightning.Batch batch, Vector3f o, float t) {
            int count = c.low ? 3 : (4 + 2 * tier);
            long base = seed ^ 0xe7L;
            int m = 10;
            for (int a = 0; a < count; a++) {
                // The first three arcs start at 0 with the burst; the rest start within 3 ticks.
                float born = a >= 3 ? ArtsDraw.hash(base, a) * 3f : 0f;   // first arcs strike with the burst
                float life = 3f + 2.5f * ArtsDraw.hash(base, a + 32);
                if (t < born) continue;
                float x = (t - born) / life;
                int g = Mth.floor(x);
                float u = x - g;
                // The first cycle always shows; later cycles start only if they end within LIFE +
                // 2, when arcs stop drawing.
                if (g > 0 && born + (g + 1) * life > LIFE + 2f) continue;   // no new arcs that would outlast the effect
                long key = base + a * 131L + g * 8191L;
                float fade = Mth.sqrt(1f - u) * (1f - 0.6f * Mth.clamp(t / LIFE, 0f, 1f));
                // hv leads and tv trails, so the arc grows from its root then withdraws after 45%
                // of its life.
                float hv = Math.min(1f, u * 2.6f), tv = Math.max(0f, (u - 0.45f) * 1.8f);
                List<Vector3f> pts = new ArrayList<>(m + 1);
                float[] ws = new float[m + 1], ks = new float[m + 1];
                if ((a & 1) == 0) {
                    // coils around the column
                    float a0 = ArtsDraw.hash(key, 1) * Mth.TWO_PI;
                    float sweep = (1.2f + 2.0f * ArtsDraw.hash(key, 2))
                            * (ArtsDraw.hash(key, 3) < 0.5f ? 1f : -1f);
                    float y0 = height * (0.1f + 0.6f * ArtsDraw.hash(key, 4));
                    float y1 = y0 + height * (ArtsDraw.hash(key, 5) - 0.35f) * 0.8f;
                    float r = 0.42f * Mth.clamp(height / 1.8f, 0.6f, 1.6f) * (0.9f + 0.3f * ArtsDraw.hash(key, 6));
                    for (int i = 0; i <= m; i++) {
                        float v = tv + (hv - tv) * i / m;
                        float ang = a0 + sweep * v;
                        float rr = r * (1f + 0.25f * Lightning.kn2(key, v * 6f, t * 0.3f));
                        float y = Mth.clamp(Mth.lerp(v, y0, y1)
                                + 0.14f * Lightning.kn2(key ^ 0x3dL, v * 6f, t * 0.3f), 0.05f, height);
                        pts.add(new Vector3f(o.x + Mth.cos(ang) * rr, o.y + y, o.z + Mth.sin(ang) * rr));
                        ws[i] = 0.525f * (1f - 0.5f * Math.abs(2f * i / m - 1f));  // thickest in the middle
                        ks[i] = fade;
                    }
                } else {
                    // crawlers hopping outward along the ground
                    float ang = ArtsDraw.hash(key, 1) * Mth.TWO_PI;
                    float reach = (1f + 1.8f * ArtsDraw.hash(key, 2)) * scale;
                    float hopH = 0.12f + 0.3f * ArtsDraw.hash(key, 3);
                    for (int i = 0; i <= m; i++) {
                        float v = tv + (hv - tv) * i / m;
                        float aa = ang + 0.5f * Lightning.kn2(key, v * 5f, t * 0.3f) * v;
                        float rr = 0.3f + reach * v;
                        float y = 0.06f + hopH * Math.abs(Mth.sin((float) Math.PI * v * 2f))
                                + 0.06f * Lightning.kn2(key ^ 0x3dL, v * 7f, t * 0.3f);
                        pts.add(new Vector3f(o.x + Mth.cos(aa) * rr, o.y + Math.max(0.05f, y),
                                o.z + Mth.sin(aa) * rr));
                        ws[i] = 0.525f * (1f - 0.6f * v);
                        ks[i] = fade * (1f - 0.5f * v);
                    }
                }
                batch.filament(c, pts, ws, ks, scale);
            }
        }

        @Override
        void draw(ArtsDraw.Ctx c, float now) {
            float t = now - born;
            Vector3f o = c.rel(at);
            Vector3f ground = new Vector3f(o).add(0, 0.05f, 0);
            Vector3f mid = new Vector3f(o).add(0, height * 0.45f, 0);
            Vector3f ux = new Vector3f(1, 0, 0);
            Vector3f uz = new Vector3f(0, 0, 1);
            float glow = Lightning.glow();
            // scorch mark: fades over the whole lifetime
            float cool = Math.max(0f, 1f - t / (LIFE + MARK));
            if (cool > 0.01f) {
                ArtsDraw.disc(c.glow(ArtsDraw.SOFT), c, ground, ux, uz, 1.5f * scale, 0f,
                        ArtsDraw.col(ArtsDraw.AMBER, 0.6f * cool * cool * glow));
                ArtsDraw.disc(c.glow(ArtsDraw.RING_CORE), c, ground, ux, uz, 0.9f * scale,
                        (seed & 0xfL) * 0.4f, ArtsDraw.col(ArtsDraw.ramp(0.15f + 0.6f * cool * cool),
                        0.7f * cool * cool));
            }
            if (t >= LIFE + 2f) return;
            float near = Lightning.near(c, mid);
            VertexConsumer soft = c.glow(ArtsDraw.SOFT);
            float fl = Math.max(0f, 1f - t / 2.5f);
            if (fl > 0f) {
                // opening flash, spreading as it fades
                ArtsDraw.sprite(soft, c, mid, (1.8f + 2.4f * (1f - fl)) * scale, 0, 1, 0f,
                        ArtsDraw.col(ArtsDraw.GOLD, 0.7f * fl * near * glow));
                ArtsDraw.sprite(soft, c, mid, (1.0f + 1.6f * (1f - fl)) * scale, 0, 1, 0f,
                        ArtsDraw.col(ArtsDraw.HOT, 1.2f * fl * near));
            }
            float bt = Mth.clamp(t / 6f, 0f, 1f);
            if (bt < 1f) {
                float ease = ArtsDraw.easeOut(bt);
                float k = (float) Math.pow(1f - bt, 1.5);
                ArtsDraw.sprite(soft, c, mid, (0.7f + 1.9f * ease) * scale, 0, 1, 0f,
                        ArtsDraw.col(ArtsDraw.ORANGE, 0.7f * k * near * glow));
                float rr = (0.4f + 2.3f * ease) * scale;        // expanding glow and ring on the ground
                ArtsDraw.disc(soft, c, ground, ux, uz, rr * 1.25f, 0f,
                        ArtsDraw.col(ArtsDraw.ORANGE, 0.4f * k * glow));
                ArtsDraw.disc(c.glow(ArtsDraw.RING_CORE), c, ground, ux, uz, rr, (seed & 0xfL) * 0.4f + t * 0.1f,
                        ArtsDraw.col(ArtsDraw.PALE, 1f - bt));
            }
            if (t < LIFE + 2f) {
                Lightning.Batch batch = new Lightning.Batch();
                arcs(c, batch, o, t);
                batch.draw(c);
            }
            if (fl > 0f) {   // burst lines during the opening flash
                c.streakPx = 2.2f;
                ArtsDraw.needles(c.pixels(), c, mid, c.low ? 12 : 26, 0.15f * scale,
                        (0.9f + 1.3f * (1f - fl)) * scale, seed, 0.02f, fl, 1f);
                c.streakPx = 1f;
            }
        }
    }
}
