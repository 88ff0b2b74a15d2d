/*
 * Builds each frame of a full-screen fire vision as plain geometry and sends it to a Canvas, which
 * does the actual drawing. draw reads the timeline position u, derives phase weights for plunge,
 * burn, skull and death, and calls the layer helpers in painter's order, so later layers cover
 * earlier ones. Every helper emits begin(texture, blend), then vertices in groups of four quad
 * corners, then end. Canvases whose solid() is true get posed Actor objects through actor(); the
 * others get sprite souls from the SOULS atlas. Actors come from the shared CAST pool and are
 * overwritten by the next cast() call, so a canvas must not keep one past its actor() call.
 */
package com.melmelix.rider.judgement.client;

import com.melmelix.rider.judgement.PenanceTimeline;

/**
 * The penance vision as pure math, emitted through a {@link Canvas}. The
 * canvas decides how the textured quads and actors are actually drawn.
 */
public final class PenanceVision {

    // Texture indices passed to Canvas#begin.
    public static final int FIRE = 0, HAZE = 1, TONGUES = 2, SOULS = 3,
            ARMS = 4, SKULL = 5, SKULL_EYES = 6, CHAR = 7, CHAR_EMBERS = 8,
            WHITE = 9, SKULL_FLAME = 10;
    /**
     * One texture name per index constant, in the same order, so NAMES[SKULL] is "skull"; the 11
     * entries cover FIRE through SKULL_FLAME.
     */
    public static final String[] NAMES = {
            "fire", "haze", "tongues", "souls", "arms", "skull", "skull_eyes",
            "char", "char_embers", "white", "skull_flame"
    };

    // Actor kinds; each indexes its model box in A_BODY.
    public static final int A_VILLAGER = 0, A_COW = 1, A_PIG = 2,
            A_SHEEP = 3, A_CHICKEN = 4, A_ZOMBIE = 5, A_VICTIM = 6;
    /**
     * Each row is width, height and length in model units, indexed by an A_ kind constant; cast()
     * copies the row into bw, bh and bl.
     */
    private static final float[][] A_BODY = {
            {0.6F, 1.95F, 0.6F}, {0.9F, 1.4F, 1.5F}, {0.9F, 0.9F, 1.3F},
            {0.9F, 1.3F, 1.4F}, {0.45F, 0.75F, 0.6F},
            {0.6F, 1.95F, 0.6F}, {0.6F, 1.8F, 0.6F},
    };
    public static final int TONGUE = 8;
    /**
     * Number of frames in the tongue animation; tongues() wraps its frame column into 0..7 with
     * it.
     */
    private static final int TONGUE_FRAMES = 8;

    /**
     * One actor of the vision. {@link #fire} scales the strength of the
     * flames drawn on it.
     */
    public static final class Actor {
        /**
         * Index into A_BODY, one of the A_ constants.
         */
        public int kind;
        /**
         * Feeds hash() for per-actor variety and offsets the flicker and flinch timing; callers
         * pass the draw seed plus a per-slot offset.
         */
        public int seed;
        public float x, y;        // screen position
        public float scale;       // model units -> px
        public float yaw;         // body yaw, degrees
        public float pitch;       // body pitch, degrees
        public float roll;        // body roll, degrees
        public float headYaw;     // head yaw relative to body, degrees
        public float headPitch;   // head pitch, degrees
        /**
         * Filled from A_BODY by cast(); victim() may replace them with the canvas' own body size.
         */
        public float bw, bh, bl;  // model box (width, height, length)
        public float r, g, b;     // tint (darkens as the actor chars)
        public float charred;     // 0 raw .. 1 consumed
        /**
         * cast() sets this to 1 for two out of every nine whole time units, staggered by seed.
         */
        public float pain;        // 0 or 1, periodic flinch
        public float flail;       // arm/leg flail strength
        public float age;         // time phase
        public float env;         // 0..1 fade envelope
        /**
         * cast() resets this to 1; the crowd uses 0.9, the close-up 0.55 and the victim 1 to 1.5.
         * tongues() multiplies every tongue height by it.
         */
        public float fire = 1.0F; // flame strength multiplier
    }

    /**
     * Fills {@code out} with one 8-float record per flame tongue around the
     * actor's body (offset x/y/z, width, height, variant, frame, brightness)
     * and returns how many were written.
     */
    public static int tongues(Actor a, float t, boolean low, float[] out) {
        // 6 or 12 side tongues plus 3 on top, so at most 9 or 15 records; a shorter out array caps
        // the count at out.length / 8.
        int ring = low ? 6 : 12;
        int n = 0;
        // The body yaw is applied at the end so offsets can be laid out in the actor's own frame.
        float ya = (float) Math.toRadians(a.yaw);
        float cy = (float) Math.cos(ya);
        float sy = (float) Math.sin(ya);
        int max = out.length / 8;
        int i = 0;
        // n and i advance together, so n always equals i; the loop ends at ring + 3 tongues or
        // when out is full.
        for (; i < ring + 3 && n < max; n++, i++) {
            // Two per-tongue values in 0..1 that depend only on seed and index, so each tongue
            // keeps its place from frame to frame.
            float h1 = hash(a.seed * 53 + i * 11);
            float h2 = hash(a.seed * 29 + i * 17 + 5);
            float lx;
            float lz;
            float y;
            float hh;
            if (i < ring) {
                // Ring of tongues around the body's sides
                float ang = (i + h1 * 0.6F) * 6.2831855F / ring;
                // An ellipse of 0.56 times width and length, just outside the box's half-extent of
                // 0.5, so side tongues sit on the surface.
                lx = (float) Math.cos(ang) * a.bw * 0.56F;
                lz = (float) Math.sin(ang) * a.bl * 0.56F;
                y = a.bh * (0.18F + 0.62F * h2);
                hh = a.bh * (0.24F + 0.26F * h1);
            } else {
                // Three taller tongues along the top
                lx = (h1 - 0.5F) * a.bw * 0.5F;
                // i runs ring, ring + 1, ring + 2, giving factors −1, 0 and 1: front, middle and
                // back of the top.
                lz = (i - ring - 1) * a.bl * 0.3F;
                y = a.bh * (0.8F + 0.14F * h2);
                hh = a.bh * (0.34F + 0.3F * h2);
            }
            // Heights are held at least 0.34 model units before the fire multiplier; for the
            // chicken (bh 0.75) side tongues of 0.18 to 0.375 are often raised to 0.34.
            hh = Math.max(hh, 0.34F) * a.fire;
            // Two sines per tongue give a swell between 0.56 and 1.08, dephased by index so
            // tongues do not pulse together.
            float lick = 0.82F + 0.18F * (float) Math.sin(t * 0.9F + i * 1.7F)
                    + 0.08F * (float) Math.sin(t * 2.3F + i);
            int o = n * 8;
            // Rotates the local offset by the body yaw and negates x; z is the matching rotated
            // component.
            out[o] = -(lx * cy + lz * sy);
            out[o + 1] = y;
            out[o + 2] = -lx * sy + lz * cy;
            out[o + 3] = hh * (0.56F + 0.1F * h2);
            out[o + 4] = hh * lick;
            // Variant 0..3; the bit mask keeps it in range even for negative seeds.
            out[o + 5] = (i + a.seed) & 3;
            // floorMod keeps the frame in 0..7 for negative times too; it steps every 1/0.6 time
            // units and neighbouring tongues are three frames apart.
            out[o + 6] = Math.floorMod((int) (t * 0.6F) + i * 3, TONGUE_FRAMES);
            // Brightness follows the swell, from about 0.91 to 1.02.
            out[o + 7] = 0.8F + 0.2F * lick;
        }
        return n;
    }

    /** The canvas an adapter implements. Methods emit screen-space quads. */
    public interface Canvas {
        /**
         * Starts a batch for one texture index and blend mode; the helpers always close it with
         * end() after their vertices.
         */
        void begin(int tex, boolean additive);
        /**
         * Screen position in pixels, texture coordinates, colour and alpha; helpers send corners
         * in the order (x0,y0), (x1,y0), (x1,y1), (x0,y1).
         */
        void vertex(float x, float y, float u, float v,
                float r, float g, float b, float a);
        void end();
        /** Whether the adapter draws actors; selects bodies() over souls(). */
        default boolean solid() { return false; }
        /** Draw one actor. */
        default void actor(Actor a, float t, boolean low) {}
        /** Body box (width, height) for the victim actor, or null for the default. */
        default float[] victimBody() { return null; }
    }

    /**
     * All members are static; no instances are made.
     */
    private PenanceVision() {
    }

    private static float sm(float a, float b, float x) {
        // Every timeline edge in this class goes through this wrapper with edges a, b and input x.
        return PenanceTimeline.smooth(a, b, x);
    }

    /**
     * Integer mix that depends only on n; int overflow wraps as Java defines, the mask clears the
     * sign bit, and dividing by 2^31 maps the result into 0..1.
     */
    private static float hash(int n) {
        n = (n << 13) ^ n;
        return ((n * (n * n * 15731 + 789221) + 1376312589) & 0x7fffffff)
                / 2147483648.0F;
    }

    // =====================================================================
    //  Compositor
    // =====================================================================

    /** Composite the vision for one frame into the canvas. */
    public static void draw(Canvas c, float w, float h,
            float u, float t, int seed, float fade, boolean low) {
        // Every layer is scaled by veil times fade; at 0.003 or less the frame emits nothing at
        // all, vignette included.
        float veil = PenanceTimeline.veil(u) * fade;
        if (veil <= 0.003F) {
            return;
        }

        // Each phase weight multiplies sm over one pair of edges by one minus sm over a later
        // pair, so each weight follows u through its own range of the timeline.
        float plunge = sm(0.315F, 0.35000002F, u)
                * (1.0F - sm(0.35000002F, 0.41000003F, u));
        float burn = sm(0.600F, 0.65F, u)
                * (1.0F - sm(0.71000004F, 0.75F, u));
        float skull = sm(0.71500003F, 0.75500005F, u)
                * (1.0F - sm(0.788F, 0.80F, u));
        // Only one edge, so dead stays up once reached; fire below drops with it and the flames go
        // out.
        float dead = sm(0.788F, 0.80F, u);

        // Colour multiplier for the flame walls; plunge and burn brighten it, skull dims it. With
        // burn 1 and the rest 0 it is 1.05, which fireLayer clamps to 1; full skull alone gives
        // 0.38.
        float rage = 0.80F + 0.20F * plunge + 0.25F * burn - 0.42F * skull;
        float fire = veil * (1.0F - dead);
        // Screen shake grows with the burn
        float shake = (1.0F + 3.0F * burn) * h * 0.004F;
        float ox = shake * (float) Math.sin(t * 1.7F);
        float oy = shake * (float) Math.sin(t * 2.3F + 1.1F);

        // Grid cells per flame layer: 12 × 8 = 96 quads in low mode against 22 × 13 = 286.
        int nx = low ? 12 : 22;
        int ny = low ? 8 : 13;

        // All flame and procession layers need fire, so once dead is full only deadEye and the
        // vignette remain.
        if (fire > 0.003F) {
            // Base flame layer — slow, large scale
            fireLayer(c, w, h, nx, ny, t, 1.25F, 0.011F, 0.0025F, 0.050F,
                    rage * 0.78F, rage * 0.70F, rage * 0.66F, fire,
                    false, ox, oy, 0.0F);
            // Licks — faster, smaller scale, additive
            fireLayer(c, w, h, nx, ny, t, 0.72F, 0.027F, -0.006F, 0.085F,
                    rage, rage * 0.86F, rage * 0.70F,
                    fire * (0.42F + 0.30F * burn), true,
                    -ox, oy, 3.7F);
            // Canvases that draw actors get the actor procession, others the
            // sprite souls.
            boolean solid = c.solid();
            // Solid canvases get posed actors with flame shrouds; others get the sprite souls.
            if (solid) {
                bodies(c, w, h, nx, ny, u, t, seed, fire, rage, burn, low,
                        ox, oy);
            } else {
                souls(c, w, h, u, t, seed, fire, low);
            }

            if (burn > 0.003F) {
                burning(c, w, h, u, t, burn * fire, ox, oy);
                // The victim is drawn after the red wash and before the near flames, so the near
                // tongues cover its lower body.
                if (solid) {
                    victim(c, w, h, nx, ny, u, t, seed, fire, rage, burn,
                            low, ox, oy);
                }
                burningNear(c, w, h, u, t, burn * fire, ox, oy, solid);
            }
            if (skull > 0.003F) {
                // The skull comes after the burn layers, so its backdrop and dive flash cover
                // them.
                skull(c, w, h, u, t, skull * fire);
            }

            // Heat haze
            haze(c, w, h, nx, ny, t,
                    fire * (0.55F + 0.25F * skull - 0.30F * burn));
            // Pale additive top layer
            fireLayer(c, w, h, nx, ny, t, 1.9F, 0.019F, 0.004F, 0.060F,
                    1.0F, 0.80F, 0.60F, fire * 0.20F, true,
                    ox, -oy, 9.1F);
            // Embers draw every frame that has fire, with 18 or 44 sparks.
            embers(c, w, h, t, fire, low ? 18 : 44);
            // Plunge flash over the whole screen
            if (plunge > 0.003F) {
                // Additive warm white over the whole screen while the plunge weight is up.
                quad(c, WHITE, true, 0, 0, w, h, 0, 0, 1, 1,
                        1.0F, 0.93F, 0.72F, plunge * fire * 0.95F);
            }
        }

        if (dead > 0.0F) {
            // Driven by veil rather than fire, so the char image stays after the flames have died.
            deadEye(c, w, h, u, t, veil);
        }

        // The dark edges deepen during the skull phase, up to 0.85 of veil.
        vignette(c, w, h, veil * (0.55F + 0.30F * skull));
    }

    /**
     * A flame wall: a grid of quads over the whole screen whose texture
     * coordinates are warped by sines and scrolled over time.
     */
    private static void fireLayer(Canvas c, float w, float h,
            int nx, int ny, float t,
            float scale, float rise, float drift, float warp,
            float r, float g, float b, float a, boolean additive,
            float ox, float oy, float phase) {
        // Layers too faint to see are skipped before any batch opens.
        if (a <= 0.003F) {
            return;
        }
        c.begin(FIRE, additive);
        // Colour channels are clamped to 1 because rage can exceed 1.
        float cr = Math.min(1.0F, r);
        float cg = Math.min(1.0F, g);
        float cb = Math.min(1.0F, b);
        // ny × nx quads, four vertices each; k walks the corners (i,j), (i+1,j), (i+1,j+1),
        // (i,j+1). Shared corners get the same warp from the same fx and fy, so neighbouring quads
        // meet without gaps.
        for (int j = 0; j < ny; j++) {
            for (int i = 0; i < nx; i++) {
                for (int k = 0; k < 4; k++) {
                    int ii = i + ((k == 1 || k == 2) ? 1 : 0);
                    int jj = j + (k >= 2 ? 1 : 0);
                    float fx = (float) ii / nx;
                    float fy = (float) jj / ny;
                    float wu = warp * ((float) Math.sin(fy * 9.0F + t * 0.21F + phase)
                            + 0.6F * (float) Math.sin(fx * 7.0F - t * 0.13F + phase * 2.0F));
                    float wv = warp * 0.7F * (float) Math.sin(fx * 11.0F + fy * 5.0F + t * 0.17F + phase);
                    // u is scaled by the aspect ratio so the texture is not stretched on wide
                    // screens; drift and rise scroll it sideways and upwards over time.
                    float uu = fx * (w / h) * scale + wu + drift * t;
                    float vv = fy * scale + wv + rise * t;
                    // The shake offset is strongest at the centre and zero at
                    // the screen edges.
                    c.vertex(fx * w + ox * (1.0F - 2.0F * Math.abs(fx - 0.5F)),
                            fy * h + oy * (1.0F - 2.0F * Math.abs(fy - 0.5F)),
                            uu, vv, cr, cg, cb, a);
                }
            }
        }
        c.end();
    }

    /** The drifting heat haze over the whole screen. */
    private static void haze(Canvas c, float w, float h,
            int nx, int ny, float t, float a) {
        if (a <= 0.003F) {
            return;
        }
        // Normal blending with a white tint; alpha is clamped to 1 per vertex.
        c.begin(HAZE, false);
        for (int j = 0; j < ny; j++) {
            for (int i = 0; i < nx; i++) {
                for (int k = 0; k < 4; k++) {
                    int ii = i + ((k == 1 || k == 2) ? 1 : 0);
                    int jj = j + (k >= 2 ? 1 : 0);
                    float fx = (float) ii / nx;
                    float fy = (float) jj / ny;
                    // Much slower than the fire warp, so the haze drifts under the flames.
                    float wu = 0.07F * (float) Math.sin(fy * 6.0F + t * 0.09F);
                    c.vertex(fx * w, fy * h,
                            fx * (w / h) * 0.8F + wu + t * 0.0045F,
                            fy * 0.8F + t * 0.006F
                                    + 0.05F * (float) Math.sin(fx * 8.0F + t * 0.07F),
                            1.0F, 1.0F, 1.0F, Math.min(1.0F, a));
                }
            }
        }
        c.end();
    }

    /**
     * The soul procession: cells of the SOULS atlas pass one after another,
     * each drawn as a writhing grid in two passes (a larger additive trail
     * under the sharp cell).
     */
    private static void souls(Canvas c, float w, float h,
            float u, float t, int seed, float a, boolean low) {
        // The souls run from u = 0.365 to 0.63, with a small margin on either side.
        float a0 = 0.365F, a1 = 0.630F;
        if (u < a0 - 0.01F || u > a1 + 0.04F) {
            return;
        }
        // Two different beast cells (1..4), chosen by the seed
        int beastA = 1 + Math.floorMod(seed, 4);
        int beastB = 1 + Math.floorMod((seed / 4) + 1 + Math.floorMod(seed, 4), 4);
        // The two collide when seed / 4 leaves remainder 3 mod 4; seed 12 gives 1 and 1, so beastB
        // moves on to 2, wrapping 4 to 1.
        if (beastB == beastA) {
            beastB = 1 + (beastA % 4);
        }
        // Atlas cells 0, 5, 6 and 7 are fixed; the two beasts take the second and fourth places.
        int[] order = {0, beastA, 5, beastB, 6, 7};
        int n = order.length;
        // Starts step by 0.78 of span, so neighbouring entries overlap. Example: span = 0.265 /
        // 4.4 ≈ 0.0602, and the last entry starts at 0.365 + 5 × 0.047 ≈ 0.600 and ends near
        // 0.660, within the u > a1 + 0.04 cutoff.
        float span = (a1 - a0) / (n - 1.6F);
        for (int i = 0; i < n; i++) {
            float start = a0 + i * span * 0.78F;
            // k is the progress through this entry, and only 0 < k < 1 is drawn.
            float k = (u - start) / span;
            if (k <= 0.0F || k >= 1.0F) {
                continue;
            }
            float env = sm(0.0F, 0.22F, k) * (1.0F - sm(0.62F, 1.0F, k));
            int cell = order[i];
            // Height grows from 0.60h to 0.90h over the entry; cell 6 is 12% larger.
            float size = h * (0.60F + 0.30F * k) * (cell == 6 ? 1.12F : 1.0F);
            float cw = size * 1.5F, chh = size;
            // Horizontal offset up to ±17% of the width at the start, narrowing to ±10.2% as k
            // reaches 1.
            float px = w * (0.5F + (hash(seed * 31 + i * 7) - 0.5F) * 0.34F * (1.0F - 0.4F * k));
            // Vertical jitter is ±5% of the height, and each soul rises by 5% of the height over
            // its entry.
            float py = h * (0.54F + (hash(seed * 17 + i * 13) - 0.5F) * 0.10F)
                    - h * 0.05F * k;
            // Atlas is 4 cells wide, 2 high
            float u0 = (cell % 4) / 4.0F;
            float v0 = (float) (cell / 4) / 2.0F;
            int gx = low ? 6 : 10, gy = low ? 5 : 8;
            // Pass 0 is additive, 10% larger, tinted (1, 0.7, 0.4) at 0.30 alpha, forming the
            // trail; pass 1 is the untinted cell at 0.95.
            for (int pass = 0; pass < 2; pass++) {
                float grow = pass == 0 ? 1.10F : 1.0F;
                c.begin(SOULS, pass == 0);
                for (int j = 0; j < gy; j++) {
                    for (int ii = 0; ii < gx; ii++) {
                        for (int q = 0; q < 4; q++) {
                            int xi = ii + ((q == 1 || q == 2) ? 1 : 0);
                            int yi = j + (q >= 2 ? 1 : 0);
                            float fx = (float) xi / gx;
                            float fy = (float) yi / gy;
                            // The shear is strongest at the top rows: the first term reaches 0.032
                            // at fy = 0 and 0.010 at fy = 1.
                            float shear = (0.010F + 0.022F * (1.0F - fy))
                                    * (float) Math.sin(fy * 10.0F - t * 0.45F + i)
                                    + 0.006F * (float) Math.sin(fy * 23.0F + t * 0.80F);
                            float lift = 0.020F * (float) Math.sin(fx * 9.0F + t * 0.30F + i * 2.0F);
                            float x = px + (fx - 0.5F + shear) * cw * grow;
                            float y = py + (fy - 0.5F + lift) * chh * grow;
                            float al = env * a * (pass == 0 ? 0.30F : 0.95F);
                            // Grid coordinates are squeezed into one atlas cell, a quarter of the
                            // width and half the height.
                            c.vertex(x, y, u0 + fx / 4.0F, v0 + fy / 2.0F,
                                    1.0F, pass == 0 ? 0.70F : 1.0F,
                                    pass == 0 ? 0.40F : 1.0F, al);
                        }
                    }
                }
                c.end();
            }
        }
    }

    // =====================================================================
    //  Body zone — the actor procession
    // =====================================================================

    /** Reused actor instances; cast() resets and fills them. */
    private static final Actor[] CAST = new Actor[8];
    static {
        // Eight slots; bodies() fills at most five (the crowd), and victim() reuses slot 0 only
        // after bodies() has already drawn it.
        for (int i = 0; i < CAST.length; i++) {
            CAST[i] = new Actor();
        }
    }

    /**
     * Resets kind, body box, pose angles, flail, fire and tint; x, y, scale and yaw are left as
     * they were, so every caller sets them.
     */
    private static Actor cast(int i, int kind, int seed, float t,
            float env, float charred) {
        Actor a = CAST[i];
        a.kind = kind;
        a.seed = seed;
        float[] body = A_BODY[kind];
        a.bw = body[0];
        a.bh = body[1];
        a.bl = body[2];
        a.env = env;
        a.charred = clamp(charred);
        a.age = t;
        a.fire = 1.0F;
        a.headYaw = 0.0F;
        a.headPitch = 0.0F;
        a.roll = 0.0F;
        a.pitch = 0.0F;
        a.flail = 1.0F;
        // Flickering fire tint, darkening as the actor chars
        float flick = 0.90F + 0.10F * (float) Math.sin(t * 1.9F + seed)
                * (float) Math.sin(t * 0.7F + seed * 0.3F);
        // Brightness falls from 1 to 0.26 as charred goes from 0 to 1; green and blue drop faster,
        // so the tint darkens. Example: charred 0.5 with flicker 1 gives r 0.63, g 0.39, b 0.25.
        float lit = 1.0F - 0.74F * a.charred;
        a.r = clamp(1.00F * lit * flick);
        a.g = clamp((0.74F - 0.24F * a.charred) * lit * flick);
        a.b = clamp((0.52F - 0.24F * a.charred) * lit * flick);
        // Periodic flinch
        a.pain = (Math.floorMod((int) t + seed * 3, 9) < 2) ? 1.0F : 0.0F;
        return a;
    }

    private static float clamp(float x) {
        // Limits x to 0..1.
        return x < 0.0F ? 0.0F : Math.min(x, 1.0F);
    }

    /**
     * The body zone for canvases that draw actors: six beats, each placing
     * one or more actors, followed by a flame shroud that thins while the
     * beat is at full strength.
     */
    private static void bodies(Canvas c, float w, float h,
            int nx, int ny, float u, float t, int seed,
            float fire, float rage, float burn, boolean low,
            float ox, float oy) {
        // Six beats over 0.222 of the timeline, about 0.037 each.
        float a0 = 0.386F, a1 = 0.608F;
        int n = 6;
        float span = (a1 - a0) / n;
        // Same beast choice as souls(), so both paths show the same pair for a seed.
        int beastA = 1 + Math.floorMod(seed, 4);
        int beastB = 1 + Math.floorMod((seed / 4) + 1 + Math.floorMod(seed, 4), 4);
        if (beastB == beastA) {
            beastB = 1 + (beastA % 4);
        }
        // Beat index. Example: u = 0.45 gives 0.064 / 0.037 ≈ 1.73, so beat 1 with k ≈ 0.73.
        int i = (int) Math.floor((u - a0) / span);
        if (u < a0 || i < 0 || i >= n) {
            return;
        }
        float k = (u - a0) / span - i;               // 0..1 within the beat
        // Fades in over the first fifth of the beat and out over the last fifth.
        float env = sm(0.0F, 0.20F, k) * (1.0F - sm(0.80F, 1.0F, k));
        float mid = h * 0.52F;
        // Number of CAST slots filled from index 0 this beat; only those are sent to actor().
        int count = 0;
        switch (i) {
            case 0 -> { // a single villager
                Actor a = cast(0, 0, seed, t, env, 0.25F + 0.55F * k);
                // Scale is pixels per model unit, chosen so the villager stands 0.50h tall,
                // growing to 0.64h.
                a.scale = h * (0.50F + 0.14F * k) / a.bh;
                a.x = w * (0.5F + (hash(seed * 31) - 0.5F) * 0.16F);
                a.y = mid;
                // Turns from −28° to 18° over the beat, with a slow sway.
                a.yaw = -28.0F + 46.0F * k + 6.0F * (float) Math.sin(t * 0.6F);
                a.roll = 7.0F * (float) Math.sin(t * 0.45F);
                a.pitch = -6.0F + 5.0F * (float) Math.sin(t * 0.33F);
                a.headPitch = -32.0F + 8.0F * (float) Math.sin(t * 0.8F);
                count = 1;
            }
            case 1, 3 -> { // one of the two seed-chosen beasts
                int kind = (i == 1) ? beastA : beastB;
                Actor a = cast(0, kind, seed + i * 7, t, env, 0.30F + 0.55F * k);
                // Dividing by the larger of height and 0.8 × length keeps long beasts within the
                // frame.
                a.scale = h * (0.42F + 0.14F * k) / Math.max(a.bh, a.bl * 0.8F);
                // A seed-chosen side: x moves from 0.5 − 0.10·dir to 0.5 + 0.06·dir, crossing the
                // centre as k goes 0 to 1.
                float dir = (hash(seed * 13 + i) < 0.5F) ? -1.0F : 1.0F;
                a.x = w * (0.5F - dir * (0.10F - 0.16F * k));
                a.y = mid + h * 0.02F;
                a.yaw = dir * (62.0F - 26.0F * k) + 5.0F * (float) Math.sin(t * 0.7F);
                a.pitch = -10.0F - 14.0F * Math.abs((float) Math.sin(t * 0.28F));
                a.roll = 5.0F * (float) Math.sin(t * 0.5F + 1.0F);
                a.headPitch = -18.0F;
                count = 1;
            }
            case 2 -> { // a crowd at different depths
                // Depth runs from 1 for j = 0 to 0 for the last slot; slot 1 is beast A, slot 3
                // (only when m = 5) a zombie, the rest villagers.
                int m = low ? 3 : 5;
                for (int j = 0; j < m; j++) {
                    float depth = 1.0F - (float) j / (m - 1);
                    int kind = (j == 1) ? beastA : (j == 3) ? 5 : 0;
                    // Each slot's time is offset by 3.7 units so crowd members flicker and flinch
                    // out of step.
                    Actor a = cast(j, kind, seed + j * 5 + 1, t + j * 3.7F, env, 0.35F + 0.5F * k);
                    float size = h * (0.34F + 0.26F * (1.0F - depth) + 0.06F * k);
                    // The divisor is at least 1.3, so short kinds such as the chicken are not
                    // scaled up to full crowd height.
                    a.scale = size / Math.max(a.bh, 1.3F);
                    // Steps of 0.618 plus a hash, both non-negative, reduced mod 1; the lanes span
                    // 18% to 82% of the width.
                    float lane = ((j * 0.618F + hash(seed + j * 3)) % 1.0F);
                    a.x = w * (0.18F + 0.64F * lane);
                    // Nearer members stand lower; the (1.95 − bh) term lowers shorter kinds by
                    // half their height gap to a villager.
                    a.y = mid + h * (0.10F - 0.12F * depth)
                            + (1.95F - a.bh) * 0.5F * a.scale;
                    a.yaw = (hash(seed * 7 + j) - 0.5F) * 90.0F + 10.0F * (float) Math.sin(t * 0.5F + j);
                    a.roll = 8.0F * (float) Math.sin(t * 0.42F + j * 1.3F);
                    a.headPitch = -25.0F;
                    a.fire = 0.9F;
                    count++;
                }
            }
            case 4 -> { // a looming close-up villager
                Actor a = cast(0, 0, seed + 3, t, env, 0.35F + 0.60F * k);
                // Scale is not divided by bh, so the 1.95-unit villager is 1.6h to 2.1h tall and
                // overflows the screen.
                a.scale = h * (0.82F + 0.26F * k);
                a.x = w * 0.5F + h * 0.012F * (float) Math.sin(t * 2.1F);
                // Pushed down by 1.58 − bh/2 model units so the head stays in view.
                a.y = h * 0.52F + (1.58F - a.bh * 0.5F) * a.scale;
                a.yaw = 9.0F * (float) Math.sin(t * 1.3F);
                a.headYaw = 14.0F * (float) Math.sin(t * 1.9F);
                a.headPitch = -14.0F + 6.0F * (float) Math.sin(t * 1.1F);
                a.fire = 0.55F;
                count = 1;
            }
            default -> { // zombies
                int m = low ? 2 : 3;
                for (int j = 0; j < m; j++) {
                    Actor a = cast(j, 5, seed + j * 9 + 2, t + j * 5.0F, env, 0.50F + 0.45F * k);
                    // Only the last zombie is near: larger and lower.
                    float near = (j == m - 1) ? 1.0F : 0.0F;
                    a.scale = h * (0.44F + 0.20F * near + 0.30F * k) / a.bh;
                    // Two zombies at 36% and 64% of the width; three at 24%, 76% and the centre.
                    a.x = w * ((m == 2) ? (0.36F + 0.28F * j)
                            : (j == 2 ? 0.5F : 0.24F + 0.52F * j));
                    a.y = mid + h * (0.02F + 0.10F * near);
                    // Yaw turns each zombie toward the centre: at x = 0.24w, −10.4° plus sway.
                    a.yaw = (0.5F * w - a.x) / w * -40.0F + 4.0F * (float) Math.sin(t * 0.6F + j);
                    a.pitch = 14.0F + 6.0F * (float) Math.sin(t * 0.37F + j);
                    a.roll = 5.0F * (float) Math.sin(t * 0.5F + j * 2.0F);
                    a.flail = 0.6F;
                    count++;
                }
            }
        }
        // Actors go out in slot order, so later slots draw over earlier ones.
        for (int j = 0; j < count; j++) {
            c.actor(CAST[j], t, low);
        }
        // At full envelope only 10% of the flames are drawn again over the actors; at beat edges
        // nearly all, hiding the cut between beats.
        shroud(c, w, h, nx, ny, t, rage, fire, burn, 1.0F - env * 0.9F, ox, oy);
    }

    /** The burning victim, sized from the canvas' victim body if it has one. */
    private static void victim(Canvas c, float w, float h,
            int nx, int ny, float u, float t, int seed,
            float fire, float rage, float burn, boolean low,
            float ox, float oy) {
        float k = sm(0.60F, 0.72F, u);
        // The envelope is the burn weight itself; charring climbs from 0.15 to 1.0.
        Actor a = cast(0, 6, seed + 11, t, burn, 0.15F + 0.85F * k);
        float[] body = c.victimBody();
        if (body != null) {
            // Canvas sizes are kept at least 0.30, and length copies width.
            a.bw = Math.max(0.30F, body[0]);
            a.bh = Math.max(0.30F, body[1]);
            a.bl = a.bw;
        }
        // Sized so the larger of height and 1.2 × width spans 0.54h to 0.66h.
        a.scale = h * (0.54F + 0.12F * k) / Math.max(a.bh, a.bw * 1.2F);
        // The shake is 1.5 times the flame walls', so the victim shakes hardest.
        a.x = w * 0.5F + 1.5F * ox;
        a.y = h * 0.53F + 1.5F * oy;
        a.yaw = -24.0F + 48.0F * k + 7.0F * (float) Math.sin(t * 0.8F);
        a.roll = 6.0F * (float) Math.sin(t * 0.55F);
        a.pitch = -8.0F + 6.0F * (float) Math.sin(t * 0.4F);
        a.headPitch = -30.0F;
        a.fire = 1.0F + 0.5F * k;
        c.actor(a, t, low);
        // Hide falls to 0.08 at full burn, so the victim shows through clearly.
        shroud(c, w, h, nx, ny, t, rage, fire, burn, 1.0F - burn * 0.92F, ox, oy);
    }

    /** Both main flame layers again over the actors, scaled by {@code hide}. */
    private static void shroud(Canvas c, float w, float h,
            int nx, int ny, float t, float rage, float fire, float burn,
            float hide, float ox, float oy) {
        if (hide <= 0.003F) {
            return;
        }
        // Same parameters as draw's first two layers, so the shroud matches the background walls.
        fireLayer(c, w, h, nx, ny, t, 1.25F, 0.011F, 0.0025F, 0.050F,
                rage * 0.78F, rage * 0.70F, rage * 0.66F, fire * hide, false, ox, oy, 0.0F);
        fireLayer(c, w, h, nx, ny, t, 0.72F, 0.027F, -0.006F, 0.085F,
                rage, rage * 0.86F, rage * 0.70F,
                fire * (0.42F + 0.30F * burn) * hide, true, -ox, oy, 3.7F);
    }

    // =====================================================================
    //  Burn zone
    // =====================================================================

    /** A throbbing red wash and a sheet of tongues rising from the bottom. */
    private static void burning(Canvas c, float w, float h,
            float u, float t, float a, float ox, float oy) {
        float k = sm(0.60F, 0.72F, u);
        // The throb runs 0..1, giving the red wash an alpha of 0.18 to 0.32 of a.
        float throb = 0.5F + 0.5F * (float) Math.sin(t * 0.9F);
        quad(c, WHITE, false, 0, 0, w, h, 0, 0, 1, 1,
                0.55F, 0.04F, 0.0F, a * (0.18F + 0.14F * throb));
        // Animated tongue frame (8 rows in the texture)
        int frame = Math.floorMod((int) (t * 0.5F), 8);
        float v0 = frame / 8.0F, v1 = (frame + 1) / 8.0F;
        // The sheet's top climbs from 0.80h to 0.18h as k goes 0 to 1.
        float top = h * (0.80F - 0.62F * k);
        // Spans 5% past each side and 2% past the bottom so the shake never shows an edge; u is
        // scaled by the aspect ratio.
        quad(c, TONGUES, false, -w * 0.05F + ox, top,
                w * 1.05F + ox, h * 1.02F, 0.0F, v0,
                (w / h) * 0.55F, v1, 0.90F, 0.75F, 0.70F, a * 0.90F);
    }

    /**
     * The near flames: rising arms (only without actors), tongues at the
     * bottom and top edges and two side walls closing in.
     */
    private static void burningNear(Canvas c, float w, float h,
            float u, float t, float a, float ox, float oy, boolean solid) {
        float k = sm(0.60F, 0.72F, u);
        int frame = Math.floorMod((int) (t * 0.5F), 8);
        float v0 = frame / 8.0F, v1 = (frame + 1) / 8.0F;
        // The arms finish rising when k reaches 0.35.
        float rise = sm(0.0F, 0.35F, k);
        // A 16:9 quad 0.86h tall, centred, with 2.5 times the shake.
        float ah = h * 0.86F, aw = ah * (16.0F / 9.0F);
        float ax = 0.5F * w - 0.5F * aw + 2.5F * ox;
        // Rises from 1.02h, below the screen, to 0.22h.
        float ay = h * (1.02F - 0.80F * rise) + 2.0F * oy;
        if (!solid) {
            quad(c, ARMS, false, ax, ay, ax + aw, ay + ah,
                    0, 0, 1, 1, 1.0F, 1.0F - 0.35F * k, 1.0F - 0.50F * k, a);
        }
        // Three frames ahead of the back sheet, so the layers do not animate in step.
        int f2 = Math.floorMod(frame + 3, 8);
        float w0 = f2 / 8.0F, w1 = (f2 + 1) / 8.0F;
        // These tongues reach less far up with actors (0.36) than without (0.50).
        float near = h * (1.0F - (solid ? 0.36F : 0.50F) * k);
        quad(c, TONGUES, false, -ox, near, w - ox, h * 1.02F,
                0.30F, w0, 0.30F + (w / h) * 0.90F, w1,
                1.0F, 1.0F, 1.0F, a * 1.0F);
        // y0 lies below y1, so v0 maps to the lower edge and the tongues hang upside down from the
        // top, up to 0.26h deep.
        quad(c, TONGUES, true, 0, h * (0.26F * k), w, -h * 0.02F,
                0.10F, v0, 0.10F + (w / h) * 0.70F, v1,
                1.0F, 0.80F, 0.60F, a * 0.70F);
        // Each wall grows up to 20% of the width inward.
        float side = w * 0.20F * k;
        sideWall(c, 0, side, h, w0, w1, a * (0.6F), false);
        sideWall(c, w, w - side, h, v0, v1, a * (0.6F), true);
    }

    private static void sideWall(Canvas c, float xEdge, float xTip,
            float h, float v0, float v1, float a, boolean flip) {
        c.begin(TONGUES, false);
        // The texture is turned a quarter turn: v runs across the wall and u runs 0 to 0.7 down
        // it, reversed when flip is set.
        float u0 = flip ? 0.7F : 0.0F, u1 = flip ? 0.0F : 0.7F;
        c.vertex(xTip, 0, u0, v0, 1, 1, 1, a);
        c.vertex(xEdge, 0, u0, v1, 1, 1, 1, a);
        c.vertex(xEdge, h, u1, v1, 1, 1, 1, a);
        c.vertex(xTip, h, u1, v0, 1, 1, 1, a);
        c.end();
    }

    // =====================================================================
    //  Skull zone
    // =====================================================================

    private static void skull(Canvas c, float w, float h,
            float u, float t, float a) {
        // Local progress from u = 0.72 to 0.80.
        float k = sm(0.72F, 0.80F, u);

        // Dark red backdrop
        quad(c, WHITE, false, 0, 0, w, h, 0, 0, 1, 1,
                0.03F, 0.0F, 0.0F, a * (0.35F + 0.50F * k));

        // The dive starts once k passes 0.62.
        float dive = sm(0.62F, 1.0F, k);
        // The skull grows, then dives at the camera
        float size = h * (0.36F + 0.04F * k + 6.0F * dive * dive);
        // The screen centre sits at this fraction of the skull box: (0.5, 0.30) before the dive
        // and (0.329, 0.414) at its end, so the zoom heads for that point.
        float sxp = 0.5F + -0.171F * dive;
        float syp = 0.30F + 0.11399999F * dive;
        float cx = w * 0.5F + (float) Math.sin(t * 0.31F) * h * 0.006F;
        float cy = h * 0.50F;
        float x0 = cx - sxp * size, y0 = cy - syp * size;
        float flick = 0.82F + 0.18F * (float) Math.sin(t * 2.9F)
                * (float) Math.sin(t * 1.3F + 0.5F);
        // The bone fades in over the first 30% of k.
        float bone = a * sm(0.0F, 0.30F, k);
        quad(c, SKULL, false, x0, y0, x0 + size, y0 + size, 0, 0, 1, 1,
                1.0F, 0.90F, 0.78F, bone);

        // Glowing eyes
        float eyes = a * sm(0.12F, 0.45F, k) * flick;
        quad(c, SKULL_EYES, true, x0, y0, x0 + size, y0 + size, 0, 0, 1, 1,
                1.0F, 1.0F, 1.0F, eyes);
        // A second eye layer, 2% larger, orange, at half strength, glows around the first.
        quad(c, SKULL_EYES, true,
                x0 - size * 0.02F, y0 - size * 0.02F,
                x0 + size * 1.02F, y0 + size * 1.02F,
                0, 0, 1, 1, 1.0F, 0.70F, 0.40F, eyes * 0.5F);

        // Flames on the head: a normal pass and an additive glow pass
        headFlames(c, x0 - size / 6.0F, y0 - size, size * 4.0F / 3.0F,
                size * 2.0F, t, bone * (1.0F - dive), false);
        headFlames(c, x0 - size / 6.0F, y0 - size, size * 4.0F / 3.0F,
                size * 2.0F, t, bone * 0.45F * flick * (1.0F - dive), true);

        // During the dive: an orange flash, then black
        if (dive > 0.0F) {
            // The orange flash rises with the dive and fades in its last fifth while black takes
            // over.
            quad(c, WHITE, true, 0, 0, w, h, 0, 0, 1, 1,
                    1.0F, 0.62F, 0.20F, a * dive * (1.0F - sm(0.80F, 1.0F, dive)) * 0.80F);
            quad(c, WHITE, false, 0, 0, w, h, 0, 0, 1, 1,
                    0, 0, 0, a * sm(0.80F, 1.0F, dive));
        }
    }

    /** The skull's flames: a column of rows, each shifted sideways by sway(). */
    private static void headFlames(Canvas c, float x0, float y0,
            float fw, float fh, float t, float a, boolean glow) {
        if (a <= 0.003F) {
            return;
        }
        c.begin(SKULL_FLAME, glow);
        // Twelve rows, each a quad whose top and bottom edges slide sideways.
        final int rows = 12;
        // The sway advances in steps every 2 time units
        float step = (float) Math.floor(t / 2.0F);
        for (int j = 0; j < rows; j++) {
            float v0 = (float) j / rows, v1 = (float) (j + 1) / rows;
            // Row j's bottom edge and row j + 1's top edge use the same v, so rows join without
            // gaps.
            float s0 = sway(v0, step) * fw, s1 = sway(v1, step) * fw;
            float al = Math.min(1.0F, a);
            c.vertex(x0 + s0, y0 + v0 * fh, 0, v0, 1, 1, 1, al);
            c.vertex(x0 + fw + s0, y0 + v0 * fh, 1, v0, 1, 1, 1, al);
            c.vertex(x0 + fw + s1, y0 + v1 * fh, 1, v1, 1, 1, 1, al);
            c.vertex(x0 + s1, y0 + v1 * fh, 0, v1, 1, 1, 1, al);
        }
        c.end();
    }

    /** Lateral sway of a flame row; zero from v = 0.62 on. */
    private static float sway(float v, float step) {
        // lift is 1 at v = 0 and 0 from v = 0.62 on, so the top of the texture sways most; at v =
        // 0.31 the amplitudes are 0.00875 and 0.006.
        float lift = Math.max(0.0F, 0.62F - v) / 0.62F;
        return 0.035F * lift * lift * (float) Math.sin(step * 0.9F + v * 9.0F)
                + 0.012F * lift * (float) Math.sin(step * 1.7F + v * 21.0F);
    }

    // =====================================================================
    //  Death zone
    // =====================================================================

    private static void deadEye(Canvas c, float w, float h,
            float u, float t, float veil) {
        // k drives the zoom; in fades the image in, starting just as dead starts.
        float k = sm(0.80F, 0.87F, u);
        float in = sm(0.788F, 0.81200004F, u);

        // Black out the screen
        quad(c, WHITE, false, 0, 0, w, h, 0, 0, 1, 1, 0.0F, 0.0F, 0.0F, veil);
        // The char image zooms from 2.6x down to 1x, 16:9 covering the screen
        float z = 2.6F - 1.6F * sm(0.0F, 0.85F, k);
        // The 16:9 image covers the screen: at 1920 × 1080 it is 1920 wide; in a 1080 × 1920
        // portrait it is 3413 × 1920, before the zoom.
        float qw = Math.max(w, h * (16.0F / 9.0F)) * z;
        float qh = qw * (9.0F / 16.0F);
        float x0 = w * 0.5F - qw * 0.5F, y0 = h * 0.5F - qh * 0.5F;
        quad(c, CHAR, false, x0, y0, x0 + qw, y0 + qh,
                0, 0, 1, 1, 1.0F, 1.0F, 1.0F, veil * in);
        // Breathing embers over it
        float breath = 0.55F + 0.45F * (float) Math.sin(t * 0.55F);
        quad(c, CHAR_EMBERS, true, x0, y0, x0 + qw, y0 + qh,
                0, 0, 1, 1, 1.0F, 1.0F, 1.0F, veil * in * (0.5F + 0.5F * breath));
        // This layer is 1 px larger, orange, and peaks when breath is low, so the two ember layers
        // take turns.
        quad(c, CHAR_EMBERS, true, x0 - 1.0F, y0 - 1.0F, x0 + qw + 1.0F, y0 + qh + 1.0F,
                0, 0, 1, 1, 1.0F, 0.50F, 0.20F, veil * in * 0.45F * (1.0F - breath));
    }

    // =====================================================================
    //  Embers
    // =====================================================================

    /** Sparks rising from the bottom with a sideways flicker, fading as they
     * rise. A pure function of (i, t). */
    private static void embers(Canvas c, float w, float h,
            float t, float a, int count) {
        // All sparks share one additive batch.
        c.begin(WHITE, true);
        // A spark unit is h/180 pixels, at least 1.
        float px = Math.max(1.0F, h / 180.0F);
        for (int i = 0; i < count; i++) {
            float speed = 0.004F + 0.010F * hash(i * 3 + 1);
            // Each spark's life cycles through 0..1 and wraps, staggered by its hash so they do
            // not rise together.
            float life = (hash(i * 3 + 2) + t * speed) % 1.0F;
            float x = (hash(i * 3) + 0.06F * (float) Math.sin(t * 0.11F + i)) * w;
            // Rises from 1.05h, below the screen, to −0.10h; life 0.5 puts it at 0.475h.
            float y = h * (1.05F - 1.15F * life);
            // One to three units wide, shrinking to half by the top.
            float s = px * (1.0F + 2.0F * hash(i * 5 + 4)) * (1.0F - 0.5F * life);
            // Fades as it rises and twinkles on its own phase.
            float al = a * (1.0F - life) * (0.5F + 0.5F * (float) Math.sin(t * 1.3F + i * 2.1F));
            // Green from 0.55 to 0.95 with blue at 0.25 gives an orange-to-yellow spread.
            float g = 0.55F + 0.40F * hash(i * 7);
            c.vertex(x, y, 0, 0, 1.0F, g, 0.25F, al);
            c.vertex(x + s, y, 1, 0, 1.0F, g, 0.25F, al);
            c.vertex(x + s, y + s, 1, 1, 1.0F, g, 0.25F, al);
            c.vertex(x, y + s, 0, 1, 1.0F, g, 0.25F, al);
        }
        c.end();
    }

    // =====================================================================
    //  Vignette — clear centre, dark edges
    // =====================================================================

    private static void vignette(Canvas c, float w, float h, float a) {
        if (a <= 0.003F) {
            return;
        }
        c.begin(WHITE, false);
        // A coarse 10 × 6 grid is enough for a smooth gradient.
        int nx = 10, ny = 6;
        for (int j = 0; j < ny; j++) {
            for (int i = 0; i < nx; i++) {
                for (int k = 0; k < 4; k++) {
                    int ii = i + ((k == 1 || k == 2) ? 1 : 0);
                    int jj = j + (k >= 2 ? 1 : 0);
                    float fx = (float) ii / nx;
                    float fy = (float) jj / ny;
                    float dx = (fx - 0.5F) * 2.0F;
                    float dy = (fy - 0.5F) * 2.0F;
                    // d is 0 at the centre, 0.75 at the side midpoints, 1 at the top and bottom
                    // midpoints and 1.75 at the corners.
                    float d = dx * dx * 0.75F + dy * dy;
                    // Alpha is a·d²·0.95: 0 at the centre, 0.53a at the sides, 0.95a at top and
                    // bottom, and clamped to 1 at the corners; texture coordinates are fixed at
                    // the middle.
                    c.vertex(fx * w, fy * h, 0.5F, 0.5F, 0.03F, 0.0F, 0.0F,
                            Math.min(1.0F, a * d * d * 0.95F));
                }
            }
        }
        c.end();
    }

    private static void quad(Canvas c, int tex, boolean additive,
            float x0, float y0, float x1, float y1,
            float u0, float v0, float u1, float v1,
            float r, float g, float b, float a) {
        // Near-invisible quads are skipped, and alpha is clamped to 1 before the four corners go
        // out.
        if (a <= 0.003F) {
            return;
        }
        c.begin(tex, additive);
        float al = Math.min(1.0F, a);
        c.vertex(x0, y0, u0, v0, r, g, b, al);
        c.vertex(x1, y0, u1, v0, r, g, b, al);
        c.vertex(x1, y1, u1, v1, r, g, b, al);
        c.vertex(x0, y1, u0, v1, r, g, b, al);
        c.end();
    }
}
