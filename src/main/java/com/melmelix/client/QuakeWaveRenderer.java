package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.sanctum.QuakeWaveEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

/** The expanding shockwave ring: the actual terrain blocks under the ring, lifted and
 * tilted along the ground as it passes. */
public class QuakeWaveRenderer extends EntityRenderer<QuakeWaveEntity> {
    private static final ResourceLocation WHITE =
        MelmeLixMod.id("textures/misc/white.png");

    public QuakeWaveRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    // The ring spreads far from the entity's origin, so culling goes through FxCull
    @Override
    public boolean shouldRender(QuakeWaveEntity entity, Frustum frustum,
        double camX, double camY, double camZ) {
        // 36 and 128 are passed to FxCull for a ring that spreads far from the origin.
        return FxCull.visible(entity, frustum, camX, camY, camZ, 36.0, 128.0);
    }

    @Override
    public void render(QuakeWaveEntity entity, float yaw, float partial,
        PoseStack pose, MultiBufferSource buffers, int light) {
        final double r = entity.radius(partial);
        // Beyond radius 32 nothing is drawn. The fade below starts at 28, so the ring is already
        // invisible when it stops.
        if (r > 32.0) return;
        final BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
        // The row just below the entity's feet is the ground row whose blocks are lifted.
        final int y = Mth.floor(entity.getY() - 0.5);
        // Nearby angles and bands floor to the same block, so each position is drawn only once.
        final Set<Long> done = new HashSet<>();
        // Low performance mode narrows the band of lifted blocks and drops the tilt
        final boolean low = LowPerf.on();
        // The angle step keeps arc length near 0.7 blocks; r = 10 gives 0.07 rad.
        final double leap = 0.7 / Math.max(1.0, r);
        // Four sample rings at offsets −1.6, −0.9, −0.2 and 0.5 cover the band around the radius.
        for (double band = -1.6; band <= 0.6; band += 0.7) {
            final double br = r + band;
            if (br < 0.5) continue;
            // Arc step keeps blocks about adjacent at every radius
            for (double a = 0.0; a < Math.PI * 2.0; a += leap) {
                final int bx = Mth.floor(entity.getX() + Math.cos(a) * br);
                final int bz = Mth.floor(entity.getZ() + Math.sin(a) * br);
                if (!done.add(BlockPos.asLong(bx, y, bz))) continue;
                final BlockPos at = new BlockPos(bx, y, bz);
                final BlockState s = entity.level().getBlockState(at);
                if (s.isAir()) continue;
                // Distance of the block's centre from the ring's real radius
                final double d = Math.hypot(bx + 0.5 - entity.getX(), bz + 0.5 - entity.getZ()) - r;
                // The sampled ring and the block centre differ, so the cut uses the true distance.
                if (Math.abs(d) > (low ? 0.9 : 1.6)) continue;
                // Lift peaks on the ring and falls off across the band
                float lift = (float) (0.85 * Math.cos(d / 1.6 * Math.PI / 2.0));
                // Fade the whole ring out as it nears its maximum radius
                final float fade = (float) Mth.clamp((32.0 - r) / 4.0, 0.0, 1.0);
                lift *= fade;
                if (lift <= 0.02f) continue;
                pose.pushPose();
                // Positions are relative to the entity, since the pose is already at its origin.
                pose.translate(bx - entity.getX(), y - entity.getY() + lift, bz - entity.getZ());
                // The pivot is the bottom centre of the block, so the tilt rocks it on the ground.
                pose.translate(0.5f, 0.0f, 0.5f);
                // Tilt blocks by their distance from the ring
                final float tip = low ? 0.0f : (float) (d * 12.0);
                // The axis is tangent to the ring, so the tilt rocks blocks toward and away from
                // the centre.
                pose.mulPose(Axis.of(
                    new Vector3f((float) -Math.sin(a), 0.0f, (float) Math.cos(a)))
                    .rotationDegrees(tip));
                pose.translate(-0.5f, 0.0f, -0.5f);
                blocks.renderSingleBlock(s, pose, buffers,
                    LevelRenderer.getLightColor(entity.level(), at.above()),
                    OverlayTexture.NO_OVERLAY);
                pose.popPose();
            }
        }
    }

    @Override
    public ResourceLocation getTextureLocation(QuakeWaveEntity entity) {
        return WHITE;
    }
}
