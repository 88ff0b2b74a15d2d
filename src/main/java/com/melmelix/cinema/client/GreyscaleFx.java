package com.melmelix.cinema.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.cinema.CinemaState;
import com.melmelix.client.ShaderCompat;
import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.FlashbackState;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.slf4j.Logger;

/**
 * The black-and-white effect. After each frame a post chain desaturates the
 * main target by an {@code Amount} that fades in and out; when the chain can't
 * be used (a shader pack is on, or it failed once) a translucent grey veil is
 * drawn over the frame instead.
 *
 * <p>It is wanted while {@link CinemaState#grey} is set, or while a Flashback
 * session with greyscale is running in a Flashback level.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class GreyscaleFx implements LayeredDraw.Layer {

    private static final ResourceLocation CHAIN =
            MelmeLixMod.id("shaders/post/flashback_bw.json");
    private static final Logger LOGGER = LogUtils.getLogger();

    private static PostChain chain;
    /** The chain failed once; stay on the veil until the next invalidate. */
    private static boolean failed;
    private static int width = -1, height = -1;
    // Client-tick-stepped strength of the effect, read back at the render
    // fraction so both the chain's Amount and the veil follow one curve.
    private static float amount, amountLast;

    public static void invalidate() {
        close();
        // Clearing the failure here lets the chain be retried after a resource reload.
        failed = false;
    }

    private static void close() {
        if (chain != null) {
            // Close errors are swallowed so the fields below are still reset.
            try { chain.close(); } catch (RuntimeException ignored) {}
        }
        chain = null;
        // Setting the size to -1 forces a resize the next time a chain is built.
        width = height = -1;
    }

    /** Whether greyscale should be on right now. */
    private static boolean wanted() {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        return CinemaState.grey
                || (FlashbackState.greyscale && FlashbackState.inSession && Flashback.isLevel(mc.level));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        amountLast = amount;
        // Steps toward the target by at most 0.025 per tick, so a full fade
        // takes 40 ticks either way; the chain is dropped once fully off.
        final float target = wanted() ? 1f : 0f;
        amount += Math.max(-0.025f, Math.min(0.025f, target - amount));
        // The chain is closed once fully faded out to free its targets; it is rebuilt lazily in
        // onFrame when needed again.
        if (amount <= 0f && chain != null) close();
    }

    private static float amount(float partial) {
        return amountLast + (amount - amountLast) * partial;
    }

    /** Whether the post chain may run (off while a shader pack is on, or after a failure). */
    private static boolean useChain() {
        return !failed && !ShaderCompat.shaderPackOn();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFrame(RenderFrameEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        // This keeps running with no level while amount is still above zero, so an active fade is
        // not cut off halfway.
        if (mc.level == null && amount <= 0f) return;
        final float a = amount(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        if (a <= 0.001f) return;

        if (!useChain()) {
            veil(mc, a);
            return;
        }

        final RenderTarget main = mc.getMainRenderTarget();
        try {
            if (chain == null) {
                chain = new PostChain(mc.getTextureManager(), mc.getResourceManager(), main, CHAIN);
                // A new chain has not yet been sized to the main target, so a resize is forced
                // below.
                width = height = -1;
            }
            if (main.width != width || main.height != height) {
                width = main.width;
                height = main.height;
                chain.resize(width, height);
            }
            chain.setUniform("Amount", a);
            // The chain runs with blending and depth off and a clean texture matrix, so leftover
            // world render state does not leak into the pass.
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.resetTextureMatrix();
            chain.process(event.getPartialTick().getGameTimeDeltaTicks());
        } catch (Exception | LinkageError e) {
            // Switch to the veil for good and drop the broken chain.
            LOGGER.warn("Infinity Bound: the black and white shader couldn't run; using the grey veil instead", e);
            failed = true;
            close();
            return;
        } finally {
            // Leave the frame on the main target with depth on and blending off.
            main.bindWrite(true);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    }

    /**
     * A translucent grey fill over the whole frame, used when no chain can run.
     * Drawn in screen space with a GUI-style ortho projection, then the previous
     * matrices are restored.
     */
    private static void veil(Minecraft mc, float a) {
        final Window window = mc.getWindow();

        // The projection matches the GUI coordinate space, with near and far planes of 1000 and
        // 21000, so the fill at z=-11000 falls inside them.
        final Matrix4f proj = new Matrix4f().setOrtho(0.0f,
                (float) (window.getWidth() / window.getGuiScale()),
                (float) (window.getHeight() / window.getGuiScale()), 0.0f, 1000.0f, 21000.0f);
        final Matrix4f oldProj = RenderSystem.getProjectionMatrix();
        final VertexSorting oldSort = RenderSystem.getVertexSorting();
        RenderSystem.setProjectionMatrix(proj, VertexSorting.ORTHOGRAPHIC_Z);

        final Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        mv.translation(0.0f, 0.0f, -11000.0f);
        RenderSystem.applyModelViewMatrix();
        try {
            mc.getMainRenderTarget().bindWrite(true);
            RenderSystem.disableDepthTest();
            final GuiGraphics g = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
            // Up to 35% opacity at full strength.
            final int alpha = Math.round(89.25f * a);
            g.fill(0, 0, g.guiWidth(), g.guiHeight(), (alpha << 24) | 0x8C8A86);
            // Flushing here draws the fill while this projection is still in place, before the
            // finally block restores the old matrices.
            g.flush();
        } finally {
            mv.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(oldProj, oldSort);
            RenderSystem.enableDepthTest();
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Don't carry a half-faded grey into the next world.
        close();
        // Both the current and previous values are cleared, so the interpolation does not replay
        // the old fade.
        amountLast = 0f;
        amount = 0f;
    }

    // Registered only to hold a place in the layer order; the effect is applied in onFrame.
    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
    }
}
