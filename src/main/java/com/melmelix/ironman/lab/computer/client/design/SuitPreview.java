/*
 * Draws a design's worn look in a GUI box. bake turns a design into outer and inner humanoid
 * models, cached by design id and rebuilt only when DesignLooks hands back a different look
 * object. draw poses those models, renders both texture layers and the core at full brightness
 * inside a scissor, then restores lighting and the pose stack. forget drops one cached entry so
 * the next draw bakes afresh.
 */
package com.melmelix.ironman.lab.computer.client.design;

import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.design.client.DesignLooks;
import com.melmelix.ironman.suit.client.FaceplatePose;
import com.melmelix.ironman.suit.client.SuitDesign;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

/**
 * A turning preview of a design's worn look: the humanoid base with its outer and inner textures, and the
 * core over the chest. Models are baked once per look.
 */
final class SuitPreview {

    /** Full brightness. */
    private static final int LIGHT = 0xF000F0;

    private record Baked(SuitDesign look, HumanoidModel<LivingEntity> outer, HumanoidModel<LivingEntity> inner) {
    }

    /**
     * Entries stay until forget removes them.
     */
    private final Map<UUID, Baked> baked = new HashMap<>();

    private Baked bake(SuitDesignData d) {
        SuitDesign look = DesignLooks.look(d);
        Baked b = baked.get(d.id());
        // Reuse needs the very same SuitDesign instance; an equal but new look still rebakes.
        if (b != null && b.look == look) return b;
        HumanoidModel<LivingEntity> outer = look.bakeOuter();
        HumanoidModel<LivingEntity> inner = look.bakeInner();
        b = new Baked(look, outer, inner);
        baked.put(d.id(), b);
        return b;
    }

    /** Draws {@code d} turned to {@code yaw}, clipped to the given box. */
    void draw(GuiGraphics g, SuitDesignData d, int x, int y, int w, int h, float yaw, float age) {
        Baked b = bake(d);
        SuitDesign.adult(b.outer);
        SuitDesign.adult(b.inner);
        // The baked models are shared across frames, so their pose is reset on every draw.
        FaceplatePose.pose(b.outer.head, 0f, b.look.params.head(), b.look.faceInflation());
        b.outer.rightArm.zRot = 0.08f;
        b.outer.leftArm.zRot = -0.08f;
        // The inner layer keeps only body and legs, so head, hat and arms are hidden.
        b.inner.head.visible = false;
        b.inner.hat.visible = false;
        b.inner.rightArm.visible = false;
        b.inner.leftArm.visible = false;

        // Pixels per model unit, chosen so a 26 by 36 frame fits; e.g. w 160, h 186 gives
        // min(5.17, 6.2) = 5.17.
        float px = Math.min(h / 36f, w / 26f);
        g.enableScissor(x, y, x + w, y + h);
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(x + w / 2f, y + h / 2f - 8f * px, 220f);
        float s = px * 16f;
        // The negative z scale flips model depth to match the GUI's.
        pose.scale(s, s, -s);
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        Lighting.setupForEntityInInventory();
        MultiBufferSource.BufferSource buffers = g.bufferSource();
        b.outer.renderToBuffer(pose, buffers.getBuffer(RenderType.armorCutoutNoCull(b.look.outerTexture)),
                LIGHT, OverlayTexture.NO_OVERLAY, -1);
        b.inner.renderToBuffer(pose, buffers.getBuffer(RenderType.armorCutoutNoCull(b.look.innerTexture)),
                LIGHT, OverlayTexture.NO_OVERLAY, -1);
        pose.pushPose();
        b.outer.body.translateAndRotate(pose); // the core follows the body part.
        b.look.drawCore(pose, buffers, LIGHT, age, true);
        pose.popPose();
        // Flushed while the scissor and entity lighting still apply, so the buffered geometry
        // draws under them.
        g.flush();
        Lighting.setupFor3DItems();
        pose.popPose();
        g.disableScissor();
    }

    void forget(UUID id) {
        baked.remove(id);
    }
}
