package com.melmelix.space.galaxy.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FovGuard;
import com.melmelix.space.galaxy.Galaxy;
import com.melmelix.space.galaxy.GalaxyClientState;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * The client-side hyperspace jump effect: a widening FOV, a scrolling tunnel
 * overlay that covers the dimension switch, streaks towards the viewer and an
 * exit flash.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class JumpFx {

    private JumpFx() {}

    private static final ResourceLocation TUNNEL =
            MelmeLixMod.id("textures/environment/galaxy/tunnel.png");

    /** Seconds to reach full stretch. */
    private static final float STRETCH = 1.0f;
    /** Seconds over which the tunnel comes up to cover the view. */
    private static final float COVER_FROM = 0.8f, COVER_TO = 1.4f;
    /** Seconds the effect keeps running after release. */
    private static final float RELEASE = 1.1f;
    /** Longest we will hold for an arrival that never comes. */
    private static final float LOST = 45.0f;
    /** Longest we wait after arrival for the world to be ready. */
    private static final float READY_MAX = 10.0f;
    /** Seconds the tunnel takes to unwind when the jump is abandoned. */
    private static final float ABORT_FADE = 0.40f;
    /** Number of streaks drawn. */
    private static final int STREAKS = 96;

    /**
     * Starts at -1 so that phase 0, the first real phase, always counts as a change on the first
     * tick it appears.
     */
    private static int lastPhase = -1;
    private static long lastAt;
    private static long startNs;
    private static long releaseNs;
    /** When the jump was abandoned; the tunnel unwinds from wherever it was. */
    private static long abortNs;
    private static boolean active;
    /** Tunnel coverage at the moment of abandoning, for a seamless unwind. */
    private static float abortFrom;

    /**
     * Seconds elapsed since a System.nanoTime() stamp; the result is always measured against the
     * current time.
     */
    private static float secs(long from) {
        return (System.nanoTime() - from) / 1_000_000_000f;
    }

    /**
     * Smoothstep: clamps to 0..1, then eases in and out, so 0.5 maps to 0.5 and 0.25 maps to
     * 0.15625.
     */
    private static float smooth(float x) {
        x = Mth.clamp(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    /**
     * {@code {stretch, cover, flash, t, fovMul, burst}} — all 0..1 except t and fov.
     * Returns null while nothing is showing.
     */
    private static float[] frame() {
        if (!active) return null;
        float t = secs(startNs);
        float stretch = smooth(t / STRETCH);
        // The tunnel starts rising 0.8 s in and is full at 1.4 s. At t = 1.1 s it is smooth(0.5),
        // so half covered.
        float cover = smooth((t - COVER_FROM) / (COVER_TO - COVER_FROM));
        // A slow breathing of the FOV once the tunnel is up.
        float breathe = 1f + 0.025f * Mth.sin(t * 2.2f) * cover;
        // At full stretch the FOV is multiplied by 1.55, give or take the 2.5% breathing once the
        // tunnel is up.
        float fovMul = (1f + 0.55f * stretch * stretch) * breathe;

        // An abandoned jump unwinds: everything eases back to nothing rather
        // than the tunnel vanishing at once.
        if (abortNs != 0L) {
            // k runs from 1 down to 0 over ABORT_FADE. The flash and burst are held at 0, so an
            // abandoned jump never flashes.
            float k = 1f - Mth.clamp(secs(abortNs) / ABORT_FADE, 0f, 1f);
            return new float[]{stretch * k, abortFrom * k, 0f, t,
                    1f + (fovMul - 1f) * k, 0f};
        }

        if (releaseNs == 0L) {
            return new float[]{stretch, cover, 0f, t, fovMul, 0f};
        }

        // Released: the tunnel drills past and a flash covers the handover,
        // while the FOV dips briefly and settles back to normal.
        float r = secs(releaseNs);
        float burst = Mth.clamp(r / 0.6f, 0f, 1f);
        // The flash rises linearly over the first 0.08 s after release, then eases out over the
        // next 0.55 s.
        float flash = r < 0.08f ? r / 0.08f : 1f - smooth((r - 0.08f) / 0.55f);
        float c = 1f - smooth(r / 0.55f);                 // tunnel drills away
        // The FOV falls from its stretched value to 0.90 within 0.25 s, then eases back to 1 by
        // 0.9 s. That stays inside RELEASE (1.1 s).
        float fov = r < 0.25f ? Mth.lerp(smooth(r / 0.25f), fovMul, 0.90f)
                               : Mth.lerp(smooth((r - 0.25f) / 0.65f), 0.90f, 1f);
        return new float[]{1f - smooth(r / 0.5f), cover * c, flash, t, fov, burst};
    }

    /**
     * Whether the arrival world is shown and loaded around the player: no
     * loading screen, the player's chunk present, and a short settle time.
     */
    private static boolean worldReady(Minecraft mc, float sinceArrive) {
        if (mc.player == null || mc.level == null) return false;
        if (mc.screen instanceof ReceivingLevelScreen) return false;
        // A shift by 4 turns block coordinates into chunk coordinates, and it rounds correctly for
        // negative values too.
        int cx = mc.player.getBlockX() >> 4;
        int cz = mc.player.getBlockZ() >> 4;
        if (!mc.level.getChunkSource().hasChunk(cx, cz)) return false;
        // A seated player settles quickly; otherwise wait a little longer.
        return sinceArrive > 0.3f
                && (mc.player.getVehicle() != null || sinceArrive > 1.5f);
    }

    /**
     * Follows the jump phase: starts the effect, unwinds it on abandon, and
     * releases it once the arrival world is ready (or after a time limit).
     */
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        int ph = GalaxyClientState.jumpPhase;

        Minecraft mc = Minecraft.getInstance();

        // jumpAt is included because a back-to-back jump lands on the same
        // phase number - only a fresh timestamp marks it as different news.
        if (ph != lastPhase || GalaxyClientState.jumpAt != lastAt) {
            lastPhase = ph;
            lastAt = GalaxyClientState.jumpAt;
            // Phase 0 starts a jump. Any effect already running is restarted, including one that
            // is unwinding after an abort.
            if (ph == 0) {
                active = true;
                startNs = System.nanoTime();
                releaseNs = 0L;
                abortNs = 0L;
                mc.getSoundManager().play(SimpleSoundInstance.forUI(
                        SoundEvents.PORTAL_TRIGGER, 0.6f, 0.35f));
                mc.getSoundManager().play(SimpleSoundInstance.forUI(
                        SoundEvents.BEACON_POWER_SELECT, 0.5f, 0.6f));
            } else if (ph == 2 && active && abortNs == 0L) {
                // The jump was abandoned: remember how full the tunnel was,
                // and unwind from there.
                float[] f = frame();
                // This must be read before abortNs is set, or frame() would already return the
                // unwinding values.
                abortFrom = f != null ? f[1] : 0f;
                abortNs = System.nanoTime();
            }
        }
        if (!active) return;

        // An abandoned jump just needs the last of the tunnel to leave the screen.
        if (abortNs != 0L) {
            if (secs(abortNs) > ABORT_FADE) active = false;
            return;
        }

        if (releaseNs == 0L) {
            float sinceStart = secs(startNs);
            // This reads the live phase rather than ph, although both come from the same field
            // within this tick.
            boolean arrived = GalaxyClientState.jumpPhase == 1;
            // jumpAt is compared with System.nanoTime(), so it must hold a nanoTime stamp taken on
            // arrival.
            float sinceArrive = arrived ? secs(GalaxyClientState.jumpAt) : 0f;

            // The release waits for the cover to be complete, then for the world to be ready, with
            // READY_MAX as a fallback. Without an arrival it gives up after LOST seconds.
            boolean release = (arrived && sinceStart > COVER_TO
                    && (worldReady(mc, sinceArrive) || sinceArrive > READY_MAX))
                    || (!arrived && sinceStart > LOST);

            if (release) {
                releaseNs = System.nanoTime();
                mc.getSoundManager().play(SimpleSoundInstance.forUI(
                        SoundEvents.PORTAL_TRAVEL, 1.5f, 0.15f));
                mc.getSoundManager().play(SimpleSoundInstance.forUI(
                        SoundEvents.FIREWORK_ROCKET_LARGE_BLAST_FAR, 0.9f, 0.5f));
            }
        } else if (secs(releaseNs) > RELEASE) {
            active = false;
        }
    }

    /** Whether the jump effect is currently running. */
    public static boolean active() {
        return active;
    }

    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        float[] f = frame();
        if (f != null) event.setFOV(FovGuard.widen(event.getFOV(), f[4]));
    }

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        float[] f = frame();
        if (f == null) return;
        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth(), h = g.guiHeight();

        Galaxy from = Galaxy.byOrdinal(GalaxyClientState.jumpFrom);
        Galaxy to = Galaxy.byOrdinal(GalaxyClientState.jumpTo);
        float t = f[3];
        // The colour shifts from the source galaxy to the destination between 1.4 s and 5.4 s.
        float mix = Mth.clamp((t - 1.4f) / 4.0f, 0f, 1f);
        int col = lerpColour(from.color, to.color, mix);
        float cr = ((col >> 16) & 0xff) / 255f;
        float cg = ((col >> 8) & 0xff) / 255f;
        float cb = (col & 0xff) / 255f;

        float stretch = f[0], cover = f[1], flash = f[2], burst = f[5];
        float size = (float) Math.hypot(w, h);

        // ---- A dark purple vignette closing in from the edges.
        int ea = (int) (stretch * (1f - cover) * 150f);
        if (ea > 0) {
            int band = Math.max(8, Math.min(w, h) / 5);
            for (int i = 0; i < band; i += 2) {
                float k = 1f - (float) i / band;
                // Alpha falls off quadratically toward the screen centre and is ORed over a fixed
                // RGB value.
                int c = ((int) (ea * k * k) << 24) | 0x004a2390;
                g.fill(0, i, w, i + 2, c);
                g.fill(0, h - i - 2, w, h - i, c);
                g.fill(i, 0, i + 2, h, c);
                g.fill(w - i - 2, 0, w - i, h, c);
            }
        }

        if (cover > 0f) {
            // Dark first, so the tunnel reads even over a bright world.
            g.fill(0, 0, w, h, (((int) (cover * 255f)) << 24) | 0x07040F);
        }

        RenderSystem.enableBlend();
        // Additive blending lets overlapping planes and streaks brighten one another rather than
        // hide one another.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE);
        RenderSystem.disableDepthTest();

        // ---- The tunnel: several additive planes of the tunnel texture,
        // scrolling toward the player and turning on the way in. As `burst`
        // rises they speed up and are pushed to full size.
        if (cover > 0f) {
            int n = 6;
            float speed = 0.42f + burst * 2.5f;
            for (int i = 0; i < n; i++) {
                // The six planes are spaced evenly along a 0..1 depth cycle and wrap round, so one
                // is always entering.
                float p = (t * speed + i / (float) n) % 1f;
                p = Math.min(1f, p + burst * 0.6f);
                // The scale grows exponentially with depth, from 0.06 to 1.32 of the screen
                // diagonal, so the motion reads as constant speed.
                float sc = size * 0.06f * (float) Math.pow(22.0, p);
                // Alpha is sin(p·π), so a plane is invisible at both ends of its cycle and the
                // wrap doesn't pop.
                float a = Mth.sin(p * Mth.PI) * cover;
                float rot = (i % 2 == 0 ? 1f : -0.7f) * t * 0.35f + i * 1.7f;

                // Most planes take the galaxy colour; every third stays a pale blue.
                boolean tint = i % 3 != 2;
                layer(g, w, h, sc, rot,
                        tint ? cr : 0.75f, tint ? cg : 0.85f, tint ? cb : 1f,
                        a * 0.75f);
            }

            layer(g, w, h, size * 0.16f * (0.8f + 0.2f * Mth.sin(t * 6f)), -t * 0.6f,
                    1f, 0.95f, 1f, 0.55f * cover * (1f - burst));
            layer(g, w, h, size * 0.08f, t * 0.9f, 1f, 1f, 1f,
                    0.7f * cover * (1f - burst));
            // The shader colour is global state, so it has to be restored before the other GUI
            // drawing.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }

        // ---- Streaks scouring towards the viewer — set on top of the tunnel
        // so the pull holds at its deepest.
        float sa = Math.max(stretch, burst) * (1f - 0.35f * cover * (1f - burst));
        if (sa > 0.02f) {
            float cx = w / 2f, cy = h / 2f;
            float reach = size * 0.55f;
            for (int i = 0; i < STREAKS; i++) {
                float ang = hash(i * 3 + 1) * Mth.TWO_PI;
                float spd = 0.35f + hash(i * 3 + 2) * 0.6f;
                // A per-streak hashed offset staggers the streaks so they don't pulse in step.
                // burst speeds them up as much as fourfold.
                float p = (t * spd * (1f + burst * 3f) + hash(i * 3 + 3)) % 1f;
                float r0 = reach * p * p;
                float len = reach * (0.05f + 0.35f * stretch + 0.5f * burst) * p;
                int a = (int) (Mth.clamp(p * 1.6f, 0f, 1f) * sa * 200f);
                if (a < 4 || len < 1f) continue;

                int tint = (i % 4 == 0)
                        ? ((int) (cr * 255) << 16) | ((int) (cg * 255) << 8) | (int) (cb * 255)
                        : 0xDDE8FF;

                g.pose().pushPose();
                g.pose().translate(cx, cy, 0f);
                g.pose().mulPose(Axis.ZP.rotation(ang));
                int th = (i % 7 == 0) ? 2 : 1;
                g.fillGradient(-th / 2, (int) r0, -th / 2 + th, (int) (r0 + len),
                        tint, (a << 24) | tint);
                g.pose().popPose();
            }
        }

        // This restores the blend and depth state that was changed above, before the
        // normal-blended flash and the rest of the GUI.
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();

        // ---- The exit flash. White-blue rather than white.
        if (flash > 0f) {
            g.fill(0, 0, w, h, (((int) (Mth.clamp(flash, 0f, 1f) * 235f)) << 24) | 0xEEF4FF);
        }
    }

    private static float hash(int i) {
        // This integer hash is deterministic, so each streak keeps its angle, speed and phase from
        // frame to frame.
        int x = i * 0x9E3779B1;
        x ^= x >>> 15;
        x *= 0x85EBCA6B;
        x ^= x >>> 13;
        // The low 24 bits are divided by 2^24, which gives an evenly spread float in [0, 1).
        return (x & 0xFFFFFF) / (float) 0x1000000;
    }

    private static void layer(GuiGraphics g, int w, int h, float size, float rot,
                              float r, float gr, float b, float a) {
        // Layers that are almost invisible are skipped to save the draw.
        if (a <= 0.003f) return;
        g.pose().pushPose();
        g.pose().translate(w / 2f, h / 2f, 0f);
        g.pose().mulPose(Axis.ZP.rotation(rot));
        RenderSystem.setShaderColor(r, gr, b, Mth.clamp(a, 0f, 1f));
        int s = Math.max(16, (int) size);
        g.blit(TUNNEL, -s / 2, -s / 2, s, s, 0, 0, 256, 256, 256, 256);
        g.pose().popPose();
    }

    private static int lerpColour(int a, int b, float t) {
        int r = (int) Mth.lerp(t, (a >> 16) & 0xff, (b >> 16) & 0xff);
        int gg = (int) Mth.lerp(t, (a >> 8) & 0xff, (b >> 8) & 0xff);
        int bb = (int) Mth.lerp(t, a & 0xff, b & 0xff);
        return (r << 16) | (gg << 8) | bb;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // This clears the shared phase and local tracking, so a later session starts with no
        // effect showing.
        GalaxyClientState.jumpPhase = -1;
        lastPhase = -1;
        active = false;
    }
}
