package com.melmelix.world.seamless.client;

import com.melmelix.client.LowPerf;
import com.melmelix.client.RiftRenderer;
import com.melmelix.client.StoneColours;
import com.melmelix.gauntlet.GemType;
import com.melmelix.options.ModOptions;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * The travel tunnel drawn over the wait between dimensions, with its sounds and
 * the movement freeze. {@link TunnelArt} draws the styles, {@link LowPerf} picks
 * the lighter art. A failed render switches the tunnels off instead of stalling
 * the transition.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class TravelTunnel {
    /**
     * Fade-in length; covered() only turns true once this has passed.
     */
    private static final long IN_MS = 300L;
    /** Shortest time the tunnel shows before it may fall away. */
    private static final long MIN_MS = 1250L;
    /** Longest wait before the tunnel releases on its own. */
    private static final long MAX_MS = 7000L;
    /** Turning back out of a wait pulls the tunnel in fast. */
    private static final long CANCEL_MS = 220L;
    /**
     * Fade-out length per style, indexed by the style number, so it must keep one entry for each
     * of styles 0 to 2.
     */
    private static final long[] OUT_MS = {700L, 600L, 600L};

    private static final Logger LOGGER = LogUtils.getLogger();

    /** -1 idle · 0 beacon · 1 warden · 2 rift */
    private static int style = -1;
    private static long startedAt;
    /** When the tunnel begins to fall away; Long.MAX_VALUE while the wait still holds. */
    private static long releaseAt = Long.MAX_VALUE;
    private static long outMs;
    /** Set after a render failure; the tunnels stay off from then on. */
    private static boolean broken;
    /** Whether the closing sound has played or is to be skipped. */
    private static boolean exitSound;
    private static SoundInstance swell;

    private TravelTunnel() {
    }

    static boolean wanted() {
        if (broken) {
            return false;
        }
        // A failing option read counts as off, so an unreadable option never starts the tunnel.
        try {
            return ModOptions.TRAVEL_TUNNELS.get();
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /** Palette used for a jump through the sky rift. */
    private static final float[] SKY_FOG_NEAR = {1.0f, 0.80f, 0.52f};
    private static final float[] SKY_FOG_FAR = {0.72f, 0.40f, 0.92f};
    private static final float[][] SKY_CRACKLE = {{0.96f, 0.86f, 1.0f}, {0.92f, 0.55f, 1.0f}, {0.66f, 0.30f, 0.95f}};
    private static boolean skyRift;

    /** A jump through the sky rift, painted from its palette. */
    static void startSkyRift() {
        // The flag is set only for the start call and cleared in finally, so a later plain rift
        // start keeps its usual palette even if start throws.
        skyRift = true;
        try {
            start(2);
        } finally {
            skyRift = false;
        }
    }

    /**
     * Starts the tunnel in the given style (clamped to 0..2) and plays its
     * sounds. A repeat call for the style already running and not yet released
     * is ignored.
     */
    static void start(int kind) {
        Minecraft mc = Minecraft.getInstance();
        long now = Util.getMillis();
        // A running style that has not been released keeps its start time, so repeat calls do not
        // restart the fade-in or the sounds.
        if (active() && style == kind && releaseAt == Long.MAX_VALUE) {
            return;
        }
        // Clamped before OUT_MS is indexed; a kind of 5 runs as style 2 and -3 as style 0.
        style = Math.max(0, Math.min(2, kind));
        startedAt = now;
        releaseAt = Long.MAX_VALUE;
        outMs = OUT_MS[style];
        exitSound = false;
        if (style == 2 && skyRift) {
            TunnelArt.riftPalette(SKY_FOG_NEAR, SKY_FOG_FAR, SKY_CRACKLE);
        } else if (style == 2) {
            // If the palette cannot be built, the rift keeps whatever palette it last had rather
            // than aborting the start.
            try {
                TunnelArt.riftPalette(StoneColours.shift(GemType.SPACE, RiftRenderer.FOG_NEAR),
                        StoneColours.shift(GemType.SPACE, RiftRenderer.FOG_FAR), RiftRenderer.cracklePalette());
            } catch (RuntimeException ignored) {
            }
        }
        stopSwell(mc);
        float pitch = style == 0 ? 1.5f : style == 1 ? 0.55f : 0.95f;
        swell = SimpleSoundInstance.forUI(SoundEvents.PORTAL_TRIGGER, pitch, 0.5f);
        mc.getSoundManager().play(swell);
        if (style == 0) {
            playUi(mc, SoundEvents.BEACON_POWER_SELECT, 1.7f, 0.35f);
        } else if (style == 1) {
            playUi(mc, SoundEvents.WARDEN_SONIC_CHARGE, 0.6f, 0.3f);
        }
    }

    /** The wait answered: the tunnel falls away now, never sooner than the minimum showing. */
    static void release() {
        if (style >= 0 && releaseAt == Long.MAX_VALUE) {
            // A release 400 ms after start still waits until the 1250 ms mark; a late one falls
            // away at once.
            releaseAt = Math.max(Util.getMillis(), startedAt + MIN_MS);
        }
    }

    /** Turned back out of the wait: the tunnel closes at once with its short fade and no closing sound. */
    static void cancel() {
        if (style >= 0 && releaseAt == Long.MAX_VALUE) {
            // The exit sound is marked as done so render() plays no closing sound for a cancel.
            releaseAt = Util.getMillis();
            outMs = CANCEL_MS;
            exitSound = true;
        }
    }

    /** Idle again. */
    static void stop() {
        style = -1;
        releaseAt = Long.MAX_VALUE;
        stopSwell(Minecraft.getInstance());
    }

    public static boolean active() {
        return style >= 0;
    }

    /** True while the tunnel fully covers the screen: faded in and not yet released. */
    static boolean covered() {
        long now = Util.getMillis();
        // The in-fade must be complete and the release not reached; both bounds count.
        return style >= 0 && now - startedAt >= IN_MS && now < releaseAt;
    }

    /** True until the tunnel begins to fall away. */
    static boolean hiding() {
        return style >= 0 && Util.getMillis() < releaseAt;
    }

    /** Lifting in: 0 to 1 over the opening moments. */
    static float in() {
        if (style < 0) {
            return 0f;
        }
        return Math.min(1f, (Util.getMillis() - startedAt) / (float) IN_MS);
    }

    /** The fade after the release: 0 waiting to 1 gone. */
    private static float out(long now) {
        // outMs is floored at 1 so the division can never be by zero.
        return now <= releaseAt ? 0f : Math.min(1f, (now - releaseAt) / (float) Math.max(1L, outMs));
    }

    static void render(GuiGraphics g) {
        if (style < 0) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        long now = Util.getMillis();
        // A wait that is never answered releases itself after MAX_MS, so the tunnel cannot hold
        // the screen for ever.
        if (releaseAt == Long.MAX_VALUE && now - startedAt > MAX_MS) {
            release();
        }
        float out = out(now);
        // Without a player there is nothing to cover, so the tunnel goes idle at once.
        if (out >= 1f || mc.player == null) {
            stop();
            return;
        }
        // The closing turn makes its own sound, cutting the swell.
        if (out > 0f && !exitSound) {
            exitSound = true;
            stopSwell(mc);
            if (style == 0) {
                playUi(mc, SoundEvents.BEACON_ACTIVATE, 1.6f, 0.4f);
            } else if (style == 1) {
                playUi(mc, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 0.6f, 0.4f);
            } else {
                playUi(mc, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.7f, 0.2f);
            }
        }
        try {
            // Flush the GUI's pending draws before drawing from our own buffers.
            g.flush();
            Batch batch = new Batch(g.pose().last().pose(), g.guiWidth(), g.guiHeight());
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            TunnelArt.draw(batch, style, (now - startedAt) / 1000f, in(), out,
                    g.guiWidth() / (float) Math.max(1, g.guiHeight()), LowPerf.on());
            batch.flush();
        } catch (RuntimeException | LinkageError ex) {
            broken = true;
            stop();
            LOGGER.warn("Infinity Bound: the travel tunnels are unavailable (the held frame's fade stands in)", ex);
        } finally {
            // Restores blend, culling and depth in finally, so GUI drawing that follows finds the
            // state it expects even after a failure.
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
        }
    }

    /**
     * Collects the art's quads and flushes them in runs, switching the blend
     * mode only when the additive flag changes.
     */
    private static final class Batch implements TunnelArt.Sink {
        private final Matrix4f pose;
        private final float midX, midY, unit;
        private BufferBuilder buf;
        private boolean additive;

        Batch(Matrix4f pose, int w, int h) {
            this.pose = pose;
            this.midX = w * 0.5f;
            this.midY = h * 0.5f;
            // Art coordinates are in half-heights from the screen centre: on a 480-high screen, y
            // = 1 lands 240 pixels below the middle.
            this.unit = h * 0.5f;
        }

        @Override
        public void quad(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3,
                         int c0, int c1, int c2, int c3, boolean add) {
            // A change of additive flag flushes the current run first, since one buffer is drawn
            // under one blend mode.
            if (buf != null && add != additive) {
                flush();
            }
            if (buf == null) {
                additive = add;
                buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            }
            buf.addVertex(pose, midX + x0 * unit, midY + y0 * unit, 0f).setColor(c0);
            buf.addVertex(pose, midX + x1 * unit, midY + y1 * unit, 0f).setColor(c1);
            buf.addVertex(pose, midX + x2 * unit, midY + y2 * unit, 0f).setColor(c2);
            buf.addVertex(pose, midX + x3 * unit, midY + y3 * unit, 0f).setColor(c3);
        }

        void flush() {
            if (buf == null) {
                return;
            }
            MeshData data = buf.build();
            // Cleared before the null check so an empty build still lets the next quad start a new
            // buffer.
            buf = null;
            if (data == null) {
                return;
            }
            if (additive) {
                // SRC_ALPHA, ONE
                RenderSystem.blendFunc(770, 1);
            } else {
                RenderSystem.defaultBlendFunc();
            }
            BufferUploader.drawWithShader(data);
        }
    }

    private static void playUi(Minecraft mc, SoundEvent s, float pitch, float vol) {
        mc.getSoundManager().play(SimpleSoundInstance.forUI(s, pitch, vol));
    }

    private static void stopSwell(Minecraft mc) {
        if (swell != null) {
            mc.getSoundManager().stop(swell);
            swell = null;
        }
    }

    /**
     * Freezes the local player's movement input while the tunnel runs, from
     * 150 ms after its start until the fade-out passes 0.35.
     */
    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent event) {
        if (style < 0 || event.getEntity() != Minecraft.getInstance().player) {
            return;
        }
        long now = Util.getMillis();
        // Input stays free for the first 150 ms and again once the fade passes 0.35, so the player
        // can move while the tunnel clears.
        if (now - startedAt < 150L || out(now) > 0.35f) {
            return;
        }
        Input in = event.getInput();
        in.forwardImpulse = 0f;
        in.leftImpulse = 0f;
        in.up = false;
        in.down = false;
        in.left = false;
        in.right = false;
        in.jumping = false;
    }
}
