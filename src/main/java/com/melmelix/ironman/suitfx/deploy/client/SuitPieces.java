package com.melmelix.ironman.suitfx.deploy.client;

import com.melmelix.ironman.design.ArmourPiece;
import com.melmelix.ironman.suit.client.FaceplatePose;
import com.melmelix.ironman.suit.client.SuitBaseModel;
import com.melmelix.ironman.suit.client.SuitDesign;
import com.melmelix.ironman.suit.client.SuitParams;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Single suit pieces drawn on an upright {@link HumanoidModel}, with every part
 * hidden except the one piece, so each piece can be offset, rotated and scaled
 * on its own about its body anchor.
 */
public final class SuitPieces {

    /** The player model's 15/16 scale. */
    public static final float SCALE = 0.9375f;

    /** One vanilla pixel: the {@link ModelPart} space this all lives in. */
    public static final float PX = 1f / 16f;

    public enum Piece {
        BOOT_R(ArmourPiece.BOOTS, -1.9f, 21.5f),
        BOOT_L(ArmourPiece.BOOTS, 1.9f, 21.5f),
        LEG_R(ArmourPiece.LEGS, -1.9f, 16f),
        LEG_L(ArmourPiece.LEGS, 1.9f, 16f),
        WAIST(ArmourPiece.LEGS, 0f, 11f),
        /** The torso splits in two: one piece draws the front plates and one the back. */
        TORSO_FRONT(ArmourPiece.CHEST, 0f, 6f),
        TORSO_BACK(ArmourPiece.CHEST, 0f, 6f),
        ARM_R(ArmourPiece.CHEST, -6f, 5f),
        ARM_L(ArmourPiece.CHEST, 6f, 5f),
        GLOVE_R(ArmourPiece.CHEST, -6f, 10f),
        GLOVE_L(ArmourPiece.CHEST, 6f, 10f),
        HELMET(ArmourPiece.HELMET, 0f, -4f),
        MASK(ArmourPiece.HELMET, 0f, -4f);

        public final ArmourPiece piece;
        private final float cx, cy;

        Piece(ArmourPiece piece, float cx, float cy) {
            this.piece = piece;
            this.cx = cx;
            this.cy = cy;
        }

        /** The body pivot a piece rotates and scales about, in {@link ModelPart} units. */
        public Vec3 centre() {
            return new Vec3(cx, cy, 0);
        }

        /** Whether this piece draws on the inner armour layer. */
        public boolean inner() {
            return this == LEG_R || this == LEG_L || this == WAIST;
        }

        /** Whether the piece belongs to the left side. */
        public boolean left() {
            return this == BOOT_L || this == LEG_L || this == ARM_L || this == GLOVE_L;
        }
    }

    private record Stand(HumanoidModel<LivingEntity> outer, HumanoidModel<LivingEntity> inner) {}

    /** One stand per design, baked slightly inflated; cleared once it holds more than 32. */
    private static final Map<SuitDesign, Stand> STANDS = new IdentityHashMap<>();

    private SuitPieces() {}

    private static Stand stand(SuitDesign look) {
        Stand s = STANDS.get(look);
        if (s == null) {
            // The check runs before the insert, so the map can reach 34 entries before a miss
            // empties it; every design then rebakes on next use.
            if (STANDS.size() > 32) STANDS.clear();
            SuitParams p = look.params;
            // Each stand is baked larger than the worn suit: head by 0.35, everything else by
            // 0.12, so the pieces sit just outside the body they cover.
            SuitParams.Builder b = SuitParams.builder(
                    p.head() + 0.35f, p.body() + 0.12f, p.arms() + 0.12f,
                    p.legs() + 0.12f, p.waist() + 0.12f, p.thighs() + 0.12f);
            // Per-part inflations get the same 0.12 as the limbs they hang on.
            p.parts().forEach((part, g) -> b.part(part, g + 0.12f));
            SuitParams q = b.build();
            s = new Stand(
                    SuitBaseModel.bake(q, SuitBaseModel.Layer.OUTER, look.segmented(), look.faceMask()),
                    SuitBaseModel.bake(q, SuitBaseModel.Layer.INNER));
            STANDS.put(look, s);
        }
        return s;
    }

    /**
     * Moves the pose into upright {@link ModelPart} space at the player model's
     * 15/16 scale, facing {@code yaw}.
     */
    public static void enter(PoseStack pose, float yaw) {
        // Order matters: yaw, 15/16 scale, lift by 1.5 blocks to the model origin, flip Y and X as
        // player models are authored upside down, then down to pixel units.
        pose.mulPose(Axis.YP.rotationDegrees(180f - yaw));
        pose.scale(SCALE, SCALE, SCALE);
        pose.translate(0f, 1.5f, 0f);
        pose.scale(-1f, -1f, 1f);
        pose.scale(PX, PX, PX);
    }

    /**
     * Draws {@code piece} offset by {@code off}, rotated by {@code rot} (degrees) and
     * scaled by {@code scale} about its centre, with the faceplate shut.
     */
    public static void draw(PoseStack pose, MultiBufferSource buffers, int light,
                            SuitDesign look, Piece piece, Vec3 off, Vec3 scale, Vec3 rot,
                            float age, boolean lit) {
        draw(pose, buffers, light, look, piece, off, scale, rot, age, lit, 0f);
    }

    /**
     * Draws {@code piece} offset by {@code off}, rotated by {@code rot} (degrees) and
     * scaled by {@code scale} about its centre, with the faceplate raised by {@code maskOpen}.
     */
    public static void draw(PoseStack pose, MultiBufferSource buffers, int light,
                            SuitDesign look, Piece piece, Vec3 off, Vec3 scale, Vec3 rot,
                            float age, boolean lit, float maskOpen) {
        // Both models are shared per design and re-posed on every call, so visibility and skipDraw
        // set here last only until the next draw.
        Stand stand = stand(look);
        HumanoidModel<LivingEntity> m = piece.inner() ? stand.inner : stand.outer;
        // Hiding everything first keeps a piece from showing parts left visible by the previous
        // piece drawn on the same model.
        straight(m);
        show(m, piece);

        // Inner-layer pieces skip the faceplate, since only the outer model is baked with the
        // segmented and face-mask options.
        if (!piece.inner()) {
            // The inflations match the stand's: head plus 0.35, face plus 0.12.
            FaceplatePose.pose(m.head, maskOpen, look.params.head() + 0.35f,
                    look.faceInflation() + 0.12f);
        }

        pose.pushPose();
        Vec3 c = piece.centre();
        // Translate to the pivot plus offset, rotate and scale there, then translate back, so
        // rotation and scale act about the centre, not the model origin.
        pose.translate(c.x + off.x, c.y + off.y, c.z + off.z);
        // Applied Y, then X, then Z; changing the order changes the result for combined angles.
        if (rot.y != 0) pose.mulPose(Axis.YP.rotationDegrees((float) rot.y));
        if (rot.x != 0) pose.mulPose(Axis.XP.rotationDegrees((float) rot.x));
        if (rot.z != 0) pose.mulPose(Axis.ZP.rotationDegrees((float) rot.z));
        pose.scale((float) scale.x, (float) scale.y, (float) scale.z);
        pose.translate(-c.x, -c.y, -c.z);
        // The model applies its own 1/16 per part, so this undoes the PX from enter() to avoid
        // scaling twice.
        pose.scale(16f, 16f, 16f); // back out of pixel space; the model renders in its own units

        VertexConsumer vc = buffers.getBuffer(RenderType.armorCutoutNoCull(
                piece.inner() ? look.innerTexture : look.outerTexture));
        m.renderToBuffer(pose, vc, light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);

        // The arc core rides on the front of the chest.
        if (piece == Piece.TORSO_FRONT) {
            pose.pushPose();
            m.body.translateAndRotate(pose);
            look.drawCore(pose, buffers, light, age, lit);
            pose.popPose();
        }
        pose.popPose();
    }

    /** Uniform scale, with a tilt about X and 0.6 of it about Y. */
    public static void draw(PoseStack pose, MultiBufferSource buffers, int light,
                            SuitDesign look, Piece piece, Vec3 off, float scale, float tilt,
                            float age, boolean lit) {
        // A tilt of 10 gives 10° about X and 6° about Y.
        draw(pose, buffers, light, look, piece, off, new Vec3(scale, scale, scale),
                new Vec3(tilt, tilt * 0.6, 0), age, lit);
    }

    /** Draws a piece where it is worn: no offset, no tilt, full size. */
    public static void drawWorn(PoseStack pose, MultiBufferSource buffers, int light,
                                SuitDesign look, Piece piece, float age, boolean lit) {
        draw(pose, buffers, light, look, piece, Vec3.ZERO, 1f, 0f, age, lit);
    }

    /** Smoothstep, for easing each effect's progress. */
    public static float ease(float k) {
        k = Mth.clamp(k, 0, 1);
        return k * k * (3 - 2 * k);
    }

    /** A normalised 0..1 window over {@code [a, b]} of the clock. */
    public static float span(float t, float a, float b) {
        // The 0.001 floor keeps a zero or reversed window from dividing by zero; with a == b the
        // result steps from 0 to 1 at t == a.
        return Mth.clamp((t - a) / Math.max(0.001f, b - a), 0, 1);
    }

    private static void straight(HumanoidModel<LivingEntity> m) {
        // Resets the model to adult proportions before parts are hidden.
        SuitDesign.adult(m);
        for (ModelPart part : new ModelPart[]{m.head, m.hat, m.body, m.rightArm, m.leftArm,
                m.rightLeg, m.leftLeg}) {
            part.visible = false;
        }
    }

    private static final Set<String> BACK = Set.of(
            SuitBaseModel.Part.PACK.id, SuitBaseModel.Part.BACK_PLATE.id);
    private static final Set<String> GLOVE = Set.of(
            SuitBaseModel.Part.HAND.id, SuitBaseModel.Part.BRACER.id,
            SuitBaseModel.Part.RIDGE.id, SuitBaseModel.Part.NOZZLE.id);
    private static final Set<String> MASK = Set.of(
            SuitBaseModel.Part.FACE.id, SuitBaseModel.Part.CHIN.id);

    private static void show(HumanoidModel<LivingEntity> m, Piece piece) {
        switch (piece) {
            case BOOT_R, LEG_R -> m.rightLeg.visible = true;
            case BOOT_L, LEG_L -> m.leftLeg.visible = true;
            case WAIST -> m.body.visible = true;
            case TORSO_FRONT -> {
                m.body.visible = true;
                only(m.body, BACK, false);
            }
            case TORSO_BACK -> {
                m.body.visible = true;
                // skipDraw hides the body's own cubes but still renders its children, so only the
                // back plates selected below appear.
                m.body.skipDraw = true;
                only(m.body, BACK, true);
            }
            case ARM_R -> {
                m.rightArm.visible = true;
                only(m.rightArm, GLOVE, false);
            }
            case ARM_L -> {
                m.leftArm.visible = true;
                only(m.leftArm, GLOVE, false);
            }
            case GLOVE_R -> {
                m.rightArm.visible = true;
                // Same pattern as the torso back: the arm's cubes are skipped and only the glove
                // plates draw.
                m.rightArm.skipDraw = true;
                only(m.rightArm, GLOVE, true);
            }
            case GLOVE_L -> {
                m.leftArm.visible = true;
                m.leftArm.skipDraw = true;
                only(m.leftArm, GLOVE, true);
            }
            case HELMET -> {
                m.head.visible = true;
                // The hat layer goes with the helmet; the mask piece leaves it hidden.
                m.hat.visible = true;
                only(m.head, MASK, false);
            }
            case MASK -> {
                m.head.visible = true;
                m.head.skipDraw = true;
                only(m.head, MASK, true);
            }
        }
    }

    /**
     * With {@code keep}, shows only the plates in {@code names}; without it, shows every
     * plate except those.
     */
    private static void only(ModelPart part, Set<String> names, boolean keep) {
        for (SuitBaseModel.Part plate : SuitBaseModel.Part.values()) {
            if (part.hasChild(plate.id)) {
                boolean named = names.contains(plate.id);
                // Plates the part lacks are left untouched; those it has are shown exactly when
                // keep matches membership.
                part.getChild(plate.id).visible = keep == named;
            }
        }
    }
}
