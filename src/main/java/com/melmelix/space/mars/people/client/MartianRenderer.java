/*
 * Draws martians with a texture chosen by role and look, and lowers the model while the martian
 * sits. Within a camera distance limit, and outside the shadow pass, it also draws a camera-facing
 * speech bubble above the head. getTextureLocation fills a shared texture cache on first use.
 * render pushes and pops its own pose around the parent render, then passes the sitting flag to
 * bubble, which uses its own pose push.
 */
package com.melmelix.space.mars.people.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.ShaderCompat;
import com.melmelix.space.mars.people.MartianEntity;
import com.melmelix.space.mars.people.MartianRole;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public class MartianRenderer extends MobRenderer<MartianEntity, MartianModel> {

    /** Cache indexed [role][look] — no per-frame allocation in the renderer. */
    private static final ResourceLocation[][] SKINS =
            new ResourceLocation[MartianRole.values().length][4];

    public MartianRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new MartianModel(ctx.bakeLayer(MartianModel.LAYER)), 0.45f);
    }

    @Override
    public ResourceLocation getTextureLocation(MartianEntity e) {
        int r = e.role().ordinal();
        int l = e.look();
        // The look axis has width 4, so look() must be in 0..3. Each entry is built once and
        // reused. For example, a role whose id() is x with look 2 maps to
        // textures/entity/martian/x_2.png.
        ResourceLocation skin = SKINS[r][l];
        if (skin == null) {
            skin = SKINS[r][l] = MelmeLixMod.id(
                    "textures/entity/martian/" + e.role().id() + '_' + l + ".png");
        }
        return skin;
    }

    @Override
    public void render(MartianEntity e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        boolean sit = e.sitting();
        if (sit) {
            pose.pushPose();
            // The drop is scaled by the entity's scale, so a scaled martian sinks by the same
            // proportion. The matching pop after super.render keeps this shift out of the bubble's
            // pose.
            pose.translate(0, -MartianEntity.sitDrop() * e.getScale(), 0);
        }
        super.render(e, yaw, partial, pose, buffer, light);
        if (sit) pose.popPose();

        String key = e.bubbleKey();
        if (key != null && !ShaderCompat.shadowPass()
                && entityRenderDispatcher.distanceToSqr(e) < 784.0) {
            bubble(e, Component.translatable(key), pose, buffer, sit);
        }
    }

    /**
     * Billboarded speech bubble: wrapped text drawn over a translucent
     * background above the martian's head.
     */
    private void bubble(MartianEntity e, Component text, PoseStack pose,
                        MultiBufferSource buffer, boolean sit) {
        Font font = getFont();
        List<FormattedCharSequence> lines = font.split(text, 140);

        pose.pushPose();
        // The bubble is anchored 0.45 above the top of the bounding box. When sitting, it is
        // lowered by 0.6 itself, because the sit translation was already popped.
        pose.translate(0.0, e.getBbHeight() + (sit ? -0.6 : 0.0) + 0.45, 0.0);
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        // The negative y scale turns text upright in world space. At 0.025, one font unit is 1/40
        // of a block.
        pose.scale(0.025F, -0.025F, 0.025F);

        Matrix4f m = pose.last().pose();
        int n = lines.size();
        for (int i = 0; i < n; i++) {
            FormattedCharSequence line = lines.get(i);
            float x = -font.width(line) / 2.0F;
            // Lines stack upward and end at the anchor. With n = 3, y is -30, -20 and -10, so the
            // first line is the highest.
            float y = (i - n) * 10.0F;
            // The packed light 0xF000F0 is full brightness, so the bubble does not dim in dark
            // places.
            font.drawInBatch(line, x, y, 0xFF3A2216, false, m, buffer,
                             Font.DisplayMode.NORMAL, 0xE6F0DCC4, 0xF000F0);
        }
        pose.popPose();
    }
}
