package com.melmelix.pointbreak.destroyer.client;

import com.melmelix.pointbreak.destroyer.DestroyerPropEntity;
import com.melmelix.registry.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Destroyer's props: the hammer as its item, the cars and the boulder as scaled vanilla
 * block models, turned to the prop's heading; a burning prop has fire on top.
 */
public class PropRenderer extends EntityRenderer<DestroyerPropEntity> {

    private final BlockRenderDispatcher blocks;
    private final ItemRenderer items;
    private ItemStack hammer;

    public PropRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.blocks = ctx.getBlockRenderDispatcher();
        this.items = ctx.getItemRenderer();
        this.shadowRadius = 0.5f;
    }

    @Override
    public void render(DestroyerPropEntity e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(-e.heading()));
        switch (e.kind()) {
            case DestroyerPropEntity.SUV -> car(pose, buffers, light, 2.2f, 1.4f, 4.6f,
                    Blocks.BLACK_CONCRETE.defaultBlockState());
            case DestroyerPropEntity.TRUCK -> car(pose, buffers, light, 2.6f, 2.4f, 7.6f,
                    Blocks.WHITE_CONCRETE.defaultBlockState());
            case DestroyerPropEntity.BOULDER -> block(pose, buffers, light,
                    Blocks.COBBLESTONE.defaultBlockState(), -1.4f, 0, -1.4f, 2.8f, 2.6f, 2.8f);
            default -> {
                // The stack is made on first render, after the registries are filled.
                if (hammer == null) hammer = new ItemStack(ModItems.MJOLNIR.get());
                pose.translate(0f, 0.4f, 0f);
                items.renderStatic(hammer, ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY,
                        pose, buffers, e.level(), e.getId());
            }
        }
        if (e.burning()) {
            float s = DestroyerPropEntity.span(e.kind()) * 0.5f;
            block(pose, buffers, light, Blocks.FIRE.defaultBlockState(), -s * 0.5f, s * 0.4f, -s * 0.5f, s, s, s);
        }
        pose.popPose();
        super.render(e, yaw, partial, pose, buffers, light);
    }

    /** A car body, a darker cabin on top and four wheels; length runs along z. */
    private void car(PoseStack pose, MultiBufferSource buffers, int light, float w, float h, float l,
                     BlockState body) {
        float body0 = h * 0.25f;
        block(pose, buffers, light, body, -w / 2, body0, -l / 2, w, h * 0.45f, l);
        block(pose, buffers, light, Blocks.GRAY_STAINED_GLASS.defaultBlockState(),
                -w / 2 + 0.1f, body0 + h * 0.45f, -l / 2 + l * 0.3f, w - 0.2f, h * 0.3f, l * 0.45f);
        BlockState wheel = Blocks.BLACK_WOOL.defaultBlockState();
        for (int i = 0; i < 4; i++) {
            float x = (i % 2 == 0 ? -w / 2 - 0.05f : w / 2 - 0.35f);
            float z = (i < 2 ? -l / 2 + 0.4f : l / 2 - 1.1f);
            block(pose, buffers, light, wheel, x, 0, z, 0.4f, body0 + 0.3f, 0.7f);
        }
    }

    private void block(PoseStack pose, MultiBufferSource buffers, int light, BlockState state,
                       float x, float y, float z, float sx, float sy, float sz) {
        pose.pushPose();
        pose.translate(x, y, z);
        pose.scale(sx, sy, sz);
        // Each block model fills the unit cube, so the translate and scale make it the box.
        blocks.renderSingleBlock(state, pose, buffers, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(DestroyerPropEntity e) {
        // Block and item models bind the block atlas themselves.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
