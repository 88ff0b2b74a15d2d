/*
 * Draws the stunt bike by handing all the geometry to BikeDraw.draw, with the entity passed in
 * both of its first two slots and a final flag that is true only while the bike has not crashed.
 * The base renderer then adds its usual extras, such as the 0.6-radius shadow, and culling uses a
 * widened box.
 */
package com.melmelix.flashback.hellfire.client;

import com.melmelix.flashback.hellfire.StuntBikeEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** Renders the stunt bike entity through the shared bike drawing code. */
public class StuntBikeRenderer extends EntityRenderer<StuntBikeEntity> {

    public StuntBikeRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.6f;
    }

    @Override
    public void render(StuntBikeEntity entity, float entityYaw,
                       float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        // The last argument flips to false as soon as entity.crashed() reports true.
        BikeDraw.draw(entity, entity, partialTick, poseStack, buffer,
            packedLight, !entity.crashed());
        super.render(entity, entityYaw, partialTick, poseStack, buffer,
            packedLight);
    }

    @Override
    public boolean shouldRender(StuntBikeEntity entity, Frustum frustum,
                                double x, double y, double z) {
        // Inflate grows each side, so the box widens by 4.4 horizontally and 2.4 vertically; a
        // 1-wide box becomes 5.4 wide, and the bike is culled only once that larger box leaves the
        // view.
        return frustum.isVisible(
            entity.getBoundingBoxForCulling().inflate(2.2d, 1.2d, 2.2d));
    }

    @Override
    public ResourceLocation getTextureLocation(StuntBikeEntity entity) {
        return BikeDraw.CHOPPER;
    }
}
