/*
 * Draws a served glass entity as its item stack, using the point the entity's at(partial) reports
 * instead of its own position. It turns the item to face the camera's yaw and adds a small sine
 * rock while sliding(partial) is true. An empty stack draws nothing; the vanilla super.render
 * still runs afterwards.
 */
package com.melmelix.knowhere.casino.bar.client;

import com.melmelix.knowhere.casino.bar.BarGlassEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Draws a served glass: its item, facing the camera at the entity's
 * animated position, rocking slightly while it slides.
 */
public class BarGlassRenderer extends EntityRenderer<BarGlassEntity> {

    /**
     * Kept from the context so each frame can call renderStatic without looking it up again.
     */
    private final ItemRenderer items;

    public BarGlassRenderer(EntityRendererProvider.Context context) {
        super(context);
        items = context.getItemRenderer();
        // A small, soft shadow sized for a single glass.
        shadowRadius = 0.15F;
        shadowStrength = 0.6F;
    }

    @Override
    public void render(BarGlassEntity e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        ItemStack stack = e.item();
        if (stack.isEmpty()) return;

        // Draw at the animated position, relative to the interpolated entity position.
        Vec3 at = e.at(partial);
        // The pose stack already sits at the interpolated entity position, so the difference
        // between this and at(partial) is the offset to draw at.
        double ex = Mth.lerp(partial, e.xo, e.getX());
        double ey = Mth.lerp(partial, e.yo, e.getY());
        double ez = Mth.lerp(partial, e.zo, e.getZ());
        pose.pushPose();
        // The extra 0.22 raises the item so it sits on the surface rather than sinking into it.
        pose.translate(at.x - ex, at.y - ey + 0.22, at.z - ez);
        // 180 minus the camera yaw turns the flat ground-context item to face the viewer around
        // the vertical axis only.
        pose.mulPose(Axis.YP.rotationDegrees(180F - entityRenderDispatcher.camera.getYRot()));
        if (e.sliding(partial)) {
            // Coming down the bar: a quick rock, like a glass sliding along it.
            float s = (e.tickCount + partial) * 1.3F;
            // s advances 1.3 radians per tick, so the ±3.5 degree rock repeats about every 4.8
            // ticks.
            pose.mulPose(Axis.ZP.rotationDegrees(Mth.sin(s) * 3.5F));
        }
        pose.scale(0.9F, 0.9F, 0.9F);
        items.renderStatic(stack, ItemDisplayContext.GROUND, light,
                OverlayTexture.NO_OVERLAY, pose, buffers, e.level(), e.getId());
        pose.popPose();
        // The base renderer draws whatever vanilla extras apply, such as a name tag.
        super.render(e, yaw, partial, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(BarGlassEntity e) {
        // Required by EntityRenderer; the item renderer binds its own textures, so the block atlas
        // is returned here.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
