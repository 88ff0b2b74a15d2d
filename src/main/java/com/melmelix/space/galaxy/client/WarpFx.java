package com.melmelix.space.galaxy.client;

import com.melmelix.registry.ModSounds;
import com.melmelix.space.galaxy.GalaxyClientState;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** Client-side warp effects: sound loops, FOV change, camera shake and HUD streaks.
 *  Jump phases: 3 = spool, 4 = burst, 0 = idle. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class WarpFx {
    private WarpFx() {}

    // Seconds for the near-field ramp to reach full strength during the spool.
    private static final float SPOOL_S = 2.2f;

    /** Phase and jump time seen at the previous tick, used to detect transitions. */
    private static int lastPhase = -1;
    private static long lastAt;
    private static boolean lastWarp;
    private static Loop buildup, roar;

    /** Returns {near ramp 0..1, warp ramp 0..1, fade 0..1, seconds since jump}, or null when idle. */
    private static float[] state() {
        int ph = GalaxyClientState.jumpPhase;
        float s = since();
        // Spool state lasts at most 12 s after jumpAt; later it counts as idle even if the phase
        // is still 3. Near ramp reaches 1 at 2.2 s, e.g. 1.1 s gives 0.5.
        if (ph == 3 && s < 12f) {
            float near = Mth.clamp(s / SPOOL_S, 0f, 1f);
            return new float[]{near, 0f, 1f, s};
        }
        // Burst state lasts at most 20 s. Warp ramp runs over 1.6 s with smoothstep: at 0.8 s g =
        // 0.5 and warp = 0.5, with zero slope at both ends.
        if (ph == 4 && s < 20f) {
            float g = Mth.clamp(s / 1.6f, 0f, 1f);
            float warp = g * g * (3f - 2f * g); // smoothstep ramp instead of a hard jump
            return new float[]{1f, warp, 1f, s};
        }
        // Just after a warp ended: fade out over one second.
        if (ph == 0 && lastWarp && s < 1f) {
            return new float[]{1f, 1f, 1f - s, s};
        }
        return null;
    }

    /** Streak intensity for the HUD renderer, 0 = off. */
    public static float streak() {
        float[] st = state();
        if (st == null) return 0f;
        // Spool alone gives 0.32, full warp gives 1.0, both scaled by the fade.
        return (0.32f * st[0] + 0.68f * st[1]) * st[2];
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post e) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        int ph = GalaxyClientState.jumpPhase;
        // A new jumpAt with the same phase still counts as a transition, so a restarted jump
        // replays its start sounds.
        if (ph != lastPhase || GalaxyClientState.jumpAt != lastAt) {
            // lastWarp must be set before lastPhase is overwritten, because it reads the previous
            // phase.
            if (ph == 0) lastWarp = lastPhase == 4;
            else if (ph == 3 || ph == 4) lastWarp = false;
            lastPhase = ph;
            lastAt = GalaxyClientState.jumpAt;
            if (ph == 3) {
                // play() reuses a loop that is still running.
                buildup = play(mc, buildup, ModSounds.SUIT_THRUSTER_WHINE.get());
                roar = play(mc, roar, ModSounds.SUIT_BOOST_LOOP.get());
                mc.getSoundManager().play(SimpleSoundInstance.forUI(
                        SoundEvents.BEACON_POWER_SELECT, 0.45f, 0.6f));
            } else if (ph == 4) {
                roar = play(mc, roar, ModSounds.SUIT_BOOST_LOOP.get());
                mc.getSoundManager().play(SimpleSoundInstance.forUI(
                        ModSounds.SUIT_BOOST_START.get(), 0.55f, 1.0f));
                mc.getSoundManager().play(SimpleSoundInstance.forUI(
                        SoundEvents.FIREWORK_ROCKET_LARGE_BLAST_FAR, 0.4f, 1.0f));
            }
        }
        // Runs every tick, not only on transitions, so the loops keep easing toward their targets.
        float[] st = state();
        if (st == null) {
            // Idle sends the loops to zero volume at their current pitch; Loop.tick then stops
            // them once they are quiet.
            if (roar != null) roar.target(0f, roar.pitchNow());
            if (buildup != null) buildup.target(0f, buildup.pitchNow());
            return;
        }
        if (buildup != null)
            buildup.target(ph == 3 ? 0.25f + 0.55f * st[0] : 0f, 0.6f + 1.3f * st[0]);
        if (roar != null) {
            // At full spool and warp this is 0.92; in the fade it drops to 0 along with st[2].
            float v = (0.12f + 0.25f * st[0] + 0.55f * st[1]) * st[2]; // loudest once the warp ramp is full
            roar.target(v, 0.5f + 0.15f * st[0] + 0.35f * st[1]);
        }
    }

    private static Loop play(net.minecraft.client.Minecraft mc, Loop old, net.minecraft.sounds.SoundEvent ev) {
        // A stopped or inactive loop is replaced with a new one. Otherwise the same instance is
        // kept, so volume and pitch carry on without a restart.
        if (old != null && !old.isStopped() && mc.getSoundManager().isActive(old)) return old;
        Loop l = new Loop(ev);
        mc.getSoundManager().play(l);
        return l;
    }

    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov e) {
        float[] st = state();
        if (st == null) return;
        // Slight narrowing while spooling, widening with the warp ramp.
        double k = (1.0 - 0.05 * st[0] * (1.0 - st[1])) * (1.0 + 0.45 * st[1] * st[2]);
        e.setFOV(com.melmelix.client.FovGuard.widen(e.getFOV(),k));
    }

    // Camera shake from a few sine waves, scaled by the phase state.
    @SubscribeEvent
    public static void onAngles(ViewportEvent.ComputeCameraAngles e) {
        float[] st = state();
        if (st == null) return;
        // Grows with the spool ramp, eases off as the warp ramp takes over.
        float a = (0.15f + 0.55f * st[0] * st[0]) * (1f - 0.6f * st[1]) * st[2]
                + 0.25f * st[1] * st[2];
        double t = st[3];
        // The frequencies differ so the waves do not line up into a visible period.
        e.setPitch(e.getPitch() + (float) (Math.sin(t * 61.0) * 0.6 + Math.sin(t * 37.0) * 0.4) * a);
        e.setYaw(e.getYaw() + (float) (Math.sin(t * 53.0 + 1.0) * 0.5) * a);
        e.setRoll(e.getRoll() + (float) (Math.sin(t * 29.0 + 2.0) * 0.8) * a);
    }

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post e) {
        float[] st = state();
        if (st == null) return;
        float k = streak();
        // Skips the draw when the streaks would be too faint to see.
        if (k <= 0.01f) return;
        net.minecraft.client.gui.GuiGraphics g = e.getGuiGraphics();
        int w = g.guiWidth(), h = g.guiHeight();
        float cx = w / 2f, cy = h / 2f;
        // 0.55 of the diagonal puts the outer streaks past the screen corners.
        float maxR = (float) Math.hypot(w, h) * 0.55f;
        int n = com.melmelix.client.LowPerf.on() ? 50 : 120;
        float t = st[3];
        org.joml.Matrix4f m = g.pose().last().pose();
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.blendFunc(
                com.mojang.blaze3d.platform.GlStateManager.SourceFactor.SRC_ALPHA,
                com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE);
        com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.setShader(net.minecraft.client.renderer.GameRenderer::getPositionColorShader);
        // One screen-space quad per streak, all drawn in one batch.
        com.mojang.blaze3d.vertex.BufferBuilder b = com.mojang.blaze3d.vertex.Tesselator.getInstance()
                .begin(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                        com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_COLOR);
        float speed = 0.25f + 1.6f * st[1];
        for (int i = 0; i < n; i++) {
            // 2.39996 rad is the golden angle, which spreads the streak directions evenly around
            // the centre.
            float ang = i * 2.39996f + (i % 7) * 0.13f;
            float seed = (i * 0.618034f) % 1f;
            // p is each streak's position 0..1 along its path. The seed and the per-streak speed
            // factor keep the streaks out of step, and it wraps back to the middle.
            float p = (seed + t * speed * (0.6f + 0.8f * ((i * 0.414f) % 1f))) % 1f;
            float r0 = maxR * (0.06f + 0.94f * p * p); // near the middle: short, far: long
            float len = maxR * (0.02f + 0.35f * k) * (0.3f + p);
            // Length is capped at 1.2 × maxR so streaks do not run far past the screen edge.
            float r1 = Math.min(maxR * 1.2f, r0 + len);
            float cs = (float) Math.cos(ang), sn = (float) Math.sin(ang);
            float wd = 0.5f + 1.6f * p * k; // half width
            // Alpha fades to zero over the last 15% of the path, so the wrap back to the centre
            // does not pop.
            float al = Mth.clamp(k * (0.25f + 0.75f * p) * (1 - Math.max(0, p - 0.85f) / 0.15f), 0f, 1f);
            boolean violet = i % 5 == 0;
            boolean warm = i % 11 == 0;
            // additive blending: mostly pale blue, every 5th violet, every 11th warm
            float cr = warm ? 1.0f : (violet ? 0.75f : 0.8f);
            float cg = warm ? 0.85f : (violet ? 0.6f : 0.9f);
            float cb = warm ? 0.7f : 1.0f;
            // The trailing end uses 0.3 × the half width, so each quad tapers toward the centre.
            float nx = -sn * wd, ny = cs * wd; // Normal for the width
            // Trailing edge transparent, leading edge carries the glow -> direction of travel
            b.addVertex(m, cx + cs * r0 - nx * 0.3f, cy + sn * r0 - ny * 0.3f, 0f).setColor(cr, cg, cb, 0f);
            b.addVertex(m, cx + cs * r0 + nx * 0.3f, cy + sn * r0 + ny * 0.3f, 0f).setColor(cr, cg, cb, 0f);
            b.addVertex(m, cx + cs * r1 + nx, cy + sn * r1 + ny, 0f).setColor(cr, cg, cb, al);
            b.addVertex(m, cx + cs * r1 - nx, cy + sn * r1 - ny, 0f).setColor(cr, cg, cb, al);
        }
        // The blend and depth state set above must stay in place until after this draw and the
        // glow blit. They are reset only at the end of the method.
        com.melmelix.client.MeshDraw.draw(b);
        // Central glow that grows with the warp ramp and fades with it.
        float glow = 0.35f * st[1] * st[2];
        if (glow > 0.01f) {
            int s = (int) (Math.min(w, h) * (0.25f + 0.25f * st[1]));
            com.mojang.blaze3d.systems.RenderSystem.setShaderColor(0.7f, 0.8f, 1f, glow);
            g.blit(com.melmelix.space.galaxy.client.GalaxySky.GLOW,
                    (int) cx - s, (int) cy - s, s * 2, s * 2, 0f, 0f, 64, 64, 64, 64);
            // The shader colour is restored so later GUI draws are not tinted.
            com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
    }

    @SubscribeEvent
    public static void onLogout(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut e) {
        lastPhase = -1;
        lastWarp = false;
        // Logging out also resets phase tracking and kills the loops, so a new session starts with
        // no effects.
        GalaxyClientState.RIFTS.clear(); // rifts do not carry into the next world
        if (roar != null) roar.kill();
        if (buildup != null) buildup.kill();
        buildup = roar = null;
    }

    /** Looping sound whose volume and pitch ease towards adjustable targets. */
    private static final class Loop extends net.minecraft.client.resources.sounds.AbstractTickableSoundInstance {
        /**
         * The loop starts near silent and fades toward these targets once ticking.
         */
        private float wantVol = 0.05f, wantPitch = 0.5f;
        private boolean dead;

        Loop(net.minecraft.sounds.SoundEvent ev) {
            super(ev, net.minecraft.sounds.SoundSource.NEUTRAL,
                    net.minecraft.client.resources.sounds.SoundInstance.createUnseededRandom());
            looping = true;
            delay = 0;
            // Relative and without attenuation, so the loop plays at constant loudness wherever
            // the camera is.
            relative = true;
            attenuation = net.minecraft.client.resources.sounds.SoundInstance.Attenuation.NONE;
            volume = 0.001f;
            pitch = 0.5f;
        }

        void target(float v, float p) { wantVol = v; wantPitch = p; }
        float pitchNow() { return pitch; }
        void kill() { dead = true; } // stops on the next tick

        @Override public void tick() {
            // The loop moves 15% of the remaining gap each tick, e.g. from 0 toward 0.8 it reaches
            // 0.12 after one tick.
            volume += (wantVol - volume) * 0.15f; // smooth fade-in/out, no pop
            pitch += (wantPitch - pitch) * 0.12f;
            pitch = Mth.clamp(pitch, 0.5f, 2f);
            // The loop stops once it is killed, or once it is told to go silent and has faded
            // below 0.01.
            if (dead || (wantVol <= 0f && volume < 0.01f)) { stop(); }
            // Volume never drops to zero, even while the loop is fading out.
            volume = Math.max(0.001f, volume); // keep the volume above zero
        }
    }

    /** Seconds since the current jump started. */
    private static float since() { return (System.nanoTime() - GalaxyClientState.jumpAt) / 1e9f; }

}
