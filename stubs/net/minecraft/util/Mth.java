// Stand-in for the host's Mth: only the members this mod calls.
package net.minecraft.util;

public class Mth {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = (float) (Math.PI / 2.0);
    public static final float QUARTER_PI = (float) (Math.PI / 4.0);
    public static final float TWO_PI = (float) (Math.PI * 2.0);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    public static final float RAD_TO_DEG = (float) (180.0 / Math.PI);

    /**
     * sin and cos here are exact; Minecraft reads both from a 65536-entry table, so results differ
     * slightly.
     */
    public static float sin(float v) {
        return (float) Math.sin(v);
    }

    public static float cos(float v) {
        return (float) Math.cos(v);
    }

    public static float sqrt(float v) {
        return (float) Math.sqrt(v);
    }

    public static float abs(float v) {
        return Math.abs(v);
    }

    public static int floor(float v) {
        return (int) Math.floor(v);
    }

    public static int floor(double v) {
        return (int) Math.floor(v);
    }

    public static int ceil(float v) {
        return (int) Math.ceil(v);
    }

    public static int ceil(double v) {
        return (int) Math.ceil(v);
    }

    public static int clamp(int v, int min, int max) {
        return Math.min(Math.max(v, min), max);
    }

    public static long clamp(long v, long min, long max) {
        return Math.min(Math.max(v, min), max);
    }

    public static float clamp(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    public static double clamp(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    public static float lerp(float t, float a, float b) {
        return a + t * (b - a);
    }

    public static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    public static float wrapDegrees(float deg) {
        float d = deg % 360.0f;
        if (d >= 180.0f) d -= 360.0f;
        if (d < -180.0f) d += 360.0f;
        return d;
    }

    public static double wrapDegrees(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    public static float rotLerp(float t, float a, float b) {
        return a + t * wrapDegrees(b - a);
    }

    /**
     * Exact Math.atan2; Minecraft's Mth.atan2 is a table-based approximation.
     */
    public static double atan2(double y, double x) {
        return Math.atan2(y, x);
    }

    public static float approach(float from, float to, float step) {
        step = Math.abs(step);
        return from < to ? Math.min(from + step, to) : Math.max(from - step, to);
    }

    public static float degreesDifference(float a, float b) {
        return wrapDegrees(b - a);
    }

    public static float degreesDifferenceAbs(float a, float b) {
        return Math.abs(wrapDegrees(b - a));
    }

    public static float approachDegrees(float from, float to, float step) {
        float diff = degreesDifference(from, to);
        return approach(from, from + diff, step);
    }

    public static int hsvToRgb(float h, float s, float v) {
        int i = (int) (h * 6.0f) % 6;
        float f = h * 6.0f - (float) Math.floor(h * 6.0f);
        float p = v * (1.0f - s);
        float q = v * (1.0f - f * s);
        float t = v * (1.0f - (1.0f - f) * s);
        float r, g, b;
        // Negative hues wrap into 0 to 5 here; Minecraft's hsvToRgb throws a RuntimeException for
        // them.
        switch (i < 0 ? i + 6 : i) {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            default -> { r = v; g = p; b = q; }
        }
        int ri = clamp((int) (r * 255.0f), 0, 255);
        int gi = clamp((int) (g * 255.0f), 0, 255);
        int bi = clamp((int) (b * 255.0f), 0, 255);
        return ri << 16 | gi << 8 | bi;
    }

    public static float square(float v) {
        return v * v;
    }

    public static double square(double v) {
        return v * v;
    }

    public static double length(double x, double y) {
        return Math.sqrt(x * x + y * y);
    }

    public static float frac(float v) {
        return v - (float) Math.floor(v);
    }

    public static double frac(double v) {
        return v - Math.floor(v);
    }

    public static int positiveModulo(int a, int b) {
        return Math.floorMod(a, b);
    }

    public static float positiveModulo(float a, float b) {
        return (a % b + b) % b;
    }

    public static double positiveModulo(double a, double b) {
        return (a % b + b) % b;
    }

    public static int floorMod(int a, int b) {
        return Math.floorMod(a, b);
    }

    /**
     * Not Minecraft's getSeed formula, so positional seeds and anything derived from them won't
     * match the game.
     */
    public static long getSeed(int x, int y, int z) {
        long h = x * 73856093L ^ y * 19349663L ^ z * 83492791L;
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        return h ^ (h >>> 33);
    }
}
