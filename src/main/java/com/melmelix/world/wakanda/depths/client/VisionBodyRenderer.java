package com.melmelix.world.wakanda.depths.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.world.wakanda.depths.vision.VisionBodyEntity;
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
 * Renders {@link VisionBodyEntity} from baked part boxes. The creation sequence runs off the
 * entity's creation stage:
 * <ol>
 *   <li>stage 0: the body waits in the closed cradle, the ring still;</li>
 *   <li>stage 1: the cradle arms swing up and the body is built limb by limb over bare
 *       frames, the ring starting to turn;</li>
 *   <li>stage 2: the forehead gem brightens as the stone sets;</li>
 *   <li>stage 3: gold fades in over the body and the ring spins fast;</li>
 *   <li>stage 4 and on: the eyes light up and the head lifts to a level gaze.</li>
 * </ol>
 */
public class VisionBodyRenderer extends EntityRenderer<VisionBodyEntity> {

    private static final ResourceLocation TEX = MelmeLixMod.id("textures/entity/depths/vision_body.png");
    private static final ResourceLocation GOLD = MelmeLixMod.id("textures/entity/depths/vision_body_gold.png");
    private static final ResourceLocation EYES = MelmeLixMod.id("textures/entity/depths/vision_body_eyes.png");
    private static final ResourceLocation PARTS = MelmeLixMod.id("textures/entity/depths/vision_parts.png");

    /** Full bright — the body is its own light. */
    private static final int FULL = 0xF000F0;

    private final ModelPart head;
    private final ModelPart torso;
    private final ModelPart jacket;
    private final ModelPart rightArm;
    private final ModelPart leftArm;
    private final ModelPart rightLeg;
    private final ModelPart leftLeg;
    private final ModelPart cape;
    private final ModelPart gem;
    private final ModelPart frameArm;
    private final ModelPart frameLeg;
    private final ModelPart beam;
    private final ModelPart clamp;
    private final ModelPart segment;

    public VisionBodyRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.0F;
        ModelPart body = body().bakeRoot();
        this.head = body.getChild("head");
        this.torso = body.getChild("torso");
        this.jacket = body.getChild("jacket");
        this.rightArm = body.getChild("right_arm");
        this.leftArm = body.getChild("left_arm");
        this.rightLeg = body.getChild("right_leg");
        this.leftLeg = body.getChild("left_leg");
        ModelPart parts = parts().bakeRoot();
        this.cape = parts.getChild("cape");
        this.gem = parts.getChild("gem");
        this.frameArm = parts.getChild("frame_arm");
        this.frameLeg = parts.getChild("frame_leg");
        this.beam = parts.getChild("beam");
        this.clamp = parts.getChild("clamp");
        this.segment = parts.getChild("segment");
    }

    // ------------------------------------------------------------------
    // Models (baked on the client; geometry lives in code)
    // ------------------------------------------------------------------

    private static LayerDefinition body() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        CubeDeformation outer = new CubeDeformation(0.25F);

        PartDefinition head = root.addOrReplaceChild("head",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-4, -8, -4, 8, 8, 8),
                PartPose.ZERO);
        head.addOrReplaceChild("hat", CubeListBuilder.create()
                .texOffs(32, 0).addBox(-4, -8, -4, 8, 8, 8, new CubeDeformation(0.3F)), PartPose.ZERO);

        root.addOrReplaceChild("torso", CubeListBuilder.create()
                .texOffs(16, 16).addBox(-4, 0, -2, 8, 12, 4), PartPose.ZERO);
        root.addOrReplaceChild("jacket", CubeListBuilder.create()
                .texOffs(16, 32).addBox(-4, 0, -2, 8, 12, 4, outer), PartPose.ZERO);

        PartDefinition rightArm = root.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(40, 16).addBox(-3, -2, -2, 4, 12, 4), PartPose.offset(-5, 2, 0));
        rightArm.addOrReplaceChild("sleeve", CubeListBuilder.create()
                .texOffs(40, 32).addBox(-3, -2, -2, 4, 12, 4, outer), PartPose.ZERO);
        PartDefinition leftArm = root.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .texOffs(32, 48).addBox(-1, -2, -2, 4, 12, 4), PartPose.offset(5, 2, 0));
        leftArm.addOrReplaceChild("sleeve", CubeListBuilder.create()
                .texOffs(48, 48).addBox(-1, -2, -2, 4, 12, 4, outer), PartPose.ZERO);

        PartDefinition rightLeg = root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(0, 16).addBox(-2, 0, -2, 4, 12, 4), PartPose.offset(-1.9F, 12, 0));
        rightLeg.addOrReplaceChild("pants", CubeListBuilder.create()
                .texOffs(0, 32).addBox(-2, 0, -2, 4, 12, 4, outer), PartPose.ZERO);
        PartDefinition leftLeg = root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                .texOffs(16, 48).addBox(-2, 0, -2, 4, 12, 4), PartPose.offset(1.9F, 12, 0));
        leftLeg.addOrReplaceChild("pants", CubeListBuilder.create()
                .texOffs(0, 48).addBox(-2, 0, -2, 4, 12, 4, outer), PartPose.ZERO);

        return LayerDefinition.create(mesh, 64, 64);
    }

    private static LayerDefinition parts() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Cape — only ever rendered once the body is fully built.
        root.addOrReplaceChild("cape", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-6, 0, 0, 12, 21, 1),
                PartPose.offset(0, 0.2F, 2.3F));

        // Forehead gem; drawn once solid and once more with the eyes render type for its glow.
        root.addOrReplaceChild("gem", CubeListBuilder.create()
                .texOffs(28, 0).addBox(-1, -7, -4.7F, 2, 2, 1), PartPose.ZERO);

        // Bare frames standing in for a limb that is not built yet (copyFrom the limb): a slim
        // upper core, a thinner lower core and a plate at the joint.
        root.addOrReplaceChild("frame_arm", CubeListBuilder.create()
                .texOffs(28, 12).addBox(-1, -1.5F, -1, 2, 6, 2)
                .texOffs(36, 12).addBox(-0.75F, 4.5F, -0.75F, 2, 6, 2, new CubeDeformation(-0.25F))
                .texOffs(44, 12).addBox(-1.5F, 3.5F, -1.5F, 3, 2, 3), PartPose.ZERO);
        root.addOrReplaceChild("frame_leg", CubeListBuilder.create()
                .texOffs(28, 22).addBox(-1, 0, -1, 2, 6, 2)
                .texOffs(36, 22).addBox(-1, 6, -1, 2, 6, 2, new CubeDeformation(-0.25F))
                .texOffs(44, 22).addBox(-1.5F, 5, -1.5F, 3, 2, 3)
                .texOffs(44, 28).addBox(-1.5F, 11, -2.5F, 3, 1, 4), PartPose.ZERO);

        // The cradle apparatus — the beam points along -Z, the clamp sits at its end.
        root.addOrReplaceChild("beam", CubeListBuilder.create()
                .texOffs(64, 0).addBox(-1.5F, -1.5F, -24, 3, 3, 24), PartPose.ZERO);
        root.addOrReplaceChild("clamp", CubeListBuilder.create()
                .texOffs(0, 52).addBox(-3, -3, -2, 6, 6, 2), PartPose.ZERO);
        // The ring's segment: copies are swept around a circle, scaling in X stretches it
        // along the arc.
        root.addOrReplaceChild("segment", CubeListBuilder.create()
                .texOffs(30, 36).addBox(-4.5F, -1, -1, 9, 2, 2), PartPose.ZERO);

        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public net.minecraft.resources.ResourceLocation getTextureLocation(VisionBodyEntity e) {
        return TEX;
    }

    private static float ease(float t) {
        t = Mth.clamp(t, 0, 1);
        // Smoothstep: 0 and 1 at the ends with zero slope. For example, t = 0.5 gives 0.5 and t =
        // 0.25 gives 0.15625.
        return t * t * (3 - 2 * t);
    }

    @Override
    public void render(VisionBodyEntity e, float entityYaw, float partial,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        int stage = e.stage();
        // Game time is masked to 30 bits before the double conversion; the gap since e.since() is
        // then measured in ticks, so the phases below run on world time rather than entity age.
        double ticks = (e.level().getGameTime() & 0x3FFFFFFFL) + (double) partial;
        // Clamped at zero so a stage start time a little ahead of the client's clock gives
        // progress 0, not negative progress.
        float dt = (float) Math.max(0, ticks - e.since());
        // Phase progress — held at 1.0 for anything past the phase it belongs to.
        float matter = stage >= 2 ? 1 : (stage == 1 ? Mth.clamp(dt / 60f, 0, 1) : 0);
        float panels = stage >= 2 ? 1 : (stage == 1 ? ease(dt / 40f) : 0);
        float rockOff = stage >= 3 ? 1 : (stage == 2 ? ease(dt / 40f) : 0);
        float goldIn = stage >= 4 ? 1 : (stage == 3 ? ease(dt / 80f) : 0);
        // Unlike the other phases, eyesLit has no later stage holding it at 1; it keeps easing
        // from the stage 4 start time, reaching full after 30 ticks.
        float eyesLit = stage >= 4 ? ease(dt / 30f) : 0;
        // Idle motion uses entity age, so bobbing and sway keep running when the stage timer
        // resets.
        float age = e.tickCount + partial;

        pose.pushPose();
        cradle(e, pose, buffers, packedLight, panels, stage, age, goldIn);

        // The body floats slightly raised, bobbing once released.
        float bob = panels * Mth.sin(age * 0.05F) * 0.06F;
        pose.translate(0, 0.15F + bob, 0);
        pose.mulPose(Axis.YP.rotationDegrees(180 - e.getYRot()));
        float s = 1.2F;
        // Negative X and Y flip the model into world space because part geometry is authored with
        // Y pointing down; the Z sign is kept so the facing from the yaw rotation is unchanged.
        pose.scale(-s, -s, s);
        // Shifts the model down by about its 24-pixel height, 1.5 blocks, so the feet rest at the
        // translated origin; the extra 0.001 keeps the soles off the ground plane.
        pose.translate(0, -1.501F, 0);

        // The head stays bowed until the eyes light, then lifts to a level gaze.
        head.xRot = (1 - eyesLit) * 0.24F;
        head.yRot = 0;

        // Arms hang down-and-out, with a slow sway once released.
        float hang = 0.16F;
        float chase = panels * 0.05F * Mth.sin(age * 0.04F);
        rightArm.zRot = hang + chase;
        leftArm.zRot = -hang - chase;
        rightArm.xRot = 0;
        leftArm.xRot = 0;
        rightLeg.zRot = 0.03F;
        leftLeg.zRot = -0.03F;
        rightLeg.xRot = 0.04F;
        leftLeg.xRot = -0.02F;

        boolean armIn = matter > 0.33f;
        boolean legIn = matter > 0.66f;
        boolean face = matter >= 1;

        VertexConsumer solid = buffers.getBuffer(RenderType.entityCutoutNoCull(TEX));
        int overlay = OverlayTexture.NO_OVERLAY;
        // Head, torso, right arm and left leg are always in place.
        head.render(pose, solid, packedLight, overlay);
        torso.render(pose, solid, packedLight, overlay);

        // The remaining parts appear as the build progresses: left arm, then right leg,
        // then the jacket once the body is complete.
        rightArm.render(pose, solid, packedLight, overlay);
        leftLeg.render(pose, solid, packedLight, overlay);
        if (face) jacket.render(pose, solid, packedLight, overlay);
        if (armIn) leftArm.render(pose, solid, packedLight, overlay);
        if (legIn) rightLeg.render(pose, solid, packedLight, overlay);

        VertexConsumer metal = buffers.getBuffer(RenderType.entityCutoutNoCull(PARTS));
        // Frames for the limbs not yet built; the cape once the body is complete.
        if (!armIn) {
            // Frame follows the arm's pose, shifted a pixel outward.
            frameArm.copyFrom(leftArm);
            frameArm.x += 1;
            frameArm.render(pose, metal, packedLight, overlay);
        }
        // The frame copies the right leg's pose even though the leg itself is hidden until legIn.
        if (!legIn) { frameLeg.copyFrom(rightLeg); frameLeg.render(pose, metal, packedLight, overlay); }
        if (face) { cape.xRot = 0.1F + panels * 0.04F * Mth.sin(age * 0.06F) + eyesLit * 0.12F; cape.render(pose, metal, packedLight, overlay); }

        // The gem pulses on the forehead, brighter as the stone sets.
        gem.copyFrom(head);
        // The first pass is opaque and full-bright; the eyes render type pass adds the glow on top
        // and is tinted grey from 0x8C to 0xFF.
        gem.render(pose, metal, FULL, overlay);
        // This ranges from 0.35 to 0.75 before the stone sets and from 0.6 to 1.0 after. The clamp
        // caps the glow at 1 when the pulse peaks after setting.
        float faceLit = 0.55F + 0.2F * Mth.sin(age * 0.12F) + 0.25F * rockOff;
        int g = (int) (255 * Mth.clamp(faceLit, 0, 1));
        gem.render(pose, buffers.getBuffer(RenderType.eyes(PARTS)), FULL, overlay,
                0xFF000000 | (g << 16) | (g << 8) | g);

        // Gold fades in over the whole body from stage 3.
        if (goldIn > 0.01f) {
            int a = (int) (255 * goldIn);
            // Alpha goes in the high byte with the RGB left white, so the gold texture keeps its
            // own colour and only fades.
            int tint = (a << 24) | 0xFFFFFF;
            VertexConsumer skin = buffers.getBuffer(RenderType.entityTranslucentEmissive(GOLD));
            head.render(pose, skin, FULL, overlay, tint);
            torso.render(pose, skin, FULL, overlay, tint);
            jacket.render(pose, skin, FULL, overlay, tint);
            rightArm.render(pose, skin, FULL, overlay, tint);
            leftArm.render(pose, skin, FULL, overlay, tint);
            rightLeg.render(pose, skin, FULL, overlay, tint);
            leftLeg.render(pose, skin, FULL, overlay, tint);
        }
        if (eyesLit > 0.01f) {
            int g2 = (int) (255 * eyesLit);
            head.render(pose, buffers.getBuffer(RenderType.eyes(EYES)), FULL, overlay,
                    0xFF000000 | (g2 << 16) | (g2 << 8) | g2);
        }

        pose.popPose();
        super.render(e, entityYaw, partial, pose, buffers, packedLight);
    }

    /**
     * The cradle: four beams with clamps that swing up and shorten as the body is released,
     * and a two-part ring of segments around the body. The halves counter-rotate, tilt apart
     * and widen with the release; they spin slowly from stage 1 and fast from stage 3.
     */
    private void cradle(VisionBodyEntity e, PoseStack pose, MultiBufferSource buffers,
                        int light, float panels, int stage, float age, float gold) {
        VertexConsumer metal = buffers.getBuffer(RenderType.entityCutoutNoCull(PARTS));
        int overlay = OverlayTexture.NO_OVERLAY;

        // Four beams on the diagonals, swinging up as the body is released.
        for (int i = 0; i < 4; i++) {
            pose.pushPose();
            // Every beam pivots from the same hub 2.5 blocks up. Rotating before the 3.9 push
            // places the four hubs on the diagonals.
            pose.translate(0, 2.5F, 0);
            pose.mulPose(Axis.YP.rotationDegrees(45 + 90 * i));
            pose.translate(0, 0, 3.9F);
            // The beams swing from -16 degrees to 62 degrees as panels goes from 0 to 1.
            pose.mulPose(Axis.XP.rotationDegrees(-16 + 78 * panels));
            float len = 2.25F - 0.9F * panels; // the beam model is 1.5 blocks long
            pose.pushPose();
            // The scale is on Z only, because the beam extends along -Z. For example, at panels 0
            // the length is 2.25, giving a scale of 1.5; at panels 1 the length is 1.35, giving
            // 0.9.
            pose.scale(1, 1, len / 1.5F);
            beam.render(pose, metal, light, overlay);
            pose.popPose();
            // The translation happens outside the scaled push so the clamp keeps its size; -len
            // lands exactly on the scaled beam tip.
            pose.translate(0, 0, -len); // clamp at the beam's outer end
            clamp.render(pose, metal, light, overlay);
            pose.popPose();
        }

        // Both halves counter-rotate about the body axis: still at stage 0, slow from
        // stage 1, fast from stage 3.
        float spin = stage >= 3 ? 9f : stage >= 1 ? 2.2f : 0;
        for (int h = 0; h < 2; h++) {
            pose.pushPose();
            pose.translate(0, h == 0 ? 0.75F : 1.95F, 0);
            // The halves tilt in opposite directions as the body is released.
            float tilt = panels * (h == 0 ? 24f : -24f);
            // Multiplying by panels keeps the ring still until the release. Because the angle is
            // age × spin × panels, changing spin at stage 3 makes the ring jump in angle rather
            // than ease into the new speed.
            pose.mulPose(Axis.YP.rotationDegrees((h == 0 ? 1 : -1) * age * spin * panels));
            pose.mulPose(Axis.XP.rotationDegrees(tilt));

            // The ring widens with the release. The segments are arranged around a true
            // circle (rotate, push out by the radius, stretch along the arc).
            float radius = 1.25F + 0.55F * panels;
            int divs = 20;
            // Arc length per segment. For example, with radius 1.25 this gives about 0.393, and
            // with radius 1.8 it gives about 0.565.
            float arc = (float) (Math.PI * 2 * radius / divs);
            // The 0.97 factor leaves small gaps between segments. For example, at radius 1.25 the
            // X scale is about 0.677.
            float seg = arc / 0.5625F * 0.97F; // the segment model is 9/16 of a block wide
            for (int i = 0; i < divs; i++) {
                pose.pushPose();
                pose.mulPose(Axis.YP.rotationDegrees(360f * i / divs));
                pose.translate(0, 0, radius);
                pose.scale(seg, 1, 1);
                // The ring glows full-bright from stage 1; at stage 0 it takes world light like
                // the beams.
                segment.render(pose, metal, stage >= 1 ? FULL : light, overlay);
                pose.popPose();
            }
            pose.popPose();
        }
    }
}
