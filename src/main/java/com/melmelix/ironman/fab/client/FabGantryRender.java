/*
 * Renders what stands in a suit-assembly gantry on the client: the exo frame and armour plates
 * that the gantry arms carry onto the wearer during a timed suit-up, plus racked, preview and
 * finished versions of the suit. armPose and render choose a path from the build's state, handing
 * off to the assembly and launch renderers, tinting every piece for a racked set, or running the
 * suit-up at the clock's time. The Sub enum lists the pieces with their timeline ticks, splits
 * each into clipped Entry slices, and supplies the offset and hinge that move it into place.
 * placed and present decide when a piece shows and whether it hangs from an arm or sits on the
 * wearer. enter and gantry map between the gantry block's frame and the suit model's pixel frame.
 * Shared static state is two face-model caches, each cleared once it holds more than 16 entries,
 * and the overExo flag, which render and stowed set before piece reads it.
 */
package com.melmelix.ironman.fab.client;

import com.melmelix.ironman.design.ArmourPiece;
import com.melmelix.ironman.design.DefaultDesigns;
import com.melmelix.ironman.design.MaskStyle;
import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.fab.ExoWorn;
import com.melmelix.ironman.fab.FabBuild;
import com.melmelix.ironman.fab.SuitUpTimeline;
import com.melmelix.ironman.lab.gantry.SuitAssemblyGantryBlockEntity;
import com.melmelix.ironman.lab.gantry.client.GantryModel;
import com.melmelix.ironman.suit.client.FaceplatePose;
import com.melmelix.ironman.suit.client.SuitBaseModel;
import com.melmelix.ironman.suit.client.SuitDesign;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the gantry's content: the exo frame and the armour pieces the arms
 * carry in during the suit-up, plus the racked, preview and finished sets.
 */
public final class FabGantryRender {

    /**
     * Uniform scale that enter applies to the suit after turning it to face the gantry's front.
     */
    private static final float SCALE = 0.9375f;
    /** Height of the deck the suit stands on, in blocks. */
    private static final float DECK = 0.375f;
    /** One model pixel in blocks. */
    private static final float PX = 0.0625f;
    /** Model units to gantry blocks. */
    private static final float K = 0.05859375f;

    /** Tints for the racked set: nothing built, exo built, plates built. */
    private static final int PREVIEW_DIM = 0x4c6a9ad0;
    /**
     * Packed ARGB: the top byte is the alpha of the translucent pass, the rest the colour
     * multiplied into the texture.
     */
    private static final int PREVIEW_EXO = 0x7a8ab4e0;
    /**
     * Also serves as the blank tint for finished().
     */
    private static final int PREVIEW_DONE = 0xb4b8d8f8;

    /**
     * Static-only holder; never instantiated.
     */
    private FabGantryRender() {}

    /**
     * Segmented face models, keyed by face inflation, so each distinct inflation is built only
     * once until the map is reset.
     */
    private static final Map<Float, ModelPart> SEGMENTED = new HashMap<>();

    private static ModelPart segmentedFace(float g) {
        // Crude bound on memory: when more than 16 inflations have been seen, the whole cache is
        // dropped and rebuilt on demand.
        if (SEGMENTED.size() > 16) { SEGMENTED.clear(); }
        return SEGMENTED.computeIfAbsent(g, SuitBaseModel::segmentedFace);
    }

    /**
     * Record equality compares the mask array by reference, so only calls passing the same array
     * instance share a cached plate.
     */
    private record PlateKey(float g, boolean[][] mask) {}

    private static final Map<PlateKey, ModelPart> HINGED = new HashMap<>();

    /**
     * Added to the face inflation before the eyes are drawn.
     */
    static final float EXTRA = 0.12f;
    /**
     * Added to the design's head and face inflation so the suit-up helmet and mask sit just
     * outside the wearer's head.
     */
    static final float EXTRA_HEAD = 0.35f;
    static final float G_LEG = 0.42f;
    static final float G_THIGH = 0.37f;
    static final float G_BODY = 0.42f;
    static final float G_ARM = 0.37f;
    static final float G_HEAD = 0.7f;
    static final float RISE = 13f;
    /**
     * Largest angle, in radians, that the front boot swings about its hinge; hinge() scales it by
     * 1 − clunk over the boot's first six ticks.
     */
    static final float BOOT_OPEN = 0.95f;
    static final float BACK_RAIL = 3.6f;
    /**
     * Distance in model pixels that the front and back leg plates and chest covers slide along z;
     * offset() uses it for all four front cases and both back cases.
     */
    static final float LEG_RAIL = 5f;
    /**
     * The back chassis starts this many pixels above its place, then CH_RAIL pixels behind it.
     */
    static final float CH_DROP = 15f;
    static final float CH_RAIL = 6f;
    static final float FRONT_RAIL = 5f;
    static final float CORE_RAIL = 4f;
    static final float COVER_RAIL = 5f;
    /**
     * Arm pieces travel this far along their limb's y before locking; GAP is the lower arm's extra
     * travel.
     */
    static final float ARM_RAIL = 13.6f;
    static final float GAP = 2f;
    /**
     * Sideways distance, pushed outward by side(), that arm pieces drop in from.
     */
    static final float ARM_DROP = 9f;
    /**
     * Helmet halves start this far out to their side; the mask starts MASK_DROP pixels above.
     */
    static final float HELM_RAIL = 6f;
    static final float MASK_DROP = 12f;
    /**
     * Peak angle of the shoulder flap, in radians, with its sign mirrored per side.
     */
    static final float FLAP_OPEN = 1.75f;
    static final float CAP = -0.8f;
    /**
     * Half-width of the socket slice, matching the ±1.8 x range of SOCKET_HOLE.
     */
    static final float HOLE = 1.8f;

    /**
     * Same cache policy as segmentedFace, keyed by inflation and mask array.
     */
    private static ModelPart hingedPlate(float g, boolean[][] mask) {
        if (HINGED.size() > 16) { HINGED.clear(); }
        return HINGED.computeIfAbsent(new PlateKey(g, mask), k -> SuitBaseModel.hingedPlate(k.g(), k.mask()));
    }

    /**
     * Draws the face plate, segmented or hinged; {@code tint} 0 draws it
     * solid, anything else translucent in that colour.
     */
    private static void maskPart(PoseStack pose, MultiBufferSource buffers, int light, SuitDesign look,
                                 float t, float gHead, int tint) {
        // Face inflation is the design's face value plus the head margin, so the plate wraps the
        // inflated helmet.
        float gFace = look.faceInflation() + EXTRA_HEAD;
        ModelPart face;
        if (look.segmented()) {
            face = segmentedFace(gFace);
            // Cached parts are shared, so the segments must be posed for time t on every call
            // before rendering; the hinged plate needs no pose here because its swing comes from
            // Sub.hinge through frame().
            FaceplatePose.poseSegments(face, SuitUpTimeline.segmentedOpen(t), gHead, gFace);
        } else {
            face = hingedPlate(gFace, look.faceMask());
        }
        pose.pushPose();
        // Callers have scaled the stack by PX for SuitCut boxes; scaling by 16 cancels that for
        // the ModelPart, whose own coordinates are in sixteenths.
        pose.scale(16f, 16f, 16f);
        // A colour of -1 (all bits set) leaves the texture opaque and untinted; a non-zero tint
        // uses the translucent type so its alpha byte takes effect.
        face.render(pose, buffers.getBuffer(tint == 0
                ? RenderType.armorCutoutNoCull(look.outerTexture) : RenderType.entityTranslucent(look.outerTexture)),
            light, OverlayTexture.NO_OVERLAY, tint == 0 ? -1 : tint);
        pose.popPose();
    }

    /** Drops the memoized models and per-gantry state. */
    static void clear() {
        SEGMENTED.clear();
        HINGED.clear();
        SuitCut.clear();
        SuitUpClock.clear();
        SuitUpSounds.clear();
        GantryAssemblyRender.clear();
    }

    // ---- the sub-pieces -----------------------------------------------------------

    /** The socket hole left open in the chest plates: x range, then y range. */
    static final float[] SOCKET_HOLE = {-1.8f, 1.8f, 2.2f, 5.8f};

    static final float COLLAR_R = 4.3f;

    static final float COLLAR_BACK = 15f;

    static final float COLLAR_Y = 3.4f;

    static final int DECK_PIT = -1;

    static final int FRONT_LIFT = -2;

    /** Clip bound that reaches past any box. */
    private static final float I = 99f;

    /** Whether the wearer already has the exo on, so the exo frame is not drawn again. */
    private static boolean overExo;

    /**
     * One drawn slice of a piece: either a model box or an exo part, cut to
     * {@code clip}, with the face mask and an optional hole.
     */
    record Entry(SuitUpPose.Limb limb, String box, ExoFrame.Part exo, float[] clip, int faces, float[] hole) {}

    /**
     * Bounds in x, y, z order as {min, max} pairs, in the limb's model pixels.
     */
    private static float[] clip(float x0, float x1, float y0, float y1, float z0, float z1) {
        return new float[]{x0, x1, y0, y1, z0, z1};
    }

    /**
     * The pieces the suit is put together from, with the arm that carries
     * each one, its timing and the lug point the arm holds it by.
     */
    enum Sub {
        /**
         * Arguments: piece, carrying arm (negative when none), dip, lift, start and lock ticks,
         * the limb the lug sits on, then the lug point in pixels; the front boots use ticks 10 to
         * 26 to rise into place.
         */
        BOOT_F_R(ArmourPiece.BOOTS, -1, 0, 0, 10, 26, SuitUpPose.Limb.RIGHT_LEG, 0f, 12f, -3f),
        BOOT_F_L(ArmourPiece.BOOTS, -1, 0, 0, 10, 26, SuitUpPose.Limb.LEFT_LEG, 0f, 12f, -3f),
        BOOT_B_R(ArmourPiece.BOOTS, -1, 0, 0, SuitUpTimeline.BOOT_R[0], SuitUpTimeline.BOOT_R[2],
            SuitUpPose.Limb.RIGHT_LEG, 0f, 12f, 3f),
        BOOT_B_L(ArmourPiece.BOOTS, -1, 0, 0, SuitUpTimeline.BOOT_L[0], SuitUpTimeline.BOOT_L[2],
            SuitUpPose.Limb.LEFT_LEG, 0f, 12f, 3f),
        /**
         * The array form reads the first four entries of a timeline as dip, lift, start, lock.
         */
        LEG_F_R(ArmourPiece.LEGS, 0, SuitUpTimeline.LEGS, SuitUpPose.Limb.RIGHT_LEG, 0f, 4f, -5.97f),
        LEG_F_L(ArmourPiece.LEGS, 1, SuitUpTimeline.LEGS, SuitUpPose.Limb.LEFT_LEG, 0f, 4f, -5.97f),
        LEG_B(ArmourPiece.LEGS, 2, SuitUpTimeline.YOKE, SuitUpPose.Limb.BODY, 0f, 11f, 5.82f),
        /**
         * Takes entries 0, 1, 2 and 4: offset() drops the chassis over entries 2 to 3 and slides
         * it over 3 to 4, so lock is the end of the slide.
         */
        CHASSIS_B(ArmourPiece.CHEST, 2, SuitUpTimeline.CHASSIS_B[0], SuitUpTimeline.CHASSIS_B[1],
            SuitUpTimeline.CHASSIS_B[2], SuitUpTimeline.CHASSIS_B[4], SuitUpPose.Limb.BODY, 0f, 7.5f, 5.82f),
        /**
         * Arm -2 marks it uncarried; present shows it from tick 158 and placed raises it from
         * below the deck until tick 172, its start.
         */
        CHASSIS_F(ArmourPiece.CHEST, -2, 0, 0, 172, 180, SuitUpPose.Limb.BODY, 0f, 9f, -2.8200002f),
        COVER_F_R(ArmourPiece.CHEST, 0, SuitUpTimeline.COVERS, SuitUpPose.Limb.BODY, -1.2f, 3f, -6.62f),
        COVER_F_L(ArmourPiece.CHEST, 1, SuitUpTimeline.COVERS, SuitUpPose.Limb.BODY, 1.2f, 3f, -6.62f),
        COVER_B(ArmourPiece.CHEST, 2, SuitUpTimeline.COVER_B, SuitUpPose.Limb.BODY, 0f, 3f, 5.82f),
        /**
         * Sleeve ticks 152 to 174 cover the sideways drop (152 to 162) and the rail slide (162 to
         * 174) in offset(); the lower arm locks at 180 after its GAP travel and the flap at 186
         * after its hinge closes.
         */
        SLEEVE_R(ArmourPiece.CHEST, 0, SuitUpTimeline.ASSY_R[0], SuitUpTimeline.ASSY_R[1], 152, 174,
            SuitUpPose.Limb.RIGHT_ARM, -5.9f, 3.4f, 0f),
        SLEEVE_L(ArmourPiece.CHEST, 1, SuitUpTimeline.ASSY_L[0], SuitUpTimeline.ASSY_L[1], 152, 174,
            SuitUpPose.Limb.LEFT_ARM, 5.9f, 3.4f, 0f),
        LOWER_R(ArmourPiece.CHEST, 0, SuitUpTimeline.ASSY_R[0], SuitUpTimeline.ASSY_R[1], 152, 180,
            SuitUpPose.Limb.RIGHT_ARM, 0f, 0f, 0f),
        LOWER_L(ArmourPiece.CHEST, 1, SuitUpTimeline.ASSY_L[0], SuitUpTimeline.ASSY_L[1], 152, 180,
            SuitUpPose.Limb.LEFT_ARM, 0f, 0f, 0f),
        FLAP_R(ArmourPiece.CHEST, 0, SuitUpTimeline.ASSY_R[0], SuitUpTimeline.ASSY_R[1], 152, 186,
            SuitUpPose.Limb.RIGHT_ARM, 0f, 0f, 0f),
        FLAP_L(ArmourPiece.CHEST, 1, SuitUpTimeline.ASSY_L[0], SuitUpTimeline.ASSY_L[1], 152, 186,
            SuitUpPose.Limb.LEFT_ARM, 0f, 0f, 0f),
        HELM_R(ArmourPiece.HELMET, 0, SuitUpTimeline.HELMET, SuitUpPose.Limb.HEAD, -7.7f, -4.5f, 0f),
        HELM_L(ArmourPiece.HELMET, 1, SuitUpTimeline.HELMET, SuitUpPose.Limb.HEAD, 7.7f, -4.5f, 0f),
        MASK(ArmourPiece.HELMET, 2, SuitUpTimeline.MASK, SuitUpPose.Limb.HEAD, 0f, -4f, -6.9700003f);

        final ArmourPiece piece;
        /** Gantry arm that carries the piece; negative when none does. */
        final int arm;
        /**
         * For the back arm (2) present() shows the piece 8 ticks before dip, for other arms 2
         * ticks after.
         */
        final int dip;
        /**
         * For arm 2, placed() follows SuitUpMechanics.backLift before this tick and the arm head
         * after it.
         */
        final int lift;
        /**
         * Until this tick a carried piece hangs from its arm, frozen in its pose at this tick;
         * from it on the piece is posed on the wearer.
         */
        final int start;
        /**
         * End tick of the clunk in offset() for pieces that use clunk().
         */
        final int lock;
        /**
         * The lug (lx, ly, lz) is a point on this limb, in model pixels, that jawAt maps to gantry
         * space so the piece can be hung from the arm head by it.
         */
        final SuitUpPose.Limb lugLimb;
        final float lx;
        final float ly;
        final float lz;

        Sub(ArmourPiece piece, int arm, int[] times, SuitUpPose.Limb lugLimb, float lx, float ly, float lz) {
            this(piece, arm, times[0], times[1], times[2], times[3], lugLimb, lx, ly, lz);
        }

        Sub(ArmourPiece piece, int arm, int dip, int lift, int start, int lock, SuitUpPose.Limb lugLimb,
            float lx, float ly, float lz) {
            this.piece = piece;
            this.arm = arm;
            this.dip = dip;
            this.lift = lift;
            this.start = start;
            this.lock = lock;
            this.lugLimb = lugLimb;
            this.lx = lx;
            this.ly = ly;
            this.lz = lz;
        }

        /**
         * -1 for right-hand pieces, +1 for left, 0 for centred ones; the sign picks x halves in
         * entries() (right uses x ≤ 0) and pushes sideways offsets outward.
         */
        int side() {
            return switch (this) {
                case BOOT_F_R, BOOT_B_R, LEG_F_R, COVER_F_R, SLEEVE_R, LOWER_R, FLAP_R, HELM_R -> -1;
                case BOOT_F_L, BOOT_B_L, LEG_F_L, COVER_F_L, SLEEVE_L, LOWER_L, FLAP_L, HELM_L -> 1;
                default -> 0;
            };
        }

        /** The sleeve whose transform the pieces sharing this arm ride. */
        Sub carrier() {
            return switch (this) {
                case LOWER_R, FLAP_R -> SLEEVE_R;
                case LOWER_L, FLAP_L -> SLEEVE_L;
                default -> null;
            };
        }

        /** The piece whose timing and lug this one follows. */
        Sub driver() {
            Sub c = carrier();
            return c != null ? c : this;
        }

        /**
         * False for the boots (arm -1) and the front chassis (arm -2).
         */
        boolean carried() { return arm >= 0; }

        /** The slices that make up this piece. */
        List<Entry> entries() {
            List<Entry> e = new ArrayList<>();
            int sd = side();
            SuitUpPose.Limb leg = sd < 0 ? SuitUpPose.Limb.RIGHT_LEG : SuitUpPose.Limb.LEFT_LEG;
            SuitUpPose.Limb arm = sd < 0 ? SuitUpPose.Limb.RIGHT_ARM : SuitUpPose.Limb.LEFT_ARM;
            float[] front = clip(-I, I, -I, I, -I, 0);
            float[] back = clip(-I, I, -I, I, 0, I);
            float[] halfX = sd < 0 ? clip(-I, 0, -I, I, -I, I) : clip(0, I, -I, I, -I, I);
            switch (this) {
                case BOOT_F_R, BOOT_F_L -> {
                    // Front boot: the part of the leg and thigh-leg boxes below y = 6, front half
                    // only.
                    e.add(box(leg, "leg", clip(-I, I, 6, I, -I, 0)));
                    e.add(box(leg, "thigh_leg", clip(-I, I, 6, I, -I, 0)));
                    e.add(box(leg, "cuff", front));
                    e.add(box(leg, "shin", null));
                    e.add(box(leg, "toe", null));
                    e.add(exo(leg, sd < 0 ? ExoFrame.Part.BOOT_R : ExoFrame.Part.BOOT_L, front));
                }
                case BOOT_B_R, BOOT_B_L -> {
                    e.add(box(leg, "leg", clip(-I, I, 6, I, 0, I)));
                    e.add(box(leg, "thigh_leg", clip(-I, I, 6, I, 0, I)));
                    e.add(box(leg, "cuff", back));
                    e.add(box(leg, "heel", null));
                    e.add(exo(leg, sd < 0 ? ExoFrame.Part.BOOT_R : ExoFrame.Part.BOOT_L, back));
                }
                case LEG_F_R, LEG_F_L -> {
                    // This side's front quarter of the waist, with the chest socket cut out of it.
                    float[] waist = sd < 0 ? clip(-I, 0, -I, I, -I, 0) : clip(0, I, -I, I, -I, 0);
                    e.add(box(leg, "thigh_leg", clip(-I, I, -I, 6, -I, 0)));
                    e.add(box(leg, "thigh", null));
                    e.add(box(leg, "knee", null));
                    e.add(box(leg, "fin", front));
                    e.add(exo(leg, sd < 0 ? ExoFrame.Part.LEG_R : ExoFrame.Part.LEG_L, clip(-I, I, -I, 6, -I, 0)));
                    e.add(new Entry(SuitUpPose.Limb.BODY, "waist", null, waist, 0x3f, SOCKET_HOLE));
                    e.add(box(SuitUpPose.Limb.BODY, "hips", waist));
                }
                case LEG_B -> {
                    // One back plate spans both legs: s = -1 is right, s = 1 is left.
                    for (int s = -1; s <= 1; s += 2) {
                        SuitUpPose.Limb lg = s < 0 ? SuitUpPose.Limb.RIGHT_LEG : SuitUpPose.Limb.LEFT_LEG;
                        e.add(box(lg, "thigh_leg", clip(-I, I, -I, 6, 0, I)));
                        e.add(box(lg, "fin", back));
                        e.add(exo(lg, s < 0 ? ExoFrame.Part.LEG_R : ExoFrame.Part.LEG_L, clip(-I, I, -I, 6, 0, I)));
                    }
                    e.add(box(SuitUpPose.Limb.BODY, "waist", back));
                    e.add(box(SuitUpPose.Limb.BODY, "hips", back));
                }
                case CHASSIS_B -> {
                    // The chassis takes the body from y = 6 down; the covers take the part above.
                    e.add(box(SuitUpPose.Limb.BODY, "body", clip(-I, I, 6, I, 0, I)));
                    e.add(box(SuitUpPose.Limb.BODY, "belt", back));
                    e.add(exo(SuitUpPose.Limb.BODY, ExoFrame.Part.TORSO, back));
                }
                case CHASSIS_F -> {
                    e.add(box(SuitUpPose.Limb.BODY, "body", clip(-I, I, 6, I, -I, 0)));
                    e.add(box(SuitUpPose.Limb.BODY, "belt", front));
                    e.add(box(SuitUpPose.Limb.BODY, "keel", null));
                    e.add(exo(SuitUpPose.Limb.BODY, ExoFrame.Part.TORSO, front));
                }
                case COVER_F_R, COVER_F_L -> {
                    float[] hole = SOCKET_HOLE;
                    // Front cover: this side's front half of the body above y = 6.
                    float[] c = sd < 0 ? clip(-I, 0, -I, 6, -I, 0) : clip(0, I, -I, 6, -I, 0);
                    e.add(new Entry(SuitUpPose.Limb.BODY, "body", null, c, 0x3f, hole));
                    e.add(new Entry(SuitUpPose.Limb.BODY, "chest", null, halfX, 0x3f, hole));
                    // This side's half of the socket inside the hole.
                    e.add(new Entry(SuitUpPose.Limb.BODY, "socket", null,
                        sd < 0 ? clip(-HOLE, 0, hole[2], hole[3], -I, 0)
                            : clip(0, HOLE, hole[2], hole[3], -I, 0), 0x10, null));
                }
                case COVER_B -> {
                    e.add(box(SuitUpPose.Limb.BODY, "body", clip(-I, I, -I, 6, 0, I)));
                    e.add(box(SuitUpPose.Limb.BODY, "pack", null));
                    e.add(box(SuitUpPose.Limb.BODY, "back_plate", null));
                }
                case SLEEVE_R, SLEEVE_L -> {
                    // The arm box above y = -0.8 is split at x = sd: for the right arm (sd = -1)
                    // the sleeve keeps x ≥ -1 and the flap's upperHalf takes x ≤ -1, mirrored on
                    // the left.
                    float[] lowerHalf = sd < 0 ? clip(sd, I, -I, -0.8f, -I, I) : clip(-I, sd, -I, -0.8f, -I, I);
                    e.add(new Entry(arm, "arm", null, clip(-I, I, -0.8f, 3, -I, I), 0x3c, null));
                    e.add(new Entry(arm, "arm", null, lowerHalf, 0x3c, null));
                    // Exo bands along the arm: sleeve -2 to 3, lower arm from 3 down, flap from -2
                    // up.
                    e.add(exo(arm, sd < 0 ? ExoFrame.Part.ARM_R : ExoFrame.Part.ARM_L, clip(-I, I, -2, 3, -I, I)));
                }
                case LOWER_R, LOWER_L -> {
                    e.add(box(arm, "arm", clip(-I, I, 3, I, -I, I)));
                    for (String p : new String[]{"bracer", "hand", "ridge", "nozzle", "elbow"}) e.add(box(arm, p, null));
                    e.add(exo(arm, sd < 0 ? ExoFrame.Part.ARM_R : ExoFrame.Part.ARM_L, clip(-I, I, 3, I, -I, I)));
                }
                case FLAP_R, FLAP_L -> {
                    float[] upperHalf = sd < 0 ? clip(-I, sd, -I, -0.8f, -I, I) : clip(sd, I, -I, -0.8f, -I, I);
                    int outer = sd < 0 ? 4 : 8;
                    // The flap's full-width top slice draws only face bit 1, and its outer quarter
                    // adds the outer side face and bits 0x10 and 0x20, so its faces don't overlap
                    // the sleeve's 0x3c.
                    e.add(new Entry(arm, "arm", null, clip(-I, I, -I, -0.8f, -I, I), 1, null));
                    e.add(new Entry(arm, "arm", null, upperHalf, outer | 0x10 | 0x20, null));
                    e.add(box(arm, "lame", null));
                    e.add(box(arm, "shoulder", null));
                    e.add(exo(arm, sd < 0 ? ExoFrame.Part.ARM_R : ExoFrame.Part.ARM_L,
                        clip(-I, I, -I, -2, -I, I)));
                }
                case HELM_R, HELM_L -> {
                    // Each helmet half draws its side's x half of every head box.
                    for (String p : new String[]{"head", "hat", "crown", "crest", "brow"})
                        e.add(box(SuitUpPose.Limb.HEAD, p, halfX));
                    e.add(exo(SuitUpPose.Limb.HEAD, ExoFrame.Part.HEAD, halfX));
                }
                case MASK -> {
                    e.add(box(SuitUpPose.Limb.HEAD, "face", null));
                    e.add(box(SuitUpPose.Limb.HEAD, "chin", null));
                }
                default -> { }
            }
            return e;
        }

        private static Entry box(SuitUpPose.Limb limb, String box, float[] clip) {
            return new Entry(limb, box, null, clip, 0x3f, null);
        }

        private static Entry exo(SuitUpPose.Limb limb, ExoFrame.Part part, float[] clip) {
            return new Entry(limb, null, part, clip, 0x3f, null);
        }

        /** How far the piece still sits from its locked place at time {@code t}. */
        Vector3f offset(float t) {
            int sd = side();
            return switch (this) {
                // +13 in y places the boot 13 pixels below its place, so it rises into position.
                case BOOT_F_R, BOOT_F_L -> new Vector3f(0, 13 * (1 - SuitUpTimeline.clunk(SuitUpTimeline.progress(t, 10, 26))), 0);
                // Back boot: rises from 13 pixels below over b[0] to b[1], then slides 3.6 pixels
                // forward from behind over b[1] to b[2].
                case BOOT_B_R, BOOT_B_L -> {
                    int[] b = sd < 0 ? SuitUpTimeline.BOOT_R : SuitUpTimeline.BOOT_L;
                    yield new Vector3f(0,
                        13 * (1 - SuitUpTimeline.cubic(SuitUpTimeline.progress(t, b[0], b[1]))),
                        3.6f * (1 - SuitUpTimeline.clunk(SuitUpTimeline.progress(t, b[1], b[2]))));
                }
                // Front pieces come in from -z, in front of the suit.
                case LEG_F_R, LEG_F_L, COVER_F_R, COVER_F_L ->
                    new Vector3f(0, 0, -(this == LEG_F_R || this == LEG_F_L ? LEG_RAIL : LEG_RAIL) * (1 - clunk(t)));
                case LEG_B, COVER_B ->
                    new Vector3f(0, 0, (this == LEG_B ? LEG_RAIL : LEG_RAIL) * (1 - clunk(t)));
                // Drops from CH_DROP pixels above over entries 2 to 3, then slides forward CH_RAIL
                // pixels from behind over 3 to 4.
                case CHASSIS_B -> {
                    int[] c = SuitUpTimeline.CHASSIS_B;
                    yield new Vector3f(0,
                        -CH_DROP * (1 - SuitUpTimeline.cubic(SuitUpTimeline.progress(t, c[2], c[3]))),
                        CH_RAIL * (1 - SuitUpTimeline.clunk(SuitUpTimeline.progress(t, c[3], c[4]))));
                }
                case CHASSIS_F -> new Vector3f(0, 0, -FRONT_RAIL * (1 - clunk(t)));
                case SLEEVE_R, SLEEVE_L, LOWER_R, LOWER_L, FLAP_R, FLAP_L -> {
                    float down = ARM_DROP * (1 - SuitUpTimeline.cubic(SuitUpTimeline.progress(t, 152, 162)));
                    float rail = ARM_RAIL * (1 - SuitUpTimeline.clunk(SuitUpTimeline.progress(t, 162, 174)));
                    // The lower arm travels a little further along the rail after the sleeve locks.
                    if (this == LOWER_R || this == LOWER_L)
                        rail += GAP * (1 - SuitUpTimeline.clunk(SuitUpTimeline.progress(t, 174, 180)));
                    // x gets the outward drop (negative on the right), y the travel along the
                    // limb.
                    yield new Vector3f(sd * down, rail, 0);
                }
                // Right half starts at -HELM_RAIL, left at +HELM_RAIL, and closes to the centre.
                case HELM_R, HELM_L -> new Vector3f(sd * HELM_RAIL * (1 - clunk(t)), 0, 0);
                // Negative y starts the mask above the head.
                case MASK -> new Vector3f(0, -MASK_DROP * (1 - clunk(t)), 0);
                default -> new Vector3f();
            };
        }

        /**
         * Eases over this piece's own start to lock ticks.
         */
        private float clunk(float t) {
            return SuitUpTimeline.clunk(SuitUpTimeline.progress(t, start, lock));
        }

        /**
         * The piece's hinge as {axis (0 = x, else z), angle, pivot x, y, z},
         * or null when it has none.
         */
        float[] hinge(float t, float gHead) { return hinge(t, gHead, false); }

        /**
         * segmented only changes the mask, which follows the segmented timeline instead of
         * maskOpen.
         */
        float[] hinge(float t, float gHead, boolean segmented) {
            int sd = side();
            switch (this) {
                case BOOT_F_R, BOOT_F_L -> {
                    int[] b = sd < 0 ? SuitUpTimeline.BOOT_R : SuitUpTimeline.BOOT_L;
                    // The front boot closes over the first six ticks of its side's back-boot
                    // timeline, about a pivot at y 12.42, z -2.42.
                    float a = BOOT_OPEN * (1 - SuitUpTimeline.clunk(SuitUpTimeline.progress(t, b[0], b[0] + 6)));
                    return new float[]{0, a, 0, 12.42f, -2.42f};
                }
                case FLAP_R, FLAP_L -> {
                    // -sd mirrors the swing so both flaps open outward; the pivot sits 3.37 pixels
                    // to the side.
                    float a = -sd * FLAP_OPEN * (1 - SuitUpTimeline.clunk(SuitUpTimeline.progress(t, 180, 186)));
                    return new float[]{2, a, sd * 3.37f, -2.37f, 0};
                }
                case MASK -> {
                    float up = segmented ? SuitUpTimeline.segmentedHinge(t) : SuitUpTimeline.maskOpen(t);
                    // The pivot's z comes from the head inflation so the mask swings about the
                    // inflated helmet's hinge line.
                    return new float[]{0, -1.9f * up, 0, -8, FaceplatePose.hingeZ(gHead)};
                }
                default -> { return null; }
            }
        }

        /** The piece's full transform on the given limb: limb pose, offset, hinge. */
        Matrix4f frame(Matrix4f m, SuitUpPose.Limb limb, float t, float gHead) {
            float[] p = SuitUpPose.limb(SuitUpPose.pieces(t), limb);
            m.translate(p[0], p[1], p[2]);
            m.rotateZYX(p[5], p[4], p[3]);
            Vector3f o = offset(t);
            m.translate(o.x, o.y, o.z);
            float[] h = hinge(t, gHead);
            if (h != null && h[1] != 0) {
                m.translate(h[2], h[3], h[4]);
                if (h[0] == 0) m.rotateX(h[1]); else m.rotateZ(h[1]);
                m.translate(-h[2], -h[3], -h[4]);
            }
            return m;
        }

        /** The same transform on the pose stack. */
        void frame(PoseStack pose, SuitUpPose.Limb limb, float t, float gHead) {
            frame(pose, limb, t, gHead, false);
        }

        /**
         * Same order as the matrix form, on the stack; render and stowed pass plates so a
         * segmented mask follows its own hinge timing.
         */
        void frame(PoseStack pose, SuitUpPose.Limb limb, float t, float gHead, boolean segmented) {
            SuitUpPose.enter(pose, SuitUpPose.pieces(t), limb);
            Vector3f o = offset(t);
            pose.translate(o.x, o.y, o.z);
            float[] h = hinge(t, gHead, segmented);
            if (h != null && h[1] != 0) {
                pose.translate(h[2], h[3], h[4]);
                pose.mulPose(h[0] == 0 ? Axis.XP.rotation(h[1]) : Axis.ZP.rotation(h[1]));
                pose.translate(-h[2], -h[3], -h[4]);
            }
        }

        /** Where the driver's lug point sits in gantry space at time {@code t}. */
        Vec3 jawAt(float t) {
            Sub d = driver();
            return gantry(d.frame(new Matrix4f(), d.lugLimb, t, 0.7f), d.lx, d.ly, d.lz);
        }
    }

    /** Maps a point of the model frame to gantry space. */
    static Vec3 gantry(Matrix4f m, float x, float y, float z) {
        Vector3f v = m.transformPosition(new Vector3f(x, y, z));
        return new Vec3(v.x * K, DECK + (24 - v.y) * K, -v.z * K);
    }

    /** A point on the given limb, in gantry space. */
    static Vec3 limbPoint(SuitUpPose.Limb limb, float t, float x, float y, float z) {
        float[] p = SuitUpPose.limb(SuitUpPose.pieces(t), limb);
        Matrix4f m = new Matrix4f().translate(p[0], p[1], p[2]).rotateZYX(p[5], p[4], p[3]);
        return gantry(m, x, y, z);
    }

    /**
     * The world offset to draw the piece at and the time to pose it for: while
     * an arm still carries it, it follows the arm, posed as at its start.
     */
    static Object[] placed(Sub s, float t) {
        Sub d = s.driver();
        if (!d.carried() || t >= d.start) {
            // The front chassis, uncarried, rises from 1.25 blocks below while liftRise goes from
            // 0 to 1, posed as at tick 172.
            if (d == Sub.CHASSIS_F && t < 172) return new Object[]{new Vec3(0, -(1 - SuitUpTimeline.liftRise(t)) * 1.25f, 0), (float) d.start};
            return new Object[]{Vec3.ZERO, t};
        }
        Vec3 at = d.arm == 2 && t < d.lift ? SuitUpMechanics.backLift(d, t) : SuitUpScript.head(d.arm, t);
        return new Object[]{at.subtract(d.jawAt(d.start)), (float) d.start};
    }

    /**
     * Uncarried pieces show from the start, except the front chassis from tick 158; carried ones
     * appear just as their arm dips for them (see dip).
     */
    static boolean present(Sub s, float t) {
        Sub d = s.driver();
        if (!d.carried()) return d != Sub.CHASSIS_F || t >= 158;
        return t >= d.dip + (d.arm == 2 ? -8 : 2);
    }

    // ---- dispatch -----------------------------------------------------------------

    public static GantryModel.Pose armPose(SuitAssemblyGantryBlockEntity be, float partial) {
        FabBuild build = be.build();
        if (build != null && !build.suitingUp() && !build.racked() && build.asParts())
            return GantryAssemblyRender.armPose(be, build, partial);
        if (build == null)
            return GantryAssemblyRender.launchPose(be, partial);
        if (!build.suitingUp()) return null;
        return SuitUpScript.pose(SuitUpClock.time(be, partial));
    }

    public static void render(SuitAssemblyGantryBlockEntity be, float partial, PoseStack pose,
                              MultiBufferSource buffers, int light, GantryModel.Pose scripted) {
        FabBuild build = be.build();
        // The exo bay is drawn in every state, before the path below is chosen.
        ExoBayRender.draw(be, partial, pose, buffers, light);
        if (build == null) {
            GantryAssemblyRender.bay(be, partial, pose, buffers, light);
            GantryAssemblyRender.launch(be, partial, pose, buffers, light);
            return;
        }
        SuitDesign look = FabLooks.look(build.design);
        if (!build.suitingUp() && !build.racked() && build.asParts()) {
            GantryAssemblyRender.build(be, build, look, partial, pose, buffers, light);
            return;
        }
        // Racked: every piece drawn straight in the finished stance, tinted by how far its armour
        // piece has been built.
        if (!build.suitingUp()) {
            for (Sub sub : Sub.values()) {
                int tint = build.plateDone(sub.piece) ? PREVIEW_DONE
                    : build.exoDone(sub.piece) ? PREVIEW_EXO : PREVIEW_DIM;
                still(pose, buffers, light, look, sub, SuitUpPose.finished(), tint);
            }
            return;
        }
        float t = SuitUpClock.time(be, partial);
        // Without a level or player id there is no wearer, so the exo is drawn.
        Player wearer = be.getLevel() != null && build.player != null
            ? be.getLevel().getPlayerByUUID(build.player) : null;
        overExo = wearer != null && ExoWorn.worn(wearer);
        // Order matters: overExo is set above before any piece is drawn.
        SuitHides.noteSuitUp(build.player, be.facing().toYRot(), be);
        SuitUpSounds.track(be);
        SuitUpSounds.update(be, t);
        // Head inflation plus margin, shared by the mask hinge, the face and the pieces.
        float gHead = look.params.head() + EXTRA_HEAD;
        for (Sub sub : Sub.values()) {
            if (!present(sub, t)) continue;
            Object[] pl = placed(sub, t);
            Vec3 off = (Vec3) pl[0];
            float tf = (float) pl[1];
            piece(pose, buffers, light, look, sub, off, tf, t, gHead, 0);
        }
        SuitUpMechanics.draw(pose, buffers, light, t, look);
        // The wearer's face shows from the helmet's start until the mask has closed.
        if (t >= SuitUpTimeline.HELMET[2] && t < 328) {
            pose.pushPose();
            enter(pose, Vec3.ZERO);
            FaceplatePose.drawFace(pose, buffers, light, skin(be, build.player), gHead);
            pose.popPose();
        }
        // The eyes appear from hit(322, 328) and fade in over ticks 327 to 331.
        if (t >= SuitUpTimeline.hit(322, 328)) {
            float glow = SuitUpTimeline.ease(SuitUpTimeline.progress(t, 327, 331));
            pose.pushPose();
            enter(pose, Vec3.ZERO);
            FaceplatePose.drawEyes(pose, buffers, maskStyle(build.design),
                look.params.inflation(SuitBaseModel.Part.FACE) + EXTRA, glow);
            pose.popPose();
        }
    }

    /** The suit-up at time {@code t} without a gantry or wearer. */
    static void stowed(PoseStack pose, MultiBufferSource buffers, int light,
                       SuitDesign look, UUID design, float t) {
        // With no wearer the exo parts are always drawn.
        overExo = false;
        float gHead = look.params.head() + EXTRA_HEAD;
        for (Sub sub : Sub.values()) {
            if (!present(sub, t)) continue;
            Object[] pl = placed(sub, t);
            piece(pose, buffers, light, look, sub, (Vec3) pl[0], (float) pl[1], t, gHead, 0);
        }
        SuitUpMechanics.draw(pose, buffers, light, t, look);
        if (t >= SuitUpTimeline.hit(322, 328)) {
            float f = SuitUpTimeline.ease(SuitUpTimeline.progress(t, 327, 331));
            pose.pushPose();
            // The finally keeps the stack balanced even if drawing the eyes throws.
            try {
                enter(pose, Vec3.ZERO);
                FaceplatePose.drawEyes(pose, buffers, maskStyle(design),
                    look.params.inflation(SuitBaseModel.Part.FACE) + EXTRA, f);
            } finally { pose.popPose(); }
        }
    }

    /**
     * Draws one piece with its exo part at the given offset and pose time.
     * {@code tint} 0 draws it solid, with exo and bolts; anything else draws
     * only the plates, translucent in that colour.
     */
    private static void piece(PoseStack pose, MultiBufferSource buffers, int light,
                              SuitDesign look, Sub sub, Vec3 off, float tf, float t, float gHead, int tint) {
        // Cut boxes are keyed "LIMB:box", e.g. "BODY:waist"; a name the design lacks yields null
        // and that slice is skipped.
        Map<String, SuitCut.Box> boxes = SuitCut.boxes(look.params);
        boolean plates = sub == Sub.MASK && look.segmented();
        // With a FACE part, the mask's "face" slice is drawn as the segmented or hinged plate by
        // maskPart instead of a cut box.
        boolean mask = sub == Sub.MASK && look.params.has(SuitBaseModel.Part.FACE);
        for (Entry e : sub.entries()) {
            pose.pushPose();
            enter(pose, off);
            // Scaling by PX first makes frame()'s offsets and hinge pivots model pixels.
            pose.scale(PX, PX, PX);
            sub.frame(pose, e.limb(), tf, gHead, plates);
            if (mask && "face".equals(e.box())) {
                maskPart(pose, buffers, light, look, t, gHead, tint);
                pose.popPose();
                continue;
            }
            if (e.exo() != null) {
                // Each early exit pops its own push so the stack stays balanced across slices.
                if (tint != 0 || overExo) { pose.popPose(); continue; }
                ExoFrame.drawLocal(pose, buffers, light, e.exo(), e.clip());
            } else {
                SuitCut.Box b = boxes.get(e.limb().name() + ":" + e.box());
                if (b != null) {
                    ResourceLocation tex = b.layer() == SuitBaseModel.Layer.INNER ? look.innerTexture : look.outerTexture;
                    VertexConsumer vc = buffers.getBuffer(tint == 0
                        ? RenderType.armorCutoutNoCull(tex) : RenderType.entityTranslucent(tex));
                    SuitCut.draw(pose.last(), vc, b, e.clip(), e.faces(), e.hole(), light, tint == 0 ? -1 : tint);
                }
            }
            pose.popPose();
        }
        // Bolts go only with the solid pass, after all slices.
        if (tint == 0) SuitUpMechanics.bolts(pose, buffers, light, look, sub, off, tf, t, gHead);
    }

    /** Draws a piece's plates, without exo, held in a fixed stance. */
    static void still(PoseStack pose, MultiBufferSource buffers, int light,
                      SuitDesign look, Sub sub, SuitUpPose.Stance stance, int tint) {
        Map<String, SuitCut.Box> boxes = SuitCut.boxes(look.params);
        float gHead = look.params.head() + EXTRA_HEAD;
        for (Entry e : sub.entries()) {
            if (e.exo() != null) continue;
            SuitCut.Box b = boxes.get(e.limb().name() + ":" + e.box());
            if (b == null) continue;
            pose.pushPose();
            enter(pose, Vec3.ZERO);
            pose.scale(PX, PX, PX);
            SuitUpPose.enter(pose, stance, e.limb());
            if (sub == Sub.MASK && "face".equals(e.box())) {
                // A fixed time of 380 is passed so a segmented mask takes the pose the timeline
                // gives at that tick.
                maskPart(pose, buffers, light, look, 380f, gHead, tint);
                pose.popPose();
                continue;
            }
            ResourceLocation tex = b.layer() == SuitBaseModel.Layer.INNER ? look.innerTexture : look.outerTexture;
            VertexConsumer vc = buffers.getBuffer(tint == 0
                ? RenderType.armorCutoutNoCull(tex) : RenderType.entityTranslucent(tex));
            SuitCut.draw(pose.last(), vc, b, e.clip(), e.faces(), e.hole(), light, tint == 0 ? -1 : tint);
            pose.popPose();
        }
    }

    /**
     * Enters the model frame without the PX scale used for the pieces, and leaves the core's
     * drawing to the design.
     */
    static void core(PoseStack pose, MultiBufferSource buffers, int light,
                     SuitDesign look, float age, boolean lit) {
        pose.pushPose();
        enter(pose, Vec3.ZERO);
        look.drawCore(pose, buffers, light, age, lit);
        pose.popPose();
    }

    /**
     * The build preview: built exo parts opaque, owed ones faint, the next
     * craftable one pulsing; once the exo is complete, the plates the same way.
     */
    public static void preview(PoseStack pose, MultiBufferSource buffers, int light,
                               SuitDesign look, FabBuild build, float t) {
        // next is the first craftable step among indices 0 to 7, or -1 when none is.
        int next = -1;
        for (int i = 0; i < 8 && next < 0; i++) if (build.craftable(i)) next = i;
        // pulse runs from 0 to 1 as t advances.
        float pulse = 0.5f + 0.5f * (float) Math.sin(t * 0.25f);
        boolean plating = build.exoComplete();
        for (ArmourPiece p : ArmourPiece.values()) {
            // Built exo parts are opaque; the piece owning the next step, if that step is exo,
            // pulses between 0.3 and 0.65; the rest stay at 0.3.
            float alpha = build.exoDone(p) ? 1f
                : next >= 0 && FabBuild.exo(next) && FabBuild.pieceOf(next) == p
                ? 0.3f + 0.35f * pulse : 0.3f;
            for (ExoFrame.Part part : ExoFrame.partsOf(p)) {
                pose.pushPose();
                enter(pose, Vec3.ZERO);
                pose.scale(PX, PX, PX);
                ExoFrame.draw(pose, buffers, light, part, alpha);
                pose.popPose();
            }
        }
        // Plates are shown only once the whole exo is built and a look is known.
        if (plating && look != null) {
            for (Sub sub : Sub.values()) {
                if (build.plateDone(sub.piece))
                    still(pose, buffers, light, look, sub, SuitUpPose.finished(), 0);
                else {
                    boolean isNext = next >= 0 && FabBuild.pieceOf(next) == sub.piece;
                    // Alpha 0x40 for owed plates, up to 0x90 (0x40 + 0x50) for the next piece at
                    // full pulse, over the same colour as PREVIEW_DIM.
                    int alpha = isNext ? (int) (0x40 + 0x50 * pulse) : 0x40;
                    still(pose, buffers, light, look, sub, SuitUpPose.finished(), (alpha << 24) | 0x6a9ad0);
                }
            }
            if (build.plateDone(ArmourPiece.CHEST))
                core(pose, buffers, light, look, t, true);
            return;
        }
    }

    /**
     * Returns a translation key for the stage the build is in.
     */
    public static String stageKey(FabBuild build) {
        return build.exoComplete() ? "gui.melmelix.lab.fab.stage.plating"
            : "gui.melmelix.lab.fab.stage.exo";
    }

    /**
     * The finished suit standing straight; {@code blank} draws it as a
     * translucent tint without the core.
     */
    public static void finished(PoseStack pose, MultiBufferSource buffers, int light,
                                SuitDesign look, boolean blank, float t) {
        // With no look, falls back to the look FabLooks gives for a null design id.
        SuitDesign l = look != null ? look : FabLooks.look((UUID) null);
        for (Sub sub : Sub.values())
            still(pose, buffers, light, l, sub, SuitUpPose.straight(), blank ? PREVIEW_DONE : 0);
        if (!blank) core(pose, buffers, light, l, t, false);
    }

    // ---- shared -------------------------------------------------------------------

    private static ResourceLocation skin(SuitAssemblyGantryBlockEntity be, UUID id) {
        // No id gives no skin; a client player present in the level gives their own skin,
        // otherwise the default skin chosen from the id.
        if (id == null) return null;
        if (be.getLevel() != null && be.getLevel().getPlayerByUUID(id) instanceof AbstractClientPlayer p)
            return p.getSkin().texture();
        return DefaultPlayerSkin.get(id).texture();
    }

    /** The design's mask style: built-in designs first, then fabricated ones. */
    static MaskStyle maskStyle(UUID design) {
        SuitDesignData d = DefaultDesigns.byId(design);
        if (d == null) d = FabLooks.design(design);
        return d == null ? MaskStyle.DEFAULT : d.maskStyle();
    }

    /** Moves from the gantry block's frame, shifted by {@code off}, into the suit model's frame. */
    static void enter(PoseStack pose, Vec3 off) {
        pose.translate(off.x, off.y, off.z);
        pose.translate(0, DECK, 0);
        pose.mulPose(Axis.YP.rotationDegrees(180));
        pose.scale(SCALE, SCALE, SCALE);
        pose.translate(0, 1.5f, 0);
        pose.scale(-1, -1, 1);
    }
}
