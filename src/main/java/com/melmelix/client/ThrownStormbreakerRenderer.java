/*
 * Draws the thrown weapon by rendering its carried item through the item renderer inside a pushed
 * pose, turned to the interpolated yaw and, unless pinned, spun about Z. When it has charge or is
 * trailing, and the current pass is not a shadow pass, lightning bolts from LightningDraw are
 * drawn into the lightning buffer within that same pose, so they turn and spin with the item.
 */
package com.melmelix.client;

import com.melmelix.storm.ThrownStormbreaker;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * The thrown Stormbreaker (or Mjolnir): the held item tumbling end over end along its flight,
 * held still while pinned, and wrapped in crackling lightning as it charges in orbit or trails
 * a storm.
 */
public class ThrownStormbreakerRenderer extends EntityRenderer<ThrownStormbreaker> {

    private final ItemRenderer items;

    public ThrownStormbreakerRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.items = ctx.getItemRenderer();
        this.shadowRadius = 0.15f;
    }

    @Override
    public ResourceLocation getTextureLocation(ThrownStormbreaker e) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(ThrownStormbreaker e, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        ItemStack stack = e.getItem();
        // Fractional ticks keep the spin smooth between ticks: tickCount 9 at partial 0.5 gives
        // 9.5, a turn of -380 degrees.
        float t = e.tickCount + partialTick;
        // The pushed pose keeps the yaw and spin off the base render call at the end.
        pose.pushPose();
        // Faces along its flight, then tumbles about its own width unless pinned.
        pose.mulPose(Axis.YP.rotationDegrees(Mth.rotLerp(partialTick, e.yRotO, e.getYRot()) - 90f));
        // Both PINNED and PIN_OUT skip the spin, leaving only the yaw.
        if (e.state() != ThrownStormbreaker.PINNED && e.state() != ThrownStormbreaker.PIN_OUT) {
            pose.mulPose(Axis.ZP.rotationDegrees(-t * 40f));
        }
        // An empty stack draws no item, but the lightning below can still appear.
        if (!stack.isEmpty()) {
            items.renderStatic(stack, ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY,
                    pose, buffers, e.level(), e.getId());
        }
        float charge = e.charge();
        if ((charge > 0f || e.trailing()) && !ShaderCompat.shadowPass()) {
            // Fresh bolts every other tick, crawling over the blade's box.
            RandomSource r = RandomSource.create(e.getId() * 31L + e.tickCount / 2);
            VertexConsumer vc = buffers.getBuffer(RenderType.lightning());
            // For example, charge 0.5 gives 2 + 1 = 3 bolts, charge 1 gives 5, and a trail with
            // zero charge gives 2.
            int bolts = LowPerf.on() ? 1 : 2 + (int) (charge * 3f);
            // Trailing always uses 0.8; otherwise charge 0.5 gives 0.4 + 0.3 = 0.7.
            float alpha = e.trailing() ? 0.8f : 0.4f + 0.6f * charge;
            // Each bolt draws on the one seeded source in turn, so the bolts differ, and the same
            // seed repeats their shapes for two ticks.
            for (int i = 0; i < bolts; i++) {
                List<Vector3f> pts = LightningDraw.crawl(r, new float[]{-0.35f, -0.35f, -0.08f},
                        new float[]{0.35f, 0.35f, 0.08f}, 6, 0.09f);
                // The current pose matrix carries the spin, so the bolts ride on the blade.
                LightningDraw.bolt(pose.last().pose(), vc, pts, 0.015f, alpha);
            }
        }
        pose.popPose();
        super.render(e, yaw, partialTick, pose, buffers, light);
    }
}
