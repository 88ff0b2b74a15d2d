/*
 * Renders the attack copter each frame. Each call fetches the "copter" mesh and fills per-bone
 * angles by bone name. It poses the bone matrices, then applies hover, roll and pitch sway to the
 * pose stack. In that still-unscaled space it may queue a searchlight cone through LateGlow, then
 * scales and draws the base mesh and an emissive glow layer. The mats, angle and glow arrays are
 * reused across calls, and the shadow pass skips both the cone and the glow layer.
 */
package com.melmelix.flashback.hellfire.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.flashback.hellfire.AttackCopterEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Arrays;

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
import org.joml.Vector3f;

/**
 * Renders the attack copter: the posed mesh with spinning rotors and a swaying gun, a gentle
 * hover, blinking running lights and, when enabled, a wandering searchlight cone.
 */
public class AttackCopterRenderer extends EntityRenderer<AttackCopterEntity> {
    private static final ResourceLocation TEX = MeshFile.texture("copter");
    private static final ResourceLocation GLOW = MeshFile.texture("copter_glow");

    private Matrix4f[] mats;
    private float[] angle;
    private final float[] glow = new float[6];

    public AttackCopterRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        shadowRadius = 0f;
    }

    //Visible up to 256 blocks away; the culling box is stretched vertically to cover the searchlight.
    @Override
    public boolean shouldRender(AttackCopterEntity e, Frustum frustum,
                                double x, double y, double z) {
        // Compares squared distances, so the limit is 256² = 65536 rather than a square root per
        // call.
        return e.distanceToSqr(x, y, z) < 256d * 256d
                && frustum.isVisible(e.getBoundingBoxForCulling().inflate(0, 20, 0));
    }

    @Override
    public void render(AttackCopterEntity e, float entityYaw, float pt,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        MeshFile.Data d = MeshFile.get("copter");
        if (d == null) {
            return;
        }
        // The arrays are sized from the mesh's bone count, so they are rebuilt on the first call
        // or whenever the loaded mesh has a different number of bones.
        if (mats == null || mats.length != d.bones()) {
            mats = d.matrices();
            angle = new float[d.bones()];
        }
        float rotor = e.rotor();
        // Animation speed follows the rotor but is floored at 0.15, so a stopped rotor still
        // hovers slowly. The id term shifts each copter's phase: id 40 gives 40 % 17 = 6, so 6 ×
        // 23 = 138 ticks ahead.
        float time = (e.tickCount + pt) * Math.max(0.15f, rotor) + (e.getId() % 17 * 23f);
        float spin = Mth.lerp(pt, e.rotorAngleO, e.rotorAngle);
        //The tail rotor follows the main rotor; the gun sways slowly.
        for (int i = 0; i < angle.length; i++) {
            String name = d.names[i];
            // Bones not named rotor, tail_rotor or gun get angle 0; the gun sways within ±0.5.
            angle[i] = name.equals("rotor") ? spin : name.equals("tail_rotor") ? spin * 1.9f
                    : name.equals("gun") ? Mth.sin(time * 0.021f) * 0.5f : 0f;
        }
        d.pose(angle, null, mats);

        pose.pushPose();
        //Hover bob, roll and pitch sway.
        pose.translate(0, Mth.sin(time * 0.041f) * 0.28d, 0);
        pose.mulPose(Axis.YP.rotationDegrees(-e.getYRot()));
        pose.mulPose(Axis.ZP.rotationDegrees(Mth.sin(time * 0.029f) * 1.8f));
        pose.mulPose(Axis.XP.rotationDegrees(3f + Mth.sin(time * 0.022f) * 1.4f));
        //The searchlight hangs from the "light" socket; skipped in the shadow pass.
        boolean shadow = ShaderCompat.shadowPass();
        if (e.searchlight() && !shadow) {
            // The socket is read before pose.scale is applied, so its position is multiplied by
            // the mesh scale by hand to land in the same space.
            Vector3f at = d.socket(mats, "light");
            if (at != null) {
                at.mul(d.scale);
                // The values are copied into final locals because the lambda below captures them.
                float lx = at.x, ly = at.y, lz = at.z;
                float t = time;
                LateGlow.energy(pose, buffers, RenderType.lightning(),
                        (m, vc) -> cone(m, vc, lx, ly, lz, t));
            }
        }
        pose.scale(d.scale, d.scale, d.scale);
        // Block light is raised to at least 8 while sky light is kept: block 3 becomes 8, block 12
        // stays 12.
        int lit = LightTexture.pack(Math.max(LightTexture.block(light), 8), LightTexture.sky(light));
        boolean low = LowPerf.on();
        MeshFile.render(d, pose, mats, buffers.getBuffer(
                RenderType.entityCutoutNoCull(TEX)),
                lit, OverlayTexture.NO_OVERLAY, null, 0f, -1, -1, !low, null);
        //Blinking running lights.
        if (!shadow) {
            Arrays.fill(glow, 0f);
            // Channel 4 is full for 5 of every 24 ticks and 0.25 otherwise; the id × 7 term
            // staggers the blink between copters.
            glow[4] = ((e.tickCount + e.getId() * 7) % 24) < 5 ? 1f : 0.25f;
            // 0xF000F0 is the packed full-brightness light value, so the running lights ignore
            // world lighting.
            MeshFile.render(d, pose, mats, buffers.getBuffer(RenderType.eyes(GLOW)), 0xF000F0,
                    OverlayTexture.NO_OVERLAY, glow, 0.06f, -1, -1, !low, null);
        }
        pose.popPose();
        super.render(e, entityYaw, pt, pose, buffers, light);
    }

    //A widening cone pointing down from the light, fading out towards its far end.
    private static void cone(Matrix4f m, VertexConsumer vc, float x, float y, float z, float time) {
        final float len = 22f;
        //The far end wanders slowly around a point slightly ahead.
        float dx = Mth.sin(time * 0.018f) * 3.8f;
        // Only dx is an offset; dz is absolute, centred 3.2 ahead of the light and wandering by
        // ±3.2.
        float dz = z + 3.2f + Mth.cos(time * 0.015f) * 3.2f;
        int n = 8;
        float r0 = 0.35f, r1 = 5.1f;
        // Eight side quads, each joining the narrow ring at the light (alpha 0.30) to the wide
        // ring 22 blocks below (alpha 0).
        for (int i = 0; i < n; i++) {
            double a0 = i * Math.PI * 2 / n;
            double a1 = (i + 1) * Math.PI * 2 / n;
            float x0 = (float) Math.cos(a0), z0 = (float) Math.sin(a0);
            float x1 = (float) Math.cos(a1), z1 = (float) Math.sin(a1);
            vc.addVertex(m, x + x0 * r0, y, z + z0 * r0).setColor(1f, 0.96f, 0.84f, 0.30f);
            vc.addVertex(m, x + x1 * r0, y, z + z1 * r0).setColor(1f, 0.96f, 0.84f, 0.30f);
            vc.addVertex(m, x + dx + x1 * r1, y - len, dz + z1 * r1).setColor(1f, 0.96f, 0.84f, 0f);
            vc.addVertex(m, x + dx + x0 * r1, y - len, dz + z0 * r1).setColor(1f, 0.96f, 0.84f, 0f);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(AttackCopterEntity e) {
        return TEX;
    }
}
