/*
 * Builds and poses the frost giant model from a baked layer, showing or hiding parts per kind and
 * layering walk, breath, head-look and attack motions onto a reset pose each frame. The
 * constructor resolves the named part tree once; setupAnim then resets every part, sets
 * visibility, and either runs the common animation or hands off to kingAnim. Attacks are driven by
 * the entity's clientAction code and the time since clientActionAt, and each attack helper only
 * adds offsets, so their order on top of the base pose matters.
 */
package com.melmelix.pointbreak.jotun.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.pointbreak.jotun.FrostGiantEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Frost giant model for every kind; the king is baked from his own layer
 * with extra parts.
 */
public class FrostGiantModel extends EntityModel<FrostGiantEntity> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(MelmeLixMod.id("frost_giant"), "main");

    /** One texture per kind, in kind order. */
    public static final ResourceLocation[] TEXTURES = {
            MelmeLixMod.id("textures/entity/jotun/frost_giant_brute.png"),
            MelmeLixMod.id("textures/entity/jotun/frost_giant_spear.png"),
            MelmeLixMod.id("textures/entity/jotun/frost_giant_champion.png"),
            MelmeLixMod.id("textures/entity/jotun/jotun_king.png")};

    /** The king is his own model layer. */
    public static final ModelLayerLocation KING_LAYER = new ModelLayerLocation(MelmeLixMod.id("frost_giant"), "king");
    public static final ResourceLocation GLOW_KING = MelmeLixMod.id(
            "textures/entity/jotun/jotun_king_glow.png");
    public static final ResourceLocation GLOW = MelmeLixMod.id(
            "textures/entity/jotun/frost_giant_glow.png");
    public static final ResourceLocation GLOW_CHAMPION = MelmeLixMod.id(
            "textures/entity/jotun/frost_giant_champion_glow.png");

    /**
     * Top of the baked tree; the legs hang directly from it while the head, arms and trim hang
     * from body, so body bobbing and tilting carries the upper parts but not the legs.
     */
    private final ModelPart root;
    public final ModelPart body, head, jaw, crown, flap, tail;
    public final ModelPart rightArm, leftArm, spear, maul, rightLeg, leftLeg;
    private final ModelPart rightKnuckle, leftKnuckle;
    private final ModelPart harness, quiver, mantle, rightPlate, leftPlate;

    // King-only parts (null when the baked layer lacks them): crown,
    // mantle, beard and staff.
    private final ModelPart kingCrown, kingMantle, kingBeard, kingStaff;

    public FrostGiantModel(ModelPart root) {
        this.root = root;
        body = root.getChild("body");
        head = body.getChild("head");
        jaw = head.getChild("jaw");
        crown = head.getChild("crown");
        flap = body.getChild("flap");
        tail = body.getChild("tail");
        rightArm = body.getChild("right_arm");
        leftArm = body.getChild("left_arm");
        spear = rightArm.getChild("spear");
        maul = rightArm.getChild("maul");
        rightLeg = root.getChild("right_leg");
        leftLeg = root.getChild("left_leg");
        rightKnuckle = rightArm.getChild("right_knuckle");
        leftKnuckle = leftArm.getChild("left_knuckle");
        harness = body.getChild("harness");
        quiver = body.getChild("spear_quiver");
        mantle = body.getChild("mantle");
        rightPlate = rightArm.getChild("right_pauldron").getChild("right_plate");
        leftPlate = leftArm.getChild("left_pauldron").getChild("left_plate");
        // hasChild guards let one class serve both layers: the main layer bakes no king parts, so
        // these stay null and every later use checks for null.
        kingCrown = head.hasChild("king_crown") ? head.getChild("king_crown") : null;
        kingMantle = body.hasChild("king_mantle") ? body.getChild("king_mantle") : null;
        kingBeard = jaw.hasChild("king_beard") ? jaw.getChild("king_beard") : null;
        kingStaff = rightArm.hasChild("king_staff") ? rightArm.getChild("king_staff") : null;
    }

    public static LayerDefinition createKingLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        FaceUvCube.parts(root, "frostgiantmodel_king");
        // The king layer uses a taller texture sheet (256x224) than the common layer (256x160), so
        // the two cannot share a texture size.
        return LayerDefinition.create(mesh, 256, 224);
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        FaceUvCube.parts(root, "frostgiantmodel");
        return LayerDefinition.create(mesh, 256, 160);
    }

    /**
     * Smoothstep on a value clamped to 0..1, so callers may pass out-of-range ratios safely; for
     * example ease(0.25) = 0.0625 * 2.5 = 0.15625 and ease(0.5) = 0.5.
     */
    private static float ease(float t) {
        t = Mth.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    @Override
    public void setupAnim(FrostGiantEntity self, float walk, float walkSpeed, float age, float headYaw, float headPitch) {
        // Every later step adds with +=, so without this reset the offsets would pile up from
        // frame to frame.
        root.getAllParts().forEach(ModelPart::resetPose);

        FrostGiantEntity.Kind kind = self.kind();
        boolean king = kind == FrostGiantEntity.Kind.KING;
        crown.visible = kind == FrostGiantEntity.Kind.CHAMPION;
        maul.visible = kind == FrostGiantEntity.Kind.CHAMPION;
        spear.visible = kind == FrostGiantEntity.Kind.SPEAR;
        rightKnuckle.visible = leftKnuckle.visible = kind == FrostGiantEntity.Kind.BRUTE;
        harness.visible = quiver.visible = kind == FrostGiantEntity.Kind.SPEAR;
        // The king shares the champion's mantle and plates, and his own parts are toggled just
        // below.
        mantle.visible = rightPlate.visible = leftPlate.visible = kind == FrostGiantEntity.Kind.CHAMPION || king;
        for (ModelPart kingPart : new ModelPart[]{kingCrown, kingMantle, kingBeard, kingStaff}) {
            if (kingPart != null) kingPart.visible = king;
        }
        // The king returns early, so none of the common walk, breath or attack code runs for him.
        if (king) {
            kingAnim(self, walk, walkSpeed, age, headYaw, headPitch);
            return;
        }

        // One stride signal drives legs in opposite phase and arms against them at 0.7 strength;
        // walkSpeed scales it to zero when standing still.
        float sw = Mth.cos(walk * 0.42F) * 0.6F * walkSpeed;
        rightLeg.xRot += sw;
        leftLeg.xRot -= sw;
        rightArm.xRot -= sw * 0.7F;
        leftArm.xRot += sw * 0.7F;
        body.yRot += sw * 0.1F;
        // abs makes the body bob twice per stride cycle, peaking at each footfall.
        body.y += Math.abs(Mth.cos(walk * 0.42F)) * 1.0F * walkSpeed;

        flap.xRot -= Math.max(Math.abs(sw), 0) * 0.6F;
        tail.xRot += Math.abs(sw) * 0.5F;

        // Idle breath.
        float breath = Mth.sin(age * 0.07F);
        body.xRot += breath * 0.02F;
        rightArm.zRot += 0.07F + breath * 0.03F;
        leftArm.zRot -= 0.07F + breath * 0.03F;
        // headYaw and headPitch arrive in degrees and are converted to radians, then damped so the
        // head turns only part of the way.
        head.yRot += headYaw * ((float) Math.PI / 180F) * 0.8F;
        head.xRot += headPitch * ((float) Math.PI / 180F) * 0.6F;
        // Surrounding: both arms raised and spread.
        if (self.surrounding()) {
            rightArm.xRot -= 0.5F;
            leftArm.xRot -= 0.5F;
            rightArm.zRot += 0.25F;
            leftArm.zRot -= 0.25F;
        }

        // Elapsed time since the current action began, in the same units as age; each helper plays
        // only within its own window and adds nothing once t passes it.
        float t = age - self.clientActionAt;
        switch (self.clientAction) {
            // The champion's swing winds up for 15 instead of 12, so its strike lands 3 later.
            case 90 -> swing(kind == FrostGiantEntity.Kind.CHAMPION ? 15 : 12, t);
            case 91 -> throwing(t);
            case 92 -> slam(t);
            case 93 -> roar(t);
        }
    }

    /** King animation: a heavier stance, a slower walk, two special poses
     *  and his own attacks. */
    private void kingAnim(FrostGiantEntity self, float walk, float walkSpeed, float age, float headYaw, float headPitch) {
        // Standing offsets that give the king a forward-leaning body and a raised right arm before
        // any walk or pose is added.
        body.xRot -= 0.18F;
        head.xRot += 0.12F;
        rightArm.xRot -= 0.5F;
        leftArm.xRot += 0.18F;
        float sw = Mth.cos(walk * 0.35F) * 0.45F * walkSpeed;
        rightLeg.xRot += sw;
        leftLeg.xRot -= sw;
        leftArm.xRot += sw * 0.5F;
        body.y += Math.abs(Mth.cos(walk * 0.35F)) * 0.8F * walkSpeed;
        float breath = Mth.sin(age * 0.05F);
        body.xRot += breath * 0.015F;
        if (kingMantle != null) kingMantle.xRot += Math.abs(sw) * 0.25F + breath * 0.02F;
        head.yRot += headYaw * ((float) Math.PI / 180F) * 0.7F;
        head.xRot += headPitch * ((float) Math.PI / 180F) * 0.5F;
        rightArm.zRot += 0.1F;
        leftArm.zRot -= 0.08F + breath * 0.02F;

        // Pose 1: head up, arms raised; attacks still play on top.
        if (self.pose() == 1) {
            body.xRot -= 0.12F;
            head.xRot -= 0.1F;
            rightArm.xRot -= 0.5F;
            rightArm.zRot -= 0.15F;
            leftArm.xRot -= 0.35F;
            leftArm.zRot -= 0.2F;
        // Pose 2: kneeling, staff kept upright.
        } else if (self.pose() == 2) {
            body.y += 6;
            body.xRot += 0.35F;
            head.xRot += 0.2F;
            rightLeg.xRot -= 1.45F;
            rightLeg.y += 2;
            leftLeg.xRot += 1.45F;
            leftLeg.y += 6;
            leftLeg.z += 3;
            rightArm.xRot -= 0.55F;
            leftArm.xRot -= 0.6F;
            leftArm.zRot -= 0.3F;
            // Even the kneeling branch sets the staff before returning, because upright must see
            // the final body and arm angles.
            upright(0.25F);
            return;
        }

        float t = age - self.clientActionAt;
        switch (self.clientAction) {
            case 93 -> roar(t);
            case 94 -> { // right arm raised high, then eased back down
                // Rises eased over 14, then falls linearly over 10; at t = 19, h = 1 - 5/10 = 0.5.
                float h = t < 14 ? ease(t / 14) : Math.max(0, 1 - (t - 14) / 10);
                rightArm.xRot += -2.6F * h;
                rightArm.zRot += 0.2F * h;
                leftArm.xRot += -1.0F * h;
                leftArm.zRot -= 0.4F * h;
                head.xRot -= 0.35F * h;
                jaw.xRot += 0.3F * h;
                body.xRot -= 0.12F * h;
            }
            case 95 -> { // both arms up, then down to the ground
                float up = t < 30 ? ease(t / 30) : Math.max(0, 1 - (t - 30) / 3);
                // Between t = 30 and 33 the ratio (t - 33) / 15 is negative and ease clamps it to
                // 0, so down is already 1 while up fades; at t = 31, up = 1 - 1/3 ≈ 0.67.
                float down = t < 30 ? 0 : t < 48 ? 1 - ease((t - 33) / 15) : 0;
                rightArm.xRot += -3.0F * up - 0.6F * down;
                leftArm.xRot += -2.8F * up - 0.4F * down;
                body.xRot += -0.25F * up + 0.4F * down;
                head.xRot += -0.4F * up;
                jaw.xRot += 0.4F * up;
                rightLeg.xRot -= 0.2F * down;
            }
            case 96 -> { // slow turn back, then one jab
                int w = 15;
                float h = t < w ? ease(t / w) : Math.max(0, 1 - (t - w) / 3);
                // The jab is a half sine over 14 after the turn, peaking at t = 22 while h has
                // already faded to 0.
                float fist = t < w ? 0 : t < w + 14 ? Mth.sin((float) Math.PI * (t - w) / 14) : 0;
                rightArm.xRot += -0.6F * h - 1.5F * fist;
                rightArm.yRot += 0.4F * h - 0.2F * fist;
                body.yRot += -0.35F * h + 0.3F * fist;
                body.xRot += 0.2F * fist;
                // This case and the next call upright with their own tilt and return, skipping the
                // upright(0) at the end.
                upright(-0.4F * h + 1.35F * fist);
                return;
            }
            case 97 -> { // both arms raised and spread, then brought down
                float up = t < 22 ? ease(t / 22) : Math.max(0, 1 - (t - 22) / 3);
                float down = t < 22 ? 0 : t < 36 ? 1 - ease((t - 24) / 12) : 0;
                rightArm.xRot += -2.4F * up - 0.5F * down;
                leftArm.xRot += -2.2F * up - 0.5F * down;
                rightArm.zRot += 0.3F * up;
                leftArm.zRot -= 0.35F * up;
                body.xRot += -0.2F * up + 0.45F * down;
                head.xRot += -0.3F * up + 0.2F * down;
                jaw.xRot += 0.35F * up;
                upright(0.5F * down);
                return;
            }
            case 98 -> { // left arm reaches out, then clenches
                // The arm reaches over 10, holds fully out until 34 and lowers over 8, while the
                // clench bump runs from 24 to 34 inside the hold.
                float h = t < 10 ? ease(t / 10) : t < 34 ? 1 : Math.max(0, 1 - (t - 34) / 8);
                float hit = t < 24 ? 0 : bump(t - 24, 10);
                leftArm.xRot += -1.6F * h + 0.4F * hit;
                leftArm.yRot += 0.3F * h;
                leftArm.zRot -= 0.15F * h;
                body.yRot += 0.3F * h - 0.1F * hit;
                head.xRot += 0.15F * h;
                rightArm.xRot += 0.2F * h;
                body.xRot += 0.06F * hit;
            }
        }
        // Roar, cases 94, 95 and 98, and any other code all end here with the staff held straight
        // up.
        upright(0);
    }

    /** A 0..1 smooth bump across a window of t, 0 outside it. */
    private static float bump(float t, float w) {
        // Peaks at 1 halfway through the window; with w = 10, bump(5, 10) = sin(π/2) = 1.
        return t < 0 || t > w ? 0 : Mth.sin((float) Math.PI * t / w);
    }

    /** Holds the king's staff at the given tilt, cancelling whatever the
     *  body and right arm rotations did to it. */
    private void upright(float tilt) {
        if (kingStaff == null) return;
        // The staff hangs from the right arm, which hangs from body, so their x rotations are
        // subtracted; with body at -0.18 and the arm at -0.5, upright(0) sets 0.68. It reads the
        // final parent angles, so it must run after every other change in the frame.
        kingStaff.xRot = tilt - body.xRot - rightArm.xRot;
        kingStaff.zRot = -rightArm.zRot;
    }

    /** Two-handed overhead swing: wind up, strike, recover. */
    private void swing(int windT, float t) {
        float wind, fall;
        // Three phases: an eased wind-up, a 4-long linear hand-over from wind to fall, then a
        // 14-long eased recovery; after windT + 18 nothing is added. With windT = 12 and t = 14,
        // wind and fall are both 0.5.
        if (t < windT) {
            wind = ease(t / windT);
            fall = 0;
        } else if (t < windT + 4) {
            wind = 1 - (t - windT) / 4;
            fall = (t - windT) / 4;
        } else if (t < windT + 18) {
            wind = 0;
            fall = 1 - ease((t - windT - 4) / 14);
        } else return;
        rightArm.xRot += -2.7F * wind + 0.4F * fall;
        leftArm.xRot += -2.7F * wind + 0.4F * fall;
        rightArm.zRot -= 0.25F * wind;
        leftArm.zRot += 0.25F * wind;
        body.xRot += -0.25F * wind + 0.35F * fall;
        head.xRot += -0.2F * wind;
        jaw.xRot += 0.3F * wind;
    }

    /** Spear throw: shouldered, driven, recovered. */
    private void throwing(float t) {
        int wind = 14;
        float cock, whip;
        // Same three-phase shape as swing, with a 14-long cock, a 5-long drive and a 15-long
        // recovery.
        if (t < wind) {
            cock = ease(t / wind);
            whip = 0;
        } else if (t < wind + 5) {
            cock = 1 - (t - wind) / 5;
            whip = (t - wind) / 5;
        } else if (t < wind + 20) {
            cock = 0;
            whip = 1 - ease((t - wind - 5) / 15);
        } else return;
        rightArm.xRot += -2.6F * cock - 1.2F * whip;
        rightArm.zRot -= 0.35F * cock;
        leftArm.xRot += -0.9F * cock;
        body.yRot += -0.4F * cock + 0.3F * whip;
        // ANDing with the current flag keeps the spear hidden for kinds that never show it; for
        // the spear kind it vanishes from just after the drive begins.
        spear.visible = spear.visible && (t < wind + 1 || t > wind + 22);
    }

    /** Overhead slam with both arms. */
    private void slam(float t) {
        int wind = 22;
        float raise, smite;
        // A 22-long raise, a 4-long hand-over and a 16-long eased recovery; the legs brace only
        // during the smite.
        if (t < wind) {
            raise = ease(t / wind);
            smite = 0;
        } else if (t < wind + 4) {
            raise = 1 - (t - wind) / 4;
            smite = (t - wind) / 4;
        } else if (t < wind + 20) {
            raise = 0;
            smite = 1 - ease((t - wind - 4) / 16);
        } else return;
        rightArm.xRot += -3.0F * raise + 0.2F * smite;
        leftArm.xRot += -3.0F * raise + 0.2F * smite;
        body.xRot += -0.3F * raise + 0.55F * smite;
        rightLeg.xRot -= 0.25F * smite;
        leftLeg.xRot += 0.15F * smite;
        head.xRot += -0.25F * raise;
        jaw.xRot += 0.4F * raise;
    }

    /** Roar: head back, jaw open, arms spread. */
    private void roar(float t) {
        float np = 36;
        if (t > np) return;
        // A single half sine over 36 that peaks at t = 18 and returns to 0 at the end.
        float open = Mth.sin((float) Math.PI * t / np);
        head.xRot -= 0.6F * open;
        jaw.xRot += 0.5F * open;
        rightArm.zRot += 0.7F * open;
        leftArm.zRot -= 0.7F * open;
        rightArm.xRot -= 0.4F * open;
        leftArm.xRot -= 0.4F * open;
        body.xRot -= 0.15F * open;
    }

    @Override
    public void renderToBuffer(PoseStack poses, VertexConsumer vertices, int light, int overlay, int color) {
        // Renders the whole tree; parts hidden in setupAnim are skipped through their visible
        // flags.
        root.render(poses, vertices, light, overlay, color);
    }
}
