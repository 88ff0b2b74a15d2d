package com.melmelix.flashback.hellfire.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.flashback.hellfire.StuntCopterEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/** Renders the stunt copter with a hovering bob and a search light cone. */
public class StuntCopterRenderer extends EntityRenderer<StuntCopterEntity> {

    /**
     * Model layer baked in the constructor; the same location has to be registered with the layer
     * definitions, or baking fails at startup.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(MelmeLixMod.id("stunt_copter"), "main");
    private static final ResourceLocation TEX =
            MelmeLixMod.id("textures/entity/hellfire/stunt_copter.png");
    /**
     * Applied with the X and Y signs flipped, which turns the model the right way up, so the hull
     * draws at twice its modelled size.
     */
    static final float SCALE = 2f;

    private final StuntCopterModel model;

    public StuntCopterRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.model = new StuntCopterModel(ctx.bakeLayer(LAYER));
        // No shadow, since the copter hovers far above the ground.
        this.shadowRadius = 0f;
    }

    @Override
    public boolean shouldRender(StuntCopterEntity e, Frustum f, double x, double y, double z) {
        // Rendered within 256 blocks regardless of the view frustum.
        return e.distanceToSqr(x, y, z) < 256 * 256;
    }

    @Override
    public void render(StuntCopterEntity e, float entityYaw, float pt, PoseStack pose,
            MultiBufferSource buffers, int light) {
        // Hover idle: a bob, and a slow wander in pitch and roll, paced by the rotor speed.
        float t = (e.tickCount + pt) * Math.max(0.15f, e.rotor());
        pose.pushPose();
        // Bob of at most 0.14 blocks; at a rotor factor of 1 one cycle takes about 2π/0.045 ≈ 140
        // ticks.
        pose.translate(0, Mth.sin(t * 0.045f) * 0.14, 0);
        // The yaw comes before the wander and the cone, so the light swings with the hull's
        // heading.
        pose.mulPose(Axis.YP.rotationDegrees(180f - e.getYRot()));
        pose.mulPose(Axis.ZP.rotationDegrees(Mth.sin(t * 0.031f) * 2f));
        pose.mulPose(Axis.XP.rotationDegrees(Mth.sin(t * 0.023f) * 1.5f));

        // The search light, drawn before the model with the lightning render type.
        LateGlow.energy(pose, buffers, RenderType.lightning(),
                (m, c) -> cone(m, c, t));

        // This comes after the cone is drawn, so the cone keeps block units while only the model
        // is flipped and scaled.
        pose.scale(-SCALE, -SCALE, SCALE);
        pose.translate(0, -1.5, 0);

        // Interpolating between the last tick's angle and this tick's angle keeps the blades
        // smooth between ticks.
        float spin = Mth.lerp(pt, e.rotorAngleO, e.rotorAngle);
        model.rotor.yRot = spin;
        // The tail rotor turns 1.7 times as fast as the main rotor, on its own axis.
        model.tailRotor.xRot = spin * 1.7f;

        // Light never drops below block light 10, so the hull stays visible at night.
        var vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TEX));
        // Only a low block light is raised to 10;
        // sky light stays as it was.
        int lit = LightTexture.pack(Math.max(LightTexture.block(light), 10), LightTexture.sky(light));
        model.body.render(pose, vc, lit, OverlayTexture.NO_OVERLAY);
        model.rotor.render(pose, vc, lit, OverlayTexture.NO_OVERLAY);
        model.tailRotor.render(pose, vc, lit, OverlayTexture.NO_OVERLAY);

        // Popped before the base render so that name tags and the like use the entity's
        // untransformed pose.
        pose.popPose();
        super.render(e, entityYaw, pt, pose, buffers, light);
    }

    /**
     * A fan of rays from a small ring under the cabin to a wide, slowly wandering ring
     * below, fading out toward the far end.
     */
    private static void cone(Matrix4f m, VertexConsumer vc, float t) {
        // Where the rays start.
        float ox = 0, oy = 0.625f, oz = -1.75f;
        // How far down the cone reaches.
        float len = 10.5f;
        // Centre of the far ring, drifting over time.
        float ex = ox + Mth.sin(t * 0.02f) * 1.6f;
        // The far ring's centre stays 1.2 ± 1.2 blocks further along negative Z than the origin,
        // and ±1.6 along X, so the beam only leans forward and to the sides.
        float ez = oz - 1.2f + Mth.cos(t * 0.017f) * 1.2f;
        // Radius of the far ring.
        float r1 = 2.4f;
        // Each ray is one quad, so this loop adds exactly 4 vertices per ray, 32 in all; the
        // render type has to take quads.
        int rays = 8;
        float r0 = 0.18f;
        for (int i = 0; i < rays; i++) {
            // Neighbouring rays meet at the shared angle a1, so the quads close into a ring with
            // no gaps; with 8 rays each spans π/4.
            double a0 = (Math.PI * 2 * i) / rays;
            double a1 = (Math.PI * 2 * (i + 1)) / rays;
            float x0 = (float) Math.cos(a0), z0 = (float) Math.sin(a0);
            float x1 = (float) Math.cos(a1), z1 = (float) Math.sin(a1);
            // The near edge has alpha 0.32 and the far edge has alpha 0, which fades each ray out
            // along its length.
            vc.addVertex(m, ox + x0 * r0, oy, oz + z0 * r0).setColor(1f, 0.95f, 0.8f, 0.32f);
            vc.addVertex(m, ox + x1 * r0, oy, oz + z1 * r0).setColor(1f, 0.95f, 0.8f, 0.32f);
            // The far vertices go in reverse order (x1 then x0) so the four corners run around the
            // quad rather than crossing over it.
            vc.addVertex(m, ex + x1 * r1, oy - len, ez + z1 * r1).setColor(1f, 0.95f, 0.8f, 0f);
            vc.addVertex(m, ex + x0 * r1, oy - len, ez + z0 * r1).setColor(1f, 0.95f, 0.8f, 0f);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(StuntCopterEntity e) {
        return TEX;
    }
}
