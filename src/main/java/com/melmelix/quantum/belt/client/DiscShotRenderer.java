/*
 * Draws a fired disc entity. The pose is turned so its local +Z axis points along the entity's
 * velocity. An energy trail is drawn behind the disc through LateGlow, and then the entity's item
 * is drawn spinning about that axis, with no shadow. trail and quad build the trail as SEGMENTS
 * sections, each made of two crossed, double-sided quads that narrow and fade toward the tail. The
 * trail's colour depends on e.grow().
 */
package com.melmelix.quantum.belt.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.ShaderCompat;
import com.melmelix.quantum.belt.DiscShotEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renders a fired disc: the disc item spinning along its flight path, with a
 * trail in its colour behind it.
 */
public class DiscShotRenderer extends EntityRenderer<DiscShotEntity> {

    /**
     * Each section emits two blades of 8 vertices, so six sections make 96 trail vertices per
     * disc.
     */
    private static final int SEGMENTS = 6;

    public DiscShotRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0f;
    }

    @Override
    public void render(DiscShotEntity e, float entityYaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        Vec3 v = e.getDeltaMovement();
        double speed = v.length();
        // Rotating +Z by atan2(x, z) about Y, and then by minus the elevation angle about X,
        // points +Z along the velocity. With zero velocity both angles are 0.
        float yaw = (float) Math.toDegrees(Math.atan2(v.x, v.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(v.y, Math.sqrt(v.x * v.x + v.z * v.z)));
        float t = e.tickCount + partial;

        pose.pushPose();
        // The pivot is raised to the middle of the bounding box.
        pose.translate(0.0f, e.getBbHeight() * 0.5f, 0.0f);
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        pose.mulPose(Axis.XP.rotationDegrees(pitch));

        if (speed > 0.001 && !ShaderCompat.shadowPass()) {
            // The trail fades from head to tail and is skipped in shader shadow passes.
            float len = (float) Math.min(1.4, speed * 0.6);
            boolean grow = e.grow();
            LateGlow.energy(pose, buffers, RenderType.lightning(), (matrix, vc) -> trail(matrix, vc, len, grow));
        }

        // The disc itself, spinning about its flight axis.
        pose.mulPose(Axis.XP.rotationDegrees(90.0f));
        // ZP.rotation takes radians, so the disc spins 1.1 radians per tick.
        pose.mulPose(Axis.ZP.rotation(t * 1.1f));
        pose.scale(0.6f, 0.6f, 0.6f);
        Minecraft.getInstance().getItemRenderer().renderStatic(
                e.getItem(), ItemDisplayContext.FIXED, light,
                OverlayTexture.NO_OVERLAY, pose, buffers, e.level(), e.getId());
        pose.popPose();

        super.render(e, entityYaw, partial, pose, buffers, light);
    }

    private static void trail(Matrix4f matrix, VertexConsumer vc,
                              float len, boolean grow) {
        // When grow is true the trail is blue (0x60, 0xB0, 0xFF). Otherwise it is red-orange
        // (0xFF, 0x60, 0x48).
        int r = grow ? 0x60 : 0xFF;
        int gr = grow ? 0xB0 : 0x60;
        int b = grow ? 0xFF : 0x48;
        for (int i = 0; i < SEGMENTS; i++) {
            float a0 = i / (float) SEGMENTS;
            float a1 = (i + 1) / (float) SEGMENTS;
            float z0 = -len * a0;
            float z1 = -len * a1;
            // Half-width shrinks linearly from 0.14 at the head to 0 at the tail. Alpha falls off
            // with the square: 225 at the head, 56 halfway, and 0 at the tail.
            float w0 = 0.14f * (1.0f - a0);
            float w1 = 0.14f * (1.0f - a1);
            int al0 = Mth.floor(225 * (1.0f - a0) * (1.0f - a0));
            int al1 = Mth.floor(225 * (1.0f - a1) * (1.0f - a1));
            // Visible from any side: two crossed blades.
            for (int axis = 0; axis < 2; axis++) {
                quad(matrix, vc, axis, z0, z1, w0, w1, r, gr, b, al0, al1);
            }
        }
    }

    private static void quad(Matrix4f matrix, VertexConsumer vc,
                             int axis, float z0, float z1, float w0, float w1,
                             int r, int g, int b, int a0, int a1) {
        // Axis 0 spreads the blade along x and axis 1 along y. Both lie along z, so the pair forms
        // a cross when seen from behind.
        float x0 = axis == 0 ? w0 : 0.0f;
        float y0 = axis == 0 ? 0.0f : w0;
        float x1 = axis == 0 ? w1 : 0.0f;
        float y1 = axis == 0 ? 0.0f : w1;
        vc.addVertex(matrix, -x0, -y0, z0).setColor(r, g, b, a0);
        vc.addVertex(matrix, x0, y0, z0).setColor(r, g, b, a0);
        vc.addVertex(matrix, x1, y1, z1).setColor(r, g, b, a1);
        vc.addVertex(matrix, -x1, -y1, z1).setColor(r, g, b, a1);
        // The other side of each blade.
        vc.addVertex(matrix, -x1, -y1, z1).setColor(r, g, b, a1);
        vc.addVertex(matrix, x1, y1, z1).setColor(r, g, b, a1);
        vc.addVertex(matrix, x0, y0, z0).setColor(r, g, b, a0);
        vc.addVertex(matrix, -x0, -y0, z0).setColor(r, g, b, a0);
    }

    @Override
    public ResourceLocation getTextureLocation(DiscShotEntity e) {
        // The disc and the trail choose their own render types inside render, so this only
        // supplies the block atlas that the abstract method requires.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
