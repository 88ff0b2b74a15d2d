package com.melmelix.ironman.suit;

import java.util.Locale;

/**
 * The outline shape of the Arc Reactor core.
 */
public enum CoreShape {
    CIRCLE(null),
    /**
     * Each outline is interleaved x,y pairs, so the array length is twice the vertex count: three
     * points here, four for the others.
     */
    TRIANGLE(new float[]{-0.95f, -0.6f, 0.95f, -0.6f, 0f, 1f}),
    SQUARE(new float[]{-0.8f, -0.8f, 0.8f, -0.8f, 0.8f, 0.8f, -0.8f, 0.8f}),
    DIAMOND(new float[]{0f, -1f, 1f, 0f, 0f, 1f, -1f, 0f}),
    TRAPEZOID(new float[]{-1f, -0.7f, 1f, -0.7f, 0.6f, 0.7f, -0.6f, 0.7f}),
    RECTANGLE(new float[]{-1f, -0.6f, 1f, -0.6f, 1f, 0.6f, -1f, 0.6f});

    /**
     * Outline as interleaved x,y in [-1,1], or {@code null} for the circle.
     */
    private final float[] outline;

    CoreShape(float[] outline) {
        this.outline = outline;
    }

    public float[] outline() {
        // Returns a fresh copy each call so callers cannot alter the shared enum table; the circle
        // has no outline and stays null.
        return outline == null ? null : outline.clone();
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Unknown or null ids fall back to CIRCLE rather than failing, so a stale or mistyped saved id
     * still yields a usable shape.
     */
    public static CoreShape byId(String id) {
        for (CoreShape s : values()) {
            if (s.id().equals(id)) return s;
        }
        return CIRCLE;
    }
}
