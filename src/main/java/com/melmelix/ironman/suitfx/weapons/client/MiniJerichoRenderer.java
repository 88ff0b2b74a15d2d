/*
 * Draws a small missile entity and its lit motor. The model is baked once from four boxes, turned
 * to the entity's interpolated yaw and pitch, spun about its flight axis, and placed at the launch
 * mount offset instead of the bare entity position. When the motor is lit, render captures the
 * frame's head position, direction, trail copy, brightness and time, and passes them to
 * LateGlow.defer. The deferred late method then draws a smoke ribbon and a flickering flame plume.
 * For its first four ticks, while within 0.8 blocks of the camera, only the base render runs.
 */
package com.melmelix.ironman.suitfx.weapons.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.ironman.suitfx.weapons.MiniJerichoEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The Mark I mini missile: a small cross-finned model that spins as it flies. After
 * its first ticks the motor lights, drawing a smoke trail and a flickering plume in
 * the late glow pass.
 */
public class MiniJerichoRenderer extends EntityRenderer<MiniJerichoEntity> {
    private static final ResourceLocation TEX = MelmeLixMod.id("textures/entity/mark1_missile.png");
    private final ModelPart missile;

    public MiniJerichoRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // The child name must match the one added in createLayer, or getChild has no part to
        // return.
        this.missile = createLayer().bakeRoot().getChild("missile");
    }

    private static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("missile", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-0.75f, -0.75f, -3.0f, 1.5f, 1.5f, 6.0f)   // airframe
                .texOffs(26, 0).addBox(-0.4f, -0.4f, -4.5f, 0.8f, 0.8f, 1.5f)    // nose
                .texOffs(0, 10).addBox(-1.6f, -0.4f, 1.5f, 3.2f, 0.8f, 1.5f)     // fins +
                .texOffs(20, 0).addBox(-0.4f, -1.6f, 1.5f, 0.8f, 3.2f, 1.5f),    // cruciform
                PartPose.ZERO);
        // Every texOffs in the layer must fall inside this 32 by 32 texture.
        return LayerDefinition.create(mesh, 32, 32);
    }

    /** Draws the missile at its launch mount offset rather than the entity position. */
    @Override
    public Vec3 getRenderOffset(MiniJerichoEntity e, float partial) {
        return WeaponMounts.launchOffset(e, partial, 1);
    }

    @Override
    public void render(MiniJerichoEntity e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        // In its first ticks, while the missile is still right at the camera, the
        // model is not drawn; the base render still runs.
        if (e.tickCount < 4 && e.getPosition(partial)
                .add(WeaponMounts.launchOffset(e, partial, 1))
                .distanceToSqr(Minecraft.getInstance().gameRenderer.getMainCamera().getPosition())
                < 0.8 * 0.8) {
            super.render(e, yaw, partial, pose, buffer, light);
            return;
        }
        pose.pushPose();
        // The model's nose box lies toward negative Z, so the yaw is taken from 180 degrees to
        // turn it toward the flight direction.
        pose.mulPose(Axis.YP.rotationDegrees(180f - Mth.rotLerp(partial, e.yRotO, e.getYRot())));
        pose.mulPose(Axis.XP.rotationDegrees(-Mth.lerp(partial, e.xRotO, e.getXRot())));
        // Spin about the flight axis.
        pose.mulPose(Axis.ZP.rotationDegrees((e.tickCount + partial) * 22f));
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(TEX));
        missile.render(pose, vc, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
        // The motor lights after the fourth tick and is drawn in the late glow pass.
        if (e.tickCount + partial >= 4 && LateGlow.deferring()) {
            Vec3 headW = e.getPosition(partial).add(WeaponMounts.launchOffset(e, partial, 1));
            Vec3 dir = Vec3.directionFromRotation(Mth.lerp(partial, e.xRotO, e.getXRot()),
                    Mth.rotLerp(partial, e.yRotO, e.getYRot()));
            // The callback runs later, so it gets its own list instead of the entity's live trail.
            java.util.List<Vec3> trail = new java.util.ArrayList<>(e.trail);
            // Brightness ramps from 0 to 1 over the two ticks after tick 4; at tick 5 with partial
            // 0 it is 0.5.
            float lit = Mth.clamp((e.tickCount + partial - 4f) / 2f, 0f, 1f);
            float time = e.tickCount + partial;
            LateGlow.defer((ps, bs) ->
                    late(ps.last().pose(), bs, headW, dir, trail, lit, time, light));
        }
        super.render(e, yaw, partial, pose, buffer, light);
    }

    private static void late(org.joml.Matrix4f m, MultiBufferSource.BufferSource bs,
                             Vec3 headW, Vec3 dir, java.util.List<Vec3> trail,
                             float lit, float time, int light) {
        // Points are made camera-relative with the camera position at the time of the late pass.
        Vec3 cam = LateGlow.camera();
        // The motor sits a little behind the head; the smoke trail starts there.
        Vec3 motorW = headW.subtract(dir.scale(0.3));
        java.util.List<Vector3f> pts = new java.util.ArrayList<>(trail.size() + 1);
        pts.add(WeaponDraw.rel(motorW, cam));
        // Index 0 of the trail is skipped; the motor point stands first in its place.
        for (int i = 1; i < trail.size(); i++) pts.add(WeaponDraw.rel(trail.get(i), cam));
        // A smoke ribbon needs at least two points, so a trail of fewer than two entries draws no
        // smoke.
        if (pts.size() > 1) {
            WeaponDraw.smoke(bs.getBuffer(WeaponDraw.smokeType()), m, pts, 0.07f, 0.42f, 0.70f, 0.80f, light);
            // The smoke batch is flushed before the glow buffer is opened, so the two passes are
            // not mixed.
            bs.endBatch(WeaponDraw.smokeType());
        }
        WeaponDraw.begin();
        VertexConsumer vc = WeaponDraw.glow(bs);
        // The product of two sines stays in [-1, 1], so flicker ranges from 0.70 to 1.00; low
        // performance mode holds it at 1.
        float flicker = LowPerf.on() ? 1f
                : 0.85f + 0.15f * Mth.sin(time * 4.1f) * Mth.sin(time * 2.3f + 1f);
        Vector3f motor = WeaponDraw.rel(motorW, cam);
        // The plume tip lies 0.45 times flicker behind the motor, between 0.315 and 0.45 blocks.
        Vector3f plume = WeaponDraw.rel(motorW.subtract(dir.scale(0.45 * flicker)), cam);
        WeaponDraw.bloom(vc, m, motor, plume, 0.05f * lit, 0.22f * lit, 2f, 1.2f,
                WeaponDraw.FLAME_HOT, WeaponDraw.FLAME, lit, 0, 0.3F);
        WeaponDraw.spark(vc, m, motor, 0.30f * flicker * lit, WeaponDraw.FLAME_HOT, WeaponDraw.FLAME, lit);
    }

    @Override
    public ResourceLocation getTextureLocation(MiniJerichoEntity e) { return TEX; }
}
