package com.melmelix.soulstone.forms;

import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;

import org.joml.Vector3f;

/**
 * Shifts colors and particles to one fixed orange hue.
 *
 * <p>Chromatic colors keep their value and get a slight saturation boost while
 * their hue is moved to orange; very dark and near-grey colors pass through
 * unchanged.
 *
 * <p>A per-thread depth counter marks tinted regions, so nested push/pop pairs
 * stay balanced and {@link #active()} reports whether any region is open.
 */
public final class SoulTint {

    /** The embered orange every tint shifts toward. */
    public static final int ORANGE = 0xFF8A1F;
    /**
     * The same orange as ORANGE expressed as 0..1 floats: 0x8A/255 is about 0.54 and 0x1F/255 is
     * about 0.12.
     */
    public static final Vector3f ORANGE_V = new Vector3f(1f, 0.54f, 0.12f);
    /** Orange's fixed hue (~27 deg). Every shifted color lands here. */
    private static final float HUE = 0.075f;

    /**
     * A one-element array lets the count change in place without calling set on the ThreadLocal.
     */
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[] {0});

    private SoulTint() {
    }

    /** Open a tinted region. Always pair with {@link #pop()} (try/finally). */
    public static void push() {
        DEPTH.get()[0]++;
    }

    /** Close the innermost tinted region. */
    public static void pop() {
        int[] d = DEPTH.get();
        // An extra pop is ignored, so the depth never goes negative.
        if (d[0] > 0) {
            d[0]--;
        }
    }

    /** Clear any stale depth from a throw that aborted before its pop. */
    public static void reset() {
        // Drops every open region on this thread, including properly nested ones still running.
        DEPTH.get()[0] = 0;
    }

    /** Whether a tinted region is currently open on this thread. */
    public static boolean active() {
        return DEPTH.get()[0] > 0;
    }

    /** Run {@code r} inside a balanced tinted region — the safe form of push/pop. */
    public static void within(Runnable r) {
        push();
        try {
            r.run();
        } finally {
            pop();
        }
    }

    /** Shift an RGB color (each 0..1) to orange's hue. */
    public static float[] rgb(float r, float g, float b) {
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        // Very dark and near-grey colors pass through unchanged.
        if (max < 0.02f) {
            return new float[] {r, g, b};
        }
        // For example (1, 0.5, 0) gives s = 1, while (0.5, 0.45, 0.4) gives s = 0.2 and is
        // shifted.
        float s = (max - min) / max;
        if (s < 0.2f) {
            return new float[] {r, g, b};
        }
        // Chromatic color: move the hue to orange, keep the value and
        // nudge the saturation up slightly.
        return hsv(HUE, Math.min(1f, s * 1.08f), max);
    }

    /** Shift a 0xRRGGBB int. Alpha handled by {@link #argb(int)}. */
    public static int rgb(int rgb) {
        float[] o = rgb(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f);
        // Channels stay in 0..1, so each rounds to 0..255 and never spills into the next byte.
        return (Math.round(o[0] * 255f) << 16) | (Math.round(o[1] * 255f) << 8) | Math.round(o[2] * 255f);
    }

    /** Shift an 0xAARRGGBB int, keeping its alpha. */
    public static int argb(int argb) {
        // The alpha is masked off before the shift and restored after, so it is never altered.
        return (argb & 0xFF000000) | rgb(argb & 0xFFFFFF);
    }

    /** Shift a floating RGB vector (e.g. vanilla dust/transition colors). */
    public static Vector3f vec(Vector3f c) {
        float[] o = rgb(c.x(), c.y(), c.z());
        return new Vector3f(o[0], o[1], o[2]);
    }

    /** Minimal HSV->RGB (h,s,v in 0..1). */
    private static float[] hsv(float h, float s, float v) {
        // h % 1 keeps 1.0 from reaching sector 6; HUE 0.075 becomes 0.45, which is sector 0 (red
        // to yellow).
        h = (h % 1f) * 6f;
        int i = (int) Math.floor(h);
        float f = h - i;
        float p = v * (1 - s), q = v * (1 - s * f), t = v * (1 - s * (1 - f));
        return switch (i) {
            case 0 -> new float[] {v, t, p};
            case 1 -> new float[] {q, v, p};
            case 2 -> new float[] {p, v, t};
            case 3 -> new float[] {p, q, v};
            case 4 -> new float[] {t, p, v};
            // Covers sector 5 and any index out of range.
            default -> new float[] {v, p, q};
        };
    }

    /**
     * Tint one particle: dust particles take the shifted color, witch, portal,
     * reverse portal and dragon breath become orange dust, end rod and soul
     * fire become flames, and everything else passes through.
     */
    public static ParticleOptions particle(ParticleOptions p) {
        if (p instanceof DustParticleOptions d) {
            return new DustParticleOptions(vec(d.getColor()), d.getScale());
        }
        if (p instanceof DustColorTransitionOptions t) {
            return new DustColorTransitionOptions(vec(t.getFromColor()), vec(t.getToColor()), t.getScale());
        }
        // These particle types are compared by identity, which works because they carry no
        // options.
        if (p == ParticleTypes.WITCH || p == ParticleTypes.PORTAL
                || p == ParticleTypes.REVERSE_PORTAL || p == ParticleTypes.DRAGON_BREATH) {
            return new DustParticleOptions(ORANGE_V, 1.2f);
        }
        // The white end rod is swapped for a small flame.
        if (p == ParticleTypes.END_ROD) {
            return ParticleTypes.SMALL_FLAME;
        }
        // Blue soul fire is swapped for ordinary flame.
        if (p == ParticleTypes.SOUL_FIRE_FLAME) {
            return ParticleTypes.FLAME;
        }
        return p;
    }

    /** Convenience: an orange dust particle of the given scale. */
    public static DustParticleOptions dust(float scale) {
        return new DustParticleOptions(ORANGE_V, scale);
    }
}
