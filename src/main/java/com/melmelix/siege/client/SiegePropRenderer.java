/*
 * Renders a siege prop entity according to its kind code. Kinds 3 and 5 are assembled from scaled
 * vanilla block models. Kinds 1, 4, 6 and 8 write colored quads into the ModRenderTypes.ENERGY
 * buffer, animated by tick time and the prop's size. Any other kind adds nothing of its own. Every
 * kind ends with the base entity render, and each branch pushes and pops its own pose, so that
 * call sees the pose unchanged. The geometry helpers write vertices in groups of four, one group
 * per quad.
 */
package com.melmelix.siege.client;

import com.melmelix.client.ModRenderTypes;
import com.melmelix.siege.SiegePropEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

/**
 * Props render as scaled vanilla block models or as additive energy geometry,
 * depending on their kind.
 */
public class SiegePropRenderer extends EntityRenderer<SiegePropEntity> {

    /**
     * block() uses this to draw vanilla block models.
     */
    private final BlockRenderDispatcher blocks;

    public SiegePropRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.blocks = ctx.getBlockRenderDispatcher();
        this.shadowRadius = 0f;
    }

    @Override
    public void render(SiegePropEntity e, float yaw, float pt, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Tick count plus partial tick gives smooth animation time in ticks.
        float t = e.tickCount + pt;
        float s = e.size();
        switch (e.kind()) {
            case 3 -> drone(e, t, pose, buffers, light);
            case 5 -> wreck(e, pose, buffers, light);
            case 6 -> {
                VertexConsumer b = buffers.getBuffer(ModRenderTypes.ENERGY);
                Matrix4f m = pose.last().pose();
                // op swings between 0.35 and 0.65, with a period of about 63 ticks.
                float op = 0.5f + 0.15f * Mth.sin(t * 0.10f);
                // The outer ring is 0.35 wide at radius s; the inner ring is 0.25 wide at 0.55 s.
                // Both sit 0.05 above the entity origin.
                ring(b, m, s, s - 0.35f, 0.05f, 1f, 0.78f, 0.15f, 0.45f * op);
                ring(b, m, s * 0.55f, s * 0.55f - 0.25f, 0.05f, 0.4f, 0.75f, 1f, 0.35f * op);
                // Three chevrons along the prop's facing, fainter with distance.
                pose.pushPose();
                // Rotating by the negative yaw aligns the chevrons with the prop's facing. The
                // rings are symmetric, so they need no rotation.
                pose.mulPose(Axis.YP.rotationDegrees(-e.getYRot()));
                Matrix4f mm = pose.last().pose();
                for (int i = 0; i < 3; i++) {
                    // For s = 3, the chevrons sit at z = -0.9, -2.1 and -3.3, at 100%, 75% and 50%
                    // of 0.5 * op.
                    float z = -s * 0.3f - i * 1.2f;
                    float a = 0.5f * op * (1f - i * 0.25f);
                    chevron(b, mm, z, 1f, 0.78f, 0.15f, a);
                }
                pose.popPose();
            }
            case 8 -> {
                // Flickering horizontal bands on a vertical plane.
                pose.pushPose();
                pose.mulPose(Axis.YP.rotationDegrees(-e.getYRot()));
                VertexConsumer b = buffers.getBuffer(ModRenderTypes.ENERGY);
                Matrix4f m = pose.last().pose();
                float wrap = 0.6f + 0.2f * Mth.sin(t * 0.2f);
                for (int i = 0; i < 5; i++) {
                    // The bands start at 0.15, 0.65, 1.15, 1.65 and 2.15, each 0.08 tall and 2s
                    // wide. The phase offset i keeps them flickering out of step.
                    float y0 = 0.15f + i * 0.5f;
                    float y1 = y0 + 0.08f;
                    float a = (0.35f + 0.25f * Mth.sin(t * 0.15f + i)) * wrap;
                    quad(b, m, -s, y0, 0f, s, y0, 0f, s, y1, 0f, -s, y1, 0f, 0.72f, 0.42f, 1f, a);
                }
                // Faint backing plane behind the bands.
                quad(b, m, -s, 0f, 0f, s, 0f, 0f, s, 2.6f, 0f, -s, 2.6f, 0f, 0.45f, 0.22f, 0.85f, 0.10f * wrap);
                pose.popPose();
            }
            case 4 -> {
                VertexConsumer b = buffers.getBuffer(ModRenderTypes.ENERGY);
                float op = 0.7f + 0.3f * Mth.sin(t * 0.05f);
                // The wider, dimmer column is drawn before the narrower, brighter one; both have
                // height s.
                column(b, pose.last().pose(), 0.55f, s, 0.85f, 0.7f, 1f, 0.22f * op);
                column(b, pose.last().pose(), 0.25f, s, 1f, 0.95f, 1f, 0.3f * op);
            }
            case 1 -> {
                VertexConsumer b = buffers.getBuffer(ModRenderTypes.ENERGY);
                float op = 0.55f + 0.25f * Mth.sin(t * 0.07f);
                // The discs sit at 0.97 and 0.98, so the small bright core does not share a plane
                // with the wide glow.
                disc(b, pose.last().pose(), 0f, 0.97f, 0f, s * 0.9f, 1f, 0.42f, 0.08f, 0.35f * op);
                disc(b, pose.last().pose(), 0f, 0.98f, 0f, s * 0.35f, 1f, 0.75f, 0.3f, 0.55f * op);
            }
            default -> { }
        }
        super.render(e, yaw, pt, pose, buffers, light);
    }

    // ---------------- vanilla-model props ----------------

    private void drone(SiegePropEntity e, float t, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        // The drone bobs by ±0.12 blocks. variant shifts the bob phase and starting spin angle, so
        // drones with different variants move out of step.
        pose.translate(0, Mth.sin(t * 0.09f + e.variant()) * 0.12, 0);
        pose.mulPose(Axis.YP.rotationDegrees(t * 1.5f + e.variant() * 90));
        // Body, top cap and four diagonal arms, built from scaled concrete blocks.
        block(pose, buffers, light, Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(), -0.25f, -0.15f, -0.25f, 0.50f, 0.30f, 0.50f);
        block(pose, buffers, light, Blocks.PURPLE_CONCRETE.defaultBlockState(), -0.12f, 0.15f, -0.12f, 0.24f, 0.08f, 0.24f);
        // The arms start at the body edge (z 0.25), are 0.3 long, and are rotated 45 + 90i degrees
        // onto the diagonals.
        for (int i = 0; i < 4; i++) {
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(45 + i * 90));
            block(pose, buffers, light, Blocks.GRAY_CONCRETE.defaultBlockState(), -0.04f, -0.02f, 0.25f, 0.08f, 0.05f, 0.3f);
            pose.popPose();
        }
        // Additive beam widening downward from under the body.
        VertexConsumer b = buffers.getBuffer(ModRenderTypes.ENERGY);
        Matrix4f m = pose.last().pose();
        // The beam is a trapezoid in the spinning frame: 0.1 wide at y -0.15, widening to 1.2 wide
        // at y -1.4.
        quad(b, m, -0.05f, -0.15f, 0, 0.05f, -0.15f, 0, 0.60f, -1.4f, 0, -0.60f, -1.4f, 0, 0.4f, 0.9f, 1f, 0.18f);
        // sin(1.7t) exceeds 0.2 for about 44% of each cycle of roughly 3.7 ticks.
        if (Mth.sin(t * 1.7f) > 0.2f) {
            disc(b, m, 0f, -0.17f, 0f, 0.12f, 0.8f, 0.95f, 1f, 0.9f); // blinking light
        }
        pose.popPose();
    }

    private void wreck(SiegePropEntity e, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        // After rotation and a uniform scale by size, every offset below is in units of one block
        // at size 1.
        pose.mulPose(Axis.YP.rotationDegrees(-e.getYRot()));
        float s = e.size();
        pose.scale(s, s, s);
        if (e.variant() == 0) {
            pose.pushPose();
            pose.translate(-0.5, 0, -0.4);
            pose.mulPose(Axis.ZP.rotationDegrees(78f));
            block(pose, buffers, light, Blocks.SMOOTH_QUARTZ_SLAB.defaultBlockState(), 0, -1f, 0, 1f, 1f, 2f);
            block(pose, buffers, light, Blocks.IRON_BARS.defaultBlockState(), 0.1f, -1f, 0.2f, 0.8f, 0.8f, 1.6f);
            pose.popPose();
            pose.pushPose();
            pose.translate(0.4, 0, 0.6);
            pose.mulPose(Axis.XP.rotationDegrees(-8f));
            block(pose, buffers, light, Blocks.BLACK_CONCRETE.defaultBlockState(), 0, 0, 0, 0.9f, 0.08f, 0.6f);
            pose.popPose();
            for (int i = 0; i < 4; i++) {
                pose.pushPose();
                // Four carpet pieces sit at x = -1.2, -0.5, 0.2 and 0.9. Their z alternates
                // between 1.0 and -0.4, and each is turned a further 37 degrees.
                pose.translate(-1.2 + i * 0.7, 0, 1.0 - (i % 2) * 1.4);
                pose.mulPose(Axis.YP.rotationDegrees(i * 37));
                block(pose, buffers, light, Blocks.WHITE_CARPET.defaultBlockState(), 0, 0, 0, 0.35f, 1f, 0.45f);
                pose.popPose();
            }
        } else {
            pose.pushPose();
            pose.mulPose(Axis.XP.rotationDegrees(84f));
            block(pose, buffers, light, Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(), -0.4f, 0, -0.9f, 0.8f, 0.3f, 1.8f);
            pose.popPose();
            pose.pushPose();
            pose.translate(0.8, 0, 0.2);
            pose.mulPose(Axis.ZP.rotationDegrees(-90f));
            block(pose, buffers, light, Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState(), -0.4f, 0, -0.4f, 0.8f, 1.4f, 0.8f);
            pose.popPose();
        }
        pose.popPose();
    }

    private void block(PoseStack pose, MultiBufferSource buffers, int light, BlockState state,
                       float x, float y, float z, float sx, float sy, float sz) {
        pose.pushPose();
        // Translating before scaling makes (x, y, z) the model's minimum corner and sx, sy, sz its
        // size, because a block model spans 0 to 1. Push and pop leave the caller's pose
        // untouched.
        pose.translate(x, y, z);
        pose.scale(sx, sy, sz);
        blocks.renderSingleBlock(state, pose, buffers, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    // ---------------- geometry helpers ----------------

    private static void quad(VertexConsumer b, Matrix4f m,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float r, float g, float bl, float a) {
        b.addVertex(m, ax, ay, az).setColor(r, g, bl, a);
        b.addVertex(m, bx, by, bz).setColor(r, g, bl, a);
        b.addVertex(m, cx, cy, cz).setColor(r, g, bl, a);
        b.addVertex(m, dx, dy, dz).setColor(r, g, bl, a);
    }

    private static void disc(VertexConsumer b, Matrix4f m, float x, float y, float z,
                             float rad, float r, float g, float bl, float a) {
        int seg = 16;
        for (int i = 0; i < seg; i++) {
            float a0 = Mth.TWO_PI * i / seg;
            float a1 = Mth.TWO_PI * (i + 1) / seg;
            // Each of the 16 wedges repeats the center as its first and fourth vertex, so the quad
            // collapses to a triangle. The center carries alpha a and the rim alpha 0, so the disc
            // fades outward.
            b.addVertex(m, x, y, z).setColor(r, g, bl, a);
            b.addVertex(m, x + Mth.cos(a0) * rad, y, z + Mth.sin(a0) * rad).setColor(r, g, bl, 0f);
            b.addVertex(m, x + Mth.cos(a1) * rad, y, z + Mth.sin(a1) * rad).setColor(r, g, bl, 0f);
            b.addVertex(m, x, y, z).setColor(r, g, bl, a);
        }
    }

    private static void ring(VertexConsumer b, Matrix4f m, float rOut, float rIn, float y,
                             float r, float g, float bl, float a) {
        int seg = 40;
        for (int i = 0; i < seg; i++) {
            float a0 = Mth.TWO_PI * i / seg;
            float a1 = Mth.TWO_PI * (i + 1) / seg;
            // Each of the 40 segments is a quad between radius rIn and rOut at angles a0 and a1,
            // with uniform alpha.
            b.addVertex(m, Mth.cos(a0) * rIn, y, Mth.sin(a0) * rIn).setColor(r, g, bl, a);
            b.addVertex(m, Mth.cos(a0) * rOut, y, Mth.sin(a0) * rOut).setColor(r, g, bl, a);
            b.addVertex(m, Mth.cos(a1) * rOut, y, Mth.sin(a1) * rOut).setColor(r, g, bl, a);
            b.addVertex(m, Mth.cos(a1) * rIn, y, Mth.sin(a1) * rIn).setColor(r, g, bl, a);
        }
    }

    private static void chevron(VertexConsumer b, Matrix4f m, float z,
                                float r, float g, float bl, float a) {
        // Two quads at height 0.06 form a V. The apex is at x = 0, z + 1.0, and the arm ends are
        // at x = ±1.2, z.
        quad(b, m, -1.2f, 0.06f, z, -1.0f, 0.06f, z - 0.25f, 0f, 0.06f, z + 0.75f, 0f, 0.06f, z + 1.0f, r, g, bl, a);
        quad(b, m, 0f, 0.06f, z + 1.0f, 0f, 0.06f, z + 0.75f, 1.0f, 0.06f, z - 0.25f, 1.2f, 0.06f, z, r, g, bl, a);
    }

    private static void column(VertexConsumer b, Matrix4f m, float rad, float h,
                               float r, float g, float bl, float a) {
        // Four crossed planes: fakes a translucent cylinder from any angle.
        for (int i = 0; i < 4; i++) {
            // The planes are at 0, 45, 90 and 135 degrees. Each spans a full diameter, so four
            // planes cover every direction. Alpha is a at the base and 0 at height h.
            float yaw = i * Mth.PI / 4f;
            float dx = Mth.cos(yaw) * rad, dz = Mth.sin(yaw) * rad;
            b.addVertex(m, -dx, 0f, -dz).setColor(r, g, bl, a);
            b.addVertex(m, dx, 0f, dz).setColor(r, g, bl, a);
            b.addVertex(m, dx, h, dz).setColor(r, g, bl, 0f);
            b.addVertex(m, -dx, h, -dz).setColor(r, g, bl, 0f);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(SiegePropEntity e) {
        // The block models drawn by block() sample the block atlas.
        return InventoryMenu.BLOCK_ATLAS;
    }
}
