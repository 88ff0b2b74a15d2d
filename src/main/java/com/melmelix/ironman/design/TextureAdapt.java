package com.melmelix.ironman.design;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * Recolours painted suit textures while keeping their shading.
 *
 * <p>GLOW. {@link #glow} separates emitters (near-white cores and bright cyan/blue arcs that are
 * not shades of the section's own ramp) from ordinary paint; glow pixels are left alone by
 * {@link #adapt} and kept apart from solid paint by {@link #region}.</p>
 *
 * <p>SHADING. Each pixel's luma relative to the median luma of the recoloured pixels is mapped onto
 * the new ramp by {@link #shade}: linearly up to the ramp's base shade, then easing toward its
 * brightest shade. Transparent pixels are never touched.</p>
 *
 * <p>BUCKET. {@link #region} picks opaque pixels of the same kind (glow or solid) and colour family
 * as the clicked one — either the flood-filled area inside the clicked rect, or every matching pixel
 * in the section. A click on a transparent pixel selects nothing.</p>
 */
public final class TextureAdapt {

    /** A pixel brighter than this multiple of the reference luma counts as glow even on the ramp. */
    public static final double HOT_RATIO = 1.45;

    /** How quickly shades above the ramp's base approach its brightest shade. */
    public static final double KNEE = 0.35;

    // ── glow ────────────────────────────────────────────────────────────────────

    // Minimum channels of a near-white arc core.
    private static final int HOT_WHITE_R = 208;
    private static final int HOT_WHITE_G = 224;
    private static final int HOT_WHITE_B = 232;
    private static final double ARC_MIN_V = 0.85;
    private static final double ARC_MIN_S = 0.35;
    private static final int RAMP_TOL = 10; // per-channel distance that still counts as a ramp shade
    public static final double GREY_SAT = 0.16; // below this it has no hue
    public static final double SAT_TOL = 0.38;  // saturation tolerance within one family
    public static final double HUE_TOL = 20.0;  // hue tolerance within one family, in degrees

    /** The colour-adapt rise (preserves shade). */
    public static final int ADAPT_STRETCH = 34;
    /** The bucket rise. */
    public static final int BUCKET_STRETCH = 80;

    /** Rec.601 luma of a colour, 0..255. */
    public static double luma(int argb) {
        // Weights sum to 1.0, so a grey with every channel at v has luma v; alpha is ignored.
        return 0.299 * ((argb >> 16) & 0xFF) + 0.587 * ((argb >> 8) & 0xFF) + 0.114 * (argb & 0xFF);
    }

    /** Hue in degrees, saturation and value (both 0..1) of a colour. */
    public static double[] hsv(int argb) {
        double r = ((argb >> 16) & 0xFF) / 255.0, g = ((argb >> 8) & 0xFF) / 255.0, b = (argb & 0xFF) / 255.0;
        double max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        double d = max - min;
        double h = 0;
        if (d > 1e-9) {
            // The % 6 keeps red-dominant hues in -360..360; a negative result is wrapped by the h
            // < 0 step below.
            if (max == r) h = 60 * (((g - b) / d) % 6);
            else if (max == g) h = 60 * ((b - r) / d + 2);
            else h = 60 * ((r - g) / d + 4);
        }
        if (h < 0) h += 360;
        // Black gives saturation 0 instead of dividing by zero; any grey (d = 0) gets hue 0.
        return new double[] { h, max <= 0 ? 0 : d / max, max };
    }

    /** Is this an arc/emitter, as opposed to ordinary paint on {@code ramp}? */
    public static boolean glow(int argb, int[] ramp, double headroom) {
        // Pixels under half alpha are never glow, so faint edges count as paint or background.
        if (argb >>> 24 < 128) return false;
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        // A near-white arc core.
        boolean nearWhite = r >= HOT_WHITE_R && g >= HOT_WHITE_G && b >= HOT_WHITE_B && b >= r - 8;
        if (nearWhite) {
            // A near-white that is one of the ramp's own shades is plain paint, unless it is far
            // brighter than the reference.
            if (!onRamp(argb, ramp)) return true;
            // With no opaque reference (headroom 0) an on-ramp near-white is always paint.
            // Example: headroom 150 needs luma at least 217.5.
            return headroom > 0 && luma(argb) >= HOT_RATIO * headroom;
        }
        // A bright, saturated cyan/blue pixel that is not one of the ramp's shades.
        double[] hsv = hsv(argb);
        // Hue, saturation and value must all pass; greys fail on saturation however bright they
        // are.
        boolean coloured = hsv[2] >= ARC_MIN_V && hsv[1] >= ARC_MIN_S
                && hsv[0] >= 165 && hsv[0] <= 235; // the cyan/blue arc band
        return coloured && !onRamp(argb, ramp);
    }

    /** Is this within {@link #RAMP_TOL} of one of the ramp's shades? */
    private static boolean onRamp(int argb, int[] ramp) {
        // A null ramp matches nothing, so every near-white or bright cyan/blue pixel then counts
        // as glow.
        if (ramp == null) return false;
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        for (int s : ramp) {
            if (Math.abs(((s >> 16) & 0xFF) - r) <= RAMP_TOL
                    && Math.abs(((s >> 8) & 0xFF) - g) <= RAMP_TOL
                    && Math.abs((s & 0xFF) - b) <= RAMP_TOL) return true;
        }
        return false;
    }

    /** Median luma of the opaque pixels at {@code where}; 0 if there are none. */
    private static double opaqueMedian(int[][] layers, List<int[]> where) {
        // Sized for every position, but only the first m slots are filled and passed on.
        double[] l = new double[where.size()];
        int m = 0;
        for (int[] w : where) {
            int c = layers[w[0]][w[1]];
            if (c >>> 24 != 0) l[m++] = luma(c);
        }
        return median(l, m);
    }

    // ── section-scoped passes ────────────────────────────────────────────────────

    private static List<int[]> pixels(Section section) {
        List<int[]> where = new ArrayList<>();
        for (Section.Rect r : section.rects()) {
            for (int y = r.y(); y < r.y() + r.h(); y++) {
                // Each entry is {layer index, flat index y*W+x}; rects are taken as lying inside
                // the 128×64 layer.
                for (int x = r.x(); x < r.x() + r.w(); x++) where.add(new int[] { r.layerIndex(), y * Textures.W + x });
            }
        }
        return where;
    }

    /**
     * Shade → colour. {@code k} is the pixel's luma relative to its reference (1.0 = the ramp's base
     * shade, {@code ramp[2]}). Below the darkest shade the channels are scaled down, by at most
     * {@code stretch} each; otherwise the colour is interpolated between neighbouring ramp shades.
     */
    public static int shade(double k, int[] ramp, int alpha, int stretch) {
        // The ramp must hold at least three shades; index 2 is the base that k = 1.0 maps to.
        double base = luma(ramp[2]), top = luma(ramp[ramp.length - 1]);
        // Up to 1.0 the target scales linearly to the base; above it, it eases toward the top.
        double want = k <= 1.0 ? base * Math.max(0, k)
                : base + Math.max(0, top - base) * (1.0 - Math.exp(-(k - 1.0) / KNEE));
        // Targets at or below the darkest shade's luma are darkened from ramp[0] instead of
        // interpolated.
        double l0 = luma(ramp[0]);
        int rgb;
        if (want <= l0) {
            // darker than the ramp's darkest shade
            double f = l0 <= 1 ? 0 : want / l0;
            // Each channel is scaled by f but loses at most stretch. Example: c 100, f 0.3,
            // stretch 34 gives max(66, 30) = 66.
            rgb = channels(ramp[0], c -> Math.max(c - stretch, (int) Math.round(c * f)));
        } else {
            // interpolate between the two ramp shades around the target luma
            rgb = ramp[ramp.length - 1] & 0xFFFFFF;
            for (int i = 0; i < ramp.length - 1; i++) {
                double la = luma(ramp[i]), lb = luma(ramp[i + 1]);
                // The last pair also catches targets above the top shade, and t then clamps to 1.
                if (want <= lb || i == ramp.length - 2) {
                    // Flat neighbouring shades would divide by zero, so the upper shade is taken.
                    double t = lb - la < 1e-6 ? 1.0 : Math.min(1, Math.max(0, (want - la) / (lb - la)));
                    rgb = lerp(ramp[i], ramp[i + 1], t);
                    break;
                }
            }
        }
        // The source alpha is kept, so semi-transparent pixels keep their coverage.
        return (alpha << 24) | (rgb & 0xFFFFFF);
    }

    private interface Ch { int apply(int v); }

    private static int channels(int c, Ch f) {
        int r = clamp(f.apply((c >> 16) & 0xFF)), g = clamp(f.apply((c >> 8) & 0xFF)), b = clamp(f.apply(c & 0xFF));
        return (r << 16) | (g << 8) | b;
    }

    private static int clamp(int v) { return v < 0 ? 0 : Math.min(255, v); }

    private static int lerp(int a, int b, double t) {
        int r = (int) Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = (int) Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = (int) Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (clamp(r) << 16) | (clamp(g) << 8) | clamp(bl);
    }

    /** Brightness factors of the five ramp shades, darkest first; index 2 is the colour itself. */
    private static final double[] K = { 0.55, 0.78, 1.00, 1.15, 1.30 };

    /** The 5-stop ramp for a colour, darkest to brightest. */
    public static int[] colourRamp(int rgb) {
        int[] out = new int[K.length];
        for (int i = 0; i < K.length; i++) {
            double k = K[i];
            int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
            double rr = r * k, gg = g * k, bb = b * k;
            double max = Math.max(rr, Math.max(gg, bb));
            // Example: channel 220 at k 1.30 gives 286, w = 31/255, so the shade moves about 12%
            // toward white.
            if (max > 255) {                  // a shade that would clip is blended toward white
                double w = Math.min(1, (max - 255) / 255);
                rr = Math.min(255, rr) + (255 - Math.min(255, rr)) * w;
                gg = Math.min(255, gg) + (255 - Math.min(255, gg)) * w;
                bb = Math.min(255, bb) + (255 - Math.min(255, bb)) * w;
            }
            out[i] = 0xFF000000 | (clamp((int) Math.round(rr)) << 16) | (clamp((int) Math.round(gg)) << 8)
                    | clamp((int) Math.round(bb));
        }
        return out;
    }

    private static double median(double[] v, int n) {
        if (n <= 0) return 0;
        double[] s = Arrays.copyOf(v, n);
        Arrays.sort(s);
        // An even count averages the two middle values.
        return n % 2 == 1 ? s[n / 2] : (s[n / 2 - 1] + s[n / 2]) / 2.0;
    }

    /**
     * Re-target a whole section onto {@code toRamp}, preserving each pixel's shade. Transparent and
     * glow pixels (judged against {@code fromRamp}) are left alone. Returns whether any pixel was
     * re-targeted.
     */
    public static boolean adapt(int[][] layers, Section section, int[] fromRamp, int[] toRamp) {
        List<int[]> where = pixels(section);
        // The headroom for glow tests is the median over all opaque pixels, glow included, unlike
        // the reference below.
        double headroom = opaqueMedian(layers, where);
        double[] l = new double[where.size()];
        boolean[] keep = new boolean[where.size()];
        int m = 0;
        for (int i = 0; i < where.size(); i++) {
            int c = layers[where.get(i)[0]][where.get(i)[1]];
            // Glow is judged against the old ramp, since the pixels still carry its colours.
            keep[i] = c >>> 24 == 0 || glow(c, fromRamp, headroom); // background and glow are kept
            if (!keep[i]) l[m++] = luma(c);
        }
        // Nothing to recolour: layers are untouched.
        if (m == 0) return false;
        // The light reference is the median luma of the re-targeted pixels.
        double lref = Math.max(8, median(l, m));
        for (int i = 0; i < where.size(); i++) {
            if (keep[i]) continue;
            int[] w = where.get(i);
            int c = layers[w[0]][w[1]];
            // k is the pixel's luma over the reference, so the median-bright pixel lands on the
            // new ramp's base shade.
            layers[w[0]][w[1]] = shade(luma(c) / lref, toRamp, c >>> 24, ADAPT_STRETCH);
        }
        return true;
    }

    /** Are two colours of one family: both grey/dark, or both coloured with close hue and saturation? */
    public static boolean sameFamily(int a, int b) {
        double[] x = hsv(a), y = hsv(b);
        // Value under 0.08 counts as dark whatever its saturation, since hue is unreliable that
        // close to black.
        boolean gx = x[1] < GREY_SAT || x[2] < 0.08, gy = y[1] < GREY_SAT || y[2] < 0.08;
        if (gx || gy) return gx && gy; // a grey or dark matches only another grey or dark
        double dh = Math.abs(x[0] - y[0]);
        // Hue distance wraps around the circle, so 350° and 10° are 20° apart.
        dh = Math.min(dh, 360 - dh);
        return dh <= HUE_TOL && Math.abs(x[1] - y[1]) <= SAT_TOL;
    }

    /**
     * The pixels a click would hit, as indices per layer: opaque px of the same kind (glow/solid) and
     * family as the clicked one. With {@code wholeSection} every such pixel in the section, otherwise
     * the connected area within the clicked rect. Empty arrays if the click is outside the texture,
     * on a transparent pixel, or outside the section.
     */
    public static int[][] region(int[][] layers, Section section, int layer, int x, int y,
                                 boolean wholeSection, int[] ramp) {
        // Results always index layers 0 and 1, matching the two texture layers.
        int[][] none = { new int[0], new int[0] };
        if (x < 0 || y < 0 || x >= Textures.W || y >= Textures.H) return none;
        int seed = layers[layer][y * Textures.W + x];
        if (seed >>> 24 == 0) return none;       // background is never filled
        // Glow headroom is taken over the whole section even in flood mode, so both modes classify
        // a pixel alike.
        double headroom = opaqueMedian(layers, pixels(section));
        boolean seedGlow = glow(seed, ramp, headroom);
        if (wholeSection) {
            boolean inside = false;
            for (Section.Rect r : section.rects()) if (r.layerIndex() == layer && r.contains(x, y)) { inside = true; break; }
            if (!inside) return none;
            // Every matching pixel of the section, connected or not.
            List<List<Integer>> out = List.of(new ArrayList<>(), new ArrayList<>());
            for (Section.Rect r : section.rects()) {
                int[] px = layers[r.layerIndex()];
                for (int yy = r.y(); yy < r.y() + r.h(); yy++)
                    for (int xx = r.x(); xx < r.x() + r.w(); xx++) {
                        int c = px[yy * Textures.W + xx];
                        // Results go to the rect's own layer, so a section spanning both layers
                        // fills both arrays.
                        if (member(c, seed, seedGlow, ramp, headroom)) out.get(r.layerIndex()).add(yy * Textures.W + xx);
                    }
            }
            return new int[][] { ints(out.get(0)), ints(out.get(1)) };
        }
        // Single flat: flood within the clicked rect on the clicked layer.
        Section.Rect rect = null;
        for (Section.Rect r : section.rects()) if (r.layerIndex() == layer && r.contains(x, y)) { rect = r; break; }
        if (rect == null) return none;
        int[] px = layers[layer];
        // Flat indices are marked once, so each pixel is tested once and the flood ends.
        boolean[] seen = new boolean[Textures.PIXELS];
        List<Integer> hit = new ArrayList<>();
        Deque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[] { x, y });
        while (!stack.isEmpty()) {
            int[] p = stack.pop();
            int px2 = p[0], py = p[1];
            // Out-of-rect neighbours are discarded before indexing, so edge pushes never read
            // outside the layer.
            if (!rect.contains(px2, py)) continue;
            int i = py * Textures.W + px2;
            if (seen[i]) continue;
            seen[i] = true;
            // Non-members are marked seen but not expanded, so the fill stops at them.
            if (!member(px[i], seed, seedGlow, ramp, headroom)) continue;
            hit.add(i);
            // An explicit stack, not recursion, so a large rect cannot overflow the call stack.
            stack.push(new int[] { px2 + 1, py });
            stack.push(new int[] { px2 - 1, py });
            stack.push(new int[] { px2, py + 1 });
            stack.push(new int[] { px2, py - 1 });
        }
        int[][] out = { new int[0], new int[0] };
        out[layer] = ints(hit);
        return out;
    }

    /** Opaque, same kind (glow/solid) and same family as the seed. */
    private static boolean member(int c, int seed, boolean seedGlow, int[] ramp, double headroom) {
        // Membership is tested against the seed, not the neighbour, so the family cannot drift
        // across a gradient.
        return c >>> 24 != 0 && glow(c, ramp, headroom) == seedGlow && sameFamily(c, seed);
    }

    private static int[] ints(List<Integer> l) {
        int[] a = new int[l.size()];
        for (int i = 0; i < a.length; i++) a[i] = l.get(i);
        return a;
    }

    /**
     * Bucket recolour of the {@link #region} a click hits onto the ramp of {@code rgb}, preserving
     * each pixel's shade relative to the region's median luma. Returns the number of changed pixels.
     */
    public static int bucket(int[][] layers, Section section, int layer, int x, int y, int rgb,
                             boolean wholeSection, int[] ramp) {
        // The glow test uses the current ramp, so the region is fixed before any pixel changes.
        int[][] reg = region(layers, section, layer, x, y, wholeSection, ramp);
        int[] to = colourRamp(rgb & 0xFFFFFF);
        // One median over the whole region is the light reference.
        double[] l = new double[reg[0].length + reg[1].length];
        int m = 0;
        for (int li = 0; li < 2; li++) for (int i : reg[li]) l[m++] = luma(layers[li][i]);
        if (m == 0) return 0;
        // Every luma is taken before the first write, so the reference does not shift
        // mid-recolour.
        double ref = Math.max(8, median(l, m));
        int changed = 0;
        for (int li = 0; li < 2; li++) {
            for (int i : reg[li]) {
                int c = layers[li][i];
                int out = shade(luma(c) / ref, to, c >>> 24, BUCKET_STRETCH);
                // Only real changes are counted, so recolouring with the same colour can return 0.
                if (out != c) { layers[li][i] = out; changed++; }
            }
        }
        return changed;
    }

}
