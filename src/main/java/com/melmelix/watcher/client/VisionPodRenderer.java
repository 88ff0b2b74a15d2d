/*
 * Draws the pod entity only while WatcherNet.home() holds. It builds a steel chassis from HoloDraw
 * boxes and its own octagonal bands and lids, then a grey-tinted player rig with a cape inside it.
 * On a shadow pass it stops after the opaque parts; otherwise it adds glowing strips and
 * see-through glass walls. The model parts are baked once in the constructor and their rotations
 * are rewritten on every frame. The pose stack is pushed twice, once for the pod's yaw and once
 * for the figure, and both early and normal exits pop whatever was pushed.
 */
package com.melmelix.watcher.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.helicarrier.interior.client.HoloDraw;
import com.melmelix.watcher.VisionPodEntity;
import com.melmelix.watcher.WatcherNet;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Renders the Vision pod: an octagonal glass case on a steel plinth with a
 * dimmed, caped player-rig figure standing inside.
 */
public class VisionPodRenderer extends EntityRenderer<VisionPodEntity> {
    /**
     * Skin for the 64x64 rig, and also the entity's reported texture.
     */
    private static final ResourceLocation BODY =
            MelmeLixMod.id("textures/entity/depths/vision_body.png");
    /**
     * Sheet for the cape mesh, baked at 128x64.
     */
    private static final ResourceLocation PARTS =
            MelmeLixMod.id("textures/entity/depths/vision_parts.png");

    /**
     * Colours are packed 0xRRGGBB; band splits them by shifting, and HoloDraw takes the same int.
     */
    private static final int STEEL = 0x9AA4AE;
    private static final int STEEL_DARK = 0x4A525C;
    private static final int GLASS = 0xB8C0FF;
    private static final int VIOLET = 0x8A7CFF;
    private static final int CYAN = 0x6AD8FF;

    private static final float R = 0.62f;
    private static final float Y0 = 0.32f;
    private static final float COLLAR = 0.24f;
    private static final float Y1 = 3.30f;
    /**
     * Packed light for glow geometry, used in place of the entity's light so glow brightness does
     * not follow the world's light value.
     */
    private static final int FULL = 0xF000F0;

    /**
     * One instance per renderer, shared by every pod it draws, which is why render sets its pose
     * rotations again each frame.
     */
    private final ModelPart head;
    private final ModelPart torso;
    /** The outer layer over the torso. */
    private final ModelPart jacket;
    private final ModelPart rightArm;
    private final ModelPart leftArm;
    private final ModelPart rightLeg;
    private final ModelPart leftLeg;
    /** Baked from the parts sheet; {@link #render} draws the cape only. */
    private final ModelPart cape;
    private final ModelPart gem;

    public VisionPodRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // No round drop shadow is drawn under the plinth.
        this.shadowRadius = 0.0f;

        ModelPart root = body().bakeRoot();
        this.head = root.getChild("head");
        this.torso = root.getChild("torso");
        this.jacket = root.getChild("jacket");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
        // Baked from a separate layer so the cape can use its own 128x64 sheet rather than the
        // rig's 64x64 one.
        ModelPart parts = capeMesh().bakeRoot();
        this.cape = parts.getChild("cape");
        this.gem = parts.getChild("gem");
    }

    /** The standard wide player rig: 64x64 atlas, 0.25 outer shells on the
     * torso, arms and legs, and a 0.3 hat layer on the head. */
    private static LayerDefinition body() {
        // Units are model pixels with y growing downward, so arm pivots at y 2 sit at the
        // shoulders and leg pivots at y 12 at the hips.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Inflates each outer layer by 0.25 on every side so it wraps its inner box instead of
        // lying in the same faces.
        CubeDeformation shell = new CubeDeformation(0.25f);

        PartDefinition head = root.addOrReplaceChild("head",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-4, -8, -4, 8, 8, 8),
                PartPose.ZERO);
        head.addOrReplaceChild("hat", CubeListBuilder.create()
                .texOffs(32, 0).addBox(-4, -8, -4, 8, 8, 8, new CubeDeformation(0.30f)),
                PartPose.ZERO);

        root.addOrReplaceChild("torso",
                CubeListBuilder.create()
                        .texOffs(16, 16).addBox(-4, 0, -2, 8, 12, 4),
                PartPose.ZERO);
        root.addOrReplaceChild("jacket",
                CubeListBuilder.create()
                        .texOffs(16, 32).addBox(-4, 0, -2, 8, 12, 4, shell),
                PartPose.ZERO);

        // The right arm box spans x -3..1 about its pivot and the left -1..3, so each arm extends
        // outward from the torso.
        PartDefinition rightArm = root.addOrReplaceChild("right_arm",
                CubeListBuilder.create()
                        .texOffs(40, 16).addBox(-3, -2, -2, 4, 12, 4),
                PartPose.offset(-5.0f, 2.0f, 0.0f));
        rightArm.addOrReplaceChild("sleeve", CubeListBuilder.create()
                .texOffs(40, 32).addBox(-3, -2, -2, 4, 12, 4, shell), PartPose.ZERO);
        PartDefinition leftArm = root.addOrReplaceChild("left_arm",
                CubeListBuilder.create()
                        .texOffs(32, 48).addBox(-1, -2, -2, 4, 12, 4),
                PartPose.offset(5.0f, 2.0f, 0.0f));
        leftArm.addOrReplaceChild("sleeve", CubeListBuilder.create()
                .texOffs(48, 48).addBox(-1, -2, -2, 4, 12, 4, shell), PartPose.ZERO);

        PartDefinition rightLeg = root.addOrReplaceChild("right_leg",
                CubeListBuilder.create()
                        .texOffs(0, 16).addBox(-2, 0, -2, 4, 12, 4),
                PartPose.offset(-1.9f, 12.0f, 0.0f));
        rightLeg.addOrReplaceChild("pants", CubeListBuilder.create()
                .texOffs(0, 32).addBox(-2, 0, -2, 4, 12, 4, shell), PartPose.ZERO);
        PartDefinition leftLeg = root.addOrReplaceChild("left_leg",
                CubeListBuilder.create()
                        .texOffs(16, 48).addBox(-2, 0, -2, 4, 12, 4),
                PartPose.offset(1.9f, 12.0f, 0.0f));
        leftLeg.addOrReplaceChild("pants", CubeListBuilder.create()
                .texOffs(0, 48).addBox(-2, 0, -2, 4, 12, 4, shell), PartPose.ZERO);

        // The size must match the atlas, or texOffs would map to the wrong UVs.
        return LayerDefinition.create(mesh, 64, 64);
    }

    private static LayerDefinition capeMesh() {
        MeshDefinition mesh = new MeshDefinition();
        // Offset 2.3 on z puts the cape just behind the torso, whose box spans z -2..2.
        mesh.getRoot().addOrReplaceChild("cape",
                CubeListBuilder.create().texOffs(0, 0).addBox(-6, 0, 0, 12, 21, 1),
                PartPose.offset(0.0f, 0.2f, 2.3f));
        mesh.getRoot().addOrReplaceChild("gem",
                CubeListBuilder.create().texOffs(28, 0).addBox(-1, -7, -4.7f, 2, 2, 1),
                PartPose.ZERO);
        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public ResourceLocation getTextureLocation(VisionPodEntity e) {
        return BODY;
    }

    /* Corners of an octagon, turned by PI/8 so a flat side faces each axis. */
    private static float ringX(int i, float r) {
        // Corner i+1 for i = 7 lands on angle PI/8 + 2PI, the same point as corner 0, so loops
        // that read i+1 close the ring. For example r = 0.62, i = 0 gives x ≈ 0.573, z ≈ 0.237.
        return Mth.cos(0.3926991f + i * (float) Math.PI / 4f) * r;
    }

    private static float ringZ(int i, float r) {
        return Mth.sin(0.3926991f + i * (float) Math.PI / 4f) * r;
    }

    /** One 8-sided wall band, an RGBA gradient from foot to crown. */
    private static void band(VertexConsumer c, PoseStack pose, float r, float y0, float y1,
                             int rgb, float a0, float a1, int light) {
        // Each side is one quad, bottom-a, top-a, top-b, bottom-b, with alpha a0 at the foot and
        // a1 at the crown. The normal uses angle (i + 0.5)·PI/4 + PI/8; for i = 0 that is PI/4,
        // halfway between the two corners, so it points straight out of that face.
        PoseStack.Pose p = pose.last();
        // Channels become 0..1 floats, as setColor takes them here.
        float cr = ((rgb >> 16) & 0xFF) / 255f;
        float cg = ((rgb >> 8) & 0xFF) / 255f;
        float cb = (rgb & 0xFF) / 255f;
        for (int i = 0; i < 8; i++) {
            float ax = ringX(i, r), az = ringZ(i, r);
            float bx = ringX(i + 1, r), bz = ringZ(i + 1, r);
            float nx = Mth.cos(0.3926991f + (i + 0.5f) * (float) Math.PI / 4f);
            float nz = Mth.sin(0.3926991f + (i + 0.5f) * (float) Math.PI / 4f);
            c.addVertex(p.pose(), ax, y0, az).setColor(cr, cg, cb, a0).setUv(0, 1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, 0, nz);
            c.addVertex(p.pose(), ax, y1, az).setColor(cr, cg, cb, a1).setUv(0, 0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, 0, nz);
            c.addVertex(p.pose(), bx, y1, bz).setColor(cr, cg, cb, a1).setUv(1, 0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, 0, nz);
            c.addVertex(p.pose(), bx, y0, bz).setColor(cr, cg, cb, a0).setUv(1, 1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, 0, nz);
        }
    }

    /** A flat octagonal cap at height y. */
    private static void lid(VertexConsumer c, PoseStack pose, float r, float y, int rgb,
                            float a, int light) {
        // A fan of eight triangles from the centre; each one passes the next corner before the
        // current one.
        for (int i = 0; i < 8; i++) {
            HoloDraw.tri(c, pose.last(), 0, y, 0,
                    ringX(i + 1, r), y, ringZ(i + 1, r),
                    ringX(i, r), y, ringZ(i, r), rgb, a, light);
        }
    }

    @Override
    public void render(VisionPodEntity pod, float yaw, float pt, PoseStack pose,
                       MultiBufferSource buf, int light) {
        // When this is false nothing is drawn, super.render included.
        if (!WatcherNet.home()) return;
        // True while a shader pack renders its shadow map.
        final boolean picture = ShaderCompat.shadowPass();
        final boolean low = LowPerf.on();
        // Tick clock with partial tick; in low mode it stays 0, and the code that uses it also
        // checks low directly.
        final float t = low ? 0f : pod.tickCount + pt;

        // Pod yaw frame; popped at the end or on the shadow-pass return.
        pose.pushPose();
        /* Turn the whole pod with the entity's yaw. */
        pose.mulPose(Axis.YP.rotationDegrees(-pod.getYRot()));

        final VertexConsumer solid = buf.getBuffer(HoloDraw.solid());

        /* Chassis: plinth, lower collar, upper collar and the cap on top. */
        HoloDraw.box(solid, pose.last(), -0.78f, 0f, -0.78f, 0.78f, 0.32f, 0.78f,
                STEEL_DARK, 1f, light);                          /* plinth */
        // The collars use radius 0.68, wider than the 0.62 glass, so they stand out from it. The
        // lower one runs from the plinth top at 0.32 to 0.56, the upper from 3.06 to Y1.
        band(solid, pose, 0.68f, 0.32f, 0.56f, STEEL, 1f, 1f, light);
        lid(solid, pose, 0.68f, 0.56f, STEEL_DARK, 1f, light);
        band(solid, pose, 0.68f, 3.06f, Y1, STEEL, 1f, 1f, light);
        lid(solid, pose, 0.68f, Y1, STEEL_DARK, 1f, light);
        // A narrower 0.12-tall cap; the prongs below start at its top, Y1 + 0.12 ≈ 3.42.
        band(solid, pose, 0.34100002f, Y1, Y1 + 0.12f, STEEL_DARK, 1f, 1f, light);
        lid(solid, pose, 0.34100002f, Y1 + 0.12f, STEEL, 1f, light);

        /* Corner posts between the two collars. */
        for (int i = 0; i < 8; i++) {
            // Radius 0.64 puts posts between the glass (0.62) and collar (0.68), spanning collar
            // to collar.
            float px = ringX(i, 0.64f), pz = ringZ(i, 0.64f);
            HoloDraw.box(solid, pose.last(), px - 0.035f, 0.56f, pz - 0.035f,
                    px + 0.035f, 3.06f, pz + 0.035f, STEEL_DARK, 1f, light);
        }
        /* Three prongs rising from the cap. */
        for (int i = 0; i < 3; i++) {
            // Three prongs 120° apart, turned by 0.5 rad, on a 0.25 circle.
            float a = i * Mth.TWO_PI / 3f + 0.5f;
            float px = Mth.cos(a) * 0.25f, pz = Mth.sin(a) * 0.25f;
            HoloDraw.box(solid, pose.last(), px - 0.05f, 3.4199998f, pz - 0.05f,
                    px + 0.05f, 4.0f, pz + 0.05f, STEEL, 1f, light);
        }

        /* The figure inside: a player rig flipped into model space, bobbing
         * gently unless low-performance mode is on. */
        pose.pushPose();
        // The bob has amplitude 0.015 and a period of 2π/0.02 ≈ 314 ticks.
        pose.translate(0f, 0.61f + (low ? 0f : 0.015f * Mth.sin(t * 0.02f)), 0f);
        // This turn and the two negative scale factors make the rig's downward-y pixel space stand
        // upright at 0.82 size.
        pose.mulPose(Axis.YP.rotationDegrees(180f));
        pose.scale(-0.82f, -0.82f, 0.82f);
        // The feet are at 24 px = 1.5 in model units, so (1.5 − 1.501) · −0.82 ≈ 0 places them at
        // the 0.61 lift, just above the 0.56 lower collar.
        pose.translate(0f, -1.501f, 0f);
        // A fixed pose with the head tipped down and the arms slightly out, rewritten every frame
        // because the parts are shared.
        head.xRot = 0.32f;
        rightArm.zRot = 0.07f;
        leftArm.zRot = -0.07f;
        rightArm.xRot = 0.03f;
        leftArm.xRot = -0.02f;

        // ARGB with an opaque alpha, multiplied into the skin's colours.
        final int dull = 0xFF9C98A6; /* grey tint that dims the figure */
        // Cutout with no culling, so both faces of each box are drawn.
        VertexConsumer sk = buf.getBuffer(RenderType.entityCutoutNoCull(BODY));
        final int ov = OverlayTexture.NO_OVERLAY;
        // Hat, sleeves and pants are children and render with these parents.
        for (ModelPart part : new ModelPart[]{head, torso, jacket,
                rightArm, leftArm, rightLeg, leftLeg}) {
            part.render(pose, sk, light, ov, dull);
        }
        // The cape tips back slightly and gets its own tint on the PARTS sheet.
        cape.xRot = 0.05f;
        cape.render(pose, buf.getBuffer(RenderType.entityCutoutNoCull(PARTS)),
                light, ov, 0xFF8A8296);
        // Back to the pod's frame for the glow and glass.
        pose.popPose();

        /* The shadow pass stops here: glow and glass are skipped. */
        if (picture) {
            // The outer push must be popped here too, or the stack stays one level deep.
            pose.popPose();
            return;
        }

        VertexConsumer glowc = buf.getBuffer(HoloDraw.glow());
        /* Glowing floor disc just above the lower collar. */
        lid(glowc, pose, 0.55799997f, 0.57f, VIOLET, 0.42f, FULL);

        /* Pulsing strip under the upper collar. */
        final float bra = low ? 0.7f : 0.55f + 0.25f * Mth.sin(t * 0.05f);
        // Brightness swings from 0.30 to 0.80 with a period of about 126 ticks, or stays at 0.7 in
        // low mode. The collar's +z face sits near 0.68·cos(PI/8) ≈ 0.63, so the strip at z
        // 0.675..0.695 stands just in front of it.
        HoloDraw.box(glowc, pose.last(), -0.250f, 3.1399999f, 0.675f, 0.250f, 3.18f, 0.695f, CYAN, bra, FULL);
        /* Small lamp on the lower collar. */
        HoloDraw.box(glowc, pose.last(), -0.06f, 0.39999998f, 0.675f, 0.06f, 0.48f, 0.695f, VIOLET, 0.95f, FULL);

        /* Glass walls, fading towards the top. */
        VertexConsumer glass = buf.getBuffer(HoloDraw.glass());
        // Two bands let the alpha fall 0.42 → 0.24 over the lower part and 0.24 → 0.14 above.
        float midY = 1.56f;
        // Radius 0.62 keeps the glass inside the 0.64 posts.
        band(glass, pose, 0.62f, 0.56f, midY, GLASS, 0.42f, 0.24f, light);
        band(glass, pose, 0.62f, midY, 3.06f, GLASS, 0.24f, 0.14f, light);
        pose.popPose(); /* end chassis */

        // Called after the pops, with the unrotated stack.
        super.render(pod, yaw, pt, pose, buf, light);
    }
}
