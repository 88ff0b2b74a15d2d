/*
 * Draws a cage entity as a translucent textured box sized from the entity's width and height,
 * outlined with ribbon edges, with a smaller wireframe cube spinning at its centre. All box
 * geometry is built from the eight-corner array from corners(), which the face and edge index
 * tables address. Time t drives the scrolling, alpha waves and spin. Low-performance mode pins t
 * to 0 and drops the second field layer and the corner spokes.
 */
package com.melmelix.ability.stone.space.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.stone.space.SpaceCageEntity;
import com.melmelix.client.FxCull;
import com.melmelix.client.FxDraw;
import com.melmelix.client.LowPerf;
import com.melmelix.client.RibbonDraw;
import com.melmelix.client.StoneColours;
import com.melmelix.client.StoneTextures;
import com.melmelix.gauntlet.GemType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws the space cage: scrolling field panes over a box, glowing edges
 * and a tumbling inner wireframe cube. The cage grows in over its first
 * ticks; strain makes the field and edges flicker.
 */
public class SpaceCageRenderer extends EntityRenderer<SpaceCageEntity> {

    private static final ResourceLocation FIELD = MelmeLixMod.id("textures/misc/forcefield.png");

    public SpaceCageRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public boolean shouldRender(SpaceCageEntity e, Frustum frustum, double x, double y, double z) {
        return FxCull.visible(e, frustum, x, y, z, e.width() + e.height(), 128.0);
    }

    @Override
    public void render(SpaceCageEntity e, float yaw, float partial, PoseStack pose, MultiBufferSource buffer, int light) {
        boolean low = LowPerf.on();
        float t = low ? 0 : e.tickCount + partial;
        // grow uses the real tick count even in low-performance mode, so the cage always grows in
        // over 6 ticks. At tick 3 it is half size.
        float grow = Mth.clamp((e.tickCount + partial) / 6.0F, 0.0F, 1.0F);
        float hw = e.width() / 2.0F * grow;
        float h = e.height() * grow;
        // cy uses the full height rather than the grown one, so the box grows outward from its
        // centre and not up from the base.
        float cy = e.height() / 2.0F;
        float strain = e.strain();
        // Space-tinted field and edge colours
        float[] field = StoneColours.shift(GemType.SPACE, new float[]{0.45F, 0.75F, 1.0F});
        float[] edgeC = StoneColours.shift(GemType.SPACE, new float[]{0.5F, 0.85F, 1.0F});

        PoseStack.Pose p = pose.last();

        // The field panes: up to two layers scrolling in opposite
        // directions, the second slightly inset; each quad is drawn
        // double-sided at full brightness
        float y0 = cy - h / 2.0F;
        float y1 = cy + h / 2.0F;
        Vec3[] c = corners(hw, y0, y1);
        VertexConsumer vc = buffer.getBuffer(RenderType.entityTranslucentEmissive(
            StoneTextures.of(GemType.SPACE, FIELD)));
        // Each face lists four corner indices in order around it, matching the layout from
        // corners().
        int[][] faces = {{0, 1, 2, 3}, {4, 5, 6, 7}, {0, 1, 5, 4}, {3, 2, 6, 7}, {0, 3, 7, 4}, {1, 2, 6, 5}};
        for (int layer = 0; layer < (low ? 1 : 2); layer++) {
            float scroll = t * (layer == 0 ? 0.010F : -0.017F);
            // Flicker swings alpha by a quarter of strain and speeds up as strain rises. For
            // example, strain 0.4 gives ±0.1.
            float flicker = strain > 0 && !low ? strain * 0.25F * Mth.sin(t * (1.2F + strain)) : 0;
            float a = (low ? 0.45F : 0.32F + 0.07F * Mth.sin(t * 0.13F + layer)) + flicker;
            float inset = layer * 0.02F;
            for (int[] f : faces) {
                Vec3[] q = new Vec3[4];
                for (int k = 0; k < 4; k++) {
                    // Only x and z are scaled. For layer 1 with hw = 1 the factor is 0.98. The
                    // max(0.1, hw) keeps the factor finite while the cage is still tiny.
                    q[k] = c[f[k]].multiply(1.0 - inset / Math.max(0.1, hw), 1.0, 1.0 - inset / Math.max(0.1, hw));
                }
                // U scales with the q0-q1 edge so the pattern keeps its size
                float span = (float) q[0].distanceTo(q[1]) * 0.5F + 0.5F;
                float[][] uv = {{scroll, scroll * 0.5F}, {span + scroll, scroll * 0.5F},
                    {span + scroll, 1.0F + scroll * 0.5F}, {scroll, 1.0F + scroll * 0.5F}};
                for (int k : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
                    FxDraw.vertex(vc, p, (float) q[k].x, (float) q[k].y, (float) q[k].z,
                        uv[k][0], uv[k][1], field[0], field[1], field[2], Mth.clamp(a, 0.1F, 0.8F), 15728880);
                }
            }
        }

        // Cage edges and the inner cube
        VertexConsumer edge = buffer.getBuffer(RenderType.lightning());
        Matrix4f m = p.pose();
        // Edge brightness k pulses between 0.2 and 1.0, faster as strain rises, and is fixed at
        // 0.8 in low-performance mode.
        float k = low ? 0.8F : 0.6F + 0.4F * Mth.sin(t * (0.4F + strain));
        int[][] edges = {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {4, 5}, {5, 6}, {6, 7}, {7, 4}, {0, 4}, {1, 5}, {2, 6}, {3, 7}};
        for (int[] ed : edges) {
            RibbonDraw.ribbon(edge, m, c[ed[0]], c[ed[1]], 0.050F, edgeC[0], edgeC[1], edgeC[2], 0.60F * k);
        }
        // The inner cube's half-size is 42% of the smaller of the half width and half height, so
        // it fits inside the box at any proportions.
        float s = Math.min(hw, h / 2.0F) * 0.42F;
        Quaternionf spin = new Quaternionf().rotateY(t * 0.030F).rotateX(t * 0.021F);
        Vec3[] in = new Vec3[8];
        // Corners of a cube from -1 to 1 are scaled by s, rotated, and then raised by cy, so the
        // cube spins about the box centre.
        Vec3[] unit = corners(1.0F, -1.0F, 1.0F);
        for (int i = 0; i < 8; i++) {
            Vector3f v = new Vector3f((float) unit[i].x, (float) unit[i].y, (float) unit[i].z).mul(s).rotate(spin);
            in[i] = new Vec3(v.x, v.y + cy, v.z);
        }
        for (int[] ed : edges) {
            RibbonDraw.ribbon(edge, m, in[ed[0]], in[ed[1]], 0.035F, edgeC[0], edgeC[1], edgeC[2], 0.70F * k);
        }
        if (!low) {
            for (int i = 0; i < 8; i++) {
                // Spokes join each inner corner to the outer corner with the same index.
                RibbonDraw.ribbon(edge, m, in[i], c[i], 0.020F, edgeC[0], edgeC[1], edgeC[2], 0.30F * k);
            }
        }

        super.render(e, yaw, partial, pose, buffer, light);
    }

    /**
     * Box corners: bottom face 0..3, top face 4..7, in the same order
     * around each face; the face and edge tables above depend on it.
     */
    private static Vec3[] corners(float hw, float y0, float y1) {
        return new Vec3[]{
            new Vec3(-hw, y0, -hw), new Vec3(hw, y0, -hw), new Vec3(hw, y0, hw), new Vec3(-hw, y0, hw),
            new Vec3(-hw, y1, -hw), new Vec3(hw, y1, -hw), new Vec3(hw, y1, hw), new Vec3(-hw, y1, hw)
        };
    }

    @Override
    public ResourceLocation getTextureLocation(SpaceCageEntity e) {
        return FIELD;
    }
}
