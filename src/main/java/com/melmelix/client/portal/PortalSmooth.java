/*
 * Builds animated portal geometry as camera-facing and flat quads for Minecraft rendering. A
 * caller first builds a per-frame state with space() or doom() from progress, time, radius, seed
 * and a low-detail flag. It then passes that state to the emitter methods together with an Out,
 * which buffers vertices four at a time and writes each group as a quad to a VertexConsumer.
 * Pseudo-random choices come from hash(seed, index, salt), often keyed by a cycle counter, so an
 * effect keeps its look within a cycle and changes when the cycle rolls over. Progress drives
 * staged timelines: a seam opens over 0–0.3, then the shape parts over 0.3–1. The magic methods
 * hand burst and streak drawing to DoomCrackle.
 */
package com.melmelix.client.portal;

import com.melmelix.earth10005.client.DoomCrackle;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class PortalSmooth {
    /**
     * Private constructor, so the class is used only through its static methods and nested types.
     */
    private PortalSmooth() {
    }

    /**
     * Inner texture radius of the disc ring; spaceDisc maps texture radius 0.75 to zero outward
     * offset and 0.97 to the full reach.
     */
    private static final float SPACE_TEX_RIM = 0.75F;
    private static final float TAU = (float) (Math.PI * 2.0), PI = (float) Math.PI, HALF_PI = (float) (Math.PI / 2.0);
    /**
     * Fixed screen-plane axes passed to DoomCrackle, so rim and seam bursts lie flat in the portal
     * plane.
     */
    private static final Vector3f U = new Vector3f(1, 0, 0), V = new Vector3f(0, 1, 0);
    /**
     * Full semi-axes of the rim shape in radius units; Space scales them down by opening curves
     * while the portal forms.
     */
    public static final float SPACE_A = 0.8F, SPACE_B = 1.0F;
    public static final float SPACE_LENGTH = 1.7F;
    /**
     * Depth spacing of Space levels as a fraction of tunnel length. With radius 1 and depth 1 the
     * length is 1.7, so level q sits at z = -0.255q, or -0.51q in low mode.
     */
    public static final float SPACE_DROP = 0.15F;
    static final float SPACE_SCALLOP = 0.06F;
    private static final float SHELL_END = 0.9F;
    private static final float TAIL = 0.78F;

    /**
     * Clamps to [0, 1]. A NaN input falls through both checks and comes back as NaN.
     */
    static float clamp01(float t) {
        return t < 0 ? 0 : Math.min(t, 1);
    }

    /**
     * Every pseudo-random value here comes through this call; the third argument is a salt, so
     * each property of an effect draws an independent value from the same seed and index.
     */
    public static float hash(long a, long b, long c) {
        return DoomCrackle.hash(a, b, c);
    }

    /**
     * Smoothstep on clamped input: 0.5 maps to 0.5 and 0.25 maps to 0.15625, so ramps start and
     * end with zero slope.
     */
    static float smooth(float t) {
        t = clamp01(t);
        return t * t * (3 - 2 * t);
    }

    /**
     * Cubic ease-out on clamped input: t = 0.5 gives 1 - 0.125 = 0.875, so motion is fast early
     * and settles late.
     */
    static float easeOut(float t) {
        float u = 1 - clamp01(t);
        return 1 - u * u * u;
    }

    /**
     * Ease-out that overshoots past 1 before settling. The ends stay exact: t = 0 gives 1 - (over
     * + 1) + over = 0, and t = 1 gives 1. With over = 1.15 and t = 0.8, u = -0.2 gives 1 - 0.0172
     * + 0.046 ≈ 1.029.
     */
    static float easeOutBack(float t, float over) {
        float u = clamp01(t) - 1;
        return 1 + (over + 1) * u * u * u + over * u * u;
    }

    /**
     * Brings an angle into about [-PI, PI]; % keeps the sign of a, so 4 becomes 4 - TAU ≈ -2.283
     * and -4 becomes ≈ 2.283.
     */
    static float wrap(float a) {
        a %= TAU;
        return a > PI ? a - TAU : a < -PI ? a + TAU : a;
    }

    private static float cos(float a) {
        return (float) Math.cos(a);
    }

    private static float sin(float a) {
        return (float) Math.sin(a);
    }

    /**
     * One frame of the oval portal. Every per-sample array has count + 1 entries whose last entry
     * repeats sample 0, so loops that read i and i + 1 close the ring without a modulo.
     */
    public static final class Space {
        final int count, shells;
        /**
         * unitX and unitY hold the rim scaled by radius without wobble; edgeX and edgeY add the
         * time wobble; the normals are unit length and carry no radius.
         */
        final float[] angles, edgeX, edgeY, normalX, normalY, unitX, unitY;
        final float semiA, semiB, morph, progress, seamT, partT, grow, time, radius, depth, length, step;
        final float[] zs;
        final long seed;
        final boolean low;
        final float[] open;
        final float heat;

        /**
         * Derives the whole timeline from progress once, so every emitter reads consistent values
         * for the same frame.
         */
        Space(float progress, float time, float radius, long seed, boolean low) {
            this.progress = progress;
            this.time = time;
            this.radius = radius;
            this.seed = seed;
            this.low = low;
            // partT is scaled by 1.3 before easing, so depth reaches 1 at partT ≈ 0.77, which is
            // progress ≈ 0.84, and holds there until the end.
            this.depth = easeOut(clamp01((progress - 0.3F) / 0.7F) * 1.3F);
            this.length = SPACE_LENGTH * radius * depth;
            // Low mode halves the shell count and doubles the level spacing below, so the deepest
            // level sits at about the same depth in both modes.
            this.shells = low ? 2 : 4;
            this.step = low ? 0.3F : 0.17F;
            this.zs = new float[shells + 1];
            for (int q = 0; q <= shells; q++)
                zs[q] = -q * SPACE_DROP * (low ? 2 : 1) * length;
            // seamT runs 0 to 1 over progress 0 to 0.3 and partT over 0.3 to 1; the two phases
            // meet at 0.3 without overlap.
            this.seamT = clamp01(progress / 0.3F);
            this.partT = clamp01((progress - 0.3F) / 0.7F);
            this.open = new float[shells + 1];
            // The front level is open from the start; deeper shells open in turn.
            open[0] = 1;
            for (int q = 1; q <= shells; q++)
                open[q] = progress >= 1 ? 1 : smooth((partT - 0.06F - (low ? 0.26F : 0.13F) * (q - 1)) / 0.42F);
            // Heat fades from 1 to 0 over the first 0.45 of partT and is forced to 0 once progress
            // reaches 1.
            this.heat = progress >= 1 ? 0 : 1 - smooth(partT / 0.45F);
            // The height grows from 4% to full during the seam phase, so the slit appears tall and
            // thin before it widens.
            this.semiB = SPACE_B * (0.04F + 0.96F * easeOut(seamT));
            // easeOutBack is 0 at partT 0, so the width would be zero. The 0.012 floor keeps the
            // divisions by semiA in rho and edge finite, and the overshoot widens the oval briefly
            // past SPACE_A.
            this.semiA = Math.max(0.012F, SPACE_A * easeOutBack(partT, 1.15F));
            this.morph = smooth(partT);
            // Zero at progress 0, and 0.24 by progress 0.06, then climbing to 1 over 0.15–0.65. At
            // progress 0.03 it is 0.24 × 0.5 = 0.12.
            this.grow = (0.24F + 0.76F * smooth((progress - 0.15F) / 0.5F)) * clamp01(progress / 0.06F);
            this.count = low ? 36 : 80;
            this.angles = new float[count + 1];
            this.unitX = new float[count + 1];
            this.unitY = new float[count + 1];
            this.edgeX = new float[count + 1];
            this.edgeY = new float[count + 1];
            this.normalX = new float[count + 1];
            this.normalY = new float[count + 1];
            // Wobble amplitude follows morph, so the pointed slit stays unrippled and the full
            // oval ripples by up to about 1.8%.
            float wob = 0.018F * morph;
            for (int i = 0; i <= count; i++) {
                // i % count makes the last sample reuse angle 0, which gives the closing
                // duplicate.
                float t = TAU * (i % count) / count;
                angles[i] = t;
                float[] e = edge(t);
                // Two slow sine waves at 3 and 7 lobes turn in opposite directions with time; the
                // result scales only the edge arrays, not the unit arrays.
                float s = 1 + wob * (sin(3 * t + time * 0.05F) + 0.6F * sin(7 * t - time * 0.083F));
                unitX[i] = e[0] * radius;
                unitY[i] = e[1] * radius;
                edgeX[i] = e[0] * s * radius;
                edgeY[i] = e[1] * s * radius;
                normalX[i] = e[2];
                normalY[i] = e[3];
            }
        }

        /**
         * Returns the internal level array itself, so a caller that writes into it changes this
         * Space.
         */
        public float[] levels() {
            return zs;
        }

        /**
         * Radius factor for shell q: it shrinks by step per shell, ripples with a |sin| pattern
         * whose lobe count falls as q rises, and is multiplied by open[q], so an unopened shell
         * collapses to zero.
         */
        float limit(int q, float th, long slot) {
            // Even and odd shells rotate their ripple in opposite directions as slot advances, and
            // each shell gets a fixed offset of 0.9q.
            float rot = ((q % 2 == 0 ? -1 : 1) * slot * 0.035F) + q * 0.9F;
            return (1 - step * q) * (1 + 0.06F * morph * (Math.abs(sin((10 - q) * 0.5F * th + rot)) - 0.55F)) * open[q];
        }

        // Rim point for angle phi (unit scale) followed by its outward normal.
        float[] edge(float phi) {
            // Takes a point on the plain ellipse at angle phi, then divides by the blended norm so
            // the point lands on the contour where rho equals 1. At morph 1 the ellipse point
            // already has rho 1 and is unchanged.
            float x = semiA * cos(phi), y = semiB * sin(phi);
            // At morph 0 and phi = PI/4, with ax = ay ≈ 0.707, the lens norm is about 1.144, so
            // the point is pulled inward. This pinching makes the lens pointed at the top and
            // bottom.
            float q = rho(x, y, semiA, semiB, morph);
            x /= q;
            y /= q;
            // The normal is the ellipse gradient (x/a², y/b²) whatever the morph, normalised; when
            // the gradient is near zero the fallback is +X.
            float ux = x / (semiA * semiA), uy = y / (semiB * semiB);
            float l = (float) Math.sqrt(ux * ux + uy * uy);
            // Returns {x, y, nx, ny} at unit radius; callers multiply x and y by radius
            // themselves.
            return l < 1e-5F ? new float[]{x, y, 1, 0} : new float[]{x, y, ux / l, uy / l};
        }
    }

    /**
     * Builds the Space snapshot for one frame; emitters expect it to be rebuilt whenever progress
     * or time changes.
     */
    public static Space space(float progress, float time, float radius, long seed, boolean low) {
        return new Space(progress, time, radius, seed, low);
    }

    /**
     * Tunnel radius falloff with depth fraction t: 1 at t = 0, about 0.32 at t = 0.78, and 0 for t
     * ≥ 1. Negative t is not clamped and gives values above 1.
     */
    public static float tubeScale(float t) {
        return (float) Math.pow(Math.max(0, 1 - t), 0.75);
    }

    /**
     * Distance from the portal axis in radius units, fed to depthFor with fixed gain and a drop
     * that scales with radius.
     */
    public static float doomDepth(float radius, float lx, float ly, float lz) {
        return depthFor((float) Math.sqrt(lx * lx + ly * ly) / radius, lz, 0.45F, 0.13F * radius);
    }

    /**
     * Points inside the radius (q ≤ 1) get 1. Outside, the value is height over falloff: with
     * radius 1, q = 2 and lz = 0.1, top = 0.0414 over drop 0.13 gives ≈ 0.32. lz ≤ 0 gives 0.
     */
    private static float depthFor(float q, float lz, float gain, float drop) {
        if (q <= 1F)
            return 1F;
        float top = 0.92F * gain * Math.max(0f, lz);
        return clamp01(top / (drop * (q - 1F)));
    }

    /**
     * Two concentric rings of quads around the rim. The geometry reaches outward along the normals
     * while the texture coordinates trace circles of texture radius 0.75, 0.85 and 0.97 about the
     * texture centre, turning with time.
     */
    public static void spaceDisc(Out o, Space s, float z) {
        float[] tr = {SPACE_TEX_RIM, 0.85F, 0.97F};
        // 0.017453292 converts degrees to radians, so the texture turns 0.6 degrees per time unit.
        float rot = s.time * 0.6F * 0.017453292F;
        float reach = 0.3F * s.grow * s.radius;
        for (int ring = 0; ring + 1 < tr.length; ring++) {
            for (int i = 0; i < s.count; i++) {
                for (int c = 0; c < 4; c++) {
                    // Corners 0 and 3 use sample i and corners 1 and 2 use i + 1, while corners 2
                    // and 3 take the outer texture radius, which winds each quad consistently.
                    int idx = (c == 1 || c == 2) ? i + 1 : i;
                    float t = c >= 2 ? tr[ring + 1] : tr[ring];
                    // Maps the texture radius onto the outward offset: 0.75 gives 0, 0.85 gives
                    // 0.1 / 0.22 ≈ 0.45 of reach, and 0.97 gives the full reach.
                    float out = (t - SPACE_TEX_RIM) / (0.97F - SPACE_TEX_RIM) * reach;
                    float an = s.angles[idx] + rot;
                    o.vertex(s.edgeX[idx] + s.normalX[idx] * out, s.edgeY[idx] + s.normalY[idx] * out, z,
                            0.5F + 0.5F * t * cos(an), 0.5F - 0.5F * t * sin(an), 1, 1, 1, 1);
                }
            }
        }
    }

    public static void spaceSwirl(Out o, Space s, float z, float[] tint) {
        // partT is scaled by 1.6, so the swirl is fully in at partT 0.625. At partT 0.3,
        // smooth(0.48) ≈ 0.47 gives alpha ≈ 0.28, and below 0.02 nothing is drawn.
        float a = 0.6F * smooth(s.partT * 1.6F);
        if (a <= 0.02F)
            return;
        float hx = (s.semiA + 0.1F) / 0.74F * s.radius;
        float hy = (s.semiB + 0.1F) / 0.74F * s.radius;
        // The swirl turns clockwise at 4 degrees per time unit.
        swirlQuad(o, z, hx, hy, -s.time * 4.0F * 0.017453292F, tint[0], tint[1], tint[2], a);
    }

    /**
     * The unit square is rotated before the per-axis scaling, so when hx and hy differ the
     * spinning square deforms into a parallelogram inside an hx by hy frame.
     */
    private static void swirlQuad(Out o, float z, float hx, float hy, float rot, float r, float g, float b, float a) {
        float c = cos(rot), sn = sin(rot);
        float[][] corner = {{-1, -1, 0, 1}, {1, -1, 1, 1}, {1, 1, 1, 0}, {-1, 1, 0, 0}};
        for (float[] p : corner)
            o.vertex((p[0] * c - p[1] * sn) * hx, (p[0] * sn + p[1] * c) * hy, z, p[2], p[3], r, g, b, a);
    }

    public static void spaceFog(Out o, Space s, float z, float[] near, float[] far) {
        // grow is below this threshold only very near progress 0, so fog starts almost at once.
        if (s.grow <= 0.02F)
            return;
        long slot = (long) Math.floor(s.time / 2);
        int puffs = s.low ? 6 : 16;
        // Looping puffs, each on its own cycle: life sets the cycle length, tt adds a per-puff
        // phase, u is the fraction of the cycle, and ep counts finished cycles. With life 40 and
        // tt 100, u = 0.5 and ep = 2.
        for (int q = 0; q < puffs; q++) {
            float life = 34 + 18 * hash(s.seed, q, 11), tt = s.time + life * hash(s.seed, q, 12), u = (tt % life) / life;
            long ep = (long) Math.floor(tt / life);
            // Puffs are spaced evenly around the rim with jitter that changes each cycle, because
            // the hash is keyed by ep.
            float[] e = s.edge(TAU * (q + 0.9F * hash(s.seed + q, ep, 13)) / puffs);
            // Each puff drifts out along the rim normal, fast early, and rises by up to 0.07 of
            // radius over its life.
            float out = (0.2F + 0.4F * easeOut(u)) * s.grow, x = (e[0] + e[2] * out) * s.radius,
                    y = (e[1] + e[3] * out + 0.07F * u * s.grow) * s.radius;
            float r0 = (0.2F + 0.12F * hash(s.seed + q, ep, 14)) * s.grow;
            float rad = r0 * (0.5F + 0.5F * smooth(u / 0.25F)) * (1 + 0.25F * u) * s.radius;
            // Fades in over the first 12% of the cycle and out from 40% to the end. At u = 0.7 the
            // fade-out term is smooth(0.5) = 0.5, so the fade is 0.5.
            float fade = smooth(u / 0.12F) * (1 - smooth((u - 0.4F) / 0.6F));
            float roll = u * 1.6F * (hash(s.seed + q, ep, 15) < 0.5F ? -1 : 1) + 6 * hash(s.seed + q, ep, 16);
            float w = clamp01(u * 1.4F);
            // The atlas cell is a hash picked per cycle; the colour moves from near to far and
            // reaches far at u ≈ 0.71.
            puff(o, x, y, z, rad, roll, (int) (hash(s.seed + q, ep, 17) * 4) & 3, near[0] + (far[0] - near[0]) * w,
                    near[1] + (far[1] - near[1]) * w, near[2] + (far[2] - near[2]) * w, 0.8F * fade);
        }
        // One-shot burst during parting. Each puff starts at a hashed partT offset, runs over 0.7
        // of partT, and is skipped outside (0, 1), so it draws nothing before its start or after
        // its end.
        if (s.progress < 1 && s.partT > 0) {
            int burst = s.low ? 5 : 12;
            for (int q = 0; q < burst; q++) {
                float u = clamp01((s.partT - 0.25F * hash(s.seed, q, 401)) / 0.7F);
                if (u <= 0 || u >= 1)
                    continue;
                float[] e = s.edge(TAU * (q + 0.8F * hash(s.seed, q, 402)) / burst);
                float out = 0.08F + (0.55F + 0.5F * hash(s.seed, q, 403)) * easeOut(u);
                float rad = (0.16F + 0.14F * hash(s.seed, q, 404)) * (0.6F + 0.9F * u) * s.radius;
                float w = clamp01(u * 1.3F);
                puff(o, (e[0] + e[2] * out) * s.radius, (e[1] + e[3] * out + 0.1F * u) * s.radius, z, rad,
                        6 * hash(s.seed, q, 405) + u * (q % 2 == 0 ? 1.4F : -1.4F), q & 3,
                        near[0] + (far[0] - near[0]) * w, near[1] + (far[1] - near[1]) * w, near[2] + (far[2] - near[2]) * w,
                        0.85F * smooth(u / 0.1F) * (1 - smooth((u - 0.35F) / 0.65F)));
            }
        }
        // Steady collar hugging the rim. Even puffs drift forward and odd puffs drift backward at
        // 0.6 speed, and beat pulses size and offset so the collar breathes without cycling out.
        int collar = s.low ? 10 : 22;
        for (int q = 0; q < collar; q++) {
            float phi = TAU * (q + 0.5F * hash(s.seed, q, 21)) / collar + s.time * 0.004F * (q % 2 == 0 ? 1 : -0.6F);
            float[] e = s.edge(phi);
            float beat = 0.5F + 0.5F * sin(s.time * 0.5F * (0.13F + 0.09F * hash(s.seed, q, 22))
                    + 6 * hash(s.seed, q, 23));
            float rad = (0.19F + 0.1F * hash(s.seed, q, 24)) * (0.75F + 0.25F * beat) * s.grow;
            float out = rad * (0.9F + 0.15F * beat);
            puff(o, (e[0] + e[2] * out) * s.radius, (e[1] + e[3] * out) * s.radius, z, rad * s.radius,
                    6 * hash(s.seed, q, 25) + s.time * 0.01F * (q % 2 == 0 ? 1 : -1), q & 3, near[0], near[1], near[2], 0.92F);
        }
    }

    /**
     * Point on the tunnel wall at depth fraction t, returned as {x, y, z, nx, ny}. The radius uses
     * t clamped to 1, but z follows the raw t.
     */
    private static float[] tubePoint(Space s, float phi, float t) {
        float[] e = s.edge(phi);
        float k = tubeScale(Math.min(t, 1)) * s.radius;
        return new float[]{e[0] * k, e[1] * k, -t * s.length, e[2], e[3]};
    }

    // Right and up axes of a billboard at (cx, cy, cz) turned towards the eye.
    private static float[] facing(float cx, float cy, float cz, float[] eye) {
        // The vector from the billboard to the eye is the facing normal; an eye at the centre
        // falls back to the portal plane axes.
        float nx = eye[0] - cx, ny = eye[1] - cy, nz = eye[2] - cz;
        float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (l < 1e-4F)
            return new float[]{1, 0, 0, 0, 1, 0};
        nx /= l;
        ny /= l;
        nz /= l;
        // right = world up × normal, which is horizontal and perpendicular to the normal. It
        // degenerates when the eye is straight above or below, hence the +X fallback.
        float rx = nz, ry = 0f, rz = -nx;
        float rl = (float) Math.sqrt(rx * rx + rz * rz);
        if (rl < 1e-3F) {
            rx = 1;
            rz = 0;
            rl = 1;
        }
        rx /= rl;
        rz /= rl;
        // up = normal × right; both factors are unit length and perpendicular, so up is unit
        // length without normalising.
        return new float[]{rx, ry, rz, ny * rz - nz * ry, nz * rx - nx * rz, nx * ry - ny * rx};
    }

    /**
     * Builds one tunnel layer as a grid of rows by cols wall points, then emits the quads; layer 0
     * is the solid innermost wall closed by a cap, and higher layers are translucent outer
     * sleeves. The grid must be complete first, because each quad and the cap read neighbouring
     * entries.
     */
    public static void spaceSleeve(Out o, Space s, int layer, float[] eye, float[] near, float[] far) {
        if (s.grow <= 0.02F || s.length <= 0.05F)
            return;
        // Outer layers fade as the eye moves in front: the factor is 1 with eye z at or below 0.2
        // radius and falls to 0.3 at 1.8 radius or more.
        float front = 0.3F + 0.7F * (1 - smooth((eye[2] - 0.2F * s.radius) / (1.6F * s.radius)));
        // Uses every skip-th rim sample: count 80 with skip 2 gives 40 columns, and the low count
        // 36 with skip 3 gives 12.
        int skip = s.low ? 3 : 2, rows = s.low ? 9 : 17, cols = s.count / skip;
        // Layer 0 ends at 0.9 of the length, where its cap starts; layer 1 reaches 1.06 and layer
        // 2 reaches 1.14.
        float end = layer == 0 ? 0.9F : 0.98F + 0.08F * layer;
        float turn = s.time * (layer == 0 ? 0.0006F : (layer % 2 == 1 ? -0.0011F : 0.0016F)) + layer * 0.37F;
        float flow = s.time * (0.0022F + 0.0012F * layer);
        float[][] px = new float[rows + 1][cols + 1], py = new float[rows + 1][cols + 1], al = new float[rows + 1][cols + 1],
                sh = new float[rows + 1][cols + 1], ts = new float[rows + 1][cols + 1];
        for (int c = 0; c <= cols; c++) {
            // c % cols makes the last column reuse column 0, closing the tube.
            int i = (c % cols) * skip;
            // Outer layers start at t ≈ -0.07 with a wavy edge, so they begin in front of the
            // portal plane because z = -t × length is positive there.
            float start = layer == 0 ? 0.03F : -0.07F + 0.035F * sin(3 * s.angles[i] + layer * 1.9F + s.time * 0.01F);
            for (int r = 0; r <= rows; r++) {
                float t = start + (end - start) * r / rows, k = sleeveScale(s, layer, s.angles[i], t);
                ts[r][c] = t;
                px[r][c] = s.unitX[i] * k;
                py[r][c] = s.unitY[i] * k;
                // Outer layers fade in over the first 0.07 of t and out over the last 0.32; layer
                // 0 stays opaque.
                al[r][c] = layer == 0 ? 1
                        : (1 - 0.04F * layer) * front * smooth((t - start) / 0.07F) * (1 - smooth((t - (end - 0.32F)) / 0.32F));
                // Measures how far the lumpy radius bulges past the plain tube radius, scaled by
                // layer and depth, so bulges shade brighter. Shade is capped at 1.
                float swell = (k - tubeScale(Math.min(t, 0.78F))) / Math.max(0.05F, (0.31F + 0.13F * layer) * s.depth);
                sh[r][c] = Math.min(1, 0.66F + 0.3F * clamp01(swell) + 0.1F * sin(s.angles[i]));
            }
        }
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++) {
                // u wraps the texture three times around the tube, and turn scrolls it sideways.
                float u0 = 3f * c / cols + turn, u1 = 3f * (c + 1) / cols + turn;
                for (int q = 0; q < 4; q++) {
                    int rr = q >= 2 ? r + 1 : r, cc = (q == 1 || q == 2) ? c + 1 : c;
                    float t = ts[rr][cc];
                    // v runs 1.7 texture units over the length and scrolls with flow; the colour
                    // leans toward far with depth, from 0.1 at the mouth up to 0.7 at t = 1.
                    corner(o, px[rr][cc], py[rr][cc], -t * s.length, cc == c ? u0 : u1, t * 1.7F - flow, near, far,
                            Math.min(1, 0.1F + 0.6F * Math.max(0, t)), sh[rr][cc], al[rr][cc]);
                }
            }
        // Only layer 0 gets the cap, because outer layers fade out at their ends.
        if (layer != 0)
            return;
        // The innermost layer is closed off by a domed cap at its far end.
        float[] rings = {1.0F, 0.82F, 0.62F, 0.42F, 0.2F, 0.0F};
        // Each ring shrinks the last grid row toward the axis. At ring 1 bulge is 0, so z = -0.9 ×
        // length matches layer 0's final row and the cap joins without a gap; at ring 0 the cap is
        // pushed deepest.
        for (int a = 0; a + 1 < rings.length; a++)
            for (int c = 0; c < cols; c++)
                for (int q = 0; q < 4; q++) {
                    int cc = (q == 1 || q == 2) ? c + 1 : c;
                    float ring = q >= 2 ? rings[a + 1] : rings[a];
                    float x = px[rows][cc] * ring, y = py[rows][cc] * ring;
                    float bulge = (float) Math.sqrt(Math.max(0, 1 - ring * ring));
                    // heap adds a slow two-way ripple of up to 30% to the dome depth.
                    float heap = 1 + 0.3F * sin(x / s.radius * 5 + s.time * 0.013F)
                            * sin(y / s.radius * 4 + 1.1F - s.time * 0.01F);
                    float z = -(0.9F + 0.13F * bulge * heap) * s.length;
                    // Texture coordinates come from x and y in the plane, so the cap texture does
                    // not pinch at the centre the way the wall's around-tube mapping would.
                    corner(o, x, y, z, x / s.radius * 0.95F + turn, y / s.radius * 0.95F + 1.53F - flow, near, far, 0.7F,
                            Math.min(1, sh[rows][cc] * (0.82F + 0.18F * bulge * heap)), 1f);
                }
    }

    /**
     * Mixes near and far by w, then darkens by shade; blue gets a small lift of 0.08, capped at 1,
     * so shadows lean blue.
     */
    private static void corner(Out o, float x, float y, float z, float u, float v, float[] near, float[] far, float w,
                               float shade, float alpha) {
        o.vertex(x, y, z, u, v, (near[0] + (far[0] - near[0]) * w) * shade, (near[1] + (far[1] - near[1]) * w) * shade,
                (near[2] + (far[2] - near[2]) * w) * Math.min(1, shade + 0.08F), alpha);
    }

    /**
     * Per-layer tube radius at angle th and depth t. lump sums folded sines whose weights add to
     * 1, so it stays within [-1, 1].
     */
    private static float sleeveScale(Space s, int layer, float th, float t) {
        float p = layer * 2.1F;
        float lump = 0.42F * (2 * Math.abs(sin(1.5F * th + 3.1F * t + s.time * 0.011F + p)) - 1)
                + 0.3F * (2 * Math.abs(sin(2.5F * th - 5.3F * t + 1.3F - s.time * 0.009F + p * 1.7F)) - 1)
                + 0.18F * (2 * Math.abs(sin(4.0F * th + 8.7F * t + s.time * 0.017F + p * 0.6F)) - 1)
                + 0.1F * sin(7 * th - 13 * t + s.time * 0.025F + p);
        // The baseline clamps t to [0, 0.78], so points in front of the plane use the full mouth
        // radius.
        float base = tubeScale(Math.min(Math.max(t, 0), 0.78F));
        if (layer == 0)
            return Math.min(0.97F, base + (0.17F + 0.14F * lump) * s.depth);
        float k = Math.max(0.04F, base + (0.12F + 0.12F * layer + (0.15F + 0.02F * layer) * lump) * s.depth);
        // rim is 1 for t ≤ -0.01 and falls to 0 by t = 0.09, blending outer layers into a flared
        // lip.
        float rim = 1 - smooth((t + 0.01F) / 0.1F);
        // The Math.max keeps the lip from pulling inward: where the lumpy radius already exceeds
        // about 1.1, the flare leaves it alone.
        return k + (Math.max(k, 1.10F + 0.03F * layer + 0.05F * lump) - k) * rim;
    }

    /**
     * Textured streak quads along the tunnel wall. Each lies along the tunnel axis and is widened
     * across the view, so it reads as a strip from any angle.
     */
    public static void spaceStreaks(Out o, Space s, float[] eye, float[] near, float[] far) {
        if (s.grow <= 0.02F || s.length <= 0.05F)
            return;
        for (int q = 0; q < (s.low ? 5 : 12); q++) {
            float life = 70 + 50 * hash(s.seed, q, 301), tt = s.time + life * hash(s.seed, q, 302), u = (tt % life) / life;
            long ep = (long) Math.floor(tt / life);
            // Each streak starts at a hashed depth and slides 0.3 deeper over its life, while phi
            // turns slowly with time.
            float t = 0.05F + 0.85F * hash(s.seed + q, ep, 303) + 0.3F * u, phi = TAU * hash(s.seed + q, ep, 304) + s.time * 0.004F;
            float len = (0.6F + 0.4F * hash(s.seed + q, ep, 305)) * s.radius * s.depth, wide = len * (0.36F + 0.1F * hash(s.seed + q, ep, 306));
            // Fades in over the first 20% of life and out from 55%; faint streaks are skipped
            // before any vector work.
            float a = 0.8F * smooth(u / 0.2F) * (1 - smooth((u - 0.55F) / 0.45F));
            if (a <= 0.02F)
                continue;
            float[] e = s.edge(phi);
            // Sits outside the plain tube radius by 0.5 × depth.
            float k = (tubeScale(Math.min(t, 0.78F)) + 0.5F * s.depth) * s.radius;
            float cx = e[0] * k, cy = e[1] * k, cz = -t * s.length;
            // The axis points mostly into the tunnel (-z) and leans inward against the rim normal;
            // it is then scaled to half the streak length.
            float ax = -e[2] * 0.25F, ay = -e[3] * 0.25F, az = -1f;
            float alen = (float) Math.sqrt(ax * ax + ay * ay + az * az);
            ax *= 0.5F * len / alen;
            ay *= 0.5F * len / alen;
            az *= 0.5F * len / alen;
            float nx = eye[0] - cx, ny = eye[1] - cy, nz = eye[2] - cz;
            // Width direction = axis × direction to the eye. It vanishes when the eye looks
            // straight along the streak, which is then skipped.
            float bx = ay * nz - az * ny, by = az * nx - ax * nz, bz = ax * ny - ay * nx;
            float bl = (float) Math.sqrt(bx * bx + by * by + bz * bz);
            if (bl < 1e-5f)
                continue;
            bx *= 0.5F * wide / bl;
            by *= 0.5F * wide / bl;
            bz *= 0.5F * wide / bl;
            // Picks one of four horizontal texture bands, each 0.25 tall.
            int row = (int) (hash(s.seed + q, ep, 307) * 4) & 3;
            float v0 = row * 0.25F, v1 = v0 + 0.25F;
            float w = Math.min(1, 0.2F + 0.6F * t);
            float r = near[0] + (far[0] - near[0]) * w, g = near[1] + (far[1] - near[1]) * w, b = near[2] + (far[2] - near[2]) * w;
            o.vertex(cx - ax - bx, cy - ay - by, cz - az - bz, 0, v1, r, g, b, a);
            o.vertex(cx + ax - bx, cy + ay - by, cz + az - bz, 1, v1, r, g, b, a);
            o.vertex(cx + ax + bx, cy + ay + by, cz + az + bz, 1, v0, r, g, b, a);
            o.vertex(cx - ax + bx, cy - ay + by, cz - az + bz, 0, v0, r, g, b, a);
        }
    }

    /**
     * 3D ribbon from a to b, widened perpendicular to both the segment and the eye direction seen
     * from a. Alpha a0 sits at a and a1 at b; a zero-length or eye-aligned segment draws nothing.
     */
    private static void line3(Out o, float[] a, float[] b, float w, float[] eye, float[] c, float a0, float a1) {
        float dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        float nx = eye[0] - a[0], ny = eye[1] - a[1], nz = eye[2] - a[2];
        float px = dy * nz - dz * ny, py = dz * nx - dx * nz, pz = dx * ny - dy * nx;
        float l = (float) Math.sqrt(px * px + py * py + pz * pz);
        if (l < 1e-5f)
            return;
        px *= w * 0.5F / l;
        py *= w * 0.5F / l;
        pz *= w * 0.5F / l;
        o.vertex(a[0] - px, a[1] - py, a[2] - pz, c, a0);
        o.vertex(b[0] - px, b[1] - py, b[2] - pz, c, a1);
        o.vertex(b[0] + px, b[1] + py, b[2] + pz, c, a1);
        o.vertex(a[0] + px, a[1] + py, a[2] + pz, c, a0);
    }

    /**
     * Three effects inside the tunnel: soft glow discs, short branching bolts and falling sparks.
     * Each is placed with tubePoint and faced toward the eye.
     */
    public static void spaceTubeGlow(Out o, Space s, float[] eye, float[][] pal) {
        if (s.length <= 0.05F)
            return;
        long slot = (long) Math.floor(s.time / 2);
        for (int q = 0; q < (s.low ? 2 : 5); q++) {
            float life = 34 + 22 * hash(s.seed, q, 221), u = ((s.time + life * hash(s.seed, q, 222)) % life) / life;
            long ep = (long) Math.floor((s.time + life * hash(s.seed, q, 222)) / life);
            // beat = sin(PI × u) peaks mid-life, so alpha 0.9 × beat² is zero at both ends of the
            // cycle. Values at or below 0.03 are skipped.
            float beat = sin(PI * u);
            float a = 0.9F * beat * beat;
            if (a <= 0.03F)
                continue;
            float t = 0.08F + 0.75F * hash(s.seed + q, ep, 223);
            float[] p = tubePoint(s, TAU * hash(s.seed + q, ep, 224), t);
            float rad = (0.55F - 0.25F * t) * s.radius * s.depth * (0.7F + 0.3F * beat);
            // Nudges the disc centre off the wall toward the axis side given by the wall normal.
            float x = p[0] + p[3] * rad * 0.3F, y = p[1] + p[4] * rad * 0.3F;
            float[] f = facing(x, y, p[2], eye);
            float[] c = q % 2 == 0 ? pal[2] : pal[1];
            int seg = 14;
            // Fourteen wedges, each sent as centre, rim, rim, centre, which is a degenerate quad
            // that draws as a triangle with alpha fading from the centre to the rim.
            for (int i = 0; i < seg; i++) {
                float a0 = TAU * i / seg, a1 = TAU * (i + 1) / seg;
                float c0 = cos(a0) * rad, s0 = sin(a0) * rad, c1 = cos(a1) * rad, s1 = sin(a1) * rad;
                o.vertex(x, y, p[2], c, a);
                o.vertex(x + f[0] * c0 + f[3] * s0, y + f[1] * c0 + f[4] * s0, p[2] + f[2] * c0 + f[5] * s0, c, 0);
                o.vertex(x + f[0] * c1 + f[3] * s1, y + f[1] * c1 + f[4] * s1, p[2] + f[2] * c1 + f[5] * s1, c, 0);
                o.vertex(x, y, p[2], c, a);
            }
        }
        for (int q = 0; q < (s.low ? 2 : 5); q++) {
            // A bolt shows only in the first 6 time units of its cycle and dims linearly to zero
            // by then.
            float cycle = 22 + 16 * hash(s.seed, q, 231), tt = s.time + cycle * hash(s.seed, q, 232), local = tt % cycle;
            if (local > 6)
                continue;
            long ep = (long) Math.floor(tt / cycle);
            float t = 0.05F + 0.8F * hash(s.seed + q, ep, 233);
            float[] p = tubePoint(s, TAU * hash(s.seed + q, ep, 234), t);
            float reach = (0.2F + 0.12F * hash(s.seed + q, ep, 235)) * s.radius * s.depth;
            float[] at = {p[0] + p[3] * 0.1F * s.radius, p[1] + p[4] * 0.1F * s.radius, p[2]};
            float dim = 1 - local / 6f;
            // Four chained segments, each ending where the next begins. The jitter is keyed by
            // slot, the 2-unit time slot, so the bolt shape flickers while its anchor stays fixed
            // for the cycle.
            for (int k = 0; k < 4; k++) {
                float jx = hash(s.seed + q, slot, 236 + k) - 0.5F, jy = hash(s.seed + q, slot, 246 + k) - 0.5F,
                        jz = hash(s.seed + q, slot, 256 + k) - 0.5F;
                float[] to = {at[0] + (p[3] * 0.8F + jx * 1.3F) * reach, at[1] + (p[4] * 0.8F + jy * 1.3F) * reach,
                        at[2] + jz * 1.6F * reach};
                // A wide dim underlay drawn before a narrow bright core gives the glow-and-core
                // look.
                line3(o, at, to, 0.10F * s.radius, eye, pal[2], 0.45F * dim, 0.30F * dim);
                line3(o, at, to, 0.035F * s.radius, eye, pal[0], dim, 0.90F * dim);
                at = to;
            }
        }
        for (int q = 0; q < (s.low ? 3 : 9); q++) {
            float life = 12 + 9 * hash(s.seed, q, 241), u = ((s.time + life * hash(s.seed, q, 242)) % life) / life;
            long ep = (long) Math.floor((s.time + life * hash(s.seed, q, 242)) / life);
            float t = 0.05F + 0.85F * hash(s.seed + q, ep, 243);
            float[] p = tubePoint(s, TAU * hash(s.seed + q, ep, 244), t);
            // The head flies out along the wall normal and the tail trails 0.2 of life behind; the
            // head also drops by 0.25u² of radius.
            float fly = (0.15F + 0.75F * easeOut(u)) * s.radius * s.depth;
            float was = (0.15F + 0.75F * easeOut(Math.max(0, u - 0.2F))) * s.radius * s.depth;
            float drift = (hash(s.seed + q, ep, 245) - 0.5F) * 0.8F;
            float[] head = {p[0] + p[3] * fly, p[1] + p[4] * fly - 0.25F * u * u * s.radius, p[2] + drift * fly};
            float[] tail = {p[0] + p[3] * was, p[1] + p[4] * was, p[2] + drift * was};
            float fade = 1 - smooth((u - 0.55F) / 0.45F);
            line3(o, head, tail, 0.03F * s.radius, eye, pal[1], fade, 0);
        }
    }

    /**
     * Places DoomCrackle bursts near the tunnel wall, each on its own cycle, facing the eye and
     * pushed back from it by back.
     */
    public static void spaceTubeMagic(VertexConsumer vc, VertexConsumer dk, Matrix4f m, Space s, float[] eye,
                                      float[][] pal, float back) {
        if (s.length <= 0.05F)
            return;
        for (int i = 0; i < (s.low ? 2 : 5); i++) {
            float life = 8 + 4 * hash(s.seed, i, 261), t = s.time + life * hash(s.seed, i, 262);
            long epoch = (long) Math.floor(t / life);
            float local = t % life;
            float along = 0.08F + 0.8F * hash(s.seed + i, epoch, 263);
            float[] p = tubePoint(s, TAU * hash(s.seed + i, epoch, 264), along);
            float out = (0.16F + 0.14F * (1 - along)) * s.radius * s.depth;
            float x = p[0] + p[3] * out, y = p[1] + p[4] * out, z = p[2];
            float ex = eye[0] - x, ey = eye[1] - y, ez = eye[2] - z, el = (float) Math.sqrt(ex * ex + ey * ey + ez * ez);
            // When the eye is near or behind the portal plane, each burst moves toward the eye by
            // up to half the distance, capped by depth, so it stays in view.
            if (el > 1e-3F && eye[2] < 0.3F * s.radius) {
                float pull = Math.min(el * 0.5F, (0.5F - 0.25F * along) * s.radius * s.depth);
                x += ex / el * pull;
                y += ey / el * pull;
                z += ez / el * pull;
            }
            float[] f = facing(x, y, z, eye);
            // right × up gives the direction toward the eye, so subtracting it times back moves
            // the burst centre away from the viewer.
            float nx = f[1] * f[5] - f[2] * f[4], ny = f[2] * f[3] - f[0] * f[5], nz = f[0] * f[4] - f[1] * f[3];
            Vector3f c = new Vector3f(x - nx * back, y - ny * back, z - nz * back);
            float size = (0.24F + 0.2F * hash(s.seed + i, epoch, 265)) * s.radius * (0.6F + 0.4F * s.depth);
            // local / life is the burst's age fraction; the seed mixes index and epoch, and
            // floor(local / 2) changes it every 2 time units within a cycle.
            DoomCrackle.burst(vc, dk, m, c, new Vector3f(f[0], f[1], f[2]), new Vector3f(f[3], f[4], f[5]), size, local / life,
                    s.seed * 137L + i * 41 + epoch * 19L + (long) Math.floor(local / 2), 1, pal[0], pal[1], pal[2]);
        }
    }

    /**
     * Skips invisible or empty puffs. Bit 0 of cell picks the left or right half of a 2 × 2 atlas
     * and bit 1 picks the top or bottom, and the quad half-size is 1.7 × rad.
     */
    private static void puff(Out o, float x, float y, float z, float rad, float rot, int cell,
                             float r, float g, float b, float a) {
        if (a <= 0.02F || rad <= 0)
            return;
        float u0 = (cell & 1) * 0.5F, v0 = (cell >> 1) * 0.5F;
        sprite(o, x, y, z, rad * 1.7F, rad * 1.7F, rot, u0, v0, u0 + 0.5F, v0 + 0.5F, r, g, b, a);
    }

    /**
     * A glow strip from the rim outward, fading to zero alpha at the outer edge. It flickers by up
     * to 10% every 2 time units and fades in over the first 5% of progress.
     */
    public static void spaceGlow(Out o, Space s, float z, float[][] pal) {
        int n = s.count;
        float[] ox = new float[n + 1], oy = new float[n + 1];
        float reach = (0.16F + 0.26F * s.grow) * s.radius;
        float flick = 0.9F + 0.1F * hash(s.seed, (long) Math.floor(s.time / 2), 5);
        for (int i = 0; i <= n; i++) {
            ox[i] = s.edgeX[i] + s.normalX[i] * reach;
            oy[i] = s.edgeY[i] + s.normalY[i] * reach;
        }
        strip(o, z, 0, n, s.edgeX, s.edgeY, ox, oy, pal[2], 0.38F * flick * clamp01(s.progress / 0.05F), pal[2], 0, null);
    }

    /**
     * Opening effects, each on its own progress window: a flare cross, sparks at the seam tips,
     * cracks from the rim, expanding shock rings, sweeping arcs and flying shards. Nothing is
     * drawn outside the range (0, 1).
     */
    public static void spaceTear(Out o, Space s, float z, float[][] pal) {
        if (s.progress >= 1 || s.progress <= 0)
            return;
        long slot = (long) Math.floor(s.time / 2);
        float r = s.radius;
        // The flare runs over progress 0 to 0.16, peaks around flare 0.25–0.3 and fades by 1.
        float flare = s.progress / 0.16F;
        if (flare < 1) {
            float a = smooth(flare / 0.25F) * (1 - smooth((flare - 0.3F) / 0.7F));
            float len = (0.25F + 0.75F * easeOut(flare)) * r;
            for (int q = 0; q < 4; q++) {
                float an = q * HALF_PI + 0.2F * (hash(s.seed, slot, 411) - 0.5F);
                // Arms 0 and 2 lie along the horizontal axis and are cut to 0.55, so the cross is
                // taller than it is wide.
                float reach = len * (q % 2 == 0 ? 0.55F : 1);
                line(o, z, 0, 0, cos(an) * reach, sin(an) * reach, 0.09F * r, pal[2], 0.7F * a, 0);
                line(o, z, 0, 0, cos(an) * reach * 0.8F, sin(an) * reach * 0.8F, 0.03F * r, pal[0], a, 0);
            }
            diamond(o, 0, 0, z, 0.16F * r * (0.6F + 0.4F * a), 0, pal[0], a);
        }
        // Sparks fly from the top and bottom seam tips through the seam phase, then fade out over
        // partT 0 to 0.25.
        if (s.seamT < 1 || s.partT < 0.25F) {
            float a = s.seamT < 1 ? 1 : 1 - s.partT / 0.25F;
            for (int q = 0; q < (s.low ? 4 : 10); q++) {
                // Even sparks leave the top tip and odd sparks the bottom, each heading roughly
                // outward within ±0.85 rad.
                float sign = q % 2 == 0 ? 1 : -1;
                float life = 3 + 2 * hash(s.seed, q, 412), tt = s.time + life * hash(s.seed, q, 413), u = (tt % life) / life;
                long ep = (long) Math.floor(tt / life);
                float an = sign * HALF_PI + (hash(s.seed + q, ep, 414) - 0.5F) * 1.7F;
                float d0 = (0.04F + 0.4F * easeOut(u)) * r;
                float d1 = (0.04F + 0.4F * easeOut(Math.max(0, u - 0.3F))) * r;
                float ty = sign * s.semiB * r;
                line(o, z, cos(an) * d0, ty + sin(an) * d0, cos(an) * d1, ty + sin(an) * d1, 0.025F * r, pal[0],
                        a * (1 - u), 0);
            }
        }
        // Cracks ramp in over progress 0 to 0.22 and fade out over partT 0.15 to 0.7.
        float crack = clamp01(s.progress / 0.22F) * (1 - smooth((s.partT - 0.15F) / 0.55F));
        if (crack > 0.02F) {
            int cracks = s.low ? 5 : 11;
            for (int q = 0; q < cracks; q++) {
                float side = q % 2 == 0 ? 0 : PI;
                // Spreads crack heights evenly across ±0.8 of the unit rim; with 11 cracks, q = 0
                // gets lift ≈ -0.73. Even cracks use the right rim through asin and odd cracks
                // mirror it to the left.
                float lift = ((q + 0.5F) / cracks * 2 - 1) * 0.8F;
                float phi = side == 0 ? (float) Math.asin(lift) : PI - (float) Math.asin(lift);
                // Cracks far from the middle start later: |lift| = 0.8 starts only once seamT
                // passes 0.64 and grows in over 0.35.
                float born = clamp01((s.seamT - Math.abs(lift) * 0.8F) / 0.35F);
                if (born <= 0)
                    continue;
                float[] e = s.edge(phi);
                float len = (0.22F + 0.42F * hash(s.seed, q, 421)) * r * easeOut(born);
                float x = e[0] * r, y = e[1] * r;
                // The heading points horizontally outward on its own side, tilted by the rim
                // normal's y and a hashed jitter.
                float dir = (float) Math.atan2(e[3] * 0.35F + 0.5F * (hash(s.seed, q, 422) - 0.5F), side == 0 ? 1.0 : -1.0);
                float flick = 0.7F + 0.3F * hash(s.seed + q, slot, 423);
                int segs = s.low ? 3 : 5;
                float a0 = crack * flick;
                for (int g = 0; g < segs; g++) {
                    // Bends are keyed by segment index, not time, so a crack's shape stays fixed
                    // while its brightness flickers each slot.
                    float bend = dir + (hash(s.seed + q, g, 424) - 0.5F) * 1.5F;
                    float sl = len / segs * (0.7F + 0.6F * hash(s.seed + q, g, 425));
                    float x1 = x + cos(bend) * sl, y1 = y + sin(bend) * sl;
                    // Alpha tapers to 0 at the final segment, and each segment carries the
                    // previous end alpha forward so the fade is continuous.
                    float a1 = crack * flick * (1 - (g + 1F) / segs);
                    line(o, z, x, y, x1, y1, 0.07F * r * (1 - 0.6F * g / segs), pal[2], 0.5F * a0, 0.5F * a1);
                    line(o, z, x, y, x1, y1, 0.024F * r * (1 - 0.5F * g / segs), pal[0], a0, a1);
                    // In full detail, some cracks sprout one side branch from the end of their
                    // second segment.
                    if (!s.low && g == 1 && hash(s.seed, q, 426) < 0.6F) {
                        float sb = bend + (hash(s.seed, q, 427) < 0.5F ? 0.9F : -0.9F);
                        line(o, z, x1, y1, x1 + cos(sb) * sl * 0.8F, y1 + sin(sb) * sl * 0.8F, 0.02F * r, pal[1], a1, 0);
                    }
                    x = x1;
                    y = y1;
                    a0 = a1;
                }
            }
        }
        int n = s.count;
        // Ring 0 runs over progress 0.33–0.83 and ring 1 over 0.45–0.95, the second slightly
        // smaller and dimmer.
        for (int ring = 0; ring < (s.low ? 1 : 2); ring++) {
            float u = (s.progress - 0.33F - 0.12F * ring) / 0.5F;
            if (u <= 0 || u >= 1)
                continue;
            float out = (0.04F + (0.95F - 0.3F * ring) * easeOut(u)) * r;
            float w = (0.05F + 0.07F * u) * r;
            float a = (ring == 0 ? 0.9F : 0.5F) * (1 - u) * (1 - u) * smooth(u / 0.1F);
            // Three contours offset along the normals: inner at out - w, middle at out and outer
            // at out + 0.4w. Two strips fade from the bright middle toward each edge.
            float[] ix = new float[n + 1], iy = new float[n + 1], mx = new float[n + 1], my = new float[n + 1],
                    ox = new float[n + 1], oy = new float[n + 1];
            for (int i = 0; i <= n; i++) {
                ix[i] = s.edgeX[i] + s.normalX[i] * (out - w);
                iy[i] = s.edgeY[i] + s.normalY[i] * (out - w);
                mx[i] = s.edgeX[i] + s.normalX[i] * out;
                my[i] = s.edgeY[i] + s.normalY[i] * out;
                ox[i] = s.edgeX[i] + s.normalX[i] * (out + w * 0.4F);
                oy[i] = s.edgeY[i] + s.normalY[i] * (out + w * 0.4F);
            }
            // Rings start in the first palette colour and switch to the second after 35% of their
            // run.
            float[] c = u < 0.35F ? pal[0] : pal[1];
            strip(o, z, 0, n, ix, iy, mx, my, pal[2], 0, c, a, null);
            strip(o, z, 0, n, mx, my, ox, oy, c, a, pal[2], 0, null);
        }
        // Runs over progress 0.2–0.8. Four sparks leave the top and bottom tips in both directions
        // and travel up to a quarter turn, so pairs meet at the sides; the trail runs from the
        // current angle back to 0.22 of sweep earlier.
        float sweep = (s.progress - 0.2F) / 0.6F;
        if (sweep > 0 && sweep < 1) {
            float at = HALF_PI * easeOut(sweep);
            float was = HALF_PI * easeOut(Math.max(0, sweep - 0.22F));
            float a = smooth(sweep / 0.15F) * (1 - smooth((sweep - 0.75F) / 0.25F));
            for (int q = 0; q < 4; q++) {
                float tip = q < 2 ? HALF_PI : -HALF_PI;
                float way = q % 2 == 0 ? 1 : -1;
                int segs = s.low ? 3 : 6;
                float[] p = s.edge(tip + way * at);
                diamond(o, p[0] * r, p[1] * r, z, 0.085F * r, 0, pal[0], a);
                diamond(o, p[0] * r, p[1] * r, z, 0.17F * r, 0, pal[2], 0.45F * a);
                for (int g = 0; g < segs; g++) {
                    float f0 = at + (was - at) * g / segs, f1 = at + (was - at) * (g + 1) / segs;
                    float[] p0 = s.edge(tip + way * f0), p1 = s.edge(tip + way * f1);
                    line(o, z, p0[0] * r, p0[1] * r, p1[0] * r, p1[1] * r, 0.05F * r, pal[0],
                            a * (1 - (float) g / segs), a * (1 - (g + 1F) / segs));
                }
            }
        }
        // Shards fly out from the rim along the normals and fall by 0.18u²; sq squashes the
        // perpendicular axis with spin, so each shard appears to flip as it turns.
        if (s.partT > 0) {
            int shards = s.low ? 7 : 20;
            for (int q = 0; q < shards; q++) {
                float u = (s.partT - 0.3F * hash(s.seed, q, 431)) / 0.7F;
                if (u <= 0 || u >= 1)
                    continue;
                float[] e = s.edge(TAU * (q + 0.9F * hash(s.seed, q, 432)) / shards);
                float fly = 0.05F + (0.5F + 0.7F * hash(s.seed, q, 433)) * easeOut(u);
                float x = (e[0] + e[2] * fly) * r, y = (e[1] + e[3] * fly - 0.18F * u * u) * r;
                float size = (0.035F + 0.055F * hash(s.seed, q, 434)) * r * (1 - 0.5F * u);
                float spin = 6 * hash(s.seed, q, 435) + u * 7 * (q % 2 == 0 ? 1 : -1);
                float a = smooth(u / 0.08F) * (1 - smooth((u - 0.5F) / 0.5F));
                float sq = 0.35F + 0.65F * Math.abs(sin(spin * 1.3F));
                // Shards shift colour through the three palette entries as they age.
                float[] c = u < 0.25F ? pal[0] : u < 0.6F ? pal[1] : pal[2];
                float cs = cos(spin), sn = sin(spin);
                o.vertex(x + cs * size, y + sn * size, z, c, a);
                o.vertex(x - sn * size * sq, y + cs * size * sq, z, c, a);
                o.vertex(x - cs * size, y - sn * size, z, c, a * 0.6F);
                o.vertex(x + sn * size * sq, y - cs * size * sq, z, c, a);
            }
        }
    }

    // Collects four vertices and emits them as one quad; with both set, the reversed quad follows.
    public static final class Out {
        final VertexConsumer vertexConsumer;
        final Matrix4f matrix;
        /**
         * full writes texture, overlay, light and normal as well as colour; both sends the quad
         * again in reverse order so it shows from either side when back faces are culled; premul
         * multiplies colour by alpha and writes alpha 1.
         */
        final boolean full, both, premul;

        public Out(VertexConsumer vertexConsumer, Matrix4f matrix, boolean full, boolean both, boolean premul) {
            this.vertexConsumer = vertexConsumer;
            this.matrix = matrix;
            this.full = full;
            this.both = both;
            this.premul = premul;
        }

        /**
         * Buffer state carried across calls: vertices must arrive in groups of four, or later
         * quads would mix corners from different shapes.
         */
        private final float[][] quadBuffer = new float[4][9];
        private int quadIndex = 0;

        void vertex(float x, float y, float z, float u, float v, float r, float g, float b, float a) {
            float[] p = quadBuffer[quadIndex++];

            p[0] = x;
            p[1] = y;
            p[2] = z;
            p[3] = u;
            p[4] = v;
            // Only alpha is clamped; colour values pass through as given.
            a = a < 0 ? 0 : Math.min(a, 1);

            if (premul) {
                p[5] = r * a;
                p[6] = g * a;
                p[7] = b * a;
                p[8] = 1;
            } else {
                p[5] = r;
                p[6] = g;
                p[7] = b;
                p[8] = a;
            }

            // The fourth vertex completes the quad: the index resets before sending, and the
            // vertices go out in arrival order.
            if (quadIndex == 4) {
                quadIndex = 0;
                for (int i = 0; i < 4; i++) {
                    send(quadBuffer[i]);
                }
                if (both) {
                    for (int i = 3; i >= 0; i--) {
                        send(quadBuffer[i]);
                    }
                }
            }
        }

        /**
         * Solid-colour helper; texture coordinates sit at the texture centre.
         */
        void vertex(float x, float y, float z, float[] c, float a) {
            vertex(x, y, z, 0.5F, 0.5F, c[0], c[1], c[2], a);
        }

        /**
         * The full format adds uv, no overlay, full brightness and an up normal; otherwise only
         * position and colour are written.
         */
        private void send(float[] p) {
            if (full)
                vertexConsumer.addVertex(matrix, p[0], p[1], p[2]).setColor(p[5], p[6], p[7], p[8])
                        .setUv(p[3], p[4]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(0, 1, 0);
            else
                vertexConsumer.addVertex(matrix, p[0], p[1], p[2]).setColor(p[5], p[6], p[7], p[8]);
        }
    }

    /**
     * Joins two polylines a and b index by index into quads over samples from to to - 1. Colour ca
     * with alpha aa sits along a, and cb with ab along b; mul scales alpha per sample and may be
     * null.
     */
    private static void strip(Out o, float z, int from, int to, float[] ax, float[] ay, float[] bx, float[] by,
                              float[] ca, float aa, float[] cb, float ab, float[] mul) {
        for (int i = from; i < to; i++) {
            float m0 = mul == null ? 1 : mul[i], m1 = mul == null ? 1 : mul[i + 1];
            o.vertex(ax[i], ay[i], z, ca, aa * m0);
            o.vertex(ax[i + 1], ay[i + 1], z, ca, aa * m1);
            o.vertex(bx[i + 1], by[i + 1], z, cb, ab * m1);
            o.vertex(bx[i], by[i], z, cb, ab * m0);
        }
    }

    /**
     * Four points at rot plus multiples of a right angle, radius h. With rot 0 they form a square
     * standing on a corner.
     */
    private static void diamond(Out o, float x, float y, float z, float h, float rot, float[] c, float a) {
        for (int i = 0; i < 4; i++) {
            float an = rot + i * HALF_PI;
            o.vertex(x + cos(an) * h, y + sin(an) * h, z, c, a);
        }
    }

    /**
     * Flat ribbon in the plane z: the direction (-dy, dx) scaled to half the width offsets both
     * ends. Zero-length segments are skipped because normalising would divide by zero.
     */
    private static void line(Out o, float z, float x0, float y0, float x1, float y1, float w,
                             float[] c, float a0, float a1) {
        float dx = x1 - x0, dy = y1 - y0;
        float l = (float) Math.sqrt(dx * dx + dy * dy);
        if (l < 1e-5F)
            return;
        float px = -dy / l * w * 0.5F, py = dx / l * w * 0.5F;
        o.vertex(x0 - px, y0 - py, z, c, a0);
        o.vertex(x1 - px, y1 - py, z, c, a1);
        o.vertex(x1 + px, y1 + py, z, c, a1);
        o.vertex(x0 + px, y0 + py, z, c, a0);
    }

    /**
     * A rectangle of half-size hx by hy rotated by rot; the lower corners take v1 and the upper
     * corners v0, so the texture stands upright.
     */
    private static void sprite(Out o, float x, float y, float z, float hx, float hy, float rot,
                               float u0, float v0, float u1, float v1, float r, float g, float b, float a) {
        float c = cos(rot), s = sin(rot);
        o.vertex(x + (-hx * c + hy * s), y + (-hx * s - hy * c), z, u0, v1, r, g, b, a);
        o.vertex(x + (hx * c + hy * s), y + (hx * s - hy * c), z, u1, v1, r, g, b, a);
        o.vertex(x + (hx * c - hy * s), y + (hx * s + hy * c), z, u1, v0, r, g, b, a);
        o.vertex(x + (-hx * c - hy * s), y + (-hx * s + hy * c), z, u0, v0, r, g, b, a);
    }

    // Shape norm that blends a pointed lens (m = 0) into an ellipse (m = 1).
    static float rho(float x, float y, float a, float b, float m) {
        // The lens norm is the positive root of r² - ax·r - ay² = 0, so its unit contour is |x|/a
        // = 1 - (y/b)²: two parabolic arcs meeting in points at (0, ±b).
        float ax = Math.abs(x) / a, ay = Math.abs(y) / b;
        float lens = 0.5F * (ax + (float) Math.sqrt(ax * ax + 4 * ay * ay));
        float oval = (float) Math.sqrt(ax * ax + ay * ay);
        // Both norms scale linearly with the point, so their linear blend does too, which lets
        // edge() project any direction onto the blended contour by a single division.
        return lens + (oval - lens) * m;
    }

    /**
     * Emits DoomCrackle bursts for the oval portal: cycling bursts around the rim, a centre burst
     * early on, bursts at the seam tips through progress 0.42, and rip streaks over progress 0.24
     * to 0.58.
     */
    public static void spaceMagic(VertexConsumer vc, VertexConsumer dk, Matrix4f m, Space s, float[][] pal, float z) {
        if (s.progress <= 0.04F)
            return;
        // Burst size grows from 55% to full over the first half of progress.
        float grow = 0.55F + 0.45F * Math.min(1, s.progress / 0.5F);
        int bursts = s.low ? 3 : 8;
        for (int i = 0; i < bursts; i++) {
            float life = 7 + 3 * hash(s.seed, i, 41), t = s.time + life * hash(s.seed, i, 42);
            long epoch = (long) Math.floor(t / life);
            float local = t % life;
            float[] e = s.edge(TAU * (i + hash(s.seed + i, epoch, 43)) / bursts);
            float out = 0.14F + 0.2F * hash(s.seed + i, epoch, 44);
            Vector3f c = new Vector3f((e[0] + e[2] * out) * s.radius, (e[1] + e[3] * out) * s.radius, z);
            float size = (0.26F + 0.26F * hash(s.seed + i, epoch, 45)) * s.radius * grow;
            DoomCrackle.burst(vc, dk, m, c, U, V, size, local / life,
                    s.seed * 131L + i * 37 + epoch * 17L + (long) Math.floor(local / 2), 1, pal[0], pal[1], pal[2]);
        }
        if (s.progress < 0.42F) {
            long slot = (long) Math.floor(s.time / 2);
            // The centre burst plays once over progress 0 to 0.2, using progress as its age.
            if (s.progress < 0.2F)
                DoomCrackle.burst(vc, dk, m, new Vector3f(0, 0, z), U, V,
                        (0.5F + 0.5F * s.progress / 0.2F) * s.radius, s.progress / 0.2F, s.seed * 139L + slot, 1, pal[0], pal[1], pal[2]);
            for (int i = 0; i < (s.low ? 2 : 4); i++) {
                float sign = i % 2 == 0 ? 1 : -1;
                float jx = (hash(s.seed + i, slot, 441) - 0.5F) * 0.3F, jy = (hash(s.seed + i, slot, 442) - 0.5F) * 0.2F;
                // Seam bursts alternate between the top and bottom tips, and the second pair sits
                // 0.05 further out; their positions jitter each 2-unit slot.
                Vector3f c = new Vector3f(jx * s.radius, (sign * (s.semiB + 0.05F * (i / 2)) + jy) * s.radius, z);
                DoomCrackle.burst(vc, dk, m, c, U, V, (0.3F + 0.2F * hash(s.seed + i, slot, 443)) * s.radius,
                        ((s.time + i * 1.7F) % 4) / 4, s.seed * 149L + i * 43 + slot, 1, pal[0], pal[1], pal[2]);
            }
        }
        float rip = (s.progress - 0.24F) / 0.34F;
        // The negated test also returns when rip is NaN.
        if (!(rip > 0 && rip < 1))
            return;
        Vector3f c = new Vector3f(0, 0, z);
        // head and len are counted in steps of px, so 40 steps make one radius.
        float px = s.radius / 40f;
        int lines = s.low ? 6 : 14;
        for (int i = 0; i < lines; i++) {
            float side = i % 2 == 0 ? 0 : PI;
            float a = side + (hash(s.seed, i, 46) - 0.5F) * 1.5F;
            float sp = 0.6F + 0.7F * hash(s.seed, i, 47);
            // Each streak runs at its own speed: with sp = 1 it finishes when rip reaches 1/1.4 ≈
            // 0.71.
            float run = DoomCrackle.easeOut(Math.min(1, rip * sp * 1.4F));
            float head = (0.25F + 1.15F * sp * run) * 40F;
            float len = (0.2F + 0.4F * hash(s.seed, i, 48)) * 40F * (1 - 0.75F * run);
            // The streak's near end is held at least 3 steps from the centre, and the tail
            // shortens to a quarter as run reaches 1.
            DoomCrackle.streak(vc, dk, m, c, U, V, a, Math.max(3, head - len), head, px, pal[0], pal[1], 1);
        }
    }

    /**
     * One frame of the round portal, with overlapping stages: the ring over progress 0–0.35, the
     * iris over 0.2–0.65 and the rune swirl over 0.4–0.9.
     */
    public static final class Doom {
        final int count;
        final float[] cosines, sines;
        final float progress, time, radius, scale, ringT, irisT, runeT, sweep, bandSweep, iris, depth;
        final float[] zs;
        final long seed;
        final boolean low;

        Doom(float progress, float time, float radius, float depth, long seed, boolean low) {
            this.progress = progress;
            this.time = time;
            this.radius = radius;
            this.depth = clamp01(depth);
            // Three levels spaced by DOOM_DROP × radius, flattened by the clamped depth.
            this.zs = new float[]{0.0F, -DOOM_DROP * radius * this.depth, -2.0F * DOOM_DROP * radius * this.depth};
            this.seed = seed;
            this.low = low;
            this.ringT = clamp01(progress / 0.35F);
            this.irisT = clamp01((progress - 0.2F) / 0.45F);
            this.runeT = clamp01((progress - 0.4F) / 0.5F);
            // Ring scale rises from 0.62 to 1 with a strong overshoot.
            this.scale = 0.62F + 0.38F * easeOutBack(ringT, 1.7F);
            this.sweep = PI * easeOut(ringT);
            this.bandSweep = PI * easeOut(clamp01((progress - 0.08F) / 0.35F));
            this.iris = easeOut(irisT);
            this.count = low ? 36 : 72;
            this.cosines = new float[count + 1];
            this.sines = new float[count + 1];
            for (int i = 0; i <= count; i++) {
                // Samples start at the top (PI/2) and run clockwise, so index i lies TAU × i /
                // count clockwise from the top; arc relies on this order.
                float an = HALF_PI - TAU * i / count;
                cosines[i] = cos(an);
                sines[i] = sin(an);
            }
        }

        public float[] levels() {
            return zs;
        }

        /**
         * Ring radius including the opening overshoot.
         */
        float scaledRadius() {
            return scale * radius;
        }
    }

    /**
     * Builds the Doom snapshot for one frame.
     */
    public static Doom doom(float progress, float time, float radius, float depth, long seed, boolean low) {
        return new Doom(progress, time, radius, depth, seed, low);
    }

    // Ring band from r0 to r1, growing from the top in both directions up to sweep radians.
    private static void arc(Out o, Doom d, float z, float r0, float r1, float sweep, float[] c0, float a0,
                            float[] c1, float a1) {
        if (sweep <= 0)
            return;
        for (int i = 0; i < d.count; i++) {
            float f0 = TAU * i / d.count, f1 = TAU * (i + 1) / d.count;
            // g is each sample's angular distance from the top going either way. Segments that
            // start beyond sweep are skipped, and a segment that straddles it is trimmed.
            float g0 = f0 <= PI ? f0 : TAU - f0, g1 = f1 <= PI ? f1 : TAU - f1;
            float lo = Math.min(g0, g1);
            if (lo >= sweep)
                continue;
            float c0x = d.cosines[i], s0y = d.sines[i], c1x = d.cosines[i + 1], s1y = d.sines[i + 1];
            if (Math.max(g0, g1) > sweep) {
                boolean right = f0 < PI;
                // On the right half the far end is i + 1 and on the left it is i; an is the exact
                // sweep angle from the top on that side.
                float an = HALF_PI - (right ? sweep : TAU - sweep);
                if (right) {
                    c1x = cos(an);
                    s1y = sin(an);
                } else {
                    c0x = cos(an);
                    s0y = sin(an);
                }
            }
            // Two-tone band: colour c0 and alpha a0 on the inner radius, c1 and a1 on the outer.
            o.vertex(c0x * r0, s0y * r0, z, c0, a0);
            o.vertex(c1x * r0, s1y * r0, z, c0, a0);
            o.vertex(c1x * r1, s1y * r1, z, c1, a1);
            o.vertex(c0x * r1, s0y * r1, z, c1, a1);
        }
    }

    public static void doomSwirl(Out o, Doom d, float z) {
        // Alpha follows the rune stage directly, so the swirl appears once progress passes 0.4.
        float a = 0.7F * d.runeT;
        if (a <= 0.02F)
            return;
        // Spins clockwise at 6 degrees per time unit with a fixed tint.
        float h = 1.135135F * d.scaledRadius();
        swirlQuad(o, z, h, h, -d.time * 6.0F * 0.017453292F, 0.8F, 1, 0.75F, a);
    }

    public static void doomGlow(Out o, Doom d, float z) {
        float rr = d.scaledRadius();
        float pulse = 0.8F + 0.2F * sin(d.time * 0.2F);
        // A sweep of PI covers the full circle. This glow band is drawn at a fixed z of -0.04 and
        // fades out toward its outer edge.
        arc(o, d, -0.04F, 0.9F * rr, 1.2F * rr, PI, D_GREEN, 0.5F * pulse * smooth(d.progress / 0.5F), D_GREEN, 0);
        float shock = (d.progress - 0.33F) / 0.42F;
        // The shockwave runs over progress 0.33–0.75, expanding from 1.02 to 1.52 ring radii as
        // two back-to-back bands that are brightest at sr.
        if (shock > 0 && shock < 1) {
            float sr = (1.02F + 0.5F * easeOut(shock)) * rr;
            float w = 0.03F * d.radius;
            float[] sc = shock < 0.5F ? D_HOT : D_GREEN;
            arc(o, d, z, sr - w, sr, PI, sc, 0, sc, 1 - shock);
            arc(o, d, z, sr, sr + w, PI, sc, 1 - shock, sc, 0);
        }
        float sparkT = clamp01((d.progress - 0.3F) / 0.2F);
        // Sparks stay off until progress 0.3. Each cycle a spark orbits up to 0.55 rad around the
        // ring while moving outward, trailing a short line with a diamond at its head.
        for (int q = 0; q < (d.low ? 5 : 13) && sparkT > 0; q++) {
            float life = 9 + 6 * hash(d.seed, q, 51), t = d.time + life * hash(d.seed, q, 52), u = (t % life) / life;
            long ep = (long) Math.floor(t / life);
            float a0 = TAU * hash(d.seed + q, ep, 53);
            float dir = hash(d.seed + q, ep, 54) < 0.5F ? -1 : 1;
            float reach = (0.10F + 0.14F * hash(d.seed + q, ep, 55)) * sparkT;
            float ut = Math.max(0, u - 0.18F);
            float r0 = (1.01F + reach * easeOut(u)) * rr, r1 = (1.01F + reach * easeOut(ut)) * rr;
            float an0 = a0 + dir * 0.55F * u, an1 = a0 + dir * 0.55F * ut;
            float fade = 1 - smooth((u - 0.6F) / 0.4F);
            line(o, z, cos(an0) * r0, sin(an0) * r0, cos(an1) * r1, sin(an1) * r1, 0.022F * d.radius, D_GREEN, fade, 0);
            diamond(o, cos(an0) * r0, sin(an0) * r0, z, 0.024F * d.radius, 0, D_PALE, fade);
        }
    }

    /**
     * Cycling bursts spread around the outside of the ring. The call passes no palette, so
     * DoomCrackle chooses the colours.
     */
    public static void doomMagic(VertexConsumer vc, VertexConsumer dk, Matrix4f m, Doom d, float z) {
        if (d.progress < 0.3F)
            return;
        float grow = 0.6F + 0.4F * Math.min(1, (d.progress - 0.3F) / 0.4F);
        int bursts = d.low ? 3 : 7;
        for (int i = 0; i < bursts; i++) {
            float life = 7 + 3 * hash(d.seed, i, 31), t = d.time + life * hash(d.seed, i, 32);
            long epoch = (long) Math.floor(t / life);
            float local = t % life;
            float a = TAU * (i + hash(d.seed + i, epoch, 33)) / bursts;
            // Placed 1.1 to 1.34 ring radii from the centre, just outside the ring.
            float dist = (1.1F + 0.24F * hash(d.seed + i, epoch, 34)) * d.scaledRadius();
            Vector3f at = new Vector3f(cos(a) * dist, sin(a) * dist, z);
            float size = (0.30F + 0.26F * hash(d.seed + i, epoch, 35)) * d.radius * grow;
            DoomCrackle.burst(vc, dk, m, at, U, V, size, local / life,
                    d.seed * 131L + i * 37 + epoch * 17L + (long) Math.floor(local / 2), 1);
        }
    }

    /**
     * Local names for DoomCrackle's shared colours.
     */
    private static final float[] D_PALE = DoomCrackle.PALE, D_HOT = DoomCrackle.HOT, D_GREEN = DoomCrackle.GREEN,
            D_DARK = DoomCrackle.DARK, D_DEEP = DoomCrackle.DEEP, BLACK = {0, 0, 0};
    /**
     * Depth spacing of Doom levels as a fraction of radius.
     */
    public static final float DOOM_DROP = 0.13F;
}
