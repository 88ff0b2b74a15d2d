/*
 * Draws the lift car entity as nine grate blocks laid out in a 3x3 plate, using the block renderer
 * with the light value the entity is given. The plate is centred on the entity and sits one block
 * below its origin, with no shadow.
 */
package com.melmelix.quantum.realm.construct.foundry.client;

import com.melmelix.quantum.realm.construct.foundry.FoundryLiftCar;
import com.melmelix.quantum.realm.construct.foundry.FoundryRegistry;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Draws the lift car as a 3x3 plate of grate blocks centred under the entity.
 */
public class FoundryLiftCarRenderer extends EntityRenderer<FoundryLiftCar> {

    public FoundryLiftCarRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius turns off the shadow under the plate.
        this.shadowRadius = 0F;
    }

    @Override
    public ResourceLocation getTextureLocation(FoundryLiftCar entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(FoundryLiftCar entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        BlockState grate = FoundryRegistry.GRATE.get().defaultBlockState();
        BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();

        pose.pushPose();
        // The offset centres the plate: the three unit columns then span x and z from -1.5 to 1.5,
        // and the blocks fill y from -1 to 0, so their top faces are level with the entity.
        pose.translate(-1.5, -1.0, -1.5);   // centered, a block below the entity
        for (int du = 0; du < 3; du++) {
            for (int dv = 0; dv < 3; dv++) {
                // Each block gets its own push and pop, so every translate counts from the corner
                // instead of adding up.
                pose.pushPose();
                pose.translate(du, 0.0, dv);
                blocks.renderSingleBlock(grate, pose, buffers, light, OverlayTexture.NO_OVERLAY);
                pose.popPose();
            }
        }
        pose.popPose();

        // The base render runs after the pose is restored, so it sees the entity's own origin.
        super.render(entity, entityYaw, partialTick, pose, buffers, light);
    }
}
