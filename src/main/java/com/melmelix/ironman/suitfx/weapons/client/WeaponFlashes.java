package com.melmelix.ironman.suitfx.weapons.client;

import com.melmelix.ironman.suitfx.SuitEnergy;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Short-lived weapon effects:
 * <ul>
 *  <li>Blast impact: a flash and expanding ring at the hit point.</li>
 *  <li>Missile burst: a flame flash, plus a smoke ghost holding the missile's trail
 *      that grows and thins away.</li>
 * </ul>
 * All times are in game ticks, so they freeze on pause; rendering interpolates with
 * the partial tick.
 */
public final class WeaponFlashes {
    private WeaponFlashes() {}

    /**
     * born is a game time in ticks. For a blast, tier scales the size.
     */
    private record Flash(boolean missile, Vec3 at, float[] colour, int tier, long born) {}
    private record Ghost(List<Vec3> pts, long born) {}

    private static final List<Flash> FLASHES = new ArrayList<>();
    private static final List<Ghost> GHOSTS = new ArrayList<>();

    static final float BLAST_LIFE = 7f;
    static final float BURST_LIFE = 11f;
    static final float GHOST_LIFE = 18f;

    private static long now() {
        Minecraft mc = Minecraft.getInstance();
        // Without a level, born is 0.
        return mc.level == null ? 0 : mc.level.getGameTime();
    }

    /** A shot just hit: a flash and expanding ring, coloured by the shot and scaled
     *  by its tier. */
    public static void blastImpact(Vec3 at, int rgb, int tier) {
        // Flashes are capped at 64 and ghosts at 32; anything over the cap is dropped silently.
        if (FLASHES.size() < 64) FLASHES.add(new Flash(false, at, SuitEnergy.rgb(rgb), tier, now()));
    }

    /** A missile just burst: a flame flash at the burst point, plus the smoke trail
     *  handed over as a fading ghost. */
    public static void missileBurst(Vec3 at, List<Vec3> trail) {
        long now = now();
        if (FLASHES.size() < 64) FLASHES.add(new Flash(true, at, WeaponDraw.FLAME, 1, now));
        // A ghost needs at least two trail points to draw a line.
        if (trail.size() > 1 && GHOSTS.size() < 32) {
            // The burst point first, followed by the trail.
            List<Vec3> pts = new ArrayList<>(trail.size() + 1);
            pts.add(at); pts.addAll(trail);
            GHOSTS.add(new Ghost(pts, now));
        }
    }

    static boolean any() { return !FLASHES.isEmpty() || !GHOSTS.isEmpty(); }
    static void clear() { FLASHES.clear(); GHOSTS.clear(); }

    static void tick(long now) {
        // Both kinds of flash are kept until BURST_LIFE, the longer life, runs out. A born time in
        // the future means the clock went back, as with a new level, so the entry is dropped.
        FLASHES.removeIf(f -> now - f.born() > BURST_LIFE + 1 || now < f.born());
        GHOSTS.removeIf(g -> now - g.born() > GHOST_LIFE + 1 || now < g.born());
    }

    /** Smoke ghosts: the left-behind trail grows wider and fades out. */
    static void drawSmoke(VertexConsumer vc, Matrix4f m, Vec3 cam, long now, float partial) {
        Minecraft mc = Minecraft.getInstance();
        for (Ghost g : GHOSTS) {
            // The draw skips anything past its life, because tick only prunes a tick later.
            float t = (now - g.born() + partial) / GHOST_LIFE;
            if (t >= 1f) continue;
            List<Vector3f> pts = new ArrayList<>(g.pts().size());
            for (Vec3 p : g.pts()) pts.add(WeaponDraw.rel(p, cam));
            // The light is sampled at the burst point, with full bright as the fallback when there
            // is no level.
            int light = mc.level == null ? 0xF000F0
                    : LevelRenderer.getLightColor(
                    mc.level, BlockPos.containing(g.pts().get(0)));
            float grow = 1f + 0.8f * t;
            WeaponDraw.smoke(vc, m, pts, 0.14f * grow, 0.50f * grow,
                    0.60f * (1f - WeaponDraw.smooth(t)), 0.78f, light);
        }
    }

    /** The flashes and rings of impacts and missile bursts. */
    static void drawGlow(VertexConsumer vc, Matrix4f m, Vec3 cam, long now, float partial) {
        for (Iterator<Flash> it = FLASHES.iterator(); it.hasNext(); ) {
            Flash f = it.next();
            float age = now - f.born() + partial;
            Vector3f p = WeaponDraw.rel(f.at(), cam);
            if (!f.missile()) {
                float t = age / BLAST_LIFE;
                if (t >= 1f) continue;
                // Tier 1 gives a scale of 1.0; each extra tier adds 0.3.
                float k = 0.7f + 0.3f * f.tier();
                float fade = (1f - t) * (1f - t);
                // Coloured flare with a white core; the ring grows outward, tier scales it.
                WeaponDraw.flare(vc, m, p, (0.5f + 0.7f * WeaponDraw.easeOut(t)) * k, f.colour(), 0.7f * fade);
                WeaponDraw.flare(vc, m, p, 0.32f * k * (1f - WeaponDraw.easeIn(t)), WeaponDraw.WHITE, fade);
                WeaponDraw.ring(vc, m, p, (0.20f + 1.3f * WeaponDraw.easeOut(t)) * k,
                        0.07f * k, f.colour(), 0.6f * fade);
                continue;
            }
            float t = age / BURST_LIFE;
            if (t >= 1f) continue;
            // Brightest at the moment of the burst, then fading.
            float fade = (1f - t) * (1f - t);
            WeaponDraw.flare(vc, m, p, 1.0f + 2.2f * WeaponDraw.easeOut(t), WeaponDraw.FLAME, 0.85f * fade);
            // The hot core is gone by half of the burst's life, because t is doubled here.
            WeaponDraw.flare(vc, m, p, 1.3f * (1f - WeaponDraw.easeIn(Math.min(1f, t * 2f))),
                    WeaponDraw.FLAME_HOT, 0.9f * fade);
            // A wide hot ring that spreads as it fades.
            WeaponDraw.ring(vc, m, p, 0.6f + 3.6f * WeaponDraw.easeOut(t), 0.22f,
                    WeaponDraw.FLAME_HOT, 0.45f * fade);
        }
    }

}
