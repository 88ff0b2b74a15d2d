/*
 * Turns arena effect parameters into calls on FxGeom helpers, which write into sinks that a
 * caller-supplied Sheets returns for a sheet index and colour. draw dispatches on an effect kind
 * from 10 to 19 to private builders, and arc draws a two-layer bolt between two points. tornado
 * and comet build element-styled effects around the origin from palette(element). In every
 * builder, t is elapsed time measured against a ticks lifetime, and low swaps in fewer segments,
 * rings or layers. The class holds no mutable state, so each call emits the effect for that moment
 * from its arguments alone.
 */
package com.melmelix.asgard.trial.fx;

public final class FxArena {
    private FxArena() {
    }

    /**
     * Sheet indices passed to Sheets.get; SHEET_FIRE through SHEET_STORM are the per-element body
     * sheets chosen by sheetOf.
     */
    public static final int SHEET_ELEMENT = 0;
    public static final int SHEET_BOLT = 1;
    public static final int SHEET_CRYSTAL = 2;
    public static final int SHEET_SHARD = 3;
    public static final int SHEET_CRACK = 4;
    public static final int SHEET_FIRE = 5;
    public static final int SHEET_FROST = 6;
    public static final int SHEET_VOLT = 7;
    public static final int SHEET_STORM = 8;
    public static final int SHEET_CLOUD = 9;

    /**
     * Uses the literal values of FIRE, FROST and LIGHTNING (1, 2, 3); STORM and any unknown
     * element fall through to SHEET_STORM.
     */
    public static int sheetOf(int element) {
        return element == 1 ? SHEET_FIRE : element == 2 ? SHEET_FROST : element == 3 ? SHEET_VOLT : SHEET_STORM;
    }

    /**
     * Lookup supplied by the caller; draw passes the masked rgb as colour, while tornado and comet
     * pass 0.
     */
    public interface Sheets {
        FxGeom.Sink get(int kind, int color);
    }

    /**
     * Ramps up linearly over the first in ticks and down over the last out ticks, with the
     * fade-out clamped to 0..1. Example with ticks 60, in 10, out 20: t 5 gives 0.5, t 30 gives 1,
     * t 50 gives 0.5, t 60 gives 0.
     */
    private static float env(float t, int ticks, float in, float out) {
        return Math.min(1.0F, t / in) * Math.max(0.0F, Math.min(1.0F, (ticks - t) / out));
    }

    /**
     * Reduced detail halves the count but never goes below 6, so 40 becomes 20 and 10 becomes 6.
     */
    private static int segs(boolean low, int n) {
        return low ? Math.max(6, n / 2) : n;
    }

    /**
     * The meaning of r and aux depends on kind: aux is the height for kinds 11, 14 and 15, the
     * speed for 13 and the spacing for 16. Kinds outside 10..19 draw nothing.
     */
    public static void draw(Sheets sheets, int kind, double x, double y, double z, int ticks, float r, float aux,
                            int color, float t, boolean low) {
        // Drops the high byte, which only kind 13 reads, by receiving the unmasked color.
        int rgb = color & 0xFFFFFF;
        // Normalised progress clamped to 0..1, so effects that run past ticks hold their final
        // state.
        float u = Math.max(0.0F, Math.min(1.0F, t / ticks));
        switch (kind) {
            case 10 -> telegraph(sheets.get(SHEET_BOLT, rgb), x, y, z, r, rgb, t, u, low);
            case 11 -> roar(sheets, x, y, z, r, aux, rgb, t, u, low);
            case 12 -> {
                // The seed comes from position, so two novas at different spots differ but one
                // nova stays stable from frame to frame.
                FxGeom.nova(sheets.get(SHEET_CRYSTAL, rgb), x, y, z, r, u, (int) (x * 7 + z * 13), segs(low, 36), rgb, 1.4F);
                // Ease-out growth: at u 0.5 the ring reaches r*(1-0.25) = 0.75r while its alpha is
                // 0.3.
                FxGeom.ring(sheets.get(SHEET_BOLT, rgb), x, y, z, 0, r * (1.0 - (1.0 - u) * (1.0 - u)), segs(low, 40),
                        0xFFFFFF, 0.6F * (1.0F - u), 0, 1, 0);
            }
            // The full color is passed here because waves reads the wave count from its top byte.
            case 13 -> waves(sheets.get(SHEET_BOLT, rgb), x, y, z, r, aux, color, t, low);
            case 14 -> pillar(sheets, x, y, z, ticks, r, aux, rgb, t, low);
            case 15 -> spire(sheets, x, y, z, ticks, r, aux, rgb, t, low);
            case 16 -> grid(sheets.get(SHEET_BOLT, rgb), x, y, z, ticks, r, aux, rgb, t);
            case 17 -> {
                float e = env(t, ticks, 10, 20);
                FxGeom.cage(sheets.get(SHEET_BOLT, rgb), x, y, z, r, aux, low ? 10 : 16, t, 31, rgb, 0.85F * e, !low);
            }
            case 18 -> {
                float e = env(t, ticks, 4, 25);
                // The crack extends 0.6 per tick from a start of 2 and stops at r; with r 20 it
                // reaches 8 at t 10 and caps at t 30.
                double len = Math.min(r, 2.0 + t * 0.6);
                FxGeom.river(sheets.get(SHEET_CRACK, rgb), x, y, z, aux, 2.0, len, RIVER_W, t, (int) (aux * 100), rgb, 1.1F * e);
            }
            case 19 -> {
                float e = env(t, ticks, 6, 8);
                // The portal opens from 40% to full radius as its envelope rises, and shrinks back
                // as it fades.
                double rr = r * (0.4 + 0.6 * e);
                FxGeom.portal(sheets.get(SHEET_ELEMENT, rgb), x, y, z, aux, rr, t, 19, segs(low, 28), rgb, 0xFFFFFF, 0.9F * e);
                // This ring sits r - 0.3 below the centre.
                FxGeom.ring(sheets.get(SHEET_BOLT, rgb), x, y - r + 0.3, z, 0, rr * 1.1, segs(low, 32), rgb, 0.7F * e, 0, 1, 0);
            }
            default -> { }
        }
    }

    // ---- Arcs ----------------------------------------------------------------

    public static void arc(Sheets sheets, double x0, double y0, double z0, double x1, double y1, double z1,
                           int ticks, float w, int color, float t, boolean low) {
        // Linear fade to zero at t == ticks, clamped so later frames stay invisible.
        float fade = Math.max(0.0F, 1.0F - t / ticks);
        // (int)(t * 0.5) stays the same for two ticks, so the flicker changes value every second
        // tick.
        float flick = 0.7F + 0.3F * FxGeom.hash(5, (int) (t * 0.5), 1);
        FxGeom.Sink s = sheets.get(SHEET_BOLT, color);
        // The coloured bolt gets the full width and the detail argument 4, or 1 when low.
        FxGeom.bolt(s, x0, y0, z0, x1, y1, z1, t, (int) (x0 + z1), w, 1.0, color, 1.2F * fade * flick, low ? 1 : 4);
        // The white inner bolt at half width is offset in time by 7 and seeded from the swapped
        // endpoints, so it doesn't track the coloured one exactly.
        FxGeom.bolt(s, x0, y0, z0, x1, y1, z1, t + 7.0F, (int) (x1 + z0), w * 0.5, 1.4, 0xFFFFFF, 0.8F * fade * flick, 0);
    }

    private static void telegraph(FxGeom.Sink s, double x, double y, double z, float r, int rgb, float t, float u,
                                  boolean low) {
        // The pulse swings between 0.6 and 1.0.
        float pulse = 0.8F + 0.2F * (float) Math.sin(t * 0.6);
        int n = segs(low, 40);
        FxGeom.ring(s, x, y, z, r - 0.35, r + 0.35, n, rgb, 0.9F * pulse, 0.9F * pulse, 1.0F, 0.0F);
        // The fill darkens from alpha 0.05 to 0.40 as u goes from 0 to 1; the small y offsets keep
        // the three stacked rings at separate heights.
        FxGeom.ring(s, x, y - 0.01, z, 0, r, n, rgb, 0.05F + 0.35F * u * u, 0.0F, 1.0F, 0.0F);
        // A white ring shrinks from r to the centre; the inner edge is clamped at 0 once rc falls
        // below 0.25, e.g. r 10 and u 0.99 gives rc 0.1 and inner 0.
        double rc = r * (1.0 - u);
        FxGeom.ring(s, x, y + 0.01, z, Math.max(0.0, rc - 0.25), rc + 0.25, n, 0xFFFFFF, 0.7F, 0.7F, 1.0F, 0.0F);
    }

    private static void roar(Sheets sheets, double x, double y, double z, float r, float h, int rgb, float t, float u,
                             boolean low) {
        // Nothing is drawn once progress is complete.
        if (u >= 1.0F) {
            return;
        }
        // Ease-out radius: u 0.5 gives 0.75 of r, and alpha (1-u)*1.1 falls to 0.55 there.
        double eased = 1.0 - (1.0 - u) * (1.0 - u);
        double rr = r * eased;
        float a = (1.0F - u) * 1.1F;
        int n = segs(low, 48);
        FxGeom.Sink el = sheets.get(SHEET_ELEMENT, rgb);
        // The two columns take opposite-signed time terms, and the inner white one is fixed at
        // half height.
        FxGeom.column(el, x, y, z, rr, h * (0.6 + 0.4 * u), n, rgb, a, 0.0F, 6.0F, 1.0F, t * 0.08F, t * 0.05);
        FxGeom.column(el, x, y, z, rr * 0.92, h * 0.5, n, 0xFFFFFF, a * 0.6F, 0.0F, 4.0F, 1.0F, -t * 0.10F, -t * 0.03);
        FxGeom.Sink b = sheets.get(SHEET_BOLT, rgb);
        FxGeom.ring(b, x, y, z, Math.max(0.0, rr - 2.0), rr, n, rgb, 0.0F, a, 1.0F, 0.0F);
        FxGeom.ring(b, x, y, z, rr, rr + 1.2, n, 0xFFFFFF, a, 0.0F, 1.0F, 0.0F);
        if (!low) {
            // The bolt ring is skipped in low detail.
            FxGeom.boltRing(b, x, y, z, rr + 0.4, 1.4, t, 11, n, rgb, a);
        }
    }

    private static void waves(FxGeom.Sink s, double x, double y, double z, float reach, float speed, int color,
                              float t, boolean low) {
        // The wave count is packed into the high byte of the colour.
        int n = Math.max(1, color >>> 24);
        int rgb = color & 0xFFFFFF;
        for (int k = 0; k < n; k++) {
            // Wave k starts WAVE_GAP ticks after wave k-1. Example with t 40, speed 0.5 and reach
            // 30: ages 40, 24 and 8 give radii 20, 12 and 4.
            float age = t - k * WAVE_GAP;
            if (age < 0.0F) {
                continue;
            }
            // A wave not yet started, or one whose radius has passed reach, is skipped rather than
            // stopping the loop, so later waves still draw.
            double r = age * speed;
            if (r > reach) {
                continue;
            }
            // Alpha falls from 1 at the centre to 0.65 at reach.
            float a = 1.0F - (float) (r / reach) * 0.35F;
            // The segment count grows with radius, r*2.2 clamped to 24..96, so r 20 gives 44 (22
            // when low).
            int segs = segs(low, (int) Math.max(24, Math.min(96, r * 2.2)));
            FxGeom.boltRing(s, x, y, z, r, 1.6 + 0.4 * Math.sin(age * 0.5), t, 40 + k, segs, rgb, a);
            FxGeom.ring(s, x, y - 0.01, z, Math.max(0.0, r - 3.0), r, segs, rgb, 0.0F, a * 0.45F, 1.0F, 0.0F);
        }
    }

    private static void pillar(Sheets sheets, double x, double y, double z, int ticks, float r, float h, int rgb,
                               float t, boolean low) {
        final int warn = PILLAR_WARN;
        FxGeom.Sink b = sheets.get(SHEET_BOLT, rgb);
        int n = segs(low, 32);
        // Warning phase of PILLAR_WARN ticks: the fill and the small column grow with k squared
        // and k, and the method returns before the eruption is drawn.
        if (t < warn) {
            float k = t / warn;
            float pulse = 0.6F + 0.4F * (float) Math.sin(t * 0.9);
            FxGeom.ring(b, x, y, z, r - 0.3, r + 0.3, n, rgb, pulse, pulse, 1.0F, 0.0F);
            FxGeom.ring(b, x, y - 0.01, z, 0, r, n, rgb, 0.10F + 0.60F * k * k, 0.0F, 1.0F, 0.0F);
            FxGeom.column(sheets.get(SHEET_ELEMENT, rgb), x, y, z, r * 0.5, 1.5 + 3.0 * k, n / 2, rgb, 0.5F * k,
                    0.0F, 2.0F, 2.0F, t * 0.10F, 0.0);
            return;
        }
        float e = t - warn;
        float left = ticks - t;
        // The eruption envelope ramps in over 5 ticks after the warning and out over the last 12
        // ticks of the lifetime.
        float env = Math.min(1.0F, e / 5.0F) * Math.max(0.0F, Math.min(1.0F, left / 12.0F));
        // At exactly t == warn, e is 0, so the envelope is 0 and the first eruption frame draws
        // nothing; it also stops everything at or after ticks.
        if (env <= 0.0F) {
            return;
        }
        // Height rises over the first 4 ticks of the eruption: at e 2 with a full fade-out factor,
        // env is 0.4 and hh = h*0.82*0.5 = 0.41h.
        double hh = h * (0.7 + 0.3 * env) * Math.min(1.0, e / 4.0);
        FxGeom.Sink el = sheets.get(SHEET_ELEMENT, rgb);
        // The two funnels take opposite-signed twist arguments and fixed extra colours, the same
        // values as palette(FIRE) entries 1 and 2, whatever rgb is.
        FxGeom.funnel(el, x, y, z, hh, r * 0.55, r * 1.05, t * 1.5, 14, n, low ? 6 : 10, 1.8, -0.18, rgb, 0x6A1A06, 1.2F * env, 2.0F, 3.0F, 0.12F);
        FxGeom.funnel(el, x, y, z, hh * 0.8, r * 0.30, r * 0.60, t * 2.0 + 9.0, 15, n, low ? 5 : 8, -2.4, 0.22, 0xFFE2A0, rgb, 1.1F * env, 1.0F, 2.0F, 0.16F);
        FxGeom.column(el, x, y, z, r * 0.22, hh * 0.6, 8, 0xFFFFFF, 1.3F * env, 0.0F, 1.0F, 1.0F, t * 0.20F, 0.0);
        FxGeom.ring(b, x, y, z, 0, r * 1.8, n, rgb, 1.0F * env, 0.0F, 1.0F, 0.0F);
        // A white shock ring runs outward for 8 ticks after the eruption: at e 4 it spans radius
        // 4.8 to 5.8 at alpha 0.5.
        if (e < 8) {
            double br = e * 1.2;
            FxGeom.ring(b, x, y + 0.02, z, br, br + 1.0, n, 0xFFFFFF, 1.0F - e / 8.0F, 0.0F, 1.0F, 0.0F);
        }
    }

    private static void spire(Sheets sheets, double x, double y, double z, int ticks, float r, float h, int rgb,
                              float t, boolean low) {
        final int warn = SPIRE_WARN;
        FxGeom.Sink b = sheets.get(SHEET_BOLT, rgb);
        int n = segs(low, 28);
        // The seed comes from position, so each spire's crystal shape stays fixed over its life.
        int seed = (int) (x * 3 + z * 5);
        // Warning phase of SPIRE_WARN ticks, with a widening funnel whose height runs from 3 to 7.
        if (t < warn) {
            float k = t / warn;
            FxGeom.ring(b, x, y + 0.05, z, r - 0.25, r + 0.25, n, rgb, 0.5F + 0.5F * k, 0.5F + 0.5F * k, 1.0F, 0.0F);
            FxGeom.ring(b, x, y + 0.04, z, 0, r, n, 0xFFFFFF, 0.5F * k * k, 0.0F, 1.0F, 0.0F);
            FxGeom.funnel(sheets.get(SHEET_ELEMENT, rgb), x, y, z, 3.0 + 4.0 * k, 0.3, r * 1.4, t, seed, n / 2, 5, -3.0, 0.15, 0xF0FAFF, rgb, 0.5F * k, 3.0F, 2.0F, 0.08F);
            return;
        }
        float e = t - warn;
        float left = ticks - t;
        // Unlike the pillar, the spire keeps a constant alpha and only stops once the lifetime
        // runs out.
        if (left <= 0.0F) {
            return;
        }
        // Eased growth over 7 ticks: e 3.5 gives 0.5, which becomes 0.75 after the ease.
        double grow = Math.min(1.0, e / 7.0);
        grow = 1.0 - (1.0 - grow) * (1.0 - grow);
        double hh = h * grow * (1.0 + 0.02 * Math.sin(t * 0.3));
        // Over the last 6 ticks the spire sinks linearly, to half height at left 3.
        if (left < 6) {
            hh *= left / 6.0;
        }
        FxGeom.spire(sheets.get(SHEET_CRYSTAL, rgb), x, y, z, hh, r * 0.9, seed, rgb, 0.95F);
        FxGeom.ring(b, x, y + 0.04, z, 0, r * 1.6, n, rgb, 0.6F, 0.0F, 1.0F, 0.0F);
        FxGeom.column(sheets.get(SHEET_ELEMENT, rgb), x, y, z, r * 1.2, hh * 0.9, n / 2, 0xF0FAFF, 0.25F, 0.0F, 3.0F, 3.0F, t * 0.04F, t * 0.02);
    }

    public static final int GRID_FIRE = 20;
    /**
     * Ticks between the starts of successive waves in waves().
     */
    public static final int WAVE_GAP = 16;

    private static void grid(FxGeom.Sink s, double x, double y, double z, int ticks, float radius, float spacing,
                             int rgb, float t) {
        float e = env(t, ticks, 10, 20);
        // Each GRID_EPOCH of 60 ticks is split into a GRID_CHARGE ramp of 40 ticks followed by a
        // flickering phase.
        int epoch = (int) Math.floor(t / GRID_EPOCH);
        float ge = t - epoch * GRID_EPOCH;
        // Alternate epochs switch which half of the grid is live.
        int live = epoch & 1;
        float charge;
        // The charge rises linearly to 0.7 during the ramp, e.g. 0.35 at tick 20 of the epoch.
        if (ge < GRID_CHARGE) {
            charge = ge / GRID_CHARGE * 0.7F;
        } else {
            // After the ramp the charge follows a hash that changes every second tick.
            charge = 0.8F + 0.5F * FxGeom.hash(9, (int) (t * 0.5), 2);
        }
        FxGeom.grid(s, x, y, z, radius, spacing, t, live, charge, rgb, e);
    }

    public static final int GRID_CHARGE = 40;
    public static final int GRID_EPOCH = 60;

    /**
     * Width argument passed to FxGeom.river by kind 18.
     */
    public static final double RIVER_W = 1.30;

    /**
     * Element codes used by sheetOf, palette, tornado and comet.
     */
    public static final int STORM = 0, FIRE = 1, FROST = 2, LIGHTNING = 3;

    /**
     * Returns a new three-colour array on every call; unknown elements get the STORM colours.
     */
    public static int[] palette(int element) {
        return switch (element) {
            case FIRE -> new int[] {0xFF7A1A, 0x6A1A06, 0xFFE2A0};
            case FROST -> new int[] {0x8CD4FF, 0x1E4C8C, 0xF0FAFF};
            case LIGHTNING -> new int[] {0xB46CFF, 0x3A1470, 0xF4ECFF};
            default -> new int[] {0x4A5068, 0x14161E, 0xBFD8FF};
        };
    }

    public static final double TORNADO_H = 30.0;
    public static final double THROAT_R = 1.6;
    public static final double TOP_R = 9.0;

    /**
     * Builds the funnel at the origin in local coordinates. g scales the size: g 0.5 gives height
     * 19.5, throat radius 0.8 and top radius 6.75, and g 0 still leaves a height of 9.
     */
    public static void tornado(Sheets sheets, int element, double t, float g, boolean low) {
        int[] pal = palette(element);
        FxGeom.Sink body = sheets.get(sheetOf(element), 0);
        FxGeom.Sink bolts = sheets.get(SHEET_BOLT, 0);
        double h = TORNADO_H * (0.30 + 0.70 * g);
        double r0 = THROAT_R * g;
        double r1 = TOP_R * (0.5 + 0.5 * g);
        int segs = low ? 12 : 22;
        int rings = low ? 8 : 16;
        int seed = 7 + element;
        float a = 0.55F + 0.45F * g;
        boolean storm = element == STORM;

        // The storm body is two white cloud funnels drawn on SHEET_CLOUD; the element funnel below
        // is then kept faint (alpha factor 0.28 against 1.2).
        if (storm) {
            FxGeom.Sink cloud = sheets.get(SHEET_CLOUD, 0);
            FxGeom.funnel(cloud, 0, 0, 0, h, r0 * 1.2, r1 * 1.02, t, seed, segs, rings, 2.6, -0.05, 0xFFFFFF, 0xFFFFFF, 1.0F * g, 3.0F, 4.0F, 0.035F);
            FxGeom.funnel(cloud, 0, 0, 0, h * 0.9, r0 * 0.9, r1 * 0.7, t * 1.2 + 11, seed + 3, segs, rings, -2.0, 0.07, 0xFFFFFF, 0xFFFFFF, 0.8F * g, 2.0F, 3.0F, 0.05F);
        }
        FxGeom.funnel(body, 0, 0, 0, h, r0 * 1.15, r1, t, seed, segs, rings, 2.6, storm ? -0.05 : -0.08, pal[0], pal[1], a * (storm ? 0.28F : 1.2F), 3.0F, 4.0F, 0.035F);
        if (!storm) {
            FxGeom.funnel(body, 0, 0, 0, h * 0.85, r0 * 0.8, r1 * 0.55, t * 1.3 + 40, seed + 1, segs, rings, -3.4, 0.11, pal[2], pal[0], a * 1.0F, 2.0F, 3.0F, 0.05F);
        }
        FxGeom.column(body, 0, 0.05, 0, r0 * 0.6 + 0.2, h * (storm ? 0.18 : 0.30), segs, pal[2], a * 1.2F, 0.0F, 1.0F, 2.0F, (float) (t * 0.08), t * 0.3);
        // The ribbons are spaced 120 degrees apart, and only the middle one (k 1) uses pal[2].
        int ribbons = low ? 1 : 3;
        for (int k = 0; k < ribbons; k++) {
            FxGeom.ribbon(body, 0, 0, 0, h, r0, r1, t, seed, low ? 20 : 40, 2.2, k * Math.PI * 2.0 / 3.0, 0.9 + 0.4 * g, storm ? -0.07 : -0.10, k == 1 ? pal[2] : pal[0], a * (storm ? 0.45F : 0.9F), 0.06F);
        }
        FxGeom.ring(body, 0, 0.04, 0, 0, r0 * 2.5 + 1.0, segs, pal[2], a * 0.9F, 0.0F, 1.0F, 0.0F);
        FxGeom.ring(body, 0, 0.06, 0, r0 * 2.0, r0 * 4.0 + 2.0, segs, pal[0], a * 0.35F, 0.0F, 4.0F, (float) (t * 0.02));
        FxGeom.ring(body, 0, h - 0.5, 0, r1 * 0.6, r1 * 1.25, segs, pal[1], a * 0.5F, 0.0F, 6.0F, (float) (-t * 0.03));

        // Element-specific extras are drawn only at full detail.
        if (element == FIRE && !low) {
            for (int i = 0; i < 2; i++) {
                FxGeom.ribbon(body, 0, 0, 0, h, r0 * 1.30, r1 * 1.15, t * 1.4, seed + 5, 30, 1.4, i * Math.PI + 1.0, 0.5, -0.16, 0xFFE2A0, a * 0.8F, 0.10F);
            }
        } else if (element == FROST && !low) {
            FxGeom.funnel(body, 0, 0, 0, h, r0 * 1.60, r1 * 1.20, t * 0.7, seed + 8, segs, rings / 2, 1.2, 0.03, 0xF0FAFF, 0x8CD4FF, a * 0.3F, 5.0F, 6.0F, 0.02F);
            FxGeom.Sink shards = sheets.get(SHEET_SHARD, 0);
            // Fourteen ice shards climb the funnel. Each height fraction f cycles 0..1 at 0.012
            // per tick, a period of about 83 ticks, staggered by 0.37 per shard.
            for (int i = 0; i < 14; i++) {
                double f = (t * 0.012 + i * 0.37) % 1.0;
                double rr = FxGeom.funnelR(r0, r1, f) * (1.3 + 0.6 * f) + 0.5;
                double ang = i * 2.4 + t * 0.14 + f * 6.0;
                double[] sw = FxGeom.funnelSway(h, f, t, seed);
                double sx = sw[0] + Math.cos(ang) * rr;
                double sz = sw[1] + Math.sin(ang) * rr;
                double sy = h * f + 0.5;
                // The shard size comes from a hash of seed and index, so each shard keeps its size
                // from frame to frame.
                double sz2 = 0.6 + 0.5 * FxGeom.hash(seed, i, 0);
                double tilt = t * 0.3 + i;
                double ex = Math.cos(tilt) * sz2;
                double ez = Math.sin(tilt) * sz2;
                // Four v calls per shard give the quad corners with corner arguments (0,0), (1,0),
                // (1,1), (0,1). The quad reaches 1.4 times further above its centre than below and
                // turns with tilt.
                shards.v(sx - ex, sy - sz2, sz - ez, 0, 0, 0xF0FAFF, a);
                shards.v(sx + ex, sy - sz2, sz + ez, 1, 0, 0xF0FAFF, a);
                shards.v(sx + ex, sy + sz2 * 1.4, sz + ez, 1, 1, 0x8CD4FF, a);
                shards.v(sx - ex, sy + sz2 * 1.4, sz - ez, 0, 1, 0x8CD4FF, a);
            }
        }
        // Low detail ends here, before any bolts.
        if (low) {
            return;
        }
        FxGeom.boltRing(bolts, 0, 0, 0, r0 * 2.2 + 0.8, 0.9, t, seed + 50, 24, pal[2], a * 0.8F);
        // The bolt layout is re-rolled every second tick through step.
        int step = (int) Math.floor(t * 0.5);
        if (storm || element == LIGHTNING) {
            int n = storm ? 6 : 8;
            for (int i = 0; i < n; i++) {
                float f0 = FxGeom.hash(seed, i, step);
                // Each bolt joins two points on the funnel surface. The upper point is 0.08 to
                // 0.28 of the height above the lower one, capped at the top, and sits 0.6 to 2.1
                // radians further round, at 1.12 times the funnel radius.
                float f1 = Math.min(1.0F, f0 + 0.08F + 0.20F * FxGeom.hash(seed + 9, i, step));
                double a0 = FxGeom.hash(seed + 2, i, step) * Math.PI * 2.0 + t * -0.08;
                double a1 = a0 + 0.6 + FxGeom.hash(seed + 3, i, step) * 1.5;
                double ra = FxGeom.funnelR(r0, r1, f0) * 1.12;
                double rb = FxGeom.funnelR(r0, r1, f1) * 1.12;
                double[] s0 = FxGeom.funnelSway(h, f0, t, seed);
                double[] s1 = FxGeom.funnelSway(h, f1, t, seed);
                FxGeom.bolt(bolts, s0[0] + Math.cos(a0) * ra, h * f0, s0[1] + Math.sin(a0) * ra, s1[0] + Math.cos(a1) * rb, h * f1, s1[1] + Math.sin(a1) * rb, t, seed + 100 + i, 0.10, 1.4, storm ? 0xBFD8FF : 0xE8D8FF, a * (0.6F + 0.4F * FxGeom.hash(seed, i + 40, step)), 1);
            }
        }
    }

    /**
     * trail holds points, each read as x, y, z at indices 0 to 2; the orbs are drawn at the
     * origin.
     */
    public static void comet(Sheets sheets, int element, double t, double[][] trail, boolean low) {
        int[] pal = palette(element);
        FxGeom.Sink body = sheets.get(sheetOf(element), 0);
        FxGeom.Sink bolts = sheets.get(SHEET_BOLT, 0);
        double r = COMET_R;
        int lon = low ? 8 : 14;
        int lat = low ? 4 : 7;

        // Three nested orbs at 1.45r, r and 0.45r, each with its own time offset; the innermost
        // always uses 8 by 4 divisions.
        FxGeom.orb(body, 0, 0, 0, r * 1.45, t, lon, lat, pal[1], pal[0], 0.5F);
        FxGeom.orb(body, 0, 0, 0, r, t * 1.6 + 30, lon, lat, pal[0], pal[2], 1.1F);
        FxGeom.orb(body, 0, 0, 0, r * 0.45, -t, 8, 4, pal[2], 0xFFFFFF, 1.4F);

        // A ribbon needs at least three trail points; with five points, each of the two ribbons
        // emits four quads.
        if (trail != null && trail.length > 2) {
            for (int rib = 0; rib < 2; rib++) {
                double[] pa = null;
                double[] pb = null;
                for (int i = 0; i < trail.length; i++) {
                    double f = (double) i / (trail.length - 1);
                    // The ribbon tapers along the trail from width 1.584 at f 0 to 0.144 at f 1
                    // (with r 1.6).
                    double w = r * (1.1 - f) * 0.9;
                    double ang = t * 0.25 + i * 0.35 + rib * Math.PI;
                    double ox = Math.cos(ang) * w;
                    double oz = Math.sin(ang) * w;
                    double[] qa = {trail[i][0] - ox, trail[i][1] - w * 0.3, trail[i][2] - oz};
                    double[] qb = {trail[i][0] + ox, trail[i][1] + w * 0.3, trail[i][2] + oz};
                    // The first point only seeds the previous pair. Each later point closes a quad
                    // back to it, with alpha falling to 0 at the last point and the first corner
                    // argument scrolling by -0.05 per tick.
                    if (pa != null) {
                        float a = (float) (1.0 - f) * 0.9F;
                        float u0 = (i - 1) * 0.30F - (float) t * 0.05F;
                        float u1 = i * 0.30F - (float) t * 0.05F;
                        int c = FxGeom.mix(pal[2], pal[1], (float) f);
                        body.v(pa[0], pa[1], pa[2], u0, 0, c, a);
                        body.v(qa[0], qa[1], qa[2], u1, 0, c, a);
                        body.v(qb[0], qb[1], qb[2], u1, 1, c, a);
                        body.v(pb[0], pb[1], pb[2], u0, 1, c, a);
                    }
                    pa = qa;
                    pb = qb;
                }
            }
        }

        // Five sparks shoot from the centre in directions built from an azimuth and an elevation,
        // which gives a unit direction, scaled to a length of 1.6r to 3.2r and re-rolled every
        // second tick.
        if (!low && element == LIGHTNING) {
            int step = (int) Math.floor(t * 0.5);
            for (int i = 0; i < 5; i++) {
                double a0 = FxGeom.hash(3, i, step) * Math.PI * 2.0;
                double b0 = (FxGeom.hash(4, i, step) - 0.5) * Math.PI;
                double len = r * (1.6 + 1.6 * FxGeom.hash(5, i, step));
                FxGeom.bolt(bolts, 0, 0, 0, Math.cos(a0) * Math.cos(b0) * len, Math.sin(b0) * len, Math.sin(a0) * Math.cos(b0) * len, t, 60 + i, 0.08, 1.6, pal[2], 0.9F, 1);
            }
        }
    }

    /**
     * Base radius for comet, shared by its orbs, trail width and spark length.
     */
    public static final double COMET_R = 1.6;

    /**
     * Warning ticks before a pillar erupts.
     */
    public static final int PILLAR_WARN = 18;

    /**
     * Warning ticks before a spire grows.
     */
    public static final int SPIRE_WARN = 36;
}
