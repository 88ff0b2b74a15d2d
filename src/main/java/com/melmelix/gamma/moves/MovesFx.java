package com.melmelix.gamma.moves;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Client-side effect state written by the move messages and read by the renderer. */
public final class MovesFx {

    /** An expanding ring on the ground. */
    public record Ring(double x, double y, double z, float radius, float speed,
                       float dx, float dz, float cos, int rgb, long since) {}
    /** A clap shock at a point, heading along dx/dz. */
    public record Clap(double x, double y, double z, float dx, float dz, float strength,
                       float size, long since) {}
    /** A burst on an entity. */
    public record Burst(float size, long since) {}
    /** A toss wind-up on an entity, with its charge and length in ticks. */
    public record Toss(float charge, int ticks, long since) {}
    /** A ground fissure heading along dx/dz. */
    public record Fissure(double x, double y, double z, float dx, float dz, float size,
                          boolean furrow, int seed, long since) {}

    /**
     * Client-only state. The lists and maps are plain collections, so they are written and read on
     * one thread.
     */
    public static final List<Ring> RINGS = new ArrayList<>();
    public static final List<Fissure> FISSURES = new ArrayList<>();
    public static final List<Clap> CLAPS = new ArrayList<>();
    public static final Map<Integer, Burst> BURSTS = new HashMap<>();
    public static final Map<Integer, Toss> TOSSES = new HashMap<>();
    /** Per-entity face value and the time it expires. */
    public static final Map<Integer, float[]> FACES = new HashMap<>();
    public static final Map<Integer, Long> FACE_UNTIL = new HashMap<>();

    /** Time and strength of the last impact. */
    public static long impactAt = Long.MIN_VALUE / 2;
    public static float impactStrength;

    /** Rage and apex state, streamed from the server. */
    public static float rage;
    public static int apexLeft, apexTotal;
    public static long rageAt;

    private MovesFx() {}

    /** Records an effect message; the renderer reads the stored state. */
    static void receive(MovesNet.FxMsg m) {
        long now = System.currentTimeMillis();
        float[] v = m.v();
        switch (m.kind()) {
            // Each kind checks v's length before indexing it. A malformed message is dropped, or
            // falls back to defaults, instead of throwing.
            case 0 -> { impactAt = now; impactStrength = v.length > 0 ? v[0] : 1f; }
            // Size caps bound memory if messages arrive faster than the renderer removes expired
            // effects.
            case 1 -> { if (v.length >= 9 && RINGS.size() < 64)
                    RINGS.add(new Ring(v[0], v[1], v[2], v[3], v[4],
                    v[5], v[6], v[7], Float.floatToRawIntBits(v[8]), now)); }
            case 2 -> BURSTS.put(m.entity(), new Burst(v.length > 0 ? v[0] : 1f, now));
            case 3 -> { if (v.length >= 7 && CLAPS.size() < 32) CLAPS.add(new Clap(
                    v[0], v[1], v[2], v[3], v[4], v[5], v[6], now)); }
            // When a Toss is already stored for the same entity, it is replaced. The cap only
            // limits how many different entities are held.
            case 4 -> { if (TOSSES.size() < 32 || TOSSES.containsKey(m.entity())) TOSSES.put(m.entity(),
                    new Toss(v.length > 0 ? v[0] : 1f, v.length > 1 ? (int) v[1] : 60, now)); }
            case 5 -> { if (v.length >= 8 && FISSURES.size() < 24) FISSURES.add(
                    new Fissure(v[0], v[1], v[2], v[3], v[4], v[5], v[6] > 0.5f,
                            (int) v[7], now)); }
            case 6 -> {
                // v[1] is a duration in ticks, 50 ms each.
                if (v.length >= 2 && (FACES.size() < 64 || FACES.containsKey(m.entity()))) {
                    FACES.put(m.entity(), new float[]{v[0]});
                    // The expiry is in wall-clock milliseconds, like now. For example, v[1] = 40
                    // ticks expires 2000 ms later.
                    FACE_UNTIL.put(m.entity(), now + (long) (v[1] * 50f));
                }
            }
        }
    }

    static void rage(MovesNet.RageMsg m) {
        rage = m.rage();
        apexLeft = m.apexLeft();
        apexTotal = m.apexTotal();
        rageAt = System.currentTimeMillis();
    }

    /**
     * Resets the stored effects, rage and apex. impactAt, impactStrength and rageAt keep their
     * values.
     */
    public static void clear() {
        RINGS.clear();
        FISSURES.clear();
        CLAPS.clear();
        BURSTS.clear();
        TOSSES.clear();
        FACES.clear();
        FACE_UNTIL.clear();
        rage = 0f;
        apexTotal = apexLeft = 0;
    }
}
