/*
 * Draws a thrown ice shard as the item stack it carries, with no shadow. The item is first turned
 * to face along the entity's velocity, then laid along that heading, and scaled 0.9 for daggers or
 * 1.6 otherwise.
 */
package com.melmelix.pointbreak.jotun.client;

import com.melmelix.pointbreak.jotun.IceShardEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

/**
 * A thrown Jotun shard drawn as the item it carries (ice spear or dagger), turned point-first
 * along its flight; spears are drawn larger than daggers.
 */
public class ShardRenderer extends EntityRenderer<IceShardEntity> {

    private final ItemRenderer items;

    public ShardRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.items = ctx.getItemRenderer();
        this.shadowRadius = 0f;
    }

    @Override
    public void render(IceShardEntity e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        Vec3 v = e.getDeltaMovement();
        pose.pushPose();
        // Below a squared speed of 1e-6, about 0.001 blocks per tick, the heading turn is skipped
        // and the shard keeps its base pose.
        if (v.lengthSqr() > 1e-6) {
            // Yaw from the horizontal velocity: moving along +x gives atan2(1, 0), a 90 degree
            // turn about Y.
            pose.mulPose(Axis.YP.rotation((float) Math.atan2(v.x, v.z)));
            // Pitch is the negated elevation: rising at 45 degrees, y equal to the horizontal
            // speed, turns -45 degrees about X.
            pose.mulPose(Axis.XP.rotation((float) -Math.atan2(v.y, Math.hypot(v.x, v.z))));
        }
        // The item's blade runs along its diagonal; the turn lays it along the flight.
        pose.mulPose(Axis.XP.rotationDegrees(90f));
        pose.mulPose(Axis.ZP.rotationDegrees(-45f));
        float s = e.dagger() ? 0.9f : 1.6f;
        pose.scale(s, s, s);
        items.renderStatic(e.getItem(), ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY,
                pose, buffers, e.level(), e.getId());
        pose.popPose();
        // Called after popPose, so the base renderer works in the unrotated, unscaled frame.
        super.render(e, yaw, partial, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(IceShardEntity e) {
        // The item renderer draws from the block atlas itself, so this location is only what the
        // base class is given.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
