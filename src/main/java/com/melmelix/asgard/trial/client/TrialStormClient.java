package com.melmelix.asgard.trial.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.asgard.trial.TrialNetwork;
import com.melmelix.asgard.trial.fx.client.FxPass;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Client side of the trial storms. Everything visual is driven from the
 * {@link TrialNetwork.Storm} descriptor: particles and sounds per tick, and
 * cloud discs, curtain walls, floating rubble, lightning and Valkyries at the
 * AFTER_PARTICLES render stage. Effects fade out once the descriptor stops
 * being refreshed.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class TrialStormClient {

    private static final ResourceLocation CLOUDS =
            MelmeLixMod.id("textures/entity/trial/storm_clouds.png");

    private static final int SEGMENTS = 28;
    private static final int RINGS = 3;

    // Crossfade is tick-driven; the renderer interpolates fadeO/fade across
    // the partial tick.
    private static float fade, fadeO;
    private static int clock;

    // One bolt at a time: a jagged path plus its tick countdown.
    private static int flashT;
    private static int nextFlash = 60;
    private static Vec3[] bolt;

    private TrialStormClient() {}

    private static TrialNetwork.Storm live() {
        TrialNetwork.Storm s = TrialNetwork.storm;
        // A descriptor not refreshed for three seconds counts as gone.
        return s != null && System.currentTimeMillis() - TrialNetwork.stormHeard < 3000L ? s : null;
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        clock++;
        // fadeO must be saved before fade changes, or the render lerp would have no previous tick
        // to interpolate from.
        fadeO = fade;
        TrialNetwork.Storm s = live();
        // Steps of 0.035 per tick take about 29 ticks to go from 0 to 1, and the same to fade out;
        // the clamp keeps fade in [0, 1] so the renderer's lerp never overshoots.
        fade = Mth.clamp(fade + (s != null ? 0.035F : -0.035F), 0.0F, 1.0F);
        // flashT counts down even while paused or away from the storm, so a flash already showing
        // still ends.
        if (flashT > 0) flashT--;
        // The fade and flash bookkeeping above runs before this early return, so effects can still
        // fade out after the storm stops being refreshed.
        if (s == null || mc.level == null || mc.player == null || mc.isPaused()) return;

        // Effects only spawn for players within 65 blocks of the storm centre.
        Vec3 p = mc.player.position();
        // Distance is measured horizontally only, so height above or below the centre does not
        // matter.
        double d = Math.hypot(p.x - s.cx(), p.z - s.cz());
        if (d > 65) return;

        switch (s.kind()) {
            case 5 -> glory(mc, s, p);
            case 2 -> blizzard(mc, s, p);
            case 4 -> underworld(mc, s, p);
            default -> {
                rain(mc, s, p);
                if (s.kind() == 3) sky(mc, s, p);
            }
        }
    }

    // ------------------------------------------------------------- particles

    /** Rain around the player, only inside 32 blocks of the storm centre. */
    private static void rain(Minecraft mc, TrialNetwork.Storm s, Vec3 p) {
        int drops = LowPerf.on() ? 2 : 6;
        for (int i = 0; i < drops; i++) {
            double x = p.x + (mc.level.random.nextDouble() - 0.5) * 24;
            double z = p.z + (mc.level.random.nextDouble() - 0.5) * 24;
            // Drops are spread over a 24-block square around the player, but any outside 32 blocks
            // of the centre are dropped.
            if (Math.hypot(x - s.cx(), z - s.cz()) > 32) continue;
            // Drops start 10 to 18 blocks above the player, capped 6 below the crown so they fall
            // from under the clouds.
            double y = Math.min(s.crownY() - 6, p.y + 10 + mc.level.random.nextDouble() * 8);
            mc.level.addParticle(ParticleTypes.FALLING_WATER, x, y, z, 0, 0, 0);
        }
        // fade scales the volume, so rain sounds quiet down while the storm fades in or out.
        if (clock % 45 == 0) {
            mc.level.playLocalSound(p.x, p.y, p.z, SoundEvents.WEATHER_RAIN,
                    SoundSource.WEATHER, 0.35F * fade, 0.8F, false);
        }
    }

    // ---------------------------------------------------------------- bolts

    // The thunderbolt is not gated by LowPerf.
    private static void sky(Minecraft mc, TrialNetwork.Storm s, Vec3 p) {
        // nextFlash is only decremented on kind-3 ticks within 65 blocks, so the gap between bolts
        // is counted in those ticks.
        if (--nextFlash > 0) return;
        // Intensity 3 or more gives 30 to 69 ticks between bolts; lower intensities give 30 to
        // 109.
        nextFlash = 30 + mc.level.random.nextInt(s.intensity() >= 3 ? 40 : 80);
        flashT = 6 + mc.level.random.nextInt(4);

        // A path from inside the cloud mass either down toward the rim or
        // sideways through the cloud.
        double top = s.crownY() + 0.5;
        double a0 = mc.level.random.nextDouble() * Math.PI * 2;
        double r0 = 10 + mc.level.random.nextDouble() * 30;
        Vec3 from = new Vec3(s.cx() + Math.cos(a0) * r0, top, s.cz() + Math.sin(a0) * r0);
        Vec3 to;
        // One in three bolts strikes down to radius 47, 14 blocks below the crown; the rest arc
        // sideways through the cloud at 1 to 3.5 radians from their start.
        if (mc.level.random.nextInt(3) == 0) {
            double a1 = a0 + (mc.level.random.nextDouble() - 0.5) * 1.5;
            to = new Vec3(s.cx() + Math.cos(a1) * 47, s.crownY() - 14,
                    s.cz() + Math.sin(a1) * 47);
        } else {
            double a1 = a0 + 1.0 + mc.level.random.nextDouble() * 2.5;
            double r1 = 12 + mc.level.random.nextDouble() * 34;
            to = new Vec3(s.cx() + Math.cos(a1) * r1, top - 2 + mc.level.random.nextDouble() * 4,
                    s.cz() + Math.sin(a1) * r1);
        }
        // A path of 9 segments has 10 points; stroke draws one segment between each pair of
        // neighbouring points.
        int n = 9;
        Vec3[] path = new Vec3[n + 1];
        for (int i = 0; i <= n; i++) {
            double k = i / (double) n;
            Vec3 q = from.lerp(to, k);
            if (i > 0 && i < n) { // the characteristic jag
                // The sin(k·π) envelope is zero at both ends, so both endpoints stay fixed; the
                // jag peaks at 2.5 at the midpoint, where sideways offsets reach ±2.5 and vertical
                // ones ±1.25.
                double jag = 2.5 * Math.sin(k * Math.PI);
                q = q.add((mc.level.random.nextDouble() - 0.5) * jag * 2,
                        (mc.level.random.nextDouble() - 0.5) * jag,
                        (mc.level.random.nextDouble() - 0.5) * jag * 2);
            }
            path[i] = q;
        }
        bolt = path;
        mc.level.playLocalSound(from.x, from.y, from.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.WEATHER, 2.0F * fade, 0.7F + mc.level.random.nextFloat() * 0.4F, false);
    }

    // ------------------------------------------------------------- blizzard

    /** Wind-blown snow around the player inside 33 blocks of the centre, plus
     *  low drifting ash and a wind sound. */
    private static void blizzard(Minecraft mc, TrialNetwork.Storm s, Vec3 p) {
        int flakes = LowPerf.on() ? 4 : 12;
        // Slow cos/sin with different rates make the wind direction wander without repeating
        // quickly.
        double wind = Math.cos(clock * 0.01);
        double windZ = Math.sin(clock * 0.013);
        for (int i = 0; i < flakes; i++) {
            double x = p.x + (mc.level.random.nextDouble() - 0.5) * 30;
            double z = p.z + (mc.level.random.nextDouble() - 0.5) * 30;
            if (Math.hypot(x - s.cx(), z - s.cz()) > 33) continue;
            double y = p.y + 0.5 + mc.level.random.nextDouble() * 9;
            mc.level.addParticle(ParticleTypes.SNOWFLAKE, x, y, z,
                    wind * 0.25 + (mc.level.random.nextDouble() - 0.5) * 0.1, -0.06,
                    windZ * 0.25 + (mc.level.random.nextDouble() - 0.5) * 0.1);
        }
        if (!LowPerf.on() && clock % 3 == 0) { // dry ground-blow
            double x = p.x + (mc.level.random.nextDouble() - 0.5) * 20;
            double z = p.z + (mc.level.random.nextDouble() - 0.5) * 20;
            mc.level.addParticle(ParticleTypes.WHITE_ASH, x, p.y + mc.level.random.nextDouble() * 3,
                    z, wind * 0.3, 0, windZ * 0.3);
        }
        if (clock % 60 == 0) { // a low wind bed
            mc.level.playLocalSound(p.x, p.y, p.z, SoundEvents.ELYTRA_FLYING, SoundSource.WEATHER,
                    0.5F * fade, 0.35F, false);
        }
    }

    // ---------------------------------------------------------------- glory

    private static void glory(Minecraft mc, TrialNetwork.Storm s, Vec3 p) {
        int n = LowPerf.on() ? 1 : 3;
        for (int i = 0; i < n; i++) { // motes drifting up out of the dish
            double a = mc.level.random.nextDouble() * Math.PI * 2;
            double r = mc.level.random.nextDouble() * 36;
            double x = s.cx() + Math.cos(a) * r, z = s.cz() + Math.sin(a) * r;
            // Motes further than 48 blocks from the player are skipped, saving particles nobody
            // nearby would see.
            if (Math.hypot(x - p.x, z - p.z) > 48) continue;
            mc.level.addParticle(ParticleTypes.END_ROD, x,
                    s.floorY() + 0.5 + mc.level.random.nextDouble() * 12, z,
                    (mc.level.random.nextDouble() - 0.5) * 0.01, 0.03 + mc.level.random.nextDouble() * 0.03,
                    (mc.level.random.nextDouble() - 0.5) * 0.01);
        }
        if (!LowPerf.on() && clock % 2 == 0) { // the Valkyries shed sparks as they fly
            for (int k = 0; k < VALKYRIES; k++) {
                Vec3 v = valkyrie(s, k, clock);
                mc.level.addParticle(ParticleTypes.END_ROD, v.x, v.y, v.z, 0, -0.02, 0);
            }
        }
        if (clock % 80 == 40) { // quiet, high-pitched wind overhead
            mc.level.playLocalSound(p.x, p.y + 10, p.z, SoundEvents.ELYTRA_FLYING,
                    SoundSource.AMBIENT, 0.25F * fade, 1.4F, false);
        }
    }

    // Deterministic (time-parametric), so the renderer and the particles agree.
    static final int VALKYRIES = 3;

    /**
     * The result depends only on s, k and t, so the particle tick (integer clock) and the renderer
     * (clock + partial) place each Valkyrie at the same spot.
     */
    static Vec3 valkyrie(TrialNetwork.Storm s, int k, double t) {
        // Each Valkyrie is offset by a third of a turn. At 0.028 rad per tick a full orbit takes
        // about 224 ticks.
        double a = t * 0.028 + k * Math.PI * 2 / VALKYRIES;
        double r = 34 + Math.sin(a * 2 + k) * 5; // bank in and out
        double y = s.crownY() - 16 + Math.sin(a * 3 + k * 1.3) * 3;
        return new Vec3(s.cx() + Math.cos(a) * r, y, s.cz() + Math.sin(a) * r);
    }

    // ----------------------------------------------------------- underworld

    /** Lava and flame spurting from a ring around the centre, ash falling
     *  around the player, and a low lava rumble. */
    private static void underworld(Minecraft mc, TrialNetwork.Storm s, Vec3 p) {
        int n = LowPerf.on() ? 2 : 5;
        for (int i = 0; i < n; i++) {
            double a = mc.level.random.nextDouble() * Math.PI * 2;
            double r = 19 + mc.level.random.nextDouble() * 10;
            double x = s.cx() + Math.cos(a) * r, z = s.cz() + Math.sin(a) * r;
            // Only the first particle of each batch is lava; the rest are flames.
            if (Math.hypot(x - p.x, z - p.z) > 40) continue;
            mc.level.addParticle(i == 0 ? ParticleTypes.LAVA : ParticleTypes.FLAME, x,
                    s.floorY() - 2 + mc.level.random.nextDouble() * 3, z,
                    (mc.level.random.nextDouble() - 0.5) * 0.04, 0.06 + mc.level.random.nextDouble() * 0.08,
                    (mc.level.random.nextDouble() - 0.5) * 0.04);
        }
        if (clock % 2 == 0) { // ash sifting down
            double x = p.x + (mc.level.random.nextDouble() - 0.5) * 24;
            double z = p.z + (mc.level.random.nextDouble() - 0.5) * 24;
            mc.level.addParticle(ParticleTypes.ASH, x,
                    p.y + 2 + mc.level.random.nextDouble() * 10, z, 0, -0.02, 0);
        }
        if (clock % 50 == 10) { // a low lava rumble
            mc.level.playLocalSound(p.x, p.y, p.z, SoundEvents.LAVA_AMBIENT,
                    SoundSource.WEATHER, 0.4F * fade, 0.5F, false);
        }
    }

    // ------------------------------------------------------------- rendering

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Skipped during a shader pack's shadow pass, so the translucent discs and walls cast no
        // shadows and are not drawn twice.
        if (mc.level == null || ShaderCompat.shadowPass()) return;
        // The raw descriptor is read here instead of live(), so rendering keeps going while the
        // interpolated fade runs down to zero.
        TrialNetwork.Storm s = TrialNetwork.storm;
        // The partial tick is read before the fade lerp so both effects use the same
        // interpolation.
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        float f = Mth.lerp(partial, fadeO, fade);
        // Returning only once f reaches zero lets the clouds fade out smoothly after the
        // descriptor lapses.
        if (s == null || f <= 0) return;
        Vec3 cam = event.getCamera().getPosition();
        // Beyond 200 blocks horizontally nothing of the storm is drawn.
        if (Math.hypot(cam.x - s.cx(), cam.z - s.cz()) > 200) return;

        PoseStack pose = FxPass.begin(event);
        MultiBufferSource.BufferSource buffers = FxPass.buffers();
        try {
        int kind = s.kind();
        float time = (clock + partial) * 0.0025F;
        // flashT starts at 6 to 9, so dividing by 6 holds the flash at full strength for the first
        // few ticks and then ramps it linearly to zero; for example flashT 3 with partial 0.5
        // gives 0.42.
        float flash = flashT > 0 ? Mth.clamp((flashT - partial) / 6F, 0, 1) : 0;
        // LowPerf drops the second counter-spinning cloud layer.
        int layers = LowPerf.on() ? 1 : 2;

        // Up to two radial cloud layers at different heights, spinning in
        // opposite directions.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(CLOUDS));

        switch (kind) {
            case 2 -> {
                // Blizzard: a grey mass low over the dish and snow curtains
                // around the floor.
                for (int layer = 0; layer < layers; layer++) {
                    double y = s.crownY() - 8 - layer * 3;
                    disc(vc, pose, cam, s.cx(), y, s.cz(), 44, time * (layer == 0 ? 2.5F : -2F),
                            layer * 0.5F, f * (layer == 0 ? 0.7F : 0.5F), 150, 160, 175, 1.1F);
                }
                wall(vc, pose, cam, s.cx(), s.cz(), 31.5, s.floorY() - 0.5, s.floorY() + 9,
                        time * 9, f * 0.55F, f * 0.1F, 205, 225, 245);
                if (!LowPerf.on()) {
                    wall(vc, pose, cam, s.cx(), s.cz(), 34, s.floorY() + 4, s.floorY() + 20,
                            -time * 6, f * 0.25F, f * 0.0F, 190, 215, 240);
                }
            }
            case 4 -> {
                // Underworld: a dark red ember mass overhead.
                for (int layer = 0; layer < layers; layer++) {
                    double y = s.crownY() + 3 - layer * 5;
                    disc(vc, pose, cam, s.cx(), y, s.cz(), 61, time * (layer == 0 ? 0.6F : -0.5F),
                            layer * 0.4F, f * (layer == 0 ? 0.85F : 0.6F), 70, 30, 18, 0.8F);
                }
            }
            case 5 -> {
                // Glory: a faint golden disc, then the Valkyries in the
                // lightning pass.
                disc(vc, pose, cam, s.cx(), s.crownY() - 7, s.cz(), 46, time * 0.6F, 0.2F, f * 0.22F,
                        255, 222, 160, 0.6F);
                // The cloud batch must be flushed before switching to the lightning render type,
                // so the golden disc is drawn underneath the Valkyries.
                buffers.endBatch(RenderType.entityTranslucent(CLOUDS));
                valkyries(buffers.getBuffer(RenderType.lightning()), pose, cam, s, clock + partial, f);
                buffers.endBatch(RenderType.lightning());
            }
            case 3 -> {
                // Brewing storm: a dense mass at the crown, brightened by the
                // current flash, and a smaller churning layer below it.
                int lit = (int) (flash * 120);
                for (int layer = 0; layer < layers; layer++) {
                    double y = s.crownY() + 3.5 - layer * 2.5;
                    disc(vc, pose, cam, s.cx(), y, s.cz(), 63, time * (layer == 0 ? 1.2F : -0.8F),
                            layer * 0.37F, f * (layer == 0 ? 0.97F : 0.75F),
                            24 + lit, 26 + lit, 40 + lit,
                            s.intensity() >= 3 ? 1.3F : 1.0F);
                }
                disc(vc, pose, cam, s.cx(), s.crownY() - 3, s.cz(), 40, -time * 2.2F, 1.1F,
                        f * 0.45F, 40 + lit, 44 + lit, 60 + lit, 1.4F);
            }
            default -> {
                for (int layer = 0; layer < layers; layer++) {
                    int grey = layer == 0 ? 54 : 34;
                    double y = s.crownY() - 4 - layer * 3.5;
                    disc(vc, pose, cam, s.cx(), y, s.cz(), 48, time * (layer == 0 ? 1.0F : -0.7F),
                            layer * 0.37F, f * (layer == 0 ? 0.82F : 0.6F),
                            grey, grey + 6, grey + 14, s.intensity() >= 3 ? 1.25F : 1.0F);
                }
            }
        }
        // Flush the clouds before the rubble, which renders through the same
        // buffers with its own pose transforms.
        buffers.endBatch(RenderType.entityTranslucent(CLOUDS));

        if (kind == 3 || kind == 4) {
            rubble(mc, pose, buffers, s, cam, clock + partial, f);
            // endBatch() with no argument flushes every block render type the rubble used.
            buffers.endBatch();
        }

        // bolt can be null until the first flash after login or logout, and an old path is only
        // drawn while flashT is still running.
        if (kind == 3 && flash > 0 && bolt != null) {
            VertexConsumer lv = buffers.getBuffer(RenderType.lightning());
            stroke(lv, pose, cam, bolt, flash * f);
            buffers.endBatch(RenderType.lightning());
        }
        } finally {
            // FxPass.end() sits in finally so its pass is always closed, even when a draw throws
            // partway through.
            FxPass.end();
        }
    }

    /** One cloud layer: {@link #RINGS} radial bands of {@link #SEGMENTS}
     *  quads, fading to transparent at the outer edge. UVs scroll on a
     *  diagonal so the texture drifts. */
    private static void disc(VertexConsumer vc, PoseStack pose, Vec3 cam, double cx, double y, double cz,
                             double r, float scroll, float spin, float alpha,
                             int cr, int cg, int cb, float churn) {
        PoseStack.Pose p = pose.last();
        float u0 = scroll, v0 = scroll * 0.6F;
        // 0xF000F0 is full block and sky light, so the clouds ignore the world's light level.
        int light = 0xF000F0;
        for (int ring = 0; ring < RINGS; ring++) {
            double r0 = r * ring / RINGS, r1 = r * (ring + 1) / RINGS;
            // Only the outermost ring fades to zero alpha at its outer edge; the inner rings stay
            // at full alpha across their whole width.
            float a0 = alpha, a1 = alpha * (ring == RINGS - 1 ? 0F : 1F);
            for (int i = 0; i < SEGMENTS; i++) {
                double t0 = i * Math.PI * 2 / SEGMENTS + spin;
                double t1 = (i + 1) * Math.PI * 2 / SEGMENTS + spin;
                // A low-frequency radial wobble so the rim is not a clean polygon.
                double wob0 = 1 + 0.06 * churn * Math.sin(t0 * 5 + scroll * 90);
                double wob1 = 1 + 0.06 * churn * Math.sin(t1 * 5 + scroll * 90);
                float[][] pts = {
                        {(float) (Math.cos(t0) * r0), (float) (Math.sin(t0) * r0)},
                        {(float) (Math.cos(t1) * r0), (float) (Math.sin(t1) * r0)},
                        {(float) (Math.cos(t1) * r1 * wob1), (float) (Math.sin(t1) * r1 * wob1)},
                        {(float) (Math.cos(t0) * r1 * wob0), (float) (Math.sin(t0) * r1 * wob0)}};
                float[] al = {a0, a0, a1, a1};
                // Both windings, so the disc is visible from above and below.
                for (int pass = 0; pass < 2; pass++) {
                    for (int k = 0; k < 4; k++) {
                        // Reversing the order flips the winding, so back-face culling keeps one of
                        // the two copies from either side.
                        int idx = pass == 0 ? k : 3 - k;
                        float x = pts[idx][0], z = pts[idx][1];
                        // UVs follow distance from the centre: one tile per 40 blocks.
                        float u = u0 + x / 40.0F;
                        float v = v0 + z / 40.0F;
                        vc.addVertex(p, (float) (cx + x - cam.x), (float) (y - cam.y),
                                        (float) (cz + z - cam.z))
                                .setColor(Math.min(255, cr), Math.min(255, cg), Math.min(255, cb),
                                        (int) (al[idx] * 255))
                                .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                                .setLight(light).setNormal(p, 0, pass == 0 ? -1F : 1F, 0);
                    }
                }
            }
        }
    }

    // ---------------------------------------------------- floating cloud stones

    private static final BlockState[] RUBBLE = {
            Blocks.DEEPSLATE_BRICKS.defaultBlockState(), Blocks.DEEPSLATE_TILES.defaultBlockState(),
            Blocks.TUFF.defaultBlockState(), Blocks.POLISHED_DEEPSLATE.defaultBlockState(),
            Blocks.CHISELED_DEEPSLATE.defaultBlockState(), Blocks.GOLD_BLOCK.defaultBlockState()};
    private static final int RUBBLE_N = 34;

    /** A band of tumbling blocks orbiting slowly below the crown. Every value
     *  derives from a hash of the stone's index plus time, so no state is kept. */
    private static void rubble(Minecraft mc, PoseStack pose, MultiBufferSource.BufferSource buffers,
                               TrialNetwork.Storm s, Vec3 cam, float t, float f) {
        int n = LowPerf.on() ? RUBBLE_N / 2 : RUBBLE_N;
        int light = LightTexture.pack(6, 11);

        for (int i = 0; i < n; i++) {
            // Closed-form per-stone fields (GLSL-style hash): nothing stored.
            float h1 = Mth.sin(i * 12.9898F) * 43758.5F;
            // Subtracting the floor keeps the fractional part, a pseudo-random value in [0, 1).
            float r1 = h1 - Mth.floor(h1);
            float r2 = (h1 * 7.31F) - Mth.floor(h1 * 7.31F);
            float r3 = (h1 * 3.17F) - Mth.floor(h1 * 3.17F);

            double ang = r1 * Math.PI * 2 + t * 0.0012 * (0.5 + r2);
            // Radius 12 to 57 and height from 17 down to 2 below the crown set the ring the stones
            // occupy.
            double rad = 12 + r2 * 45;
            double y = s.crownY() - 17 + r3 * 15 + Math.sin(t * 0.02 + i) * 1.2;
            // Stones sit up to 20 blocks higher while the storm fades in or out.
            y += (1 - f) * 20;

            double x = s.cx() + Math.cos(ang) * rad, z = s.cz() + Math.sin(ang) * rad;
            // Stones whose horizontal distance from the camera is over 140 blocks are skipped
            // before any pose work.
            if (Math.hypot(x - cam.x, z - cam.z) > 140) continue;

            float scale = 0.8F + r3 * 1.8F;            // boulder-sized
            pose.pushPose();
            pose.translate(x - cam.x, y - cam.y, z - cam.z);
            pose.mulPose(Axis.YP.rotationDegrees(t * (0.15F + r1 * 0.3F) + i * 40F));
            pose.mulPose(Axis.XP.rotationDegrees(t * (0.1F + r2 * 0.2F) * (i % 2 == 0 ? 1 : -1)));
            pose.scale(scale, scale, scale);
            // renderSingleBlock draws from the block's corner, so this centres the block on the
            // rotation and scale origin.
            pose.translate(-0.5, -0.5, -0.5);
            // Every seventh stone (i % 7 == 6) uses RUBBLE[5]; all others cycle through indices 0
            // to 4 by i % 5.
            mc.getBlockRenderer().renderSingleBlock(RUBBLE[i % 7 == 6 ? 5 : i % 5],
                    pose, buffers, light, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
    }

    /** A cylindrical curtain between two altitudes, alpha a0 at the bottom and
     *  a1 at the top, with scrolling UVs and radial normals. */
    private static void wall(VertexConsumer vc, PoseStack pose, Vec3 cam, double cx, double cz,
                             double r, double y0, double y1, float scroll,
                             float a0, float a1, int cr, int cg, int cb) {
        PoseStack.Pose p = pose.last();
        int light = 0xF000F0;
        // The wall uses twice as many segments as a disc unless LowPerf is on, so its curve stays
        // round at close range.
        int n = LowPerf.on() ? SEGMENTS : SEGMENTS * 2;
        for (int i = 0; i < n; i++) {
            double t0 = i * Math.PI * 2 / n, t1 = (i + 1) * Math.PI * 2 / n;
            float x0 = (float) (cx + Math.cos(t0) * r - cam.x), z0 = (float) (cz + Math.sin(t0) * r - cam.z);
            float x1 = (float) (cx + Math.cos(t1) * r - cam.x), z1 = (float) (cz + Math.sin(t1) * r - cam.z);
            float yb = (float) (y0 - cam.y), yt = (float) (y1 - cam.y);
            // The texture wraps six times around the circumference; v spans one tile per 12 blocks
            // of height.
            float u0 = (float) i / n * 6 + scroll, u1 = (float) (i + 1) / n * 6 + scroll;
            float v0 = scroll * 0.15F, v1 = v0 + (float) (y1 - y0) / 12F;
            // Both windings, so the curtain is visible from inside and outside.
            float[][] q = {{x0, yb, z0, u0, v0, a0}, {x1, yb, z1, u1, v0, a0},
                    {x1, yt, z1, u1, v1, a1}, {x0, yt, z0, u0, v1, a1}};
            for (int pass = 0; pass < 2; pass++)
                for (int k = 0; k < 4; k++) {
                    float[] w = q[pass == 0 ? k : 3 - k];
                    vc.addVertex(p, w[0], w[1], w[2]).setColor(cr, cg, cb, (int) (w[5] * 255))
                            .setUv(w[3], w[4]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                            .setNormal(p, pass == 0 ? (float) -Math.cos(t0) : (float) Math.cos(t0), 0,
                                       pass == 0 ? (float) -Math.sin(t0) : (float) Math.sin(t0));
                }
        }
    }

    // ----------------------------------------------------------- valkyries

    /** Each Valkyrie: a fading light trail behind it, a bright crossed body
     *  and two flapping wings. */
    private static void valkyries(VertexConsumer vc, PoseStack pose, Vec3 cam,
                                  TrialNetwork.Storm s, float t, float f) {
        PoseStack.Pose p = pose.last();
        int trail = LowPerf.on() ? 8 : 16;
        for (int k = 0; k < VALKYRIES; k++) {
            Vec3 at = valkyrie(s, k, t);
            if (at.distanceTo(cam) > 140) continue;
            // The heading comes from the position one tick ahead, so it always matches the curve
            // valkyrie() traces, banking included.
            Vec3 dir = valkyrie(s, k, t + 1).subtract(at).normalize();
            // side is a 90° turn of dir in the XZ plane; it is not renormalised, so its length
            // shrinks as dir tilts vertically.
            Vec3 side = new Vec3(-dir.z, 0, dir.x); // horizontal, perpendicular to flight
            // Trail: segments marched back along the flight path, widening and
            // fading toward the tail.
            double step = 1.6;
            for (int i = 0; i < trail; i++) {
                // The trail samples the same function backwards in time, 1.6 ticks per segment, so
                // it follows the real flight path without any stored history.
                Vec3 a = valkyrie(s, k, t - i * step);
                Vec3 b = valkyrie(s, k, t - (i + 1) * step);
                // Alpha falls linearly toward the tail: with 16 segments, segment 0 has 0.55·f and
                // segment 15 has about 0.034·f.
                float al = f * 0.55F * (1F - i / (float) trail);
                float w = 0.35F + i * 0.06F;
                ribbon(vc, p, cam, a, b, (float) side.x * w, 0, (float) side.z * w, al);
                ribbon(vc, p, cam, a, b, 0, w, 0, al * 0.7F);
            }
            // Head: a bright horizontal band and a vertical sheet at the body.
            ribbon(vc, p, cam, at.add(dir.scale(0.8)), at.subtract(dir.scale(0.8)),
                    (float) side.x * 0.9F, 0, (float) side.z * 0.9F, f * 0.95F);
            ribbon(vc, p, cam, at.add(0, 0.9, 0), at.add(0, -0.9, 0),
                    (float) side.x * 0.9F, 0, (float) side.z * 0.9F, f * 0.95F);
            // Wings: root → tip → trailing notch, flapping once every ~25 ticks,
            // rendered front and back.
            float beat = Mth.sin(t * 0.25F + k * 2.1F);
            for (int w = -1; w <= 1; w += 2) {
                Vec3 root = at.add(side.scale(w * 0.6)).subtract(dir.scale(0.3));
                Vec3 tip = root.add(side.scale(w * 4.2)).add(0, 1.6 + beat * 1.8, 0).subtract(dir.scale(2.4));
                Vec3 back = root.subtract(dir.scale(1.8)).add(side.scale(w * 1.2)).add(0, 0.3 + beat * 0.5, 0);
                wing(vc, p, cam, root, tip, back, f * 0.7F);
            }
        }
    }

    private static void wing(VertexConsumer vc, PoseStack.Pose p, Vec3 cam,
                             Vec3 root, Vec3 tip, Vec3 back, float alpha) {
        int a = (int) (alpha * 255);
        // mid is the midpoint of root and tip, pushed halfway from root toward back, which gives
        // the wing its notched trailing edge.
        Vec3 mid = root.add(tip).scale(0.5).add(back.subtract(root).scale(0.5));
        for (int pass = 0; pass < 2; pass++) {
            // One quad per winding, brightest at the root.
            Vec3[] q = pass == 0 ? new Vec3[]{root, tip, mid, back}
                                 : new Vec3[]{back, mid, tip, root};
            // The second pass lists the vertices in reverse, so the alphas are reversed too; each
            // point keeps the same alpha on both sides.
            int[] al = pass == 0 ? new int[]{a, a / 6, a / 3, a / 2}
                                 : new int[]{a / 2, a / 3, a / 6, a};
            for (int i = 0; i < 4; i++)
                vc.addVertex(p, (float) (q[i].x - cam.x), (float) (q[i].y - cam.y), (float) (q[i].z - cam.z))
                        .setColor(215, 230, 255, al[i]);
        }
    }

    // ----------------------------------------------------------- lightning

    /** The bolt: a bright core and a faint wider glow along each segment of
     *  the path. */
    private static void stroke(VertexConsumer vc, PoseStack pose, Vec3 cam, Vec3[] path, float alpha) {
        PoseStack.Pose p = pose.last();
        float w = 0.55F;
        for (int i = 0; i + 1 < path.length; i++) {
            Vec3 a = path[i], b = path[i + 1];
            float core = 0.9F * alpha;
            // Bright core from two crossed ribbons…
            for (int side = 0; side < 2; side++) {
                // Two ribbons at right angles keep the bolt from vanishing when viewed edge-on.
                float dx = side == 0 ? w : 0, dz = side == 0 ? 0 : w;
                ribbon(vc, p, cam, a, b, dx, 0, dz, core);
            }
            // …and a faint glow three times as wide.
            for (int side = 0; side < 2; side++) {
                float dx = side == 0 ? w * 3F : 0, dz = side == 0 ? 0 : w * 3F;
                ribbon(vc, p, cam, a, b, dx, 0, dz, core * 0.25F);
            }
        }
    }

    /** One two-sided ribbon quad from a to b, offset by ±(dx, dy, dz). */
    private static void ribbon(VertexConsumer vc, PoseStack.Pose p, Vec3 cam, Vec3 a, Vec3 b,
                               float dx, float dy, float dz, float alpha) {
        // Alpha above 1 would overflow the 0 to 255 colour range; the callers keep it at most 0.95
        // times f.
        int al = (int) (alpha * 255);
        float ax = (float) (a.x - cam.x), ay = (float) (a.y - cam.y), az = (float) (a.z - cam.z);
        float bx = (float) (b.x - cam.x), by = (float) (b.y - cam.y), bz = (float) (b.z - cam.z);
        for (int pass = 0; pass < 2; pass++) {
            // The whole offset flips sign on the second pass; along with the reversed
            // vertex order, this draws the quad with both windings.
            float sgn = pass == 0 ? 1F : -1F;
            vc.addVertex(p, ax - dx * sgn, ay - dy * sgn, az - dz * sgn).setColor(200, 220, 255, al);
            vc.addVertex(p, ax + dx * sgn, ay + dy * sgn, az + dz * sgn).setColor(200, 220, 255, al);
            vc.addVertex(p, bx + dx * sgn, by + dy * sgn, bz + dz * sgn).setColor(200, 220, 255, al);
            vc.addVertex(p, bx - dx * sgn, by - dy * sgn, bz - dz * sgn).setColor(200, 220, 255, al);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Everything is cleared on logout so a storm from the previous world cannot fade in or
        // flash on the next one.
        TrialNetwork.storm = null;
        fade = 0;
        bolt = null;
        flashT = 0;
    }
}
