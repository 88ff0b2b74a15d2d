package com.melmelix.ironman.suit.client;

import com.melmelix.ironman.suit.ArcReactorColour;

/**
 * Shared colour math for the reactor emissive looks. Brightness is passed in
 * (it varies per caller); the hue comes from {@link ArcReactorColour} and falls back to
 * fixed blue shades when it is the standard colour.
 */
public final class ReactorColours {
    private ReactorColours() {}

    /**
     * Unpacks a 0xRRGGBB int into three 0..1 channels, ignoring any alpha byte; 0xFF8000 gives
     * 1.0, about 0.502, 0.0.
     */
    private static float[] rgb(int c) {
        return new float[] {((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f};
    }

    /**
     * Every channel is multiplied by the caller's brightness, alpha stays 1; k above 1 can push
     * channels past 1.
     */
    private static float[] scaled(float r, float g, float b, float k) {
        return new float[] {r * k, g * k, b * k, 1f};
    }

    /**
     * Only this exact value takes the fixed blue shades; any other colour, even one close to it,
     * is derived from its own channels.
     */
    private static boolean standard(int c) { return c == 0x59BFFF; }

    /** Hot, near-white core. */
    public static float[] core(float k) {
        int c = ArcReactorColour.colour();
        if (standard(c)) return scaled(0.85f, 0.97f, 1.00f, k);
        float[] v = rgb(c);
        // Mixes 78% white with 22% of the hue, so each channel stays between 0.78 and 1.0 before
        // brightness.
        return scaled(0.78f + 0.22f * v[0], 0.78f + 0.22f * v[1], 0.78f + 0.22f * v[2], k);
    }

    /** The inner (brighter) ring. */
    public static float[] ringInner(float k) {
        int c = ArcReactorColour.colour();
        if (standard(c)) return scaled(0.35f, 0.75f, 1.00f, k);
        float[] v = rgb(c);
        return scaled(v[0], v[1], v[2], k);
    }

    /** The outer ring. */
    public static float[] ringOuter(float k) {
        int c = ArcReactorColour.colour();
        if (standard(c)) return scaled(0.20f, 0.50f, 0.95f, k);
        float[] v = rgb(c);
        return scaled(v[0] * 0.65f, v[1] * 0.65f, v[2] * 0.65f, k);
    }

    /** The soft outer halo. */
    public static float[] halo(float k) {
        int c = ArcReactorColour.colour();
        if (standard(c)) return scaled(0.15f, 0.45f, 0.90f, k);
        float[] v = rgb(c);
        return scaled(v[0] * 0.55f, v[1] * 0.55f, v[2] * 0.55f, k);
    }

    /** Multiplicative tint, lifted toward white so a dark colour stays visible. */
    public static float[] tint() {
        int c = ArcReactorColour.colour();
        if (standard(c)) return new float[] {1f, 1f, 1f};
        float[] v = rgb(c);
        // Each channel lands between 0.35 and 1.0, so even black tints to 0.35 grey instead of
        // blanking the texture.
        return new float[] {0.35f + 0.65f * v[0], 0.35f + 0.65f * v[1], 0.35f + 0.65f * v[2]};
    }
}
