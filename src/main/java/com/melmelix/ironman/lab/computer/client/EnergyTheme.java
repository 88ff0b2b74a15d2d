package com.melmelix.ironman.lab.computer.client;

import com.melmelix.ironman.suit.ArcReactorColour;

/**
 * The single source of truth for the suit-colour theme. It reads the configurable
 * {@link ArcReactorColour}, so the reactor colour and these screens never get out of step.
 *
 * <p>The accent is kept readable too: if the configured colour is nearly black it
 * would vanish on the dark field, so it is brightened until its luminance clears
 * {@link #MIN_LUMA} — and text/edges/glyph colours are derived from that safe
 * accent, so every surface stays legible whatever the reactor is set to.
 */
public final class EnergyTheme {
    /**
     * Luminance threshold on the 0..1 scale of luma(); colours below it are lightened by
     * readable() before any role colour is derived.
     */
    private static final float MIN_LUMA = 0.36f;

    private EnergyTheme() {}

    /** The configured reactor/arc colour, packed {@code 0xRRGGBB}. */
    public static int energy() {
        // Alpha is stripped so every caller gets plain RGB; role colours add their own alpha where
        // they need one.
        return ArcReactorColour.colour() & 0xFFFFFF;
    }

    /** The readable accent — {@link #energy()} brightened until it clears {@link #MIN_LUMA}. */
    public static int accent() {
        return readable(energy());
    }

    /** Brighten a colour until its luminance reaches {@link #MIN_LUMA} (at most 12 steps). */
    public static int readable(int rgb) {
        int c = rgb & 0xFFFFFF;
        // Each step moves 15% of the way to white, so after 12 steps at most about 14% of the
        // original distance remains. Pure black reaches about 0.38 luma on the fifth step
        // (0→38→71→99→123→143 per channel), so the cap is never the limiting factor for a grey.
        for (int i = 0; i < 12 && luma(c) < MIN_LUMA; i++) {
            c = mix(c, 0xFFFFFF, 0.15f);
        }
        return c;
    }

    // —— role colours, all derived from the safe accent ———————————————————————

    /** Text that must be clearly legible on the dark field. */
    public static int bright() { return mix(accent(), 0xFFFFFF, 0.55f); }

    /** Primary body/UI text. */
    public static int text() { return mix(accent(), 0xFFFFFF, 0.78f); }

    /** Muted text (captions, stats, unselected items). */
    public static int muted() { return mix(accent(), 0x9AA4B0, 0.60f); }

    /** Dark accent for borders, dividers and panels. */
    public static int dim() { return mix(0x000000, accent(), 0.50f); }

    /** The dark field colour washed faintly with the accent. */
    public static int field() { return mix(0x04070B, energy(), 0.16f); }

    /** A panel/window fill faintly washed with the accent. */
    public static int panel() { return mix(0x0A0E13, energy(), 0.10f); }

    /** Faint background grid (≈13% accent). */
    public static int grid() { return 0x22000000 | accent(); }

    /** Major grid lines (≈28% accent). */
    public static int gridMajor() { return 0x48000000 | accent(); }

    /**
     * The glyph colour to draw over a {@code fill} button: dark on a bright fill,
     * bright on a dark one, so icons stay contrasted whatever the colour.
     */
    public static int onAccent(int fill) {
        // Above 0.55 luma the fill is light enough that a near-black glyph contrasts better than
        // white.
        return luma(fill) > 0.55f ? 0xFF10141A : 0xFFFFFFFF;
    }

    // —— colour math ———————————————————————————————————————————————————————————

    /** Perceptual luminance (0..1) from a packed RGB. */
    public static float luma(int rgb) {
        // Rec. 709 weights; e.g. pure green 0x00FF00 gives 0.7152, pure blue only 0.0722, so blue
        // accents need the most brightening.
        return (0.2126f * ((rgb >> 16) & 0xFF) + 0.7152f * ((rgb >> 8) & 0xFF) + 0.0722f * (rgb & 0xFF)) / 255f;
    }

    /** Apply an alpha (0..1) to a packed RGB, for {@code fillGradient}/{@code fill}. */
    public static int argb(int rgb, float alpha) {
        // Clamped so an alpha outside 0..1 cannot wrap into the RGB bits or flip the sign bit.
        int a = Math.max(0, Math.min(255, Math.round(alpha * 255f)));
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    /** Linearly mix two packed RGB colours by {@code t} (0 → {@code a}, 1 → {@code b}). */
    public static int mix(int a, int b, float t) {
        // Masking first keeps any alpha in the inputs from leaking into the shifted channels.
        a &= 0xFFFFFF; b &= 0xFFFFFF;
        // The cast truncates toward zero, so results round down; t outside 0..1 is not clamped and
        // can push a channel past 0..255.
        int r = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (g << 8) | bl;
    }
}
