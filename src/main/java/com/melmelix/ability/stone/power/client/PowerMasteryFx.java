/*
 * Client-side visuals for Power mastery, driven by payloads that `handle` routes by mode. Modes 0,
 * 1 and 3 record state in the static `ARMED`, `FUSES` and `RINGS` collections, which
 * `onClientTick` animates and prunes on each unpaused tick. Mode 2 bursts particles at once and
 * may start a screen frame by setting `frameStart`, `frameStrength` and `frameSeed`. `Layer` reads
 * those three fields every render frame to draw the black field, its cracks and the fading tint.
 * Ring fronts also check nearby `DoomEntity` positions, skipping the arcs those entities hide.
 */
package com.melmelix.ability.stone.power.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.stone.power.PowerMasteryFxPayload;
import com.melmelix.client.LowPerf;
import com.melmelix.client.StoneColours;
import com.melmelix.earth10005.DoomEntity;
import com.melmelix.earth10005.Earth10005;
import com.melmelix.gauntlet.GemType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

import org.joml.Vector3f;

/** The client side of the Power mastery effects — the armed haze on the hand, the fuse around an entity,
 *  the expanding ground ring, and the Black Flash itself.
 *
 *  <p>Everything here is driven by {@link PowerMasteryFxPayload}. The Black Flash screen effect is drawn
 *  from a {@link LayeredDraw} layer above the whole UI. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class PowerMasteryFx {

    /**
     * Camera distance within which a flash starts the screen frame; it is also the divisor in the
     * strength formula.
     */
    private static final double FRAME_RANGE = 24.0;
    /**
     * In ticks after `frameStart`: the near-black field lasts until 1.6, then the tint fades out
     * until 5.0, a fade of 3.4 ticks.
     */
    private static final float FRAME_BLACK = 1.6f;
    private static final float FRAME_END = 5.0f;
    private static final Vector3f BLACK = new Vector3f(0.04f, 0.02f, 0.06f);

    /** entityId → gametime the haze winks out. */
    private static final Map<Integer, Long> ARMED = new HashMap<>();
    /**
     * Maps entity id to the game time its fuse shell ends; mode 1 sets it.
     */
    private static final Map<Integer, Long> FUSES = new HashMap<>();
    /**
     * `radius` is the distance at which the front stops; `start` is the game time the ring began.
     */
    private record Ring(Vec3 centre, float radius, long start) {}
    /**
     * `handle` never lets this list grow past 16 entries.
     */
    private static final List<Ring> RINGS = new ArrayList<>();

    /** The held frame — stored in game-time, rendered against partial tick. */
    private static long frameStart = Long.MIN_VALUE;
    /**
     * Ranges over 0 to 1 and scales the overlay alpha; `frameSeed` fixes the crack pattern so each
     * render frame redraws the same forks instead of flickering.
     */
    private static float frameStrength;
    private static long frameSeed;

    private PowerMasteryFx() {}

    /**
     * Payloads that arrive with no loaded level are dropped, and unknown modes do nothing.
     */
    public static void handle(PowerMasteryFxPayload p) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        long now = level.getGameTime();
        switch (p.mode()) {
            case 0 -> {
                // Re-arming resets the expiry to 60 ticks from now, and a zero or negative value
                // disarms at once.
                if (p.value() > 0f) ARMED.put(p.entityId(), now + 60L);
                else ARMED.remove(p.entityId());
            }
            // The value is the fuse length in ticks, truncated; a new payload for the same entity
            // replaces the old end time.
            case 1 -> FUSES.put(p.entityId(), now + (long) p.value());
            case 2 -> flash(mc, level, new Vec3(p.x(), p.y(), p.z()), (int) p.value());
            case 3 -> {
                // Once 16 rings are live, further ring payloads are discarded rather than queued.
                if (RINGS.size() < 16) RINGS.add(new Ring(new Vec3(p.x(), p.y(), p.z()), p.value(), now));
            }
            default -> {}
        }
    }

    // -----------------------------------------------------------------------------------------------
    // Particles
    // -----------------------------------------------------------------------------------------------

    private static DustParticleOptions dust(float scale) {
        float[] c = StoneColours.rgbF(GemType.POWER);
        return new DustParticleOptions(new Vector3f(c[0], c[1], c[2]), scale);
    }

    /** A lighter shade of the Power colour for highlights. */
    private static DustParticleOptions pale(float scale) {
        float[] c = StoneColours.shift(GemType.POWER, new float[]{0.92f, 0.78f, 1f});
        return new DustParticleOptions(new Vector3f(c[0], c[1], c[2]), scale);
    }

    /**
     * One-shot burst at `at`: `power` raises the crack count, crack length and spark count, and a
     * close camera also starts the screen frame.
     */
    private static void flash(Minecraft mc, ClientLevel level, Vec3 at, int power) {
        RandomSource r = level.random;

        level.addParticle(ParticleTypes.FLASH, at.x, at.y, at.z, 0, 0, 0);

        DustParticleOptions black = new DustParticleOptions(BLACK, 1.6f);
        DustParticleOptions purple = dust(1.4f);
        DustParticleOptions bright = pale(1.0f);

        // The ternary binds as `on ? 3 : (7 + power)`, so power 3 gives 10 cracks of length 2.5.
        int cracks = LowPerf.on() ? 3 : 7 + power;
        double len = 1.6 + 0.3 * power;
        for (int i = 0; i < cracks; i++) {
            double yaw = r.nextDouble() * Math.PI * 2.0;
            // Pitch stays within ±0.4π, about ±72°, so no crack runs straight up or down.
            double pitch = (r.nextDouble() - 0.5) * Math.PI * 0.8;
            Vec3 dir = new Vec3(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch), Math.sin(yaw) * Math.cos(pitch));
            Vec3 p = at;
            // Each crack twists a little as it goes, rather than running dead straight.
            int steps = LowPerf.on() ? 4 : 9;
            for (int s = 0; s < steps; s++) {
                // Normalising after the jitter keeps each step at `len / steps`, so a crack ends
                // no farther than `len` from the strike.
                dir = dir.add((r.nextDouble() - .5) * .9, (r.nextDouble() - .5) * .9, (r.nextDouble() - .5) * .9)
                        .normalize();
                p = p.add(dir.scale(len / steps));
                level.addParticle(black, p.x, p.y, p.z, 0, 0, 0);
                // A hint of violet along every other step of the crack.
                if (s % 2 == 1)
                    level.addParticle(purple, p.x + (r.nextDouble() - .5) * .15, p.y + (r.nextDouble() - .5) * .15,
                            p.z + (r.nextDouble() - .5) * .15, 0, 0, 0);
            }
        }

        // Every third spark is electric and the rest are crits; even indices add a dust mote at
        // 40% of the spark's velocity, pale on every fourth.
        int sparks = LowPerf.particles(24 + power * 6);
        for (int i = 0; i < sparks; i++) {
            double vx = r.nextGaussian() * .5;
            double vy = r.nextGaussian() * .4 + .1;
            double vz = r.nextGaussian() * .5;
            level.addParticle(i % 3 == 0 ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.CRIT,
                    at.x, at.y, at.z, vx, vy, vz);
            if (i % 2 == 0)
                level.addParticle(i % 4 == 0 ? bright : purple, at.x, at.y, at.z, vx * .4, vy * .4, vz * .4);
        }

        // Strike close enough and the whole screen does it.
        Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
        double d = eye.distanceTo(at);
        // At d = 12, strength is 1.15 − 0.5 = 0.65; anything nearer than 3.6 blocks clamps to full
        // strength.
        if (d < FRAME_RANGE) {
            // A later nearby flash restarts the frame from its own time and seed.
            frameStart = level.getGameTime();
            frameStrength = (float) Mth.clamp(1.15 - d / FRAME_RANGE, 0.0, 1.0);
            frameSeed = r.nextLong();
        }
    }

    // -----------------------------------------------------------------------------------------------
    // Per-tick animation — one pass over everything still burning
    // -----------------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no level, every record is dropped so stale entity ids never carry into the next
        // world.
        if (level == null) {
            ARMED.clear();
            FUSES.clear();
            RINGS.clear();
            return;
        }
        // Skips all work while paused or when nothing is live.
        if (mc.isPaused() || (ARMED.isEmpty() && FUSES.isEmpty() && RINGS.isEmpty())) return;
        long now = level.getGameTime();
        RandomSource r = level.random;
        // The armed haze emits only on every 2nd tick, or every 6th in low-performance mode.
        int every = LowPerf.on() ? 6 : 2;

        Iterator<Map.Entry<Integer, Long>> it = ARMED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Long> e = it.next();
            Entity ent = level.getEntity(e.getKey());
            // Removal goes through the iterator because the map is being walked; entries end when
            // the entity is no longer loaded or the expiry has passed.
            if (ent == null || now > e.getValue()) { it.remove(); continue; }
            // Adding the entity id staggers emission, so different armed entities puff on
            // different ticks.
            if ((now + e.getKey()) % every != 0) continue;
            Vec3 hand = hand(ent);
            level.addParticle(dust(.7f), hand.x + (r.nextDouble() - .5) * .25, hand.y + (r.nextDouble() - .5) * .25,
                    hand.z + (r.nextDouble() - .5) * .25, 0, 0.01, 0);
            if (r.nextInt(3) == 0)
                level.addParticle(ParticleTypes.ELECTRIC_SPARK, hand.x, hand.y, hand.z,
                        (r.nextDouble() - .5) * .2, r.nextDouble() * .1, (r.nextDouble() - .5) * .2);
        }

        Iterator<Map.Entry<Integer, Long>> fit = FUSES.entrySet().iterator();
        while (fit.hasNext()) {
            Map.Entry<Integer, Long> e = fit.next();
            Entity ent = level.getEntity(e.getKey());
            if (ent == null || now > e.getValue()) { fit.remove(); continue; }
            // A shell of black and purple dust drawn inward toward the entity.
            Vec3 c = ent.position().add(0, ent.getBbHeight() * .5, 0);
            int n = LowPerf.particles(6);
            for (int i = 0; i < n; i++) {
                // A random direction, scaled to half the entity width plus 0.8, puts dust on a
                // shell, and the velocity is a quarter of the offset pointed back at the centre.
                Vec3 off = new Vec3(r.nextDouble() - .5, r.nextDouble() - .5, r.nextDouble() - .5).normalize()
                        .scale(ent.getBbWidth() * 0.5 + 0.8);
                level.addParticle(i % 2 == 0 ? new DustParticleOptions(BLACK, 1f) : dust(1f),
                        c.x + off.x, c.y + off.y, c.z + off.z, -off.x * .25, -off.y * .25, -off.z * .25);
            }
        }

        Iterator<Ring> rit = RINGS.iterator();
        while (rit.hasNext()) {
            Ring ring = rit.next();
            // The front moves 0.7 blocks per tick, starting at 0.7 on the first tick. For radius
            // 6, it draws at 0.7 through 6.3 and is removed on the tenth tick at 7.0, past 6.5.
            double front = (now - ring.start() + 1) * 0.7f;
            // A start later than the current game time also discards the ring.
            if (front > ring.radius() + 0.5 || now < ring.start()) { rit.remove(); continue; }
            ringFront(level, ring, front, r);
        }
    }

    /** One pulse of the ring: a band of dust at the front, with block debris kicked up from the ground. */
    private static void ringFront(ClientLevel level, Ring ring, double front, RandomSource r) {
        // The count follows the circumference and is capped at 90: a front of 5 gives 10 + 28 = 38
        // points before `LowPerf` scaling.
        int n = LowPerf.particles(Math.min(90, 10 + (int) (front * Math.PI * 2.0 * 0.9)));
        DustParticleOptions purple = dust(1.8f);
        DustParticleOptions bright = pale(1.0f);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        Vec3 c = ring.centre();
        // Parts of the ring hidden behind nearby dooms are skipped.
        double[][] shadows = doomShadows(level, c, front);
        for (int i = 0; i < n; i++) {
            // Each point takes a random angle inside its own 2π/n slice, which spreads points
            // evenly without a visible grid.
            double a = (i + r.nextDouble()) * Math.PI * 2.0 / n;
            double cx = Math.cos(a), cz = Math.sin(a);
            double x = c.x + cx * front, z = c.z + cz * front;
            if (shadows != null && inShadow(shadows, a, front, level, x, c.y, z, r)) continue;
            level.addParticle(i % 3 == 0 ? bright : purple, x, c.y + 0.15 + r.nextDouble() * 0.4, z,
                    cx * 0.1, 0.03, cz * 0.1);
            if (i % 3 == 0) {
                // Samples the block half a block below the centre height and throws debris of it
                // only when it is not air.
                BlockState ground = level.getBlockState(p.set(Mth.floor(x), Mth.floor(c.y - 0.5), Mth.floor(z)));
                if (!ground.isAir())
                    level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                            x, c.y + 0.1, z, cx * 0.15, 0.25 + r.nextDouble() * 0.2, cz * 0.15);
            }
            if (i % 9 == 0 && !LowPerf.on())
                level.addParticle(ParticleTypes.POOF, x, c.y + 0.2, z, cx * 0.05, 0.02, cz * 0.05);
        }
    }

    /** The shadow each doom near the ring casts across the front, as {direction, half-width, distance}
     *  from the centre. Null outside Earth-10005 or when no doom is in range. */
    private static double[][] doomShadows(ClientLevel level, Vec3 c, double front) {
        // Outside that level no shadows are computed.
        if (!Earth10005.isLevel(level)) return null;
        List<DoomEntity> dooms = level.getEntitiesOfClass(DoomEntity.class,
                new AABB(c, c).inflate(front + 2.0, 6.0, front + 2.0));
        if (dooms.isEmpty()) return null;
        double[][] out = new double[dooms.size()][];
        for (int k = 0; k < out.length; k++) {
            Vec3 d = dooms.get(k).position().subtract(c);
            double dist = Math.sqrt(d.x * d.x + d.z * d.z);
            // Angular half-width of a 1.6-wide blocker; at dist 4 this is atan(0.4), about 21.8°,
            // and the floor of 1 caps it at 45°.
            double half = Math.atan(1.6 / Math.max(1.0, dist));
            // `atan2(z, x)` matches `ringFront`, where x uses cos(a) and z uses sin(a), so the
            // angles compare directly.
            out[k] = new double[]{Math.atan2(d.z, d.x), half, dist};
        }
        return out;
    }

    /** Whether the ring point at angle {@code a} falls inside any doom's shadow; near the doom itself a
     *  green dust marks where the ring passes through it. */
    private static boolean inShadow(double[][] shadows, double a, double front, ClientLevel level,
                                    double x, double y, double z, RandomSource r) {
        // The first shadow that hides the point decides the result.
        for (double[] s : shadows) {
            if (front < s[2] - 1.6) continue; // the ring has not reached this one yet
            // `wrapDegrees` keeps the angle difference in −180..180, so shadows straddling the ±π
            // seam still match.
            if (Math.abs(Mth.wrapDegrees(Math.toDegrees(a - s[0]))) <= Math.toDegrees(s[1])) {
                // Green marks appear only while the front is between 1.6 before and 1.2 past the
                // doom; farther out, the point is hidden without a mark.
                if (front < s[2] + 1.2)
                    level.addParticle(new DustParticleOptions(new Vector3f(0.36f, 0.88f, 0.29f), 1.4f),
                            x, y + 0.3 + r.nextDouble() * 0.8, z, 0, 0.04, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Offsets the mid-height point 0.4 sideways and 0.3 forward along the entity's yaw, where
     * forward is (−sin, 0, cos).
     */
    private static Vec3 hand(Entity e) {
        float yaw = (float) Math.toRadians(e.getYRot());
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        return e.position().add(0, e.getBbHeight() * .5, 0).add(right.scale(0.4)).add(fwd.scale(0.3));
    }

    // -----------------------------------------------------------------------------------------------
    // The Black Flash — drawn last, over everything
    // -----------------------------------------------------------------------------------------------

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void registerGuiLayers(RegisterGuiLayersEvent event) {
            // Above-all registration draws the frame over every other GUI layer.
            event.registerAboveAll(MelmeLixMod.id("black_flash"), new Layer());
        }
    }

    public static final class Layer implements LayeredDraw.Layer {
        @Override
        public void render(GuiGraphics g, DeltaTracker delta) {
            Minecraft mc = Minecraft.getInstance();
            // `Long.MIN_VALUE` marks that no flash has started a frame yet.
            if (mc.level == null || frameStart == Long.MIN_VALUE) return;
            // Elapsed time is in ticks plus the partial tick, so the fade moves smoothly between
            // game ticks.
            float t = (float) (mc.level.getGameTime() - frameStart) + delta.getGameTimeDeltaPartialTick(false);
            // A negative t, from game time earlier than `frameStart`, draws nothing, just as a
            // finished frame does.
            if (t < 0f || t > FRAME_END) return;

            // Low-performance mode or the hide-lightning-flash option softens both phases and
            // drops the cracks.
            boolean soft = LowPerf.on() || mc.options.hideLightningFlash().get();
            int w = g.guiWidth(), h = g.guiHeight();
            int purple = StoneColours.shift(GemType.POWER, 0xA642FF);

            if (t < FRAME_BLACK) {
                // The frame itself: a held field of near-black.
                int alpha = (int) (frameStrength * (soft ? 70 : 215));
                // The alpha is shifted into the top byte of the ARGB colour over a fixed
                // near-black RGB.
                g.fill(0, 0, w, h, (alpha << 24) | 0x06030A);
                if (!soft && frameStrength > 0.3f) cracks(g, w, h, purple);
            } else {
                // The fade-out: a purple tint that thins away.
                float k = 1f - (t - FRAME_BLACK) / (FRAME_END - FRAME_BLACK);
                int alpha = (int) (frameStrength * k * (soft ? 40 : 110));
                g.fill(0, 0, w, h, (alpha << 24) | purple);
            }
        }

        /** Jagged forks running outward from the screen centre. */
        private static void cracks(GuiGraphics g, int w, int h, int purple) {
            // Seeding with `frameSeed` redraws the identical pattern on every render frame of one
            // flash.
            Random r = new Random(frameSeed);
            int cx = w / 2, cy = h / 2;
            int rays = 9;
            // On a 480×270 GUI the block size is 270/120 = 2; it never goes below 2.
            int px = Math.max(2, Math.min(w, h) / 120); // blocky, on purpose — this is a hit, not a haze
            for (int i = 0; i < rays; i++) {
                // Each ray starts in its own ninth of the circle, offset by up to 0.6 of that
                // slice.
                double a = (i + r.nextDouble() * .6) * Math.PI * 2.0 / rays;
                double x = cx, y = cy;
                double dx = Math.cos(a), dy = Math.sin(a);
                int steps = 20 + r.nextInt(14);
                for (int s = 0; s < steps; s++) {
                    // The heading random-walks each step, which bends the rays into jagged forks.
                    a += (r.nextDouble() - .5) * .9;
                    dx = Math.cos(a);
                    dy = Math.sin(a);
                    x += dx * px * 2;
                    y += dy * px * 2;
                    // Integer division snaps the position to the px grid, so the pieces line up as
                    // blocks.
                    int ix = (int) x / px * px, iy = (int) y / px * px;
                    // A purple square three cells wide surrounds a one-cell white core in its
                    // centre.
                    g.fill(ix - px, iy - px, ix + px * 2, iy + px * 2, 0xFF000000 | purple);
                    g.fill(ix, iy, ix + px, iy + px, 0xFFFFFFFF);
                }
            }
        }
    }
}
