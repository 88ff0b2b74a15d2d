/*
 * Draws the turret pods on a ship's exterior. On first use it bakes a three-part model: collar,
 * yoke and guns. For each turret listed for the ship's tier, it turns the seated gunner's look
 * vector into a target yaw and pitch in the hull's frame. A static map keyed per ship and turret
 * keeps the smoothed aim between frames. The rotations are nested so the yoke yaws above the fixed
 * collar and the guns pitch on top of the yoke.
 */
package com.melmelix.space.ship.interior.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.ship.SpaceshipEntity;
import com.melmelix.space.ship.interior.ShipStations;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The external view of the ship's turret pods. A pod with no gunner returns to centre; a manned one turns
 * towards its gunner's view direction (the ship rotation is conjugated to put that direction back in the
 * hull's frame; pitch is floored at about −8°).
 */
public final class TurretPods {

    public static final float SCALE = 1.6f;

    private static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/entity/ship/turret_pod.png");
    private static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/entity/ship/turret_pod_glow.png");

    // Baked lazily on first render.
    private static ModelPart collar;
    private static ModelPart yoke;
    private static ModelPart guns;

    private TurretPods() {
    }

    /** Model layer; origin is the pod base's centre of rotation. */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("collar", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-7, 0, -7, 14, 3, 14), PartPose.ZERO);
        root.addOrReplaceChild("yoke", CubeListBuilder.create()
                .texOffs(0, 17).addBox(-5, 3, -5, 10, 6, 10)
                .texOffs(40, 17).addBox(-2, 9, -1, 4, 2, 4), PartPose.ZERO);
        root.addOrReplaceChild("guns", CubeListBuilder.create()
                .texOffs(0, 33).addBox(-6, -2, -4, 12, 4, 6)
                .texOffs(0, 43).addBox(-5, -1, -17, 2, 2, 13) // barrel (local −z = forward)
                .texOffs(0, 43).addBox(3, -1, -17, 2, 2, 13)
                .texOffs(30, 43).addBox(-5.5f, -1.5f, -19, 3, 3, 2)
                .texOffs(30, 43).addBox(2.5f, -1.5f, -19, 3, 3, 2),
                PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 64);
    }

    /**
     * Rebuilds the layer definition and bakes it, assigning all three static parts in one step.
     */
    private static void bake() {
        ModelPart root = createLayer().bakeRoot();
        collar = root.getChild("collar");
        yoke = root.getChild("yoke");
        guns = root.getChild("guns");
    }

    /** Frame-rate-independent aim smoothing per ship turret. */
    private static final Map<Long, float[]> AIM = new HashMap<>(); // [yaw, pitch, last render time]

    public static void render(SpaceshipEntity ship, PoseStack pose, MultiBufferSource buffers,
                              float partial, float pivot, int light) {
        var turrets = ShipStations.turrets(ship.tier());
        if (turrets.isEmpty()) return;
        // Checking only collar is enough because bake sets all three parts together.
        if (collar == null) bake();
        float yRot = Mth.rotLerp(partial, ship.yRotO, ship.getYRot());
        float xRot = Mth.lerp(partial, ship.xRotO, ship.getXRot());
        // For a unit quaternion the conjugate is the inverse, so this turns world-space directions
        // into hull coordinates.
        org.joml.Quaternionf toHull = new org.joml.Quaternionf(
                SpaceshipEntity.rotation(yRot, xRot, ship.bank(partial))).conjugate();
        boolean shadow = com.melmelix.client.ShaderCompat.shadowPass();
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        float time = ship.tickCount + partial;
        for (ShipStations.Turret t : turrets) {
            net.minecraft.world.entity.player.Player gunner = ShipStations.gunner(ship, t.index());
            float wantYaw = 0, wantPitch = 0; // centred / level while unmanned
            if (gunner != null) {
                net.minecraft.world.phys.Vec3 look = gunner.getViewVector(partial);
                org.joml.Vector3f d = toHull.transform(
                        new org.joml.Vector3f((float) look.x, (float) look.y, (float) look.z));
                // Negating x and y matches the 180° turn about Z that ventral pods get before
                // drawing, so the yaw and pitch below stay in the pod's own frame.
                if (t.ventral()) { d.x = -d.x; d.y = -d.y; } // inverted-down pod frame
                // Yaw is zero when d points along −z, the barrels' forward direction; for example
                // d = (−1, 0, 0) gives atan2(1, 0) = π/2.
                wantYaw = (float) Mth.atan2(-d.x, -d.z);
                // The lower bound of −0.139 gives asin ≈ −0.139 rad, about −8°, and the clamp also
                // keeps the asin argument within its domain.
                wantPitch = (float) Math.asin(Mth.clamp(d.y, -0.139f, 1f));
            }
            // A new entry starts centred and level, with its last time set to now, so its first dt
            // is zero.
            float[] aim = AIM.computeIfAbsent((long) ship.getId() << 1 | t.index(),
                    k -> new float[] { 0, 0, time });
            // dt is in ticks and clamped to 0..2, so a long gap or time running backwards cannot
            // overshoot or reverse the easing.
            float dt = Mth.clamp(time - aim[2], 0f, 2f);
            // The local first-person gunner snaps straight to the target (k = 1). Everyone else
            // eases at 1 − 0.55^dt: one tick gives 0.45 and two ticks give 0.6975, the same as two
            // single-tick steps.
            float k = gunner == mc.player && mc.options.getCameraType().isFirstPerson()
                    ? 1f : 1f - (float) Math.pow(0.55, dt);
            // The difference is wrapped through degrees into ±180°, so the pod takes the short way
            // round; going from 170° to −170° moves +20°, not −340°.
            aim[0] += Mth.wrapDegrees((wantYaw - aim[0]) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD * k;
            aim[1] += (wantPitch - aim[1]) * k;
            aim[2] = time;

            pose.pushPose();
            // Forward maps to −z to match the model's barrels.
            pose.translate((float) t.right(), (float) t.up() - pivot, (float) -t.forward());
            if (t.ventral()) pose.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(180)); // up → down
            pose.scale(0.1f, 0.1f, 0.1f);
            pose.translate(0, -0.5f, 0); // pivot at the base's mount point
            // Shadow passes draw only the textured pass and skip the glow overlay.
            for (int pass = 0; pass < (shadow ? 1 : 2); pass++) {
                VertexConsumer vc = buffers.getBuffer(pass == 0
                        ? RenderType.entityCutoutNoCull(TEXTURE)
                        : RenderType.entityTranslucentEmissive(GLOW));
                // 0xF000F0 is full block and sky light, so the glow layer draws at full brightness
                // whatever the surroundings.
                int l = pass == 0 ? light : 0xF000F0;
                // The inner push keeps the yaw, lift and pitch of one pass from building up into
                // the next.
                pose.pushPose();
                collar.render(pose, vc, l, OverlayTexture.NO_OVERLAY);
                pose.mulPose(com.mojang.math.Axis.YP.rotation(aim[0]));
                yoke.render(pose, vc, l, OverlayTexture.NO_OVERLAY);
                // Puts the gun pivot 6 model units up, in the middle of the yoke box that spans
                // heights 3 to 9.
                pose.translate(0, 6 / 16f, 0);
                pose.mulPose(com.mojang.math.Axis.XP.rotation(aim[1]));
                guns.render(pose, vc, l, OverlayTexture.NO_OVERLAY);
                pose.popPose();
            }
            pose.popPose();
        }
        // Clearing drops every pod's smoothing state, so remaining pods restart centred and ease
        // back to their targets.
        if (AIM.size() > 256) AIM.clear(); // bounded against discarded entities
    }
}
