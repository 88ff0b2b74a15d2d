/*
 * Renders each damned soul through ZombieWandaFx.soul, centred 0.8 blocks above the entity origin,
 * with opacity ramping in over its first six ticks. Outside low-performance mode, a second,
 * smaller and dimmer wisp is drawn behind it, offset against its last tick of movement.
 */
package com.melmelix.client;

import com.melmelix.westview.DamnedSoulEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Draws a damned soul as a fading-in wisp, with a fainter copy trailing behind its motion. */
public class DamnedSoulRenderer extends EntityRenderer<DamnedSoulEntity> {

    public DamnedSoulRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public void render(DamnedSoulEntity entity, float yaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        float time = entity.tickCount + partialTick;
        // Fade is age over six ticks, capped at 1: at 3 ticks it is 0.5, and from tick 6 on the
        // wisp stays fully opaque.
        float fade = Math.min(1f, time / 6f);
        ZombieWandaFx.soul(poseStack, buffer, new Vec3(0, 0.8, 0), 0.9f, fade, time + entity.getId());
        // The trailing copy is skipped in low-performance mode.
        if (LowPerf.on()) {
            super.render(entity, yaw, partialTick, poseStack, buffer, packedLight);
            return;
        }
        // Previous minus current position points back along the last tick's motion, and the 1.5
        // scale lengthens it: a step of +0.2 in x places the trailing wisp 0.3 behind in x.
        Vec3 trail = new Vec3(entity.xo - entity.getX(), entity.yo - entity.getY(),
                entity.zo - entity.getZ()).scale(1.5);
        ZombieWandaFx.soul(poseStack, buffer, new Vec3(trail.x, 0.8 + trail.y, trail.z),
                0.8f, 0.35f * fade, time + entity.getId());
        super.render(entity, yaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(DamnedSoulEntity entity) {
        return ZombieWandaFx.SOUL;
    }
}
