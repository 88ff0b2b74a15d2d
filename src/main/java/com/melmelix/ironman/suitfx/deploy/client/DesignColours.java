package com.melmelix.ironman.suitfx.deploy.client;

import com.melmelix.ironman.design.Face;
import com.melmelix.ironman.design.Section;
import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.design.SuitTextures;
import com.melmelix.ironman.fab.client.FabLooks;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A suit design's main and accent colours, sampled from its own armour texture and cached per
 * texture instance.
 */
public final class DesignColours {
    public static final int NEUTRAL_MAIN = 0xB8BEC6;
    public static final int NEUTRAL_ACCENT = 0x62C8FF;

    /** Keyed by {@link SuitTextures} instance identity. */
    private static final Map<SuitTextures, int[]> CACHE = new IdentityHashMap<>();

    private DesignColours() {
    }

    /** {@code [main, accent]} for a design id; neutral if the design is missing. */
    public static int[] of(UUID design) {
        SuitDesignData data = design == null ? null : FabLooks.design(design);
        if (data == null) return new int[]{NEUTRAL_MAIN, NEUTRAL_ACCENT};
        return of(data);
    }

    /** {@code [main, accent]} for an already-resolved design. */
    public static int[] of(SuitDesignData data) {
        // Colours are resolved by texture, not by design id, so designs sharing one texture
        // instance share one entry.
        int[] colours = CACHE.get(data.textures());
        if (colours == null) {
            // The whole map is dropped once it passes 64 entries, and a full resample follows for
            // every texture seen after that.
            if (CACHE.size() > 64) CACHE.clear(); // keep the cache bounded
            colours = sample(data.textures());
            CACHE.put(data.textures(), colours);
        }
        // The cached array itself is returned, so callers must not write into it.
        return colours;
    }

    /** The main colour alone. */
    public static int main(UUID design) {
        return of(design)[0];
    }

    /** The accent colour alone. */
    public static int accent(UUID design) {
        return of(design)[1];
    }

    private static int[] sample(SuitTextures tex) {
        int[][] layers = {tex.pixels(0), tex.pixels(1)};

        // Main: the chest front, or the whole chest when the front has too few opaque pixels.
        long[] chest = sum(layers, Section.CHEST, Face.FRONT);
        // Below 8 opaque front pixels the average is too noisy to use, so the sample falls back to
        // every chest face.
        if (chest[3] < 8) chest = sum(layers, Section.CHEST, null);
        int main = chest[3] == 0 ? NEUTRAL_MAIN : avg(chest);

        // Accent: opaque pixels on the helmet, mask, shoulders and gauntlets that clearly differ from
        // the main colour; too few of them and the design keeps NEUTRAL_ACCENT.
        long[] far = new long[4];
        for (Section s : new Section[]{Section.HELMET, Section.MASK, Section.SHOULDER_L, Section.SHOULDER_R,
                Section.GAUNTLET_L, Section.GAUNTLET_R}) {
            for (Section.Rect r : s.rects()) {
                // Pixels are read from 128-wide layers, so rect coordinates must lie within a
                // 128-pixel row.
                int[] px = layers[r.layerIndex()];
                for (int y = r.y(); y < r.y() + r.h(); y++) {
                    for (int x = r.x(); x < r.x() + r.w(); x++) {
                        int argb = px[y * 128 + x];
                        // Pixels with alpha below 128 are treated as empty and skipped.
                        if ((argb >>> 24) < 128) continue;
                        // Accent pixels must lie at least 70 RGB units from the main colour; pure
                        // red against pure black is about 255.
                        if (dist(argb, main) < 70) continue;
                        add(far, argb);
                    }
                }
            }
        }
        int accent = far[3] < 6 ? NEUTRAL_ACCENT : avg(far);

        // Only the RGB bits are kept; callers add alpha themselves.
        return new int[]{main & 0xFFFFFF, accent & 0xFFFFFF};
    }

    /**
     * Sums the RGB channels of the mostly opaque pixels in a section's rects, optionally only those on
     * one face; index 3 holds the pixel count.
     */
    private static long[] sum(int[][] layers, Section s, Face face) {
        long[] acc = new long[4];
        for (Section.Rect r : s.rects()) {
            if (face != null && r.face() != face) continue;
            int[] px = layers[r.layerIndex()];
            for (int y = r.y(); y < r.y() + r.h(); y++) {
                for (int x = r.x(); x < r.x() + r.w(); x++) {
                    int argb = px[y * 128 + x];
                    if ((argb >>> 24) < 128) continue;
                    add(acc, argb);
                }
            }
        }
        return acc;
    }

    private static void add(long[] acc, int argb) {
        acc[0] += (argb >> 16) & 0xFF;
        acc[1] += (argb >> 8) & 0xFF;
        acc[2] += argb & 0xFF;
        acc[3] += 1;
    }

    private static int avg(long[] acc) {
        // The count is taken as at least 1 so an empty sum cannot divide by zero.
        int n = (int) Math.max(1, acc[3]);
        return ((int) (acc[0] / n) << 16) | ((int) (acc[1] / n) << 8) | (int) (acc[2] / n);
    }

    private static int dist(int a, int b) {
        int dr = ((a >> 16) & 0xFF) - ((b >> 16) & 0xFF);
        int dg = ((a >> 8) & 0xFF) - ((b >> 8) & 0xFF);
        int db = (a & 0xFF) - (b & 0xFF);
        // Euclidean RGB distance, truncated; white to black gives 441.
        return (int) Math.sqrt(dr * dr + dg * dg + db * db);
    }

    /** Scales each channel of an RGB colour by {@code k}, clamped at 255. */
    public static int shade(int rgb, float k) {
        // Because of the clamp, k above 1 brightens a channel but never carries into the next
        // channel; k should not be negative.
        int r = Math.min(255, Math.round(((rgb >> 16) & 0xFF) * k));
        int g = Math.min(255, Math.round(((rgb >> 8) & 0xFF) * k));
        int b = Math.min(255, Math.round((rgb & 0xFF) * k));
        return (r << 16) | (g << 8) | b;
    }
}
