package com.melmelix.siege.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.setpiece.client.HubVehicleArt;
import com.melmelix.siege.SiegeJetEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/** Siege jet renderer: a baked box model (256x256 texture) with an opening ramp and
 *  retractable landing gear, plus glowing engine plumes, a hover downblast and nav
 *  lights drawn in the glow pass. Attitude is applied as yaw, pitch, then roll, followed
 *  by HubVehicleArt.modelFrame(pose, SCALE, GROUND, CENTRE_Z). */
public class SiegeJetRenderer extends EntityRenderer<SiegeJetEntity> {

    /**
     * SCALE, GROUND and CENTRE_Z are passed to HubVehicleArt.modelFrame after the attitude
     * rotations.
     */
    static final float SCALE = 1.9f;
    static final float GROUND = 24.0f;
    static final float CENTRE_Z = -3.0f;
    private static final ResourceLocation TEX =
            MelmeLixMod.id("textures/entity/siege/siege_jet.png");
    private final ModelPart body, finL, finR, ramp, noseGear, mainGear;

    public SiegeJetRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // The part names here must match the names given in layer(); getChild fails on an unknown
        // name.
        var root = layer().bakeRoot();
        body = root.getChild("body");
        finL = root.getChild("fin_l");
        finR = root.getChild("fin_r");
        ramp = root.getChild("ramp");
        noseGear = root.getChild("nose_gear");
        mainGear = root.getChild("main_gear");
        // This is a fixed 2.5 radius that does not follow the model scale.
        shadowRadius = 2.5f;
    }

    static LayerDefinition layer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();

        r.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-12.0f, 4.0f, -28.0f, 24.0f, 12.0f, 64.0f)              // c0 mesa centre-sections
                .texOffs(0, 76).addBox(-10.0f, 3.0f, -27.0f, 20.0f, 1.0f, 62.0f)              // c1 mesa top
                .texOffs(112, 0).addBox(-9.0f, 16.0f, -26.0f, 18.0f, 1.0f, 47.0f)             // c2 mesa underbelly
                .texOffs(0, 0).addBox(-10.0f, 6.0f, -40.0f, 20.0f, 10.0f, 12.0f)              // c3 cockpit neck
                .texOffs(195, 12).addBox(-8.0f, 7.0f, -45.0f, 16.0f, 8.0f, 5.0f)              // c4 nose cone
                .texOffs(228, 59).addBox(-5.0f, 9.0f, -49.0f, 10.0f, 5.0f, 4.0f)              // c5 nose tip
                .texOffs(237, 16).addBox(-3.0f, 10.0f, -51.0f, 6.0f, 3.0f, 2.0f)              // c6 nose needle
                .texOffs(235, 21).addBox(-3.0f, 15.0f, -44.0f, 6.0f, 2.0f, 4.0f)              // c7 nose belly strake
                .texOffs(112, 30).addBox(-8.0f, 3.0f, -44.0f, 16.0f, 4.0f, 4.0f)              // c8 nose forward shelf
                .texOffs(0, 22).addBox(-9.0f, 1.0f, -40.0f, 18.0f, 6.0f, 14.0f)               // c9 cockpit/mesa blend
                .texOffs(112, 48).addBox(-8.0f, 2.0f, -26.0f, 16.0f, 2.0f, 6.0f)              // c10 canopy spine
                .texOffs(152, 122).addBox(-3.0f, 1.0f, -20.0f, 6.0f, 3.0f, 42.0f)             // c11 spine keel
                .texOffs(243, 0).addBox(0.0f, -3.0f, -6.0f, 1.0f, 4.0f, 3.0f)                 // c12 dorsal stub
                .texOffs(195, 0).addBox(-10.0f, 6.0f, 36.0f, 20.0f, 8.0f, 4.0f)               // c13 tail blend
                .texOffs(112, 38).addBox(-7.0f, 7.0f, 40.0f, 14.0f, 6.0f, 3.0f)               // c14 engine throat trim
                .texOffs(22, 139).addBox(12.0f, 10.0f, -27.0f, 1.0f, 2.0f, 46.0f)
                        .mirror().addBox(-13.0f, 10.0f, -27.0f, 1.0f, 2.0f, 46.0f)            // c15/c16 landing-skid rails
                .mirror(false).texOffs(136, 48).addBox(6.0f, -2.0f, -10.0f, 8.0f, 8.0f, 40.0f)
                        .mirror().addBox(-14.0f, -2.0f, -10.0f, 8.0f, 8.0f, 40.0f)             // c17/c18 dorsal keel tank
                .mirror(false).texOffs(130, 0).addBox(5.0f, -3.0f, -14.0f, 10.0f, 10.0f, 4.0f)
                        .mirror().addBox(-15.0f, -3.0f, -14.0f, 10.0f, 10.0f, 4.0f)            // c19/c20 fin roots
                // c21..c24: strake blends
                .mirror(false).texOffs(26, 42).addBox(5.0f, -3.0f, 6.0f, 10.0f, 10.0f, 2.0f)
                        .mirror().addBox(-15.0f, -3.0f, 6.0f, 10.0f, 10.0f, 2.0f)              // c21/c22
                .mirror(false).texOffs(208, 48).addBox(5.0f, -3.0f, 24.0f, 10.0f, 10.0f, 2.0f)
                        .mirror().addBox(-15.0f, -3.0f, 24.0f, 10.0f, 10.0f, 2.0f)             // c23/c24
                .mirror(false).texOffs(232, 48).addBox(6.0f, -2.0f, 30.0f, 8.0f, 8.0f, 3.0f)
                        .mirror().addBox(-14.0f, -2.0f, 30.0f, 8.0f, 8.0f, 3.0f)               // c25/c26 dorsal-tank fairing
                .mirror(false).texOffs(112, 0).addBox(7.0f, -1.0f, 33.0f, 6.0f, 6.0f, 1.0f)
                        .mirror().addBox(-13.0f, -1.0f, 33.0f, 6.0f, 6.0f, 1.0f)              // c27/c28 nozzle collar blend
                // vent walls and wings
                .mirror(false).texOffs(102, 96).addBox(12.0f, 9.0f, -12.0f, 12.0f, 3.0f, 34.0f)
                        .mirror().addBox(-24.0f, 9.0f, -12.0f, 12.0f, 3.0f, 34.0f)            // c29/c30 vent walls
                .mirror(false).texOffs(160, 96).addBox(24.0f, 9.0f, -4.0f, 14.0f, 2.0f, 24.0f)
                        .mirror().addBox(-38.0f, 9.0f, -4.0f, 14.0f, 2.0f, 24.0f)              // c31/c32 wings, mid
                .mirror(false).texOffs(195, 25).addBox(38.0f, 9.0f, 4.0f, 12.0f, 2.0f, 16.0f)
                        .mirror().addBox(-50.0f, 9.0f, 4.0f, 12.0f, 2.0f, 16.0f)               // c33/c34 wings, tip
                .mirror(false).texOffs(192, 48).addBox(50.0f, 9.0f, 6.0f, 2.0f, 9.0f, 12.0f)
                        .mirror().addBox(-52.0f, 9.0f, 6.0f, 2.0f, 9.0f, 12.0f)                // c35/c36 wing-tip caps
                // engine inlet pods + intake lips
                .mirror(false).texOffs(0, 42).addBox(28.0f, 11.0f, -6.0f, 4.0f, 4.0f, 18.0f)
                        .mirror().addBox(-32.0f, 11.0f, -6.0f, 4.0f, 4.0f, 18.0f)              // c37/c38 inlet pods
                .mirror(false).texOffs(0, 7).addBox(29.0f, 12.0f, -8.0f, 2.0f, 2.0f, 2.0f)
                        .mirror().addBox(-31.0f, 12.0f, -8.0f, 2.0f, 2.0f, 2.0f)               // c39/c40 inlet lips
                // underside slabs
                .mirror(false).texOffs(112, 56).addBox(15.0f, 12.0f, -2.0f, 7.0f, 1.0f, 6.0f)
                        .mirror().addBox(-22.0f, 12.0f, -2.0f, 7.0f, 1.0f, 6.0f)               // c41/c42 under the intake pods
                .mirror(false).texOffs(214, 68).addBox(15.0f, 12.0f, 12.0f, 7.0f, 1.0f, 6.0f)
                        .mirror().addBox(-22.0f, 12.0f, 12.0f, 7.0f, 1.0f, 6.0f)               // c43/c44 mid-wing / engine throat bridge
                // c45/c46: trailing-edge root fairings
                .mirror(false).texOffs(38, 42).addBox(11.0f, 14.0f, 22.0f, 1.0f, 4.0f, 12.0f)
                        .mirror().addBox(-12.0f, 14.0f, 22.0f, 1.0f, 4.0f, 12.0f)
                .mirror(false), PartPose.ZERO);

        // Loading ramp, hinged at its front edge so it can swing open.
        r.addOrReplaceChild("ramp", CubeListBuilder.create()
                .texOffs(0, 139).addBox(-10.0f, -1.0f, 0.0f, 20.0f, 2.0f, 14.0f),
                PartPose.offset(0.0f, 16.0f, 22.0f));
        // Nose gear pieces sit below the belly at y 16 and lower. render() moves them with gear
        // rather than through a PartPose.
        r.addOrReplaceChild("nose_gear", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-1.0f, 16.0f, -33.0f, 2.0f, 5.0f, 2.0f)
                .texOffs(238, 7).addBox(-2.0f, 20.0f, -35.0f, 4.0f, 4.0f, 5.0f), PartPose.ZERO);
        // The main gear struts and wheels are mirrored pairs at x ±9..12.
        r.addOrReplaceChild("main_gear", CubeListBuilder.create()
                .texOffs(52, 0).addBox(9.0f, 16.0f, 6.0f, 2.0f, 5.0f, 2.0f)
                .mirror().addBox(-11.0f, 16.0f, 6.0f, 2.0f, 5.0f, 2.0f)
                .mirror(false).texOffs(148, 48).addBox(8.0f, 20.0f, 3.0f, 4.0f, 4.0f, 8.0f)
                .mirror().addBox(-12.0f, 20.0f, 3.0f, 4.0f, 4.0f, 8.0f), PartPose.ZERO);

        // The two tail fins, canted outward.
        r.addOrReplaceChild("fin_l", CubeListBuilder.create()
                .texOffs(112, 0).addBox(-1.0f, -16.0f, 0.0f, 2.0f, 16.0f, 14.0f)
                        .texOffs(192, 69).addBox(-1.5f, -17.0f, 2.0f, 3.0f, 1.0f, 11.0f),
                PartPose.offsetAndRotation(10.0f, -2.0f, 16.0f, 0.0f, 0.0f, 0.30f));
        // This mirrors fin_l. The opposite offset and cant keep the two fins symmetric about x =
        // 0.
        r.addOrReplaceChild("fin_r", CubeListBuilder.create()
                .texOffs(112, 0).mirror().addBox(-1.0f, -16.0f, 0.0f, 2.0f, 16.0f, 14.0f)
                .mirror(false).texOffs(192, 69).mirror().addBox(-1.5f, -17.0f, 2.0f, 3.0f, 1.0f, 11.0f).mirror(false),
                PartPose.offsetAndRotation(-10.0f, -2.0f, 16.0f, 0.0f, 0.0f, -0.30f));

        // The 256x256 size must match the PNG and must cover every texOffs used above.
        return LayerDefinition.create(mesh, 256, 256);
    }

    @Override
    public boolean shouldRender(SiegeJetEntity e, Frustum frustum, double x, double y, double z) {
        // The bounding box is inflated by 9 blocks. The wings reach x = ±52 model units, which is
        // about 6 blocks at SCALE 1.9, and the plumes extend further aft, so a tight box would
        // cull the jet while those parts were still on screen.
        return e.shouldRender(x, y, z) && frustum.isVisible(e.getBoundingBox().inflate(9.0));
    }

    @Override
    public void render(SiegeJetEntity e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        float gear = Mth.lerp(partial, e.gearKO, e.gearK);
        float rampK = Mth.lerp(partial, e.rampKO, e.rampK);
        float thrust = Mth.lerp(partial, e.thrustShownO, e.thrustShown);
        float roll = Mth.lerp(partial, e.rollShownO, e.rollShown);   // degrees
        float t = e.tickCount + partial;
        int over = OverlayTexture.NO_OVERLAY;

        pose.pushPose();
        // Yaw is negated and blended with rotLerp so that wrapping across ±180 degrees does not
        // spin the model. The rotation order is yaw, then pitch, then roll, so the roll is applied
        // about the jet's own nose axis.
        pose.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp(partial, e.yRotO, e.getYRot())));
        pose.mulPose(Axis.XP.rotationDegrees(Mth.lerp(partial, e.xRotO, e.getXRot())));
        pose.mulPose(Axis.ZP.rotationDegrees(roll));
        HubVehicleArt.modelFrame(pose, SCALE, GROUND, CENTRE_Z);

        VertexConsumer solid = buffers.getBuffer(RenderType.entityCutoutNoCull(TEX));
        body.render(pose, solid, light, over);
        finL.render(pose, solid, light, over);
        finR.render(pose, solid, light, over);
        // At rampK = 1 the ramp rotates -0.535 rad, about 31 degrees, about its hinge at the front
        // edge.
        ramp.xRot = -0.535f * rampK;   // ramp swings open as rampK rises
        ramp.render(pose, solid, light, over);
        // Gear is skipped once it is almost fully at 1. Each step of gear lifts the parts by up to
        // 7 units, and the nose gear also shifts 2 units aft.
        if (gear < 0.97f) {
            noseGear.y = -7.0f * gear;
            noseGear.z = 2.0f * gear;
            mainGear.y = -7.0f * gear;
            noseGear.render(pose, solid, light, over);
            mainGear.render(pose, solid, light, over);
        }

        // Engine plumes, hover downblast and nav lights, drawn in the glow pass.
        if (thrust > 0.02f || gear > 0.5f) {
            pose.pushPose();
            // This undoes the 1/16 model-pixel scale, so the glow geometry uses the same units as
            // the box coordinates in layer().
            pose.scale(1.0f / 16.0f, 1.0f / 16.0f, 1.0f / 16.0f);  // offsets below are in 1/16 units
            LateGlow.energy(pose, buffers, ModRenderTypes.ENERGY,
                    (m, c) -> engines(c, m, thrust, gear, t, e.getId()));
            pose.popPose();
        }
        // Every pushPose in render must be matched before this call, or the stack leaks into later
        // entities.
        pose.popPose();
        // The pose is popped first so that the base renderer draws in plain entity space, not in
        // the rotated and scaled model frame.
        super.render(e, yaw, partial, pose, buffers, light);
    }

    /** Nozzle centres at (±NOZZLE_X, NOZZLE_Y, NOZZLE_Z) with radius NOZZLE_R;
     *  VENTS holds the belly-vent downblast points as {x, y, z}, mirrored in x. */
    static final float NOZZLE_X = 10f, NOZZLE_Y = 2.0f, NOZZLE_Z = 34f, NOZZLE_R = 2.4f;
    /**
     * The vents sit at y 13.05, just below the underside slabs that end at y 13. Each entry is
     * mirrored by s, so the two entries give four sheets.
     */
    static final float[][] VENTS = {{18.5f, 13.05f, 1f}, {18.5f, 13.05f, 15f}};

    private static void engines(VertexConsumer c, Matrix4f m, float thr, float gear,
                                float t, int id) {
        boolean tier3 = LowPerf.on();
        // The segment count sets the vertices drawn per ring shape. Low-perf mode uses 8 segments
        // instead of 14.
        int seg = tier3 ? 8 : 14;
        // Soft, irregular flicker (summed sines so it never reads as one clean blink).
        float flick = 0.88f + 0.08f * Mth.sin(t * 2.3f + id) + 0.04f * Mth.sin(t * 5.1f);

        // MAIN ENGINES — layered plasma bells that lengthen with the throttle.
        if (thr > 0.02f) {
            // Plume length runs from 8 at zero throttle to 42 at full throttle, then is scaled by
            // flick. Flick stays between 0.76 and 1.0, so a full-throttle plume is about 32 to 42
            // units long.
            float len = (8f + 34f * thr) * flick;
            for (int s = -1; s <= 1; s += 2) {
                // z0 sits 0.05 past the nozzle so the disc does not z-fight with the collar face
                // at z 33..34.
                float cx = s * NOZZLE_X, cy = NOZZLE_Y, z0 = NOZZLE_Z + 0.05f;
                // bright disc at the nozzle mouth
                disc(c, m, cx, cy, z0, NOZZLE_R * 0.95f, seg, 1f, 0.97f, 0.90f, 0.55f + 0.45f * thr);
                // outer bell
                plume(c, m, cx, cy, z0, NOZZLE_R * 1.05f, NOZZLE_R * 1.35f, len, seg,
                        0.30f + 0.25f * thr, 0.50f + 0.20f * thr, 1f, 0.42f * (0.4f + 0.6f * thr));
                // bright inner core tongue
                plume(c, m, cx, cy, z0, NOZZLE_R * 0.75f, NOZZLE_R * 0.80f, len * 0.42f, seg,
                        0.80f, 0.95f, 1f, 0.85f * (0.5f + 0.5f * thr));
                // 3 shrinking diamonds along the plume at high throttle; skipped in low-perf mode.
                if (thr > 0.55f && !tier3) {
                    // This ramps diamond brightness from 0 at throttle 0.55 to 1 at full throttle.
                    // For example, throttle 0.775 gives 0.5.
                    float ok = (thr - 0.55f) / 0.45f;
                    for (int o = 0; o < 3; o++) {
                        // The diamonds sit at 16%, 29% and 42% of the plume length. Each ring is
                        // 0.12 times NOZZLE_R smaller than the one before, and each is a quarter
                        // dimmer.
                        float od = z0 + len * (0.16f + 0.13f * o);
                        float orr = NOZZLE_R * (0.62f - 0.12f * o);
                        diamond(c, m, cx, cy, od, orr, 1.6f + 0.4f * o, seg,
                                0.85f * ok * (1f - 0.25f * o));
                    }
                }
            }
        }
        // hover downblast: one sheet per belly vent on each side while the gear is out
        if (gear < 0.5f && thr > 0.02f) {
            // Downblast strength is 0 at gear 0.5, rises to 1 at gear 0.0, and is clamped below
            // that. For example, gear 0.25 gives 0.5.
            float gk = Math.min(1f, (0.5f - gear) * 2f);
            for (float[] v : VENTS)
                for (int s = -1; s <= 1; s += 2) {
                    down(c, m, s * v[0], v[1], v[2], 2.6f,
                            (6f + 12f * thr) * flick, seg, 0.55f * gk * thr);
                }
        }
        // nav lights; the two centre lights blink for 3 of every 30 ticks
        float strobe = (Math.floorMod((int) t, 30) < 3) ? 1f : 0f;
        // The wing-tip lights sit just outside the tip caps, which end at x = ±52, so the lights
        // are not buried in the caps.
        star(c, m, 52.7f, 13f, 12f, 0.9f, 1f, 0.18f, 0.15f, 0.9f);      // red wing tip
        star(c, m, -52.7f, 13f, 12f, 0.9f, 0.2f, 1f, 0.35f, 0.9f);      // green wing tip
        if (strobe > 0f) {
            star(c, m, 0f, 9.5f, 43.2f, 1.4f, 1f, 1f, 1f, 1f);          // tail white
            star(c, m, 0f, -3.4f, -4.5f, 1.0f, 1f, 0.25f, 0.20f, 1f);   // dorsal beacon
        }
    }

    /** Cone plume along +z: a ring of radius r0 at z0 flaring to r1 at 30% of len,
     *  then closing to a transparent point at z0 + len. */
    private static void plume(VertexConsumer c, Matrix4f m, float cx, float cy, float z0,
                              float r0, float r1, float len, int seg,
                              float cr, float cg, float cb, float ca) {
        // Each segment emits eight vertices, two quads for a quad-mode buffer. The first quad is
        // the flaring band from r0 to r1. The second has its far edge collapsed onto the tip, so
        // it draws as a triangle. The vertex count must stay a multiple of four, or every later
        // quad in the buffer is misaligned.
        float z1 = z0 + len * 0.3f;
        float tip = z0 + len;
        for (int i = 0; i < seg; i++) {
            // 6.2831855 is 2π as a float, so the segments close the full circle.
            float a0 = Mth.TWO_PI * i / seg, a1 = Mth.TWO_PI * (i + 1) / seg;
            float x0 = Mth.cos(a0), y0 = Mth.sin(a0), x1 = Mth.cos(a1), y1 = Mth.sin(a1);
            c.addVertex(m, cx + x0 * r0, cy + y0 * r0, z0).setColor(cr, cg, cb, ca);
            c.addVertex(m, cx + x1 * r0, cy + y1 * r0, z0).setColor(cr, cg, cb, ca);
            c.addVertex(m, cx + x1 * r1, cy + y1 * r1, z1).setColor(cr, cg, cb, ca * 0.6f);
            c.addVertex(m, cx + x0 * r1, cy + y0 * r1, z1).setColor(cr, cg, cb, ca * 0.6f);
            c.addVertex(m, cx + x0 * r1, cy + y0 * r1, z1).setColor(cr, cg, cb, ca * 0.6f);
            c.addVertex(m, cx + x1 * r1, cy + y1 * r1, z1).setColor(cr, cg, cb, ca * 0.6f);
            // The tip vertex is repeated to close the quad. Its alpha is 0, so the cone fades out
            // toward the end rather than ending in a hard point.
            c.addVertex(m, cx, cy, tip).setColor(cr, cg, cb, 0f);
            c.addVertex(m, cx, cy, tip).setColor(cr, cg, cb, 0f);
        }
    }

    /** Flat radial disc (fan) facing +z, dimmer and bluer toward the rim. */
    private static void disc(VertexConsumer c, Matrix4f m, float cx, float cy, float z,
                             float r, int seg, float cr, float cg, float cb, float ca) {
        for (int i = 0; i < seg; i++) {
            float a0 = Mth.TWO_PI * i / seg, a1 = Mth.TWO_PI * (i + 1) / seg;
            // The centre vertex appears first and last, which turns each quad into a fan triangle
            // while keeping four vertices per segment.
            c.addVertex(m, cx, cy, z).setColor(cr, cg, cb, ca);
            c.addVertex(m, cx + Mth.cos(a0) * r, cy + Mth.sin(a0) * r, z).setColor(cr * 0.6f, cg * 0.8f, cb, ca * 0.5f);
            c.addVertex(m, cx + Mth.cos(a1) * r, cy + Mth.sin(a1) * r, z).setColor(cr * 0.6f, cg * 0.8f, cb, ca * 0.5f);
            c.addVertex(m, cx, cy, z).setColor(cr, cg, cb, ca);
        }
    }

    /** Three crossed quads, one per axis, for the nav lights. */
    private static void star(VertexConsumer c, Matrix4f m, float cx, float cy, float cz, float len,
                             float cr, float cg, float cb, float ca) {
        for (int axis = 0; axis < 3; axis++) {
            // The quad for each axis spans that axis and the next one: axis 0 spans x and z, axis
            // 1 spans y and x, and axis 2 spans z and y. With len 0.9 each face is 1.8 units
            // across and centred on (cx, cy, cz).
            float x = axis == 0 ? len : 0, y = axis == 1 ? len : 0, z = axis == 2 ? len : 0;
            float px = axis == 1 ? len : 0, py = axis == 2 ? len : 0, pz = axis == 0 ? len : 0;
            c.addVertex(m, cx - x - px, cy - y - py, cz - z - pz).setColor(cr, cg, cb, ca);
            c.addVertex(m, cx + x - px, cy + y - py, cz + z - pz).setColor(cr, cg, cb, ca);
            c.addVertex(m, cx + x + px, cy + y + py, cz + z + pz).setColor(cr, cg, cb, ca);
            c.addVertex(m, cx - x + px, cy - y + py, cz - z + pz).setColor(cr, cg, cb, ca);
        }
    }

    /** Double cone around a ring in the xy plane, pointing fore and aft along z. */
    private static void diamond(VertexConsumer c, Matrix4f m, float cx, float cy, float cz,
                                float ring, float len, int seg, float brightness) {
        for (int i = 0; i < seg; i++) {
            float a0 = Mth.TWO_PI * i / seg, a1 = Mth.TWO_PI * (i + 1) / seg;
            float x0 = cx + Mth.cos(a0) * ring, y0 = cy + Mth.sin(a0) * ring;
            float x1 = cx + Mth.cos(a1) * ring, y1 = cy + Mth.sin(a1) * ring;
            // two pyramid fans (fore + aft) sharing the ring, each reaching len from it
            for (int s = -1; s <= 1; s += 2) {
                // Each direction s gives one quad whose apex vertex is doubled, so the pair of
                // quads forms the fore and aft pyramid faces over the same ring edge.
                c.addVertex(m, x0, y0, cz).setColor(0.90f, 0.98f, 1f, brightness);
                c.addVertex(m, x1, y1, cz).setColor(0.90f, 0.98f, 1f, brightness);
                c.addVertex(m, cx, cy, cz + s * len).setColor(0.60f, 0.85f, 1f, 0f);
                c.addVertex(m, cx, cy, cz + s * len).setColor(0.60f, 0.85f, 1f, 0f);
            }
        }
    }

    /** Downward exhaust sheet from a belly vent, widening as it extends. */
    private static void down(VertexConsumer c, Matrix4f m, float cx, float y0, float cz, float r,
                             float len, int seg, float ca) {
        for (int i = 0; i < seg; i++) {
            float a0 = Mth.TWO_PI * i / seg, a1 = Mth.TWO_PI * (i + 1) / seg;
            float x0 = cx + Mth.cos(a0) * r, z0 = cz + Mth.sin(a0) * r;
            float x1 = cx + Mth.cos(a1) * r, z1 = cz + Mth.sin(a1) * r;
            c.addVertex(m, x0, y0, z0).setColor(0.55f, 0.78f, 1f, ca);
            c.addVertex(m, x1, y0, z1).setColor(0.55f, 0.78f, 1f, ca);
            // The far ring is 1.4 times wider than the vent ring and sits len further along +y. In
            // this model frame +y points down, so the sheet widens downward and fades to alpha 0.
            c.addVertex(m, cx + (x1 - cx) * 1.4f, y0 + len, cz + (z1 - cz) * 1.4f).setColor(0.40f, 0.60f, 1f, 0f);
            c.addVertex(m, cx + (x0 - cx) * 1.4f, y0 + len, cz + (z0 - cz) * 1.4f).setColor(0.40f, 0.60f, 1f, 0f);
        }
    }

    /**
     * The same texture is returned for every entity.
     */
    @Override
    public ResourceLocation getTextureLocation(SiegeJetEntity e) { return TEX; }
}
