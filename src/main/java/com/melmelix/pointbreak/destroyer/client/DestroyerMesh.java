package com.melmelix.pointbreak.destroyer.client;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Model layer for the Destroyer: armoured torso, a head with a central eye
 * housing and six ventilation slats, back fins, two-segment arms and legs.
 *
 * <pre>
 *   waist
 *     torso
 *       head                (skull block + eye housing + slat0..slat5)
 *       fin_r1/fin_r2/fin_l1/fin_l2
 *       right_arm / left_arm
 *         right_fore / left_fore
 *   right_leg / left_leg
 *     right_shin / left_shin
 * </pre>
 */
public final class DestroyerMesh {

    /**
     * Holds only the static layer factory, so it is never instantiated.
     */
    private DestroyerMesh() {}

    /**
     * The texture is 128 wide. Every texOffs plus the UV strip width of its box must stay within
     * this. For example, the right muzzle block at u=118 with depth 2 and width 1 uses 2*(2+1)=6
     * columns, ending at 124.
     */
    public static final int TEX_W = 128;
    /**
     * The texture is 128 high. The lowest strips start at v=106, such as the slats and wrist
     * bands, and must still fit above this.
     */
    public static final int TEX_H = 128;
    /**
     * Equals the number of slatN children added to the head below (slat0..slat5). Keep it in step
     * if slats are added or removed, since code looking parts up by name would iterate 0..SLATS-1.
     */
    public static final int SLATS = 6;

    /**
     * Builds the full part tree. Part names are the lookup keys for the animated model, so
     * renaming one here breaks that lookup. Pivots are chained: the head sits at root y = 7
     * (waist) - 3 (torso) - 19 = -15.
     */
    public static LayerDefinition createLayer() {
        // Every part below hangs off this mesh's root, either directly or through waist and torso.
        MeshDefinition mesh = new MeshDefinition();
        // Only waist and the two legs attach to the root. The legs are not under the waist, so
        // torso motion never drags them.
        PartDefinition root = mesh.getRoot();

        // ---- Hips/waist. waist y=7 = hip joint = the leg pivot height.
        PartDefinition waist = root.addOrReplaceChild("waist", CubeListBuilder.create()
                .texOffs(78, 51).addBox(-5f, -3f, -3.5f, 10f, 4f, 7f)          // hip block
                .texOffs(40, 94).addBox(-5f, 0f, -4.5f, 4f, 6f, 1f)            // left exhaust grille
                .texOffs(50, 94).addBox(1f, 0f, -4.5f, 4f, 6f, 1f)             // right exhaust grille
                .texOffs(72, 94).addBox(-4f, 0f, 3.5f, 8f, 5f, 1f)             // rear exhaust grille
                .texOffs(0, 74).addBox(-5.5f, -1.5f, -4f, 11f, 2f, 8f)         // hip armour plate
                .texOffs(32, 101).addBox(-1.5f, -2f, -4.6f, 3f, 3f, 1f),       // belt buckle
                PartPose.offset(0f, 7f, 0f));

        // ---- Torso (a child of waist). Heavy armour plates. ----
        PartDefinition torso = waist.addOrReplaceChild("torso", CubeListBuilder.create()
                .texOffs(52, 37).addBox(-5.5f, -5f, -3.5f, 11f, 5f, 7f)        // waist cinch
                .texOffs(0, 0).addBox(-8.5f, -17f, -5f, 17f, 12f, 10f)         // big chest
                .texOffs(94, 74).addBox(-6f, -16f, -6f, 12f, 9f, 1f)           // sternum plate
                .texOffs(22, 84).addBox(-4f, -19f, -3.5f, 8f, 2f, 7f)          // shoulder hump
                .texOffs(40, 101).addBox(-7.5f, -17.5f, -5.6f, 15f, 2f, 1f)    // chest ledge
                .texOffs(72, 101).addBox(-4.5f, -4.6f, -4.3f, 9f, 2f, 1f)      // abdomen dark band
                .texOffs(92, 101).addBox(-4f, -2.4f, -4.1f, 8f, 2f, 1f)        // lower abdomen band
                .texOffs(0, 84).addBox(-4.5f, -15.5f, 4.6f, 9f, 8f, 2f),       // rear armour panel
                PartPose.offset(0f, -3f, 0f));

        // ---- Head (on top of the chest): skull block, crest fins, side
        // shells, brow and under-visor trims, central eye housing.
        PartDefinition head = torso.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(54, 0).addBox(-3.5f, -11f, -3.5f, 7f, 11f, 7f)        // skull block
                .texOffs(30, 51).addBox(-0.5f, -15f, -1f, 1f, 5f, 7f)          // back crest fin
                .texOffs(88, 63).addBox(-0.5f, -12f, 3.5f, 1f, 9f, 2f)         // rear spine crest
                .texOffs(46, 51).addBox(-4.5f, -9f, -2.5f, 1f, 8f, 4f)         // side shell L
                .texOffs(56, 51).addBox(3.5f, -9f, -2.5f, 1f, 8f, 4f)          // side shell R
                .texOffs(110, 101).addBox(-3.5f, -11f, -4.5f, 7f, 2f, 1f)      // top brow trim
                .texOffs(16, 101).addBox(-3.5f, -3f, -4.5f, 7f, 3f, 1f)        // under-visor trim
                .texOffs(28, 94).addBox(-2.5f, -9f, -3.6f, 5f, 6f, 1f)         // central eye housing
                .texOffs(112, 84).addBox(-4f, -9.5f, -5f, 1f, 7f, 2f)          // left muzzle block
                .texOffs(118, 84).addBox(3f, -9.5f, -5f, 1f, 7f, 2f),          // right muzzle block
                PartPose.offset(0f, -19f, -0.5f));

// ---- Horizontal ventilation slats in front of the eye housing, one unit
//       apart from y=-8.5 down to y=-3.5, each spanning x=-3..3. ----
head.addOrReplaceChild("slat0", CubeListBuilder.create()
        .texOffs(32, 106).addBox(-3f, -0.5f, -0.5f, 6f, 1f, 1f),
        PartPose.offset(0f, -8.5f, -4.0f));
// Each slat is a 1x1x1-section bar centred on its pivot. At z=-4 it covers -4.5..-3.5, in front of
// the eye housing face at z=-3.6.
head.addOrReplaceChild("slat1", CubeListBuilder.create()
        .texOffs(46, 106).addBox(-3f, -0.5f, -0.5f, 6f, 1f, 1f),
        PartPose.offset(0f, -7.5f, -4.0f));
// Pivots step by exactly 1, equal to the bar height, so neighbouring slats touch without
// overlapping.
head.addOrReplaceChild("slat2", CubeListBuilder.create()
        .texOffs(60, 106).addBox(-3f, -0.5f, -0.5f, 6f, 1f, 1f),
        PartPose.offset(0f, -6.5f, -4.0f));
// The slat box is centred on its pivot (-0.5..0.5), so a per-slat rotation turns the slat about
// its own axis.
head.addOrReplaceChild("slat3", CubeListBuilder.create()
        .texOffs(74, 106).addBox(-3f, -0.5f, -0.5f, 6f, 1f, 1f),
        PartPose.offset(0f, -5.5f, -4.0f));
// A pivot at y=-4.5 covers y -5..-4, still inside the eye housing's y range of -9..-3.
head.addOrReplaceChild("slat4", CubeListBuilder.create()
        .texOffs(88, 106).addBox(-3f, -0.5f, -0.5f, 6f, 1f, 1f),
        PartPose.offset(0f, -4.5f, -4.0f));
// The last slat spans y -4..-3, ending exactly where the under-visor trim begins at y=-3.
head.addOrReplaceChild("slat5", CubeListBuilder.create()
        .texOffs(102, 106).addBox(-3f, -0.5f, -0.5f, 6f, 1f, 1f),
        PartPose.offset(0f, -3.5f, -4.0f));

        // ---- Back spike fins (4, mirrored left/right), parented to the torso
        // and tilted back and outward. ----
        torso.addOrReplaceChild("fin_r1", CubeListBuilder.create()
                .texOffs(40, 37).addBox(-1f, -12f, 0f, 2f, 13f, 1f),            // tall inner dark fin
                PartPose.offsetAndRotation(-3f, -15f, 5f, -0.12f, 0f, -0.32f));
        // The outer fin sits further out and is tilted harder (0.72 vs 0.32 rad on Z) so it fans
        // away from the inner fin.
        torso.addOrReplaceChild("fin_r2", CubeListBuilder.create()
                .texOffs(66, 51).addBox(-1f, -10f, 0f, 2f, 11f, 1f),            // outer dark fin
                PartPose.offsetAndRotation(-6.5f, -14f, 4.6f, -0.1f, 0f, -0.72f));
        // Mirrors fin_r1: x is negated and the Z rotation sign is flipped. Any change to one side
        // needs the same change to the other.
        torso.addOrReplaceChild("fin_l1", CubeListBuilder.create()
                .texOffs(46, 37).addBox(-1f, -12f, 0f, 2f, 13f, 1f),            // tall inner dark fin
                PartPose.offsetAndRotation(3f, -15f, 5f, -0.12f, 0f, 0.32f));
        // Mirrors fin_r2 with negated x and Z rotation.
        torso.addOrReplaceChild("fin_l2", CubeListBuilder.create()
                .texOffs(72, 51).addBox(-1f, -10f, 0f, 2f, 11f, 1f),            // outer dark fin
                PartPose.offsetAndRotation(6.5f, -14f, 4.6f, -0.1f, 0f, 0.72f));

        // ---- Arms. Upper arm with an armoured elbow + forearm and fist.
        // ---- rightArm at x=-10 (off-body).
        // ROT_Z +0.08 angles the arm outward, away from the body's centerline
        PartDefinition rightArm = torso.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(82, 0).addBox(-5f, -4f, -5f, 8f, 5f, 10f)              // shoulder block
                .texOffs(88, 37).addBox(-5.5f, 1f, -4.5f, 6f, 3f, 9f)           // mid-arm band
                .texOffs(60, 94).addBox(-6f, -8f, -1f, 1f, 5f, 2f)              // outer shoulder crest
                .texOffs(88, 22).addBox(-3.5f, 1f, -2.5f, 5f, 9f, 5f),          // heavy upper arm
                PartPose.offsetAndRotation(-10f, -15f, 0f, 0f, 0f, 0.08f));
        // The elbow pivot at y=10 is where the heavy upper arm ends (1 + 9), so the forearm bends
        // from its bottom edge. The -0.12 X tilt gives a slight forward bend at rest.
        rightArm.addOrReplaceChild("right_fore", CubeListBuilder.create()
                .texOffs(36, 22).addBox(-3.5f, 0f, -3f, 7f, 8f, 6f)             // forearm
                .texOffs(0, 63).addBox(-3f, 8f, -3f, 6f, 5f, 6f)                // fist
                .texOffs(52, 84).addBox(-4f, -0.5f, -3.5f, 8f, 2f, 7f)          // elbow guard
                .texOffs(0, 106).addBox(-3.5f, 8.4f, -3.6f, 7f, 2f, 1f),        // wrist band
                PartPose.offsetAndRotation(-1f, 10f, 0f, -0.12f, 0f, 0f));

        // ---- leftArm at x=+10 mirrors rightArm ----
        PartDefinition leftArm = torso.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .texOffs(0, 22).addBox(-3f, -4f, -5f, 8f, 5f, 10f)              // shoulder block
                .texOffs(0, 51).addBox(-0.5f, 1f, -4.5f, 6f, 3f, 9f)            // mid-arm band
                .texOffs(66, 94).addBox(5f, -8f, -1f, 1f, 5f, 2f)               // outer shoulder crest
                .texOffs(108, 22).addBox(-1.5f, 1f, -2.5f, 5f, 9f, 5f),         // heavy upper arm
                PartPose.offsetAndRotation(10f, -15f, 0f, 0f, 0f, -0.08f));
        // Mirrors right_fore, with the pivot x of +1 instead of -1 and the same forward tilt.
        leftArm.addOrReplaceChild("left_fore", CubeListBuilder.create()
                .texOffs(62, 22).addBox(-3.5f, 0f, -3f, 7f, 8f, 6f)             // forearm
                .texOffs(24, 63).addBox(-3f, 8f, -3f, 6f, 5f, 6f)                // fist
                .texOffs(82, 84).addBox(-4f, -0.5f, -3.5f, 8f, 2f, 7f)          // elbow guard
                .texOffs(16, 106).addBox(-3.5f, 8.4f, -3.6f, 7f, 2f, 1f),       // wrist band
                PartPose.offsetAndRotation(1f, 10f, 0f, -0.12f, 0f, 0f));

        // ---- Legs: hip pivot at y=7, level with the waist. The shin hangs
        // BELOW the leg (y = +9 local = +16 on the main body), and the boot
        // reaches forward to z=-5.5.
        PartDefinition rightLeg = root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(0, 37).addBox(-2.5f, 0f, -2.5f, 5f, 9f, 5f)            // leg
                .texOffs(110, 94).addBox(-3f, 6f, -3.5f, 6f, 3f, 2f)            // knee plate
                .texOffs(90, 94).addBox(-2f, 0.5f, -3.2f, 4f, 5f, 1f),          // thigh plate
                PartPose.offset(-3.2f, 7f, 0f));
        // ---- right lower leg: shin, shin armour and boot. ----
        rightLeg.addOrReplaceChild("right_shin", CubeListBuilder.create()
                .texOffs(48, 63).addBox(-2.5f, 0f, -2.5f, 5f, 6f, 5f)           // shin
                .texOffs(0, 94).addBox(-3f, -1f, -3.5f, 6f, 6f, 1f)             // shin armour
                .texOffs(38, 74).addBox(-3f, 6f, -5.5f, 6f, 2f, 8f),            // heavy boot
                PartPose.offset(0f, 9f, 0f));

        // ---- left_leg: same pivot height, mirrored position at x=+3.2 ----
        PartDefinition leftLeg = root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                .texOffs(20, 37).addBox(-2.5f, 0f, -2.5f, 5f, 9f, 5f)            // leg
                .texOffs(0, 101).addBox(-3f, 6f, -3.5f, 6f, 3f, 2f)             // knee plate
                .texOffs(100, 94).addBox(-2f, 0.5f, -3.2f, 4f, 5f, 1f),         // thigh plate
                PartPose.offset(3.2f, 7f, 0f));
        // The knee pivot at y=9 equals the leg box height (0 + 9), so the shin hinges at the leg's
        // bottom edge.
        leftLeg.addOrReplaceChild("left_shin", CubeListBuilder.create()
                .texOffs(68, 63).addBox(-2.5f, 0f, -2.5f, 5f, 6f, 5f)           // shin
                .texOffs(14, 94).addBox(-3f, -1f, -3.5f, 6f, 6f, 1f)            // shin armour
                .texOffs(66, 74).addBox(-3f, 6f, -5.5f, 6f, 2f, 8f),            // heavy boot
                PartPose.offset(0f, 9f, 0f));

        // The texture size passed here must match the sheet the renderer binds, or every texOffs
        // UV will be scaled wrong.
        return LayerDefinition.create(mesh, TEX_W, TEX_H);
    }
}
