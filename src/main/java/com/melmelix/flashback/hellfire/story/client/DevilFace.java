package com.melmelix.flashback.hellfire.story.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.flashback.hellfire.story.StoryNet;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

/**
 * Full-screen jump-scare overlay: a crimson wash and Lucifer's head looming close,
 * with one brief glitch, then a quick fade out.
 */
public final class DevilFace implements LayeredDraw.Layer {

    private static final RenderType EYES = RenderType.eyes(
            MelmeLixMod.id("textures/entity/lucifer/lucifer_glow.png"));

    /** Vertical span of the head in model units. */
    private static final float SPAN = 0.9f;
    /** Vertical center of the head in model space. */
    private static final float MID_Y = -0.45f;
    /** How much of the shorter screen axis the head fills. */
    private static final float FILL = 0.72f;
    /** Max opacity of the head. */
    private static final float OPACITY = 0.55f;

    private HfLuciferModel model;

    @Override
    public void render(GuiGraphics gfx, DeltaTracker partial) {
        // A non-positive duration means no scare is running, so the layer draws nothing.
        long total = StoryNet.clientDevilMs;
        if (total <= 0) return;
        long now = System.currentTimeMillis();
        long elapsed = now - StoryNet.clientDevilAt;
        // The extra 120 ms past the scare is the fade-out window; a start time in the future also
        // skips drawing.
        if (elapsed < 0 || elapsed > total + 120) return;

        // Constant through the scare, then a quick fade out.
        float fade = elapsed < total ? 1f : 1f - (elapsed - total) / 120f;
        // One small glitch: a momentary dim.
        boolean glitch = elapsed < total && (elapsed / 45) % 4 == 2;
        // The glitch is the third of every four 45 ms slots, e.g. elapsed 90 to 134 ms, and only
        // before the fade begins.
        if (glitch) fade *= 0.45f;

        int w = gfx.guiWidth();
        int h = gfx.guiHeight();

        // Crimson wash over the whole screen, fading with the scare.
        int washA = Mth.clamp((int) (fade * 190), 0, 255);
        // Alpha tops out at 190 of 255, so the screen behind always shows a little through the
        // wash.
        gfx.fill(0, 0, w, h, (washA << 24) | 0x3A0000);

        // Baked lazily on first draw, since entity models are not ready when the layer is built.
        if (model == null) {
            model = new HfLuciferModel(Minecraft.getInstance()
                    .getEntityModels().bakeLayer(HfLuciferModel.LAYER));
        }

        // The head slowly creeps closer over the scare.
        float creep = 1f + 0.06f * ((float) elapsed / Math.max(1, total));
        // Example: a 480x270 GUI gives 270 * 0.72 / 0.9 = 216 pixels per model unit at the start,
        // about 229 at the end.
        float scale = Math.min(w, h) * FILL * creep / SPAN;

        PoseStack pose = gfx.pose();
        pose.pushPose();
        float scareOut = 0.35f * scale;
        // Pushed back in depth in proportion to scale, so the enlarged head stays clear of the
        // near plane.
        pose.translate(w / 2f, h / 2f, -(scareOut + 20f));
        // The negative Z scale flips the model's depth axis to face the screen.
        pose.scale(scale, scale, -scale);
        // A gentle sway; during the glitch frame he jolts sideways.
        float sway = glitch ? 4f : 0f;
        pose.mulPose(Axis.YP.rotationDegrees(Mth.sin(elapsed * 0.004f) * 3f + sway));
        pose.mulPose(Axis.XP.rotationDegrees(-5f));
        // Center the head in frame.
        pose.translate(0, -MID_Y, 0);

        // Clear depth so the head isn't tested against whatever was drawn before this layer.
        gfx.flush();
        // 256 is the depth buffer bit, so colour already drawn is kept.
        RenderSystem.clear(256, Minecraft.ON_OSX);

        Lighting.setupForEntityInInventory();
        MultiBufferSource.BufferSource src = gfx.bufferSource();

        int headA = Mth.clamp((int) (fade * OPACITY * 255), 0, 255);
        // Two-pass draw: a depth-only skin pass first, so only the nearest surfaces of the
        // translucent head show, then the tinted skin and the glowing eyes on top.
        var mask = RenderType.entityTranslucent(HfLuciferRenderer.TEXTURE);
        // With colour writes off, this pass only fills depth, so the later pass hides the head's
        // own back faces.
        RenderSystem.colorMask(false, false, false, false);
        model.renderToBuffer(pose, src.getBuffer(mask), LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        // Flushing here makes the depth pass draw before colour writes come back on.
        gfx.flush();
        RenderSystem.colorMask(true, true, true, true);
        model.renderToBuffer(pose, src.getBuffer(mask), LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY, FastColor.ARGB32.color(headA, 255, 196, 182));
        model.renderToBuffer(pose, src.getBuffer(EYES), LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY, FastColor.ARGB32.color(Mth.clamp((int) (fade * 255), 0, 255), 255, 255, 255));
        gfx.flush();
        // Restores the lighting the rest of the GUI expects after the entity lighting above.
        Lighting.setupFor3DItems();

        pose.popPose();
    }
}
