/*
 * Renders a formation entity as a group of block models, with positions and states taken from a
 * per-seed list that is cached in a static map shared by all instances. Each frame it picks one of
 * three transforms (low-performance, big or small) and applies it once to the whole group. It then
 * draws each block at its integer offset at full brightness, ignoring the light value passed in.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.sanctum.MirrorFormationEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Draws a formation of blocks whose layout is derived from the entity's
 * seed, spinning and tumbling at full brightness.
 */
public class MirrorFormationRenderer extends EntityRenderer<MirrorFormationEntity> {

    private static final ResourceLocation WHITE =
            MelmeLixMod.id("textures/misc/white.png");
    // block layout is deterministic from seed, compute once per seed
    private static final Map<Long, List<Object[]>> CACHE =
            new HashMap<>();

    public MirrorFormationRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    @Override
    public void render(MirrorFormationEntity e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buf, int light) {
        long seed = e.seed();
        // The clear runs before insertion once more than 64 seeds are held, so the map peaks at 65
        // entries and then starts over; a cleared seed is just recomputed.
        if (CACHE.size() > 64) CACHE.clear();
        var blocks = CACHE.computeIfAbsent(seed, MirrorFormationEntity::blocks);
        // Tick count plus partial tick gives smooth time in ticks; at 24 ticks the grow-in scale
        // reaches 1.
        float t = e.tickCount + partial;
        pose.pushPose();
        if (LowPerf.on()) {
            float s = e.big() ? Math.min(1f, t / 24f) : 1f;   // grow in, fixed rotation, no tumble
            pose.scale(s, s, s);
            // The seed's low byte gives a fixed yaw of 0 to 255 degrees, also used as the starting
            // angle by the other branches.
            pose.mulPose(Axis.YP.rotationDegrees((float) (seed & 0xFF)));
        } else if (e.big()) {
            // big formation: grows in, slow spin, slow tilt
            float s = Math.min(1f, t / 24f);
            pose.scale(s, s, s);
            pose.mulPose(Axis.YP.rotationDegrees(t * 1.5f + (seed & 255)));
            // The tilt swings within ±12 degrees, completing one cycle every 2π/0.05 ticks, about
            // 126.
            pose.mulPose(Axis.ZP.rotationDegrees(Mth.sin(t * 0.05f) * 12f));
        } else {
            pose.mulPose(Axis.YP.rotationDegrees(t * 4f + (seed & 255)));
            pose.mulPose(Axis.XP.rotationDegrees(t * 2.5f));
        }
        for (var b : blocks) {
            int[] off = (int[]) b[0];
            pose.pushPose();
            pose.translate(off[0], off[1], off[2]);
            Minecraft.getInstance().getBlockRenderer()
                    .renderSingleBlock((BlockState) b[1], pose, buf,
                            LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
        // Popping before super.render hands the base renderer the entity's own pose, free of the
        // formation's scale and rotation.
        pose.popPose();
        super.render(e, yaw, partial, pose, buf, light);
    }

    @Override
    public ResourceLocation getTextureLocation(MirrorFormationEntity e) { return WHITE; }
}
