package com.melmelix.rider.zarathos;

import com.melmelix.rider.moves.RiderMovesConfig;
import com.melmelix.rider.moves.RiderStatus;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Colour, particle and timing gates for the Zarathos palette. {@link #on} reads
 * whether the owner's rider status is active; the other helpers recolour or scale
 * their input only while it is, and return it untouched otherwise.
 */
public final class ZarathosPalette {

    private ZarathosPalette() {
    }

    // ---- Rider state ----------------------------------------------------------

    /**
     * Whether the Zarathos palette applies to {@code owner} (rider status 1 active).
     * Null → false.
     */
    public static boolean on(Entity owner) {
        return owner != null && RiderStatus.active(owner, 1);
    }

    // ---- Colours --------------------------------------------------------------

    /** Packed colour at a 0..1 intensity along the shared ramp ({@link ZarathosRamp}). */
    public static int ramp(float heat) {
        return ZarathosRamp.ramp(heat);
    }

    /** RGB remap: when enabled, the colour is remapped through
     *  {@link ZarathosRamp#remap}; otherwise the input is returned as a new array. */
    public static float[] rgb(boolean zarathos, float r, float g, float b) {
        return zarathos ? ZarathosRamp.remap(r, g, b) : new float[]{r, g, b};
    }

    /** Packed 0xAARRGGBB form of {@link #rgb(boolean,float,float,float)}; alpha is kept. */
    public static int rgb(boolean zarathos, int rgb) {
        if (!zarathos) return rgb;
        // Channels are unpacked to 0..1. Example: 0xFF8040 gives r=1.0, g≈0.50, b≈0.25.
        float[] c = rgb(true, ((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f);
        // Alpha bits pass through untouched; remap outputs stay within 0..1, so each rounded
        // channel fits in 8 bits.
        return (rgb & 0xFF000000)
                | (Math.round(c[0] * 255f) << 16)
                | (Math.round(c[1] * 255f) << 8)
                | Math.round(c[2] * 255f);
    }

    /** State-reading {@link #rgb(boolean,int)}. */
    public static int rgb(Entity owner, int argb) {
        return rgb(on(owner), argb);
    }

    /** RGB Vec3 form, same contract as the float variant. */
    public static Vec3 rgb(boolean zarathos, Vec3 c) {
        if (!zarathos) return c;
        float[] x = rgb(true, (float) c.x, (float) c.y, (float) c.z);
        // The result is narrowed to float precision by the float remap, even when off-ramp.
        return new Vec3(x[0], x[1], x[2]);
    }

    /** State-reading {@link #rgb(boolean,Vec3)}. */
    public static Vec3 rgb(Entity owner, Vec3 c) {
        return rgb(on(owner), c);
    }

    /** Particle swap: while the palette is on, {@link ParticleTypes#FLAME} becomes
     *  {@link ParticleTypes#SOUL_FIRE_FLAME}, lava particles become soul and campfire
     *  smoke becomes large smoke; anything else is returned untouched. */
    public static ParticleOptions particle(Entity owner, ParticleOptions type) {
        return on(owner) ? particle(true, type) : type;
    }

    /** Gate-taking form behind {@link #particle(Entity, ParticleOptions)}. */
    public static ParticleOptions particle(boolean zarathos, ParticleOptions type) {
        // A null type passes through as null instead of failing.
        if (!zarathos || type == null) return type;
        if (type == ParticleTypes.FLAME || type == ParticleTypes.SMALL_FLAME) return ParticleTypes.SOUL_FIRE_FLAME;
        if (type == ParticleTypes.LAVA || type == ParticleTypes.DRIPPING_LAVA || type == ParticleTypes.LANDING_LAVA)
            return ParticleTypes.SOUL;
        // Campfire smoke → plain large smoke.
        if (type == ParticleTypes.CAMPFIRE_COSY_SMOKE || type == ParticleTypes.CAMPFIRE_SIGNAL_SMOKE)
            return ParticleTypes.LARGE_SMOKE;
        return type;
    }

    // ---- Scaling --------------------------------------------------------------

    /** Effect size scale (1.0 when off); from the {@code ZARATHOS_FX_SCALE} config. */
    public static float size(Entity owner) {
        // Config is read on every call, so changes apply immediately without a cache.
        return on(owner) ? (float) RiderMovesConfig.get(RiderMovesConfig.ZARATHOS_FX_SCALE) : 1f;
    }

    /** Effect lifetime in ticks, scaled by the {@code ZARATHOS_DURATION} config when on. */
    public static int duration(Entity owner, int ticks) {
        // Example: 20 ticks with a duration factor of 1.5 gives 30.
        return on(owner) ? (int) Math.round(ticks * RiderMovesConfig.get(RiderMovesConfig.ZARATHOS_DURATION)) : ticks;
    }

    // ---- Haste ----------------------------------------------------------------

    /** Speed scale (1.0 when off); from the {@code ZARATHOS_HASTE} config. */
    public static float haste(Entity owner) {
        return on(owner) ? (float) RiderMovesConfig.get(RiderMovesConfig.ZARATHOS_HASTE) : 1f;
    }

    /** A tick cadence shortened by the current haste (floor 1); unchanged when haste ≤ 1. */
    public static int hasten(Entity owner, int ticks) {
        float haste = haste(owner);
        // Example: 10 ticks at haste 3 gives round(3.33) = 3. The floor of 1 keeps a cadence from
        // reaching 0 ticks.
        return haste <= 1f ? ticks : Math.max(1, Math.round(ticks / haste));
    }

}
