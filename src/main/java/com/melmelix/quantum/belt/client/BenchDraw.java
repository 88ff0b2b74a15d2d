/*
 * Draws the client-side belt bench job stored in BeltBench.CLIENT under the workbench's packed
 * block position, in that block's render space. The origin moves to the centre of the top face and
 * is turned by the block's FACING, so every offset is relative to the bench's front. Phase 0 shows
 * gathered materials in a ring, phase 1 shows the product spinning and growing, and any other
 * phase shows the finished output. flat lays one item face-up at a given spot.
 */
package com.melmelix.quantum.belt.client;

import com.melmelix.ironman.workshop.MakeshiftWorkbenchBlock;
import com.melmelix.ironman.workshop.MakeshiftWorkbenchBlockEntity;
import com.melmelix.quantum.belt.BeltBench;
import com.melmelix.quantum.belt.BeltRegistry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Draws a belt bench job on top of the makeshift workbench: the gathered
 * materials, the piece being fabricated, or the finished result.
 */
public final class BenchDraw {

    private BenchDraw() {
    }

    public static void render(MakeshiftWorkbenchBlockEntity be, float partial,
                              PoseStack pose, MultiBufferSource buffers, int light) {
        // The level supplies game time, so nothing is drawn without one.
        if (be.getLevel() == null) {
            return;
        }
        BeltBench.Job job = BeltBench.CLIENT.get(be.getBlockPos().asLong());
        if (job == null) {
            return;
        }
        Direction facing = be.getBlockState().getValue(MakeshiftWorkbenchBlock.FACING);
        // Continuous time in ticks, including the partial tick, which drives the bob and the spin.
        float t = be.getLevel().getGameTime() + partial;
        pose.pushPose();
        pose.translate(0.5, 1.0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));

        boolean disc = job.kind == BeltBench.Kind.DISC;
        if (job.blueprint) {
            // The blueprint lies flat in the middle of the bench.
            flat(pose, buffers, light, new ItemStack(job.kind.blueprint()),
                    0.0f, 0.0f, 0.62f, 0.002f, 0.0f);
        }

        if (job.phase == 0) {
            // Gathering: up to three of each needed material, laid out in a ring.
            Item[] need = job.kind.need();
            int k = 0;
            for (int i = 0; i < need.length; i++) {
                // At most three copies of each material are shown. k numbers every shown item
                // across all materials, so the ring keeps going from one material to the next.
                for (int n = 0; n < Math.min(job.have[i], 3); n++) {
                    // Items step 0.55 radians around an ellipse squashed to 0.85 in z, and the
                    // radius alternates 0.33 and 0.37. For example, k=1 lands near x 0.315, z
                    // 0.164. Each copy n is raised 0.004 so stacked copies don't share a plane.
                    float a = k * 0.55f;
                    float r = 0.33f + 0.04f * (k % 2);
                    flat(pose, buffers, light, new ItemStack(need[i]),
                            Mth.cos(a) * r, Mth.sin(a) * r * 0.85f,
                            0.22f, 0.010f + 0.004f * n, k * 37.0f);
                    k++;
                }
            }
        } else if (job.phase == 1) {
            // Fabrication: the product bobs, spins and grows to full size over 50 ticks.
            float progress = Mth.clamp((be.getLevel().getGameTime() - job.started + partial) / 50.0f,
                    0.0f, 1.0f);
            ItemStack piece = new ItemStack(job.kind.product());
            pose.pushPose();
            // Bobs between heights 0.09 and 0.15 while turning 6 degrees per tick.
            pose.translate(0.0f, 0.12f + 0.03f * Mth.sin(t * 0.3f), 0.0f);
            pose.mulPose(Axis.YP.rotationDegrees(t * 6.0f));
            float scale = 0.15f + 0.35f * progress;
            pose.scale(scale, scale, scale);
            Minecraft.getInstance().getItemRenderer().renderStatic(
                    piece, ItemDisplayContext.FIXED, light,
                    OverlayTexture.NO_OVERLAY, pose, buffers, be.getLevel(), 0);
            pose.popPose();
        } else if (disc) {
            // Finished discs in rows of eight: shrink first, then grow, then empty.
            int total = Math.min(job.empty + job.red + job.blue, 16);
            for (int i = 0; i < total; i++) {
                Item unit = i < job.red ? BeltRegistry.SHRINK_DISC.get()
                        : i < job.red + job.blue ? BeltRegistry.GROW_DISC.get()
                        : BeltRegistry.SUBATOMIC_DISC.get();
                // Columns run from x -0.33 in steps of 0.095, and the two rows sit at z -0.08 and
                // 0.09.
                int col = i % 8;
                int row = i / 8;
                flat(pose, buffers, light, new ItemStack(unit),
                        -0.33f + col * 0.095f, -0.08f + row * 0.17f, 0.20f, 0.012f, 0.0f);
            }
        } else {
            flat(pose, buffers, light, new ItemStack(job.kind.product()),
                    0.0f, 0.0f, 0.50f, 0.012f, 0.0f);
        }
        pose.popPose();
    }

    /**
     * The argument order is x, z, size, y, turn, so callers pass size before height. The item is
     * yawed by turn degrees, tipped 90 degrees about X to lie flat, and then scaled.
     */
    private static void flat(PoseStack pose, MultiBufferSource buffers, int light,
                             ItemStack stack, float x, float z, float size, float y, float turn) {
        pose.pushPose();
        pose.translate(x, y, z);
        pose.mulPose(Axis.YP.rotationDegrees(turn));
        pose.mulPose(Axis.XP.rotationDegrees(90.0f));
        pose.scale(size, size, size);
        Minecraft.getInstance().getItemRenderer().renderStatic(
                stack, ItemDisplayContext.FIXED, light,
                OverlayTexture.NO_OVERLAY, pose, buffers, null, 0);
        pose.popPose();
    }
}
