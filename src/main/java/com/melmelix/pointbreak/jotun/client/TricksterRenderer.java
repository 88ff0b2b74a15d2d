/*
 * Renders the Trickster with TricksterModel and its fixed texture, shows no name tag, and adds a
 * layer that draws manacles on both wrists from scaled block models. The layer runs only for act 1
 * on a visible entity. It places each cuff in the arm's own space after the model has been posed,
 * so the cuffs follow the arms.
 */
package com.melmelix.pointbreak.jotun.client;

import com.melmelix.pointbreak.jotun.TricksterEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class TricksterRenderer extends HumanoidMobRenderer<TricksterEntity, TricksterModel> {

    public TricksterRenderer(EntityRendererProvider.Context context) {
        // 0.5 is the shadow radius.
        super(context, new TricksterModel(), 0.5f);
        addLayer(new Cuffs(this));
    }

    @Override
    public ResourceLocation getTextureLocation(TricksterEntity e) { return TricksterModel.TEXTURE; }

    @Override
    protected boolean shouldShowName(TricksterEntity e) { return false; } // Loki shows NO name.

    /** Manacles on both wrists, drawn only while the entity's act is 1. */
    static final class Cuffs extends RenderLayer<TricksterEntity, TricksterModel> {

        /**
         * The block states are looked up on first render and then shared by every layer instance;
         * the band uses iron, and the rims and link use basalt.
         */
        private static BlockState steel, dark;

        Cuffs(RenderLayerParent<TricksterEntity, TricksterModel> parent) { super(parent); }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light,
                           TricksterEntity e, float walk, float walkAmount, float partial,
                           float age, float yaw, float pitch) {
            // Invisible entities get no cuffs, matching their hidden body.
            if (e.act() != 1 || e.isInvisible()) return;
            if (steel == null) {
                steel = Blocks.IRON_BLOCK.defaultBlockState();
                dark = Blocks.POLISHED_BASALT.defaultBlockState();
            }
            // The x ranges are the arm cubes' widths converted from pixels to blocks: the right
            // arm cube spans -3 to 1 pixels, which is -0.1875 to 0.0625, and the left spans -1 to
            // 3. The last argument picks the side facing the body; it is positive for the right
            // arm, whose link goes on the +x side.
            cuff(pose, buffers, light, getParentModel().rightArm, -0.1875f, 0.0625f, 1f);
            cuff(pose, buffers, light, getParentModel().leftArm, -0.0625f, 0.1875f, -1f);
        }

        /**
         * One cuff in the arm's own space: a steel band, dark rims, and a short dark link on the
         * wrist's inner side.
         */
        private static void cuff(PoseStack pose, MultiBufferSource buffers, int light,
                                 ModelPart arm, float x0, float x1, float in) {
            pose.pushPose();
            // Applies the arm's pivot and rotation, so the boxes below sit relative to the arm and
            // swing with it. The push before and the pop at the end keep this transform off the
            // caller's pose.
            arm.translateAndRotate(pose);
            // The band grows by g on x and z and the rims by 1.5 times g, so each layer sits just
            // outside the one beneath it.
            float g = 0.022f; // grow against z-fighting
            box(pose, buffers, light, steel, x0 - g, 0.555f, -0.125f - g, x1 + g, 0.655f, 0.125f + g);
            box(pose, buffers, light, dark, x0 - g * 1.5f, 0.545f, -0.125f - g * 1.5f,
                    x1 + g * 1.5f, 0.565f, 0.125f + g * 1.5f);
            box(pose, buffers, light, dark, x0 - g * 1.5f, 0.645f, -0.125f - g * 1.5f,
                    x1 + g * 1.5f, 0.665f, 0.125f + g * 1.5f);
            // The link sits on the side facing the body.
            float bx0 = in > 0 ? x1 + g : x0 - g - 0.07f;
            float bx1 = in > 0 ? x1 + g + 0.07f : x0 - g;
            box(pose, buffers, light, dark, bx0, 0.585f, -0.03f, bx1, 0.625f, 0.03f);
            pose.popPose();
        }

        /** A single block scaled into the given box at the current pose. */
        private static void box(PoseStack pose, MultiBufferSource buffers, int light, BlockState state,
                                float x0, float y0, float z0, float x1, float y1, float z1) {
            pose.pushPose();
            // renderSingleBlock draws a unit cube from 0 to 1, so translating to the lower corner
            // and scaling by the box size maps it onto the box; the band, for instance, becomes
            // 0.1 tall.
            pose.translate(x0, y0, z0);
            pose.scale(x1 - x0, y1 - y0, z1 - z0);
            Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                    state, pose, buffers, light, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
    }
}
