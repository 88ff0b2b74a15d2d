package com.melmelix.soulstone.forms;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The morph ANIMATION -- a shell swells around the body, then folds away.
 *
 * <p>Pure and stateless: {@link #presence}, {@link #sphere} and {@link #flash}
 * describe the shell for rendering, and {@link #step} drives the world-visible
 * particles and sounds server-side -- all from the same morph counter. Two
 * directions:
 * <ul>
 *   <li>{@code 0..}{@link #IN} APPEAR -- the shell blooms around the body while
 *       it is hidden; at {@link #IN_FORMED} the {@link #flash} punches out.
 *   <li>{@link #OUT_BASE}{@code ..}{@link #OUT_BASE}{@code +}{@link #OUT} FADE --
 *       the body fades while the shell swells back and folds in.
 * </ul>
 */
public final class SoulMorph {
    /** Ticks of the APPEAR phase. */
    public static final int IN = 60;

    /** Ticks of the FADE phase. */
    public static final int OUT = 50;

    /** Start of the FADE range on the morph counter. */
    public static final int OUT_BASE = 1000;

    /** Shell swell-in, then the new form is complete. */
    static final int IN_SWELL = 14;
    static final int IN_FORMED = 50;
    /** Fading: the body is gone by the first mark, the shell folds in after the second. */
    static final int OUT_FOLDED = 28;
    static final int OUT_COLLAPSE = 40;

    private SoulMorph() {
    }

    /** Is the caster in a morph (not yet finished)? True in APPEAR and FADE. */
    public static boolean morphing(int m) {
        // Any counter from IN up to OUT_BASE - 1 counts as settled, neither appearing nor fading.
        return m < IN || m >= OUT_BASE;
    }

    /** Is this tick in the FADE? */
    public static boolean leaving(int m) {
        return m >= OUT_BASE;
    }

    /** Finished -- the FADE has elapsed too. */
    public static boolean gone(int m) {
        return m >= OUT_BASE + OUT;
    }

    /** The morph counter rebased to "this direction's own tick 0..". */
    private static float elapsed(int m, float partial) {
        // At m = 1012 in FADE this gives 12 plus partial; APPEAR counters pass through unchanged.
        return (leaving(m) ? m - OUT_BASE : m) + partial;
    }

    private static float ease(float k) {
        k = Mth.clamp(k, 0F, 1F);
        // Smoothstep: 0.25 maps to 0.156, 0.5 to 0.5.
        return k * k * (3F - 2F * k);
    }

    /** 0..1 -- how much of the body is visible across the whole morph (both ways). */
    public static float presence(int m, float partial) {
        if (!morphing(m)) return 1F;
        float t = elapsed(m, partial);
        // The body is fully gone at t = OUT_FOLDED (28), while the shell is still swelling.
        if (leaving(m)) return 1F - ease(t / OUT_FOLDED);          // fade out
        // APPEAR: hidden at first, then fades in as the shell shrinks away.
        return t < IN_SWELL - 4 ? 0F : ease((t - IN_SWELL + 4) / (IN_FORMED - IN_SWELL + 4));
    }

    /** The shell's size, 0..~1 -- swells in with a wobble, then shrinks away. */
    public static float sphere(int m, float partial) {
        if (!morphing(m)) return 0F;
        float t = elapsed(m, partial);
        if (leaving(m)) {
            // swells back out, then folds IN on itself
            if (t < OUT_COLLAPSE) {
                float grow = ease(t / OUT_FOLDED);
                // From t = 28 to 40 the ease stays at 1, so the shell holds at full size with a
                // small wobble.
                return grow * (1F + 0.08F * Mth.sin(t * 1.3F));
            }
            // Folds from full size to 0 over the last 10 ticks, 40 to 50.
            return 1F - ease((t - OUT_COLLAPSE) / (float) (OUT - OUT_COLLAPSE));
        }
        // APPEAR: swells around the body, then shrinks away as the form completes.
        if (t < IN_SWELL) {
            float grow = ease(t / IN_SWELL);
            return grow * (1F + 0.06F * Mth.sin(t * 1.5F));
        }
        // At t = 32, halfway from 14 to 50, the shell is at 0.5.
        return 1F - ease((t - IN_SWELL) / (float) (IN_FORMED - IN_SWELL));
    }

    /** 0..1 -- the bright front: a peak around {@link #IN_FORMED}, a rising glow at the end of the fade. */
    public static float flash(int m, float partial) {
        if (!morphing(m)) return 0F;
        float t = elapsed(m, partial);
        // The end glow rises linearly once past t = 42, reaching 1 at t = 50; at t = 46 it is 0.5.
        if (leaving(m)) return t > OUT_COLLAPSE + 2 ? 1F - (OUT - t) / 8F : 0F;
        // A triangular peak around t = 50; it would reach 0 at 44 and 56, but APPEAR ends at 60,
        // and the cutoff at 46 starts it at about 0.33.
        return t > IN_FORMED - 4 ? Math.max(0F, 1F - Math.abs(t - IN_FORMED) / 6F) : 0F;
    }

    /** Server-side particles and sounds for one morph tick; returns the next counter value. */
    public static int step(LivingEntity e, int m, float radius, float height) {
        int next = m + 1;
        if (!(e.level() instanceof ServerLevel level)) return next;
        Vec3 c = e.position().add(0.0D, height, 0.0D);
        boolean leaving = leaving(m);
        // Phase-local tick, the integer form of elapsed, so sounds fire on exact marks.
        int t = leaving ? m - OUT_BASE : m;
        float r = radius * sphere(m, 0F);

        // Dust scattered over the shell's surface every other tick.
        if (t % 2 == 0) {
            for (int i = 0; i < 6; i++) {
                double a = e.getRandom().nextDouble() * Math.PI * 2.0D;
                double b = Math.acos(e.getRandom().nextDouble() * 2.0D - 1.0D);
                // Keeps a minimum 0.6 radius so dust remains visible while the shell is tiny.
                double rr = Math.max(0.6D, r) * (0.95D + e.getRandom().nextDouble() * 0.15D);
                level.sendParticles(SoulTint.dust(1.6F + radius * 0.05F),
                        c.x + Math.sin(b) * Math.cos(a) * rr, c.y + Math.cos(b) * rr,
                        c.z + Math.sin(b) * Math.sin(a) * rr, 1, 0D, 0D, 0D, 0D);
            }
        }

        if (!leaving) {
            // APPEAR -- wind up
            if (t == 0) level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 4F, 0.5F);
            if (t == IN_SWELL) level.playSound(null, c.x, c.y, c.z, SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, SoundSource.HOSTILE, 4F, 0.6F);
            // The punch as the form completes.
            if (t == IN_FORMED) {
                level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0D, 0D, 0D, 0D);
                level.sendParticles(SoulTint.dust(2.5F), c.x, c.y, c.z, 80, radius * 0.4D, radius * 0.4D, radius * 0.4D, 0D);
                level.playSound(null, c.x, c.y, c.z, SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 3F, 1.2F);
            }
        } else {
            // FADE
            if (t == 0) {
                level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 4F, 0.6F);
                level.playSound(null, c.x, c.y, c.z, SoundEvents.WITHER_AMBIENT, SoundSource.HOSTILE, 3F, 0.5F);
            }
            if (t >= OUT_FOLDED && t < OUT_COLLAPSE && t % 4 == 0) {
                level.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 3F, 1.0F);
            }
            // Fires two ticks before the fade ends, on the last counter values step still sees
            // before gone.
            if (t == OUT - 2) {
                level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0D, 0D, 0D, 0D);
                level.sendParticles(SoulTint.dust(2.5F), c.x, c.y, c.z, 120, radius * 0.3D, radius * 0.3D, radius * 0.3D, 0.3D);
                level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 4F, 0.5F);
                level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2F, 1.4F);
            }
        }
        return next;
    }
}
