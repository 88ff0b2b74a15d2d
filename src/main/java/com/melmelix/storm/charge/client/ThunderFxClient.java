package com.melmelix.storm.charge.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LightningColours;
import com.melmelix.client.LightningDraw;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.ShaderCompat;
import com.melmelix.client.StormArtsFx;
import com.melmelix.storm.charge.ChargeFxPayload;
import com.melmelix.storm.charge.SlamArcs;
import com.melmelix.storm.charge.ThunderTier;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Client-side thunder combat effects: the beam, the shock, the ground wave, sky strikes and the cleave. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ThunderFxClient {

    private ThunderFxClient() {}

    /**
     * One active effect. {@code ground} is the wave's ground height table ({@code angle slot × radius step}),
     * sampled once when the payload arrives so the wave does not re-probe the world every frame. {@code aux} is
     * the wave's advance rate in blocks/tick, or the sky bolt width.
     */
    private record Fx(int mode, int entity, Vec3 at, float value, long seed, int life, ThunderTier tier,
                      long start, Vec3 from, float[][] ground, float aux) {}

    private static final List<Fx> FX = new ArrayList<>();
    /** Number of angle slots in the ground profile sampled once per shockwave. */
    private static final int WAVE_ANGLES = 64;

    private static final int SHOCK_LIFE = 9;
    private static final int GIANT_LIFE = 15;

    /** Lifetime of a cleave effect in ticks. */
    private static final int CLEAVE_LIFE = 8;

    public static void handle(ChargeFxPayload p) {
        var level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        ThunderTier tier = ThunderTier.byId(p.over());
        Vec3 at = new Vec3(p.x(), p.y(), p.z());
        RandomSource rnd = RandomSource.create(p.seed());
        // Bit 0x20 marks the Stormbreaker variant, and the low five bits select the effect. The
        // whole mode is stored in Fx so the renderer can choose the palette from the same bit.
        boolean sb = (p.mode() & 0x20) != 0;

        switch (p.mode() & 0x1F) {
            case 3 -> { // beam — from the caster's muzzle to the target
                Entity e = level.getEntity(p.entity());
                // If the caster isn't loaded or isn't living, the start point falls back to the
                // target. The beam renderer looks the caster up again every frame.
                Vec3 from = e instanceof LivingEntity le ? muzzle(le, 1f) : at;
                // Beams live at least 4 ticks, whatever count the payload carries.
                FX.add(new Fx(p.mode(), p.entity(), at, p.value(), p.seed(), Math.max(4, p.count()), tier, now, from, null, 0f));
                int spark = LowPerf.particles(tier.full() ? 40 : 20);
                for (int i = 0; i < spark; i++) {
                    level.addParticle(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z,
                            rnd.nextGaussian() * 0.4, rnd.nextDouble() * 0.5, rnd.nextGaussian() * 0.4);
                }
                level.addParticle(ParticleTypes.FLASH, from.x, from.y, from.z, 0, 0, 0);
            }
            case 4 -> { // shock
                // The full tier lingers 3 ticks longer.
                FX.add(new Fx(p.mode(), p.entity(), at, p.value(), p.seed(), SHOCK_LIFE + (tier.full() ? 3 : 0),
                        tier, now, at, null, 0f));
                level.addParticle(ParticleTypes.FLASH, at.x, at.y, at.z, 0, 0, 0);
            }
            case 5 -> { // wave — the groundwave's whole-ring ground footprint, sampled once here
                // One sample per block of radius, including both ends. For example, value 7.5
                // gives ceil(7.5) + 1 = 9 steps at radii 0 to 8, so the front never reads past the
                // table.
                int maxSteps = (int) Math.ceil(p.value()) + 1;
                float[][] ground = new float[WAVE_ANGLES][maxSteps];
                for (int a = 0; a < WAVE_ANGLES; a++) {
                    double ang = a * Mth.TWO_PI / WAVE_ANGLES;
                    double lastY = at.y;
                    for (int s = 0; s < maxSteps; s++) {
                        double wx = at.x + Math.cos(ang) * s, wz = at.z + Math.sin(ang) * s;
                        // Each probe starts from the previous step's height, so the profile
                        // follows slopes outward from the origin.
                        Double y = SlamArcs.groundY(level, wx, lastY, wz); // reuse the slam's ground probe
                        // When no ground is found, the last known height is carried forward, so
                        // gaps never drop the wall to an unset value.
                        lastY = y != null ? y : lastY;
                        ground[a][s] = (float) lastY;
                    }
                }
                float advance = sb ? 2.2f : 1.8f;                              // one source drives the shockwave's speed
                FX.add(new Fx(p.mode(), p.entity(), at, p.value(), p.seed(),
                        (int) Math.ceil(p.value() / advance) + 10, tier, now, at, ground, advance));
            }
            case 6 -> { // giant — three staggered sky strikes
                FX.add(new Fx(p.mode(), p.entity(), at, p.value(), p.seed(), GIANT_LIFE + 0, tier, now, at, null, 0f));
                level.addParticle(ParticleTypes.FLASH, at.x, at.y + 1, at.z, 0, 0, 0);
                level.addParticle(ParticleTypes.FLASH, at.x, at.y + 8, at.z, 0, 0, 0);
            }
            case 7 -> { // sky forks: count = strikes, value = height, over = width ×100
                // The entity slot carries the strike count here, not an entity id. Each strike
                // lasts 5 ticks, so life is count × 5, with at least one strike.
                FX.add(new Fx(p.mode(), p.count(), at, p.value(), p.seed(),
                        Math.max(1, p.count()) * 5 + 0, ThunderTier.MAX, now, at, null, p.over() / 100f));
                level.addParticle(ParticleTypes.FLASH, at.x, at.y + 1, at.z, 0, 0, 0);
            }
            case 8 -> HipHammerLayer.set(p.entity(), p.value() > 0); // toggle the hip-worn hammer for this entity
            case 9 -> { // cleave — a god-tier strike at `at`, its direction packed into the seed
                // The entity slot carries count, and the renderer reads it as height in tenths of
                // a block (count 35 gives 3.5).
                FX.add(new Fx(p.mode(), p.count(), at, p.value(), p.seed(), CLEAVE_LIFE, ThunderTier.GOD,
                        now, at, null, 0f));
                if (!LowPerf.on()) {
                    for (int i = 0; i < 6; i++) {
                        level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                                at.x + rnd.nextGaussian() * p.value() * 0.3, at.y + 0.3,
                                at.z + rnd.nextGaussian() * p.value() * 0.3, 0, 0.3 + rnd.nextDouble() * 0.3, 0);
                    }
                }
            }
        }
    }

    /** World point a little ahead of and below caster {@code e}'s eyes, along the view vector — the point the
     *  beam visibly leaves the player from. */
    public static Vec3 muzzle(LivingEntity e, float partial) {
        Vec3 look = e.getViewVector(partial);
        // 1.25 blocks ahead of the eyes along the view and 0.22 below them.
        return e.getEyePosition(partial).add(look.scale(1.25)).add(0.0, -0.22, 0.0);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        HipHammerLayer.onClientTick(e);
        var level = Minecraft.getInstance().level;
        if (level == null || FX.isEmpty()) return;
        long now = level.getGameTime();
        // Drops effects whose start lies after the current game time, which happens when the clock
        // jumps back, and effects older than life + 1 ticks. The extra tick lets the renderer,
        // whose age includes the partial tick, still draw the final frames up to age == life.
        FX.removeIf(f -> now < f.start() || now - f.start() > f.life() + 1);
        // short in-flight smoke burst from each sweeping wave's leading edge (cosmetic; alternate ticks in LOW)
        for (Fx f : FX) {
            if ((f.mode() & 0x1F) != 5) continue;
            // In low-performance mode, smoke is emitted only on even ticks.
            if (LowPerf.on() && (now & 1) == 1) continue;
            // Age is in whole ticks here; the renderer adds the partial tick.
            float age = now - f.start();
            // Radius grows by aux blocks per tick and stops at value. Once it reaches value the
            // wave only fades, so it emits no smoke.
            float radius = Math.min(f.value(), age * f.aux());
            if (radius >= f.value()) continue;
            RandomSource rnd = level.random;
            for (int k = 0; k < 6; k++) {
                int ac = rnd.nextInt(WAVE_ANGLES);
                double ang = ac * Mth.TWO_PI / WAVE_ANGLES;
                // The step index is clamped to the row's last sample. A radius equal to value can
                // exceed the table when value is not a whole number.
                float gy = f.ground()[ac][Math.min(f.ground()[ac].length - 1, (int) radius)];
                level.addParticle(k % 2 == 0 ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.CLOUD,
                        f.at().x + Math.cos(ang) * radius, gy + 0.2, f.at().z + Math.sin(ang) * radius,
                        Math.cos(ang) * 0.2, 0.15 + rnd.nextDouble() * 0.2, Math.sin(ang) * 0.2);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Effects are stamped with the old world's game time, so they are cleared rather than
        // carried into the next world.
        FX.clear();
        HipHammerLayer.onLogout(e); // a remote hammer can't outlive the world it was drawn in
    }

    /** True while any thunder effect is alive. */
    public static boolean any() {
        return !FX.isEmpty();
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent e) {
        // LateGlow is requested on every stage call while any effect is alive, so the glow pass
        // stays active as long as something can draw into it.
        boolean glow = !FX.isEmpty();
        if (glow) {
            com.melmelix.client.LateGlow.request();
        }
        if (!glow) return;
        // Drawing happens only at LateGlow's stage, and never during a shader pack's shadow pass,
        // where the light would show up in shadow maps.
        if (e.getStage() != com.melmelix.client.LateGlow.stage()) return;
        if (com.melmelix.client.ShaderCompat.shadowPass()) return;
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        long now = mc.level.getGameTime();
        Vec3 cam = e.getCamera().getPosition();

        PoseStack pose = new PoseStack();
        // Without a shader pack, apply the event's view matrix when the render system's model-view is identity.
        if (!com.melmelix.client.ShaderCompat.shaderPackOn()) {
            // The identity check uses a tolerance. When the render system's model-view already
            // holds the camera rotation, applying the event's matrix as well would rotate
            // everything twice.
            if (new Matrix4f(RenderSystem.getModelViewMatrix()).equals(new Matrix4f(), 0.0001f)) {
                pose.mulPose(new Matrix4f(e.getModelViewMatrix()));
            }
        }
        MultiBufferSource.BufferSource buf = mc.renderBuffers().bufferSource();
        buf.endBatch(); // flush pending geometry before drawing the glow on top
        // begin and end are paired through finally, so whatever LateGlow.begin changed is undone
        // even if a draw throws.
        boolean solid = com.melmelix.client.LateGlow.begin();
        try {
            VertexConsumer vc = buf.getBuffer(ModRenderTypes.ENERGY);
            Matrix4f mat = pose.last().pose();
            boolean lowAmb = LowPerf.on();
            // Stormbreaker effects use their own palette; the geometry is the same.
            LightningColours.Palette palette = LightningColours.mjolnir(),
                    forged = LightningColours.stormbreaker();
            for (Fx f : FX) {
                // Age includes the partial tick so motion is smooth between ticks. Effects stamped
                // for a later tick give a negative age and are skipped.
                float age = now - f.start() + partial;
                if (age < 0 || age > f.life()) continue;
                var c = (f.mode() & 0x20) != 0 ? forged : palette;
                switch (f.mode() & 0x1F) {
                    case 3 -> beam(mat, vc, f, age, partial, cam, c, lowAmb);
                    case 4 -> shock(mat, vc, f, age, cam, c, lowAmb);
                    case 5 -> wave(mat, vc, f, age, cam, c, lowAmb);
                    case 6 -> giant(mat, vc, f, age, cam, c, lowAmb);
                    // The strike count is forced to at least 1, and spread grows with width but
                    // never drops below 0.6.
                    case 7 -> drawSkyBolt(mat, vc, f.at().subtract(cam), f.value(), f.aux(),
                            Math.max(1, f.entity()), Math.max(0.6f, f.aux() * 2f), f.seed(), age, c, lowAmb);
                    case 9 -> drawCleave(mat, vc, f.at().subtract(cam), ChargeFxPayload.dirX(f.seed()),
                            ChargeFxPayload.dirZ(f.seed()), f.value(), f.entity() / 10f,
                            f.start() * 31L + f.seed(), age, 8, c, lowAmb);
                    default -> {}
                }
            }
            buf.endBatch(ModRenderTypes.ENERGY);
        } finally {
            com.melmelix.client.LateGlow.end(solid);
        }
    }

    /** Draws the beam from the caster's current muzzle (or the stored start point if the caster isn't loaded)
     *  to the target. */
    static void beam(Matrix4f mat, VertexConsumer vc, Fx f, float age, float partial,
                     Vec3 cam, LightningColours.Palette c, boolean lowAmb) {
        Entity bearer = Minecraft.getInstance().level.getEntity(f.entity());
        // The muzzle is recomputed at the current partial tick, so the beam stays attached to a
        // moving caster.
        Vec3 from = bearer instanceof LivingEntity le ? muzzle(le, partial) : f.from();
        drawBeam(mat, vc, from.subtract(cam), f.at().subtract(cam),
                f.value(), f.tier(), f.seed(), age, f.life(), c, lowAmb);
    }

    static void drawBeam(Matrix4f mat, VertexConsumer vc, Vec3 from, Vec3 to, float r,
                                 ThunderTier tier, long seed, float age, int life,
                                 LightningColours.Palette c, boolean lowAmb) {
        final boolean transcendent = tier.full();
        // intro goes from 1 down to 0 over the first 2 ticks. wind therefore starts the beam 1.8×
        // wider and settles to normal width.
        final float intro = Mth.clamp(1f - age / 2f, 0f, 1f);
        final float wind = 1f + 0.8f * intro;
        // fade stays at 1 until the last 3 ticks of life, then falls to 0. wobble narrows the beam
        // to 55% width as it fades.
        final float fade = Mth.clamp((life - age) / 3f, 0f, 1f);
        final float wobble = 0.55f + 0.45f * fade;
        final float width = (0.1f + r * 0.15f) * wind * wobble;
        // The random source is reseeded per whole tick, or every 3 ticks in low mode. The bolt
        // shape stays fixed across the frames within that span instead of flickering every frame,
        // and changes only when the tick advances.
        final int bks = (int) (age / (lowAmb ? 3f : 1f));
        RandomSource rnd = RandomSource.create(seed * 31L + bks * 7919L);
        Vec3 span = to.subtract(from);
        double dist = span.length();
        // A minimum length avoids dividing by zero when the caster stands on the target.
        Vec3 dir = span.scale(1.0 / Math.max(1e-4, dist));
        // The helper axis is switched when the beam is nearly vertical, so the cross product never
        // collapses to zero.
        Vec3 side = dir.cross(Math.abs(dir.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 up = dir.cross(side).normalize();

        if (transcendent && !lowAmb) { // a containment body the strands are drawn inside
            tube(mat, vc, from, to, side, up, r * 0.55f * wind, c.halo, 0.22f * fade);
        }
        final float dev = transcendent ? 0.28f : 0.20f;
        // --- the shared core bolt along the beam's axis ---
        List<Vector3f> body = StormArtsFx.jag(rnd, from, to, dev);
        LightningDraw.bolt(mat, vc, body, width, fade, c.core, c.halo);
        // --- a few distinct strands braiding around the core ---
        int strands = lowAmb ? 1 : transcendent ? 4 : 2;
        double spin = age * 0.9;
        for (int s = 0; s < strands; s++) {
            List<Vector3f> path = new ArrayList<>();
            // One point per 0.7 blocks, never fewer than 6.
            int n = Math.max(6, (int) (dist / 0.7));
            double offset = s * Mth.TWO_PI / strands + spin;
            double e0 = r * (transcendent ? 0.5 : 0.4);
            for (int i = 0; i <= n; i++) {
                double fn = (double) i / n;
                double theta = offset + fn * dist * 0.55;
                // Strands swell out from the core and rejoin it at fn = 1/1.4 ≈ 0.71. Past that
                // point min() holds the sine at π, so the last ~29% of the beam runs on the core
                // alone.
                double swell = Math.sin(Math.PI * Math.min(1.0, fn * 1.4)) * e0;
                Vec3 pt = from.add(span.scale(fn))
                        .add(side.scale(Math.cos(theta) * swell))
                        .add(up.scale(Math.sin(theta) * swell))
                        .add(rnd.nextGaussian() * 0.05, rnd.nextGaussian() * 0.05, rnd.nextGaussian() * 0.05);
                path.add(new Vector3f((float) pt.x, (float) pt.y, (float) pt.z));
            }
            LightningDraw.bolt(mat, vc, path, width * 0.35f, fade * 0.85f, c.core, c.halo);
        }
        // --- branch forks leaking outward off the core ---
        int forks = lowAmb ? 0 : (int) Math.min(transcendent ? 10 : 4, dist / (transcendent ? 3.0 : 6.0));
        for (int f = 0; f < forks; f++) {
            // Forks start on an interior vertex of the core. The max(1, …) keeps nextInt's bound
            // positive for very short paths.
            Vector3f on = body.get(1 + rnd.nextInt(Math.max(1, body.size() - 2)));
            Vec3 a = new Vec3(on.x, on.y, on.z);
            Vec3 out = new Vec3(rnd.nextGaussian(), rnd.nextGaussian(), rnd.nextGaussian()).normalize()
                    .scale(Math.min(r, 1.8f) * (0.8 + rnd.nextDouble() * (transcendent ? 1.8 : 1.2)));
            LightningDraw.bolt(mat, vc, StormArtsFx.jag(rnd, a, a.add(out), 0.3f), width * 0.3f, fade * 0.9f, c.core, c.halo);
        }
        // --- spark bursts at both ends ---
        burst(mat, vc, rnd, from, transcendent ? 6 : 3, r * 0.9f, width * 0.4f, fade, c);
        burst(mat, vc, rnd, to, lowAmb ? 3 : transcendent ? 10 : 6, Math.min(r, 1.8f) * (transcendent ? 2.2f : 1.4f), width * 0.45f, fade, c);
    }

    private static void burst(Matrix4f mat, VertexConsumer vc, RandomSource rnd, Vec3 at, int count,
                              float reach, float width, float alpha, LightningColours.Palette c) {
        for (int b = 0; b < count; b++) {
            Vec3 out = new Vec3(rnd.nextGaussian(), rnd.nextGaussian() * 0.7, rnd.nextGaussian()).normalize()
                    .scale(reach * (0.5 + rnd.nextDouble() * 0.7));
            LightningDraw.bolt(mat, vc, StormArtsFx.jag(rnd, at, at.add(out), 0.22f), width, alpha, c.core, c.halo);
        }
    }

    /** The shock: short bolts bursting mostly upward from the impact point, with expanding rings. */
    static void shock(Matrix4f mat, VertexConsumer vc, Fx f, float age, Vec3 cam,
                              LightningColours.Palette c, boolean lowAmb) {
        drawShock(mat, vc, f.at().subtract(cam), f.value(), f.tier(), f.seed(), age, f.life(), c, lowAmb);
    }

    static void drawShock(Matrix4f mat, VertexConsumer vc, Vec3 at, float r, ThunderTier tier,
                                  long seed, float age, int life, LightningColours.Palette c, boolean lowAmb) {
        final boolean transcendent = tier.full();
        float frac = Mth.clamp(age / life, 0f, 1f);
        float fade = Mth.clamp((life - age) / 4f, 0f, 1f);
        // dome is an ease-out, 1 − (1 − x)², that reaches full bolt reach after 3 ticks.
        final float dome = 1f - (1f - Math.min(1f, age / 3f)) * (1f - Math.min(1f, age / 3f));
        final int bks = (int) (age / (lowAmb ? 3f : 1f));
        RandomSource rnd = RandomSource.create(seed * 17L + bks * 131L);
        // short jags from the impact point, biased upward
        int bolts = lowAmb ? 5 : transcendent ? 16 : 9;
        for (int b = 0; b < bolts; b++) {
            Vec3 out = new Vec3(rnd.nextGaussian(), rnd.nextDouble() * 1.2 - 0.3, rnd.nextGaussian()).normalize()
                    .scale(r * dome * (0.6 + rnd.nextDouble() * 0.6));
            LightningDraw.bolt(mat, vc, StormArtsFx.jag(rnd, at, at.add(out), 0.3f), transcendent ? 0.14f : 0.1f, fade, c.core, c.halo);
        }
        // expanding ground ring; the full tier adds two vertical rings
        final float ringR = r * (0.4f + 1.4f * (1f - (1f - frac) * (1f - frac)));
        // The inner radius trails the outer by 0.7 blocks, so this is a band rather than a disc,
        // except right at the start.
        ring(mat, vc, at, ringR, Math.max(0f, ringR - 0.7f), new Vec3(1, 0, 0), new Vec3(0, 0, 1), c.halo, 0.8f * (1 - frac), lowAmb ? 20 : 36);
        if (transcendent) {
            ring(mat, vc, at, ringR * 0.55f, Math.max(0f, ringR * 0.55f - 0.5f), new Vec3(1, 0, 0), new Vec3(0, 1, 0), c.core, 0.55f * (1 - frac), lowAmb ? 16 : 30);
            ring(mat, vc, at, ringR * 0.55f, Math.max(0f, ringR * 0.55f - 0.5f), new Vec3(0, 0, 1), new Vec3(0, 1, 0), c.core, 0.55f * (1 - frac), lowAmb ? 16 : 30);
        }
    }

    /** The ground wave: an expanding wall of light following the saved ground profile. */
    static void wave(Matrix4f mat, VertexConsumer vc, Fx f, float age, Vec3 cam,
                             LightningColours.Palette c, boolean lowAmb) {
        drawWave(mat, vc, f.at().subtract(cam), f.ground(), (float) f.at().y, (float) cam.y,
                f.value(), f.aux(), f.tier(), f.seed(), age, c, lowAmb);
    }

    static void drawWave(Matrix4f mat, VertexConsumer vc, Vec3 at, float[][] ground, float cy, float camY,
                                 float r, float speed, ThunderTier tier, long seed, float age,
                                 LightningColours.Palette c, boolean lowAmb) {
        final float rpart = Math.min(r, age * speed);
        // dist is how far the front has travelled past its final radius. fade reaches 0 after 8
        // ticks' worth of travel.
        final float dist = Math.max(0f, age * speed - r);
        float fade = Mth.clamp(1f - dist / (speed * 8f), 0f, 1f);
        if (fade <= 0f) return;
        // it dissipates as it travels: the wall lowers outward
        final float thin = 1f - 0.45f * (rpart / r);
        float wallH = (tier.over() ? 5f : 3.4f) * thin;
        int seg = lowAmb ? 24 : 64;
        final int bks = (int) (age / (lowAmb ? 3f : 1f));
        RandomSource rnd = RandomSource.create(seed * 13L + bks * 977L);
        // the wall: two stacked quads per segment, following the saved ground profile
        for (int i = 0; i < seg; i++) {
            float a0 = i * (Mth.TWO_PI) / seg, a1 = (i + 1) * (Mth.TWO_PI) / seg;
            // The profile holds absolute heights. Subtracting the origin's height turns them into
            // offsets from at, which is already camera-relative.
            float gy0 = gy(ground, a0, rpart) - cy, gy1 = gy(ground, a1, rpart) - cy;
            float x0 = (float) at.x + Mth.cos(a0) * rpart, z0 = (float) at.z + Mth.sin(a0) * rpart;
            float x1 = (float) at.x + Mth.cos(a1) * rpart, z1 = (float) at.z + Mth.sin(a1) * rpart;
            float hb0 = (float) at.y + gy0 + 0.05f, hb1 = (float) at.y + gy1 + 0.05f;
            float mid0 = hb0 + wallH * 0.45f, mid1 = hb1 + wallH * 0.45f;
            float top0 = hb0 + wallH, top1 = hb1 + wallH;
            // brightest at the base, fading out toward the crest
            quad(mat, vc, x0, hb0, z0, x1, hb1, z1, x1, mid1, z1, x0, mid0, z0, c.halo, 0.75f * fade, 0.4f * fade);
            quad(mat, vc, x0, mid0, z0, x1, mid1, z1, x1, top1, z1, x0, top0, z0, c.halo, 0.4f * fade, 0f);
            // a ground skirt just inside the front, brightening toward it
            float halfW = Math.max(0f, rpart - 2.6f);
            quad(mat, vc, (float) at.x + Mth.cos(a0) * halfW, hb0, (float) at.z + Mth.sin(a0) * halfW,
                    (float) at.x + Mth.cos(a1) * halfW, hb1, (float) at.z + Mth.sin(a1) * halfW,
                    x1, hb1, z1, x0, hb0, z0, c.halo, 0f, 0.6f * fade);
        }
        // bolts riding the whole front, clawing up to the crest
        int count = lowAmb ? 14 : tier.over() ? 60 : 40;
        for (int b = 0; b < count; b++) {
            float ang = rnd.nextFloat() * (Mth.TWO_PI);
            // Bolt feet are jittered up to 0.4 blocks either side of the front.
            float er = rpart + (rnd.nextFloat() - 0.5f) * 0.8f;
            float ey = (float) at.y + gy(ground, ang, er) - cy;
            Vec3 foot = new Vec3(at.x + Mth.cos(ang) * er, ey, at.z + Mth.sin(ang) * er);
            Vec3 to = foot.add(Mth.cos(ang) * 0.4, wallH * (0.6 + rnd.nextDouble() * 0.6), Mth.sin(ang) * 0.4);
            LightningDraw.bolt(mat, vc, StormArtsFx.jag(rnd, foot, to, 0.35f), 0.1f + 0.04f * rnd.nextFloat(), fade,
                    c.core, c.halo);
        }
        // arcs jumping between nearby points along the front
        if (!lowAmb) {
            for (int a = 0; a < 8; a++) {
                float ang0 = rnd.nextFloat() * (Mth.TWO_PI), ang1 = ang0 + 0.25f + rnd.nextFloat() * 0.35f;
                Vec3 p0 = new Vec3(at.x + Mth.cos(ang0) * rpart, at.y + gy(ground, ang0, rpart) - cy + wallH * 0.5, at.z + Mth.sin(ang0) * rpart);
                Vec3 p1 = new Vec3(at.x + Mth.cos(ang1) * rpart, at.y + gy(ground, ang1, rpart) - cy + wallH * 0.3, at.z + Mth.sin(ang1) * rpart);
                LightningDraw.bolt(mat, vc, StormArtsFx.jag(rnd, p0, p1, 0.4f), 0.08f, fade, c.core, c.halo);
            }
        }
    }

    /** The cleave: a vertical sheet of light standing across the swing direction, with bolts rising through it
     *  and a jagged crest along its top. */
    static void drawCleave(Matrix4f mat, VertexConsumer vc, Vec3 at, double dx, double dz,
                                   float span, float height, long seed, float age, int life,
                                   LightningColours.Palette c, boolean lowAmb) {
        final float fade = Mth.clamp((life - age) / 4f, 0f, 1f);
        if (fade <= 0f) return;
        Vec3 dir = new Vec3(dx, 0, dz);
        // A zero-length direction falls back to +Z instead of normalizing to NaN.
        dir = dir.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : dir.normalize();
        Vec3 side = new Vec3(-dir.z, 0, dir.x); // across the swing, on the ground
        final float half = span * 0.5f;
        // a brief flare at the start, then held
        final float h = height * (0.85f + 0.15f * Mth.clamp(1f - age / 2f, 0f, 1f));
        // a high-order profile (pow 3) so the sheet is flat along most of its length and rounds only at the tips
        final float cutPow = 3f;
        final int seg = lowAmb ? 6 : 12;
        Vec3 lean = dir.scale(h * 0.18); // the top leans along the swing direction
        for (int i = 0; i < seg; i++) {
            double s0 = -half + span * i / seg, s1 = -half + span * (i + 1) / seg;
            // With span 4 (half 2), a point 1 block from the centre gets 1 − 0.5³ = 0.875 of full
            // height, and the tips get 0.
            float pw0 = 1f - (float) Math.pow(Math.abs(s0) / half, cutPow);
            float pw1 = 1f - (float) Math.pow(Math.abs(s1) / half, cutPow);
            Vec3 g0 = at.add(side.scale(s0)), g1 = at.add(side.scale(s1));
            Vec3 b0a = g0.add(0, h * 0.5 * pw0, 0).add(lean.scale(0.5));
            Vec3 b1a = g1.add(0, h * 0.5 * pw1, 0).add(lean.scale(0.5));
            Vec3 b0m = g0.add(0, h * pw0, 0).add(lean);
            Vec3 b1m = g1.add(0, h * pw1, 0).add(lean);
            // two stacked bands, fading out toward the top
            float rim = 0.8f * fade, mid = 0.45f * fade;
            quad(mat, vc, (float) g0.x, (float) g0.y + 0.05f, (float) g0.z, (float) g1.x, (float) g1.y + 0.05f, (float) g1.z,
                    (float) b1a.x, (float) b1a.y, (float) b1a.z, (float) b0a.x, (float) b0a.y, (float) b0a.z, c.halo, rim, mid);
            quad(mat, vc, (float) b0a.x, (float) b0a.y, (float) b0a.z, (float) b1a.x, (float) b1a.y, (float) b1a.z,
                    (float) b1m.x, (float) b1m.y, (float) b1m.z, (float) b0m.x, (float) b0m.y, (float) b0m.z, c.halo, mid, 0f);
        }
        final int bks = (int) (age / (lowAmb ? 3f : 1f));
        RandomSource rnd = RandomSource.create(seed * 17L + bks * 101L);
        // bolts rising from evenly spaced, jittered points along the base up to the profile's height
        final int split = lowAmb ? 4 : 10;
        for (int k = 0; k < split; k++) {
            // Bases sit at the centres of equal slices, jittered up to 0.3 blocks either way.
            double s = -half + span * (k + 0.5) / split + (rnd.nextDouble() - 0.5) * 0.6;
            float pw = 1f - (float) Math.pow(Math.abs(s) / half, cutPow);
            Vec3 foot = at.add(side.scale(s)).add(0, 0.05, 0);
            Vec3 crown = foot.add(lean.scale(pw)).add((rnd.nextDouble() - 0.5) * 0.8,
                    h * pw * (0.75 + rnd.nextDouble() * 0.35), (rnd.nextDouble() - 0.5) * 0.8);
            LightningDraw.bolt(mat, vc, StormArtsFx.jag(rnd, foot, crown, 0.45f),
                    0.14f + 0.06f * rnd.nextFloat(), fade, c.core, c.halo);
        }
        // the jagged crest along the top edge
        List<Vector3f> edge = new ArrayList<>();
        int n = lowAmb ? 8 : 18;
        for (int i = 0; i <= n; i++) {
            double s = -half + span * i / n;
            float pw = 1f - (float) Math.pow(Math.abs(s) / half, cutPow);
            Vec3 p = at.add(side.scale(s)).add(lean.scale(pw)).add(0, h * pw + rnd.nextGaussian() * 0.2, 0);
            edge.add(new Vector3f((float) p.x, (float) p.y, (float) p.z));
        }
        LightningDraw.bolt(mat, vc, edge, 0.12f, fade, c.core, c.halo);
        if (!lowAmb) { // one bolt along the ground line of the cut
            LightningDraw.bolt(mat, vc,
                    StormArtsFx.jag(rnd, at.add(side.scale(-half)).add(0, 0.15, 0), at.add(side.scale(half)).add(0, 0.15, 0), 0.4f),
                    0.1f, fade, c.core, c.halo);
        }
    }

    /** Ground height from the saved profile at angle {@code a} (radians) and radius {@code t}, interpolated along
     *  the radius — never a raycast. */
    private static float gy(float[][] ground, float a, float t) {
        if (ground == null) return 0f;
        float tau = Mth.TWO_PI;
        // This maps any angle, including negative ones, into a slot index in [0, length). For
        // example, −π/2 becomes 3π/2, which is slot 48 of 64.
        float fa = (a % tau + tau) % tau / tau * ground.length;
        // Takes the nearest lower angle slot, with no blending between slots.
        int a0 = Mth.clamp((int) fa, 0, ground.length - 1);
        float[] row = ground[a0];
        int s = Mth.clamp((int) t, 0, row.length - 1);
        int s1 = Math.min(row.length - 1, s + 1);
        // Blends linearly between neighbouring radius samples. Past the last sample, both indices
        // clamp to it.
        return Mth.lerp(t - (int) t, row[s], row[s1]);
    }

    static void giant(Matrix4f mat, VertexConsumer vc, Fx f, float age, Vec3 cam,
                              LightningColours.Palette c, boolean lowAmb) {
        drawGiant(mat, vc, f.at().subtract(cam), f.value(), f.tier(), f.seed(), age, c, lowAmb);
    }

    /** Three successive sky strikes; the over tier draws them wider. */
    static void drawGiant(Matrix4f mat, VertexConsumer vc, Vec3 at, float height, ThunderTier tier,
                                  long seed, float age, LightningColours.Palette c, boolean lowAmb) {
        drawSkyBolt(mat, vc, at, height, tier.over() ? 1.5f : 1f, 3, 1f, seed, age, c, lowAmb);
    }

    /** A sky strike, repeated {@code strikes} times 5 ticks apart: trunk + strands + branches + ground filaments,
     *  a ring at the top and a ring on the ground. */
    static void drawSkyBolt(Matrix4f mat, VertexConsumer vc, Vec3 at, float height, float width, int strikes,
                                    float spread, long seed, float age, LightningColours.Palette c, boolean lowAmb) {
        // The current strike index is capped at strikes − 1, so the last strike keeps drawing
        // after its 5 ticks until its fade runs out.
        final int s = Math.min(strikes - 1, (int) (age / 5f));
        final float local = age - s * 5f;
        // each strike fades over its 5 ticks; the last one at full strength
        float fade = Mth.clamp(1f - (local - 1f) / 4f, 0f, 1f) * (s == strikes - 1 ? 1f : 0.9f);
        if (fade <= 0f) return;
        // Reseeded per strike and per tick, so each strike has its own shape and that shape holds
        // steady between frames.
        RandomSource rnd = RandomSource.create(seed * 7L + s * 104729L + (int) (local / (lowAmb ? 3f : 1f)) * 31L);
        Vec3 sky = at.add((rnd.nextDouble() - 0.5) * 3, height, (rnd.nextDouble() - 0.5) * 3);
        final float w = width * (1f + 0.6f * Mth.clamp(1f - local / 1.5f, 0f, 1f));
        // the main trunk from the sky down to the strike point
        List<Vector3f> trunk = StormArtsFx.jag(rnd, sky, at, 1.6f);
        LightningDraw.bolt(mat, vc, trunk, w, fade, c.core, c.halo);
        // extra thinner strands down the same column
        int strands = lowAmb ? 1 : 4;
        for (int i = 0; i < strands; i++) {
            LightningDraw.bolt(mat, vc, StormArtsFx.jag(rnd, sky, at, 2.4f), w * 0.3f, fade * 0.85f, c.core, c.halo);
        }
        // branches dropping off the trunk — count and reach scale with spread
        int branches = lowAmb ? 2 : Math.round(7 * spread);
        for (int i = 0; i < branches; i++) {
            // Branches start from any trunk vertex except the last two, so they never begin at the
            // ground point.
            Vector3f on = trunk.get(rnd.nextInt(Math.max(1, trunk.size() - 2)));
            Vec3 a = new Vec3(on.x, on.y, on.z);
            Vec3 b = a.add(rnd.nextGaussian() * 4 * spread, -2 - rnd.nextDouble() * 6, rnd.nextGaussian() * 4 * spread);
            LightningDraw.bolt(mat, vc, StormArtsFx.jag(rnd, a, b, 0.8f), w * 0.25f, fade * 0.8f, c.core, c.halo);
        }
        // ground filaments: radial spokes running out from the strike point
        int filaments = lowAmb ? 4 : Math.round(12 * spread);
        for (int i = 0; i < filaments; i++) {
            double ang = rnd.nextDouble() * Mth.TWO_PI;
            double len = (3 + rnd.nextDouble() * 7) * spread;
            Vec3 b = at.add(Math.cos(ang) * len, 0.1, Math.sin(ang) * len);
            LightningDraw.bolt(mat, vc, StormArtsFx.jag(rnd, at.add(0, 0.15, 0), b, 0.45f), 0.12f * Math.min(1f, width * 1.5f), fade, c.core, c.halo);
        }
        // a ring at the top of the column and one on the ground, both growing over the strike
        ring(mat, vc, sky, (8 + local) * spread, 0f, new Vec3(1, 0, 0), new Vec3(0, 0, 1), c.halo, 0.35f * fade, lowAmb ? 16 : 32);
        ring(mat, vc, at.add(0, 0.06, 0), (5.5f + local * 0.8f) * spread, 0f, new Vec3(1, 0, 0), new Vec3(0, 0, 1), c.halo, 0.7f * fade, lowAmb ? 16 : 32);
    }

    /** A ring in the plane spanned by {@code u} and {@code v}; a filled disc when {@code inner} is 0. */
    private static void ring(Matrix4f mat, VertexConsumer vc, Vec3 c, float outer, float inner,
                                      Vec3 u, Vec3 v, float[] col, float alpha, int seg) {
        for (int i = 0; i < seg; i++) {
            float a0 = i * (Mth.TWO_PI) / seg, a1 = (i + 1) * (Mth.TWO_PI) / seg;
            Vec3 d0 = u.scale(Mth.cos(a0)).add(v.scale(Mth.sin(a0)));
            Vec3 d1 = u.scale(Mth.cos(a1)).add(v.scale(Mth.sin(a1)));
            Vec3 i0 = c.add(d0.scale(inner)), i1 = c.add(d1.scale(inner));
            Vec3 o0 = c.add(d0.scale(outer)), o1 = c.add(d1.scale(outer));
            quad(mat, vc, (float) i0.x, (float) i0.y, (float) i0.z, (float) i1.x, (float) i1.y, (float) i1.z,
                    (float) o1.x, (float) o1.y, (float) o1.z, (float) o0.x, (float) o0.y, (float) o0.z,
                    col, inner > 0 ? 0f : alpha * 0.25f, alpha);
        }
    }

    private static void tube(Matrix4f mat, VertexConsumer vc, Vec3 from, Vec3 to, Vec3 side, Vec3 up,
                              float r, float[] col, float a) {
        final int seg = 10;
        for (int i = 0; i < seg; i++) {
            float a0 = i * (Mth.TWO_PI) / seg, a1 = (i + 1) * (Mth.TWO_PI) / seg;
            Vec3 d0 = side.scale(Mth.cos(a0) * r).add(up.scale(Mth.sin(a0) * r));
            Vec3 d1 = side.scale(Mth.cos(a1) * r).add(up.scale(Mth.sin(a1) * r));
            // The near end is 0.3 of the far radius, so the containment body flares toward the
            // target.
            Vec3 p0 = from.add(d0.scale(0.3)), p1 = from.add(d1.scale(0.3));
            Vec3 q0 = to.add(d0), q1 = to.add(d1);
            quad(mat, vc, (float) p0.x, (float) p0.y, (float) p0.z, (float) p1.x, (float) p1.y, (float) p1.z,
                    (float) q1.x, (float) q1.y, (float) q1.z, (float) q0.x, (float) q0.y, (float) q0.z,
                    col, a, a * 0.7f);
        }
    }

    /** One double-sided quad: alpha {@code a0} on the first edge (points 0–1), {@code a1} on the opposite one. */
    static void quad(Matrix4f mat, VertexConsumer vc,
                                  float x0, float y0, float z0, float x1, float y1, float z1,
                                  float x2, float y2, float z2, float x3, float y3, float z3,
                                  float[] color, float a0, float a1) {
        float r = color[0], g = color[1], b = color[2];
        // Each quad is emitted in both windings, so it shows from either side whatever the face
        // culling.
        vc.addVertex(mat, x0, y0, z0).setColor(r, g, b, a0);
        vc.addVertex(mat, x1, y1, z1).setColor(r, g, b, a0);
        vc.addVertex(mat, x2, y2, z2).setColor(r, g, b, a1);
        vc.addVertex(mat, x3, y3, z3).setColor(r, g, b, a1);
        vc.addVertex(mat, x3, y3, z3).setColor(r, g, b, a1);
        vc.addVertex(mat, x2, y2, z2).setColor(r, g, b, a1);
        vc.addVertex(mat, x1, y1, z1).setColor(r, g, b, a0);
        vc.addVertex(mat, x0, y0, z0).setColor(r, g, b, a0);
    }
}
