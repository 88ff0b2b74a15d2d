/*
 * Draws each tracer as two ribbons stretching from the entity's origin back along its velocity,
 * using the lightning render type. The outer ribbon runs 2.6 blocks back and the inner one 60% of
 * that length. Nothing is drawn for a round with near-zero velocity.
 */
package com.melmelix.lostintime.sky.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.RibbonDraw;
import com.melmelix.lostintime.sky.ChaseTracerEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Tracer rounds: short bright orange streaks trailing behind along the flight line. */
public class ChaseTracerRenderer extends EntityRenderer<ChaseTracerEntity> {

    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/soft_glow.png");

    public ChaseTracerRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;
    }

    @Override
    public void render(ChaseTracerEntity round, float yaw, float partial,
                       PoseStack pose, MultiBufferSource bufs, int light) {
        Vec3 v = round.velocity();
        // Skips speeds below 0.001 blocks per tick, where normalising the velocity would give no
        // usable direction.
        if (v.lengthSqr() < 0.000001) return;
        Vec3 dir = v.normalize();
        // The tail points opposite to travel, so the streak trails the round.
        Vec3 tail = dir.scale(-2.6);
        var vc = bufs.getBuffer(net.minecraft.client.renderer.RenderType.lightning());
        RibbonDraw.ribbon(vc, pose.last().pose(), Vec3.ZERO, tail,
                0.07f, 1.0f, 0.75f, 0.25f, 0.85f);
        // The second ribbon covers the first 1.56 blocks of the tail, with different float
        // arguments from the outer one.
        RibbonDraw.ribbon(vc, pose.last().pose(), Vec3.ZERO, tail.scale(0.6),
                0.025f, 1.0f, 1.0f, 0.85f, 1.0f);
    }

    @Override
    public ResourceLocation getTextureLocation(ChaseTracerEntity r) { return GLOW; }
}
