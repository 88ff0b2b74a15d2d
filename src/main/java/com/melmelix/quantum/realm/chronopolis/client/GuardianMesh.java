package com.melmelix.quantum.realm.chronopolis.client;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The Chronopolis Guardian body: a stylised humanoid.
 *
 * <h2>Varied cube model</h2>
 * Every part here is built from a stack of differently-sized cubes: layered armour,
 * a visor, segmented horns, claws with a separate thumb. This is still a Java
 * {@link LayerDefinition}, so the silhouette can only ever be cubes, but many cubes
 * of varied size read as plating volumes rather than one block.
 */
public final class GuardianMesh {

    /**
     * The class only holds static model data and is never instantiated.
     */
    private GuardianMesh() {}

    /**
     * The texture must be exactly 128×128 because every texOffs below is laid out on that grid.
     * The right-most UV block is a 0.9×0.9×0.9 cube at u 124, which spans 2×(0.9+0.9) = 3.6
     * texels. It ends at 127.6, so shrinking the width would clip it.
     */
    public static final int TEX_W = 128;
    /**
     * Rows reach v 78 plus the box depth and height, so the height could shrink. It is kept square
     * to match the atlas file.
     */
    public static final int TEX_H = 128;

    /**
     * Render scale for the Guardian.
     */
    public static final float RENDER_SCALE = 1.4f;

    /**
     * Builds the layer definition. Texture atlas is {@value TEX_W}×{@value TEX_H}.
     */
    public static LayerDefinition createLayer() {
        // The parts are attached to this root in hierarchy order, so each child's offset is
        // measured from its parent's pivot, not from the model origin.
        MeshDefinition mesh = new MeshDefinition();
        // The waist and both legs hang directly off the root. Posing the waist or torso therefore
        // never drags the legs with it.
        PartDefinition root = mesh.getRoot();

        // Waist — pelvic armour block with hip thrusters + back plate.
        PartDefinition waist = root.addOrReplaceChild("waist",
                CubeListBuilder.create()
                        .texOffs(0, 36).addBox(-4f, -1f, -2.5f,  8f,  3f,  5f)   // pelvis
                        .texOffs(60, 26).addBox(-4.5f, -2f, -3f,  9f,  2f,  6f)  // top of belt (overlay)
                        .texOffs(56, 73).addBox(-2f,    0f, -3.3f,  4f,  3f,  1f) // front dart (overlay)
                        .texOffs(44, 44).addBox(-5.5f, -1.5f, -2f, 1.5f, 4f,  4f) // hip thruster R
                        .texOffs(56, 44).addBox(4f,    -1.5f, -2f, 1.5f, 4f,  4f) // hip thruster L
                        .texOffs(20, 73).addBox(-2.5f, -0.5f, 2.6f,  5f,  3f,  1f), // back plate
                PartPose.offset(0f, 10f, 0f));

        // Torso — layered armour with broad shoulders and sternum plate.
        PartDefinition torso = waist.addOrReplaceChild("torso",
                CubeListBuilder.create()
                        // Lower torso joining the waist
                        .texOffs(32, 52).addBox(-3f, -3f, -2f, 6f, 3f, 4f)
                        // Main torso shell
                        .texOffs(0, 0).addBox(-6.5f, -11f, -3.5f, 13f, 8f, 7f)
                        // Chest plates (split)
                        .texOffs(80, 60).addBox(-6f, -10.5f, -4.5f, 6f, 5f, 1f)
                        .texOffs(94, 60).addBox(0f,  -10.5f, -4.5f, 6f, 5f, 1f)
                        // Sternum (slightly raised front centre)
                        .texOffs(14, 67).addBox(-2.5f, -7.2f, -4.7f, 5f, 4.2f, 1f)
                        // Solar plexus + abdomen crest
                        .texOffs(4, 78).addBox(-3.5f, -5f, -3.3f,  7f, 2f,  1f)
                        // Collarbone bar (across the top)
                        .texOffs(90, 26).addBox(-4f, -12.5f, -3f, 8f, 2f, 6f)
                        // Back plate
                        .texOffs(68, 15).addBox(-5f, -10.5f, 3.5f, 10f, 7f, 2.5f)
                        // Side plates (extend outward for bulk)
                        .texOffs(16, 44).addBox(-7f, -11.5f, -2.5f,  2f, 3f,  5f)  // shoulder R
                        .texOffs(30, 44).addBox(5f,  -11.5f, -2.5f,  2f, 3f,  5f), // shoulder L
                PartPose.offset(0f, -2f, 0f));

        // Head — bone skull with visor, crest, and breathing mask.
        PartDefinition head = torso.addOrReplaceChild("head",
                CubeListBuilder.create()
                        .texOffs(40, 0).addBox(-3.4f, -6.4f, -3.4f, 6.8f, 6.4f, 7f)    // skull
                        .texOffs(32, 60).addBox(-3f, -5f, -4.4f, 6f, 3.4f, 1.2f)        // eye visor
                        .texOffs(74, 67).addBox(-2.2f, -1.6f, -4.5f, 4.4f, 2.2f, 1.6f) // chin/mask
                        .texOffs(66, 73).addBox(-1.2f, 0.4f, -4.3f, 2.4f, 1.2f, 1.4f)  // breathing slit
                        .texOffs(94, 15).addBox(-0.7f, -7.6f, -4f, 1.4f, 1.6f, 7.6f)   // crown crest
                        .texOffs(10, 52).addBox(-3f, -1.4f, -3.6f, 6f, 1.4f, 5f),      // neck guard
                PartPose.offset(0f, -12.5f, -0.5f));

        // Brow ridge + V-shaped visor accents (rendered as overlays on the face).
        head.addOrReplaceChild("brow_r",
                CubeListBuilder.create().texOffs(32, 73).addBox(-3.6f, -1f, -0.9f, 3.8f, 1.2f, 1.6f),
                PartPose.offsetAndRotation(0f, -5.2f, -4.3f, 0f, 0f, -0.36f));
        // This mirrors brow_r. It uses the same pivot, the box extends to the other side
        // (-0.2..3.6 instead of -3.6..0.2), and the Z roll is negated, so the two halves meet in a
        // V at the centre.
        head.addOrReplaceChild("brow_l",
                CubeListBuilder.create().texOffs(44, 73).addBox(-0.2f, -1f, -0.9f, 3.8f, 1.2f, 1.6f),
                PartPose.offsetAndRotation(0f, -5.2f, -4.3f, 0f, 0f, 0.36f));
        // Cheek plates
        head.addOrReplaceChild("cheek_r",
                CubeListBuilder.create().texOffs(32, 26).addBox(-1f, 0f, -0.6f, 1.2f, 4.8f, 4.6f),
                PartPose.offsetAndRotation(-3.3f, -4.6f, -2.6f, 0f, 0.28f, 0.08f));
        // This mirrors cheek_r. The X pivot and both the Y and Z rotations change sign, while the
        // box is shifted so it grows outward from the pivot.
        head.addOrReplaceChild("cheek_l",
                CubeListBuilder.create().texOffs(46, 26).addBox(-0.2f, 0f, -0.6f, 1.2f, 4.8f, 4.6f),
                PartPose.offsetAndRotation( 3.3f, -4.6f, -2.6f, 0f, -0.28f, -0.08f));

        // Paired horns — hierarchical taper (root + 2 sub-segments per side).
        // Each segment is shorter and thinner than its parent.
        PartDefinition horn_r1 = head.addOrReplaceChild("horn_r1",
                CubeListBuilder.create().texOffs(0, 60).addBox(-0.9f, -4.6f, -0.9f, 1.8f, 4.6f, 1.8f),
                PartPose.offsetAndRotation(-3f, -5f, -0.2f, -0.35f, 0f, -0.95f));
        // The pivot sits at -4.3, inside the parent's 4.6-tall box, so 0.3 of overlap hides the
        // joint when the segment bends. Rotations here are relative to horn_r1, so this +0.62 roll
        // partly undoes horn_r1's -0.95 and curves the horn back upward.
        PartDefinition horn_r2 = horn_r1.addOrReplaceChild("horn_r2",
                CubeListBuilder.create().texOffs(8, 60).addBox(-0.7f, -4.4f, -0.7f, 1.4f, 4.4f, 1.4f),
                PartPose.offsetAndRotation(0f, -4.3f, 0f, -0.35f, 0f, 0.62f));
        // The pivot is at -4.1 against the parent's 4.4 height, which again leaves 0.3 of overlap.
        // The further +0.50 roll curls the tip toward vertical.
        horn_r2.addOrReplaceChild("horn_r3",
                CubeListBuilder.create().texOffs(116, 67).addBox(-0.45f, -3.6f, -0.45f, 0.9f, 3.6f, 0.9f),
                PartPose.offsetAndRotation(0f, -4.1f, 0f, -0.3f, 0f, 0.50f));

        // The left horn chain mirrors the right. The X pivot and every Z roll flip sign, while the
        // X pitch (-0.35, -0.3) stays the same so both horns sweep backward together.
        PartDefinition horn_l1 = head.addOrReplaceChild("horn_l1",
                CubeListBuilder.create().texOffs(16, 60).addBox(-0.9f, -4.6f, -0.9f, 1.8f, 4.6f, 1.8f),
                PartPose.offsetAndRotation(3f, -5f, -0.2f, -0.35f, 0f, 0.95f));
        // The child pivot is placed 0.3 below the parent's top for the same seam overlap as
        // horn_r2.
        PartDefinition horn_l2 = horn_l1.addOrReplaceChild("horn_l2",
                CubeListBuilder.create().texOffs(24, 60).addBox(-0.7f, -4.4f, -0.7f, 1.4f, 4.4f, 1.4f),
                PartPose.offsetAndRotation(0f, -4.3f, 0f, -0.35f, 0f, -0.62f));
        // This is the left tip segment, with its roll mirrored from horn_r3.
        horn_l2.addOrReplaceChild("horn_l3",
                CubeListBuilder.create().texOffs(120, 67).addBox(-0.45f, -3.6f, -0.45f, 0.9f, 3.6f, 0.9f),
                PartPose.offsetAndRotation(0f, -4.1f, 0f, -0.3f, 0f, -0.50f));

        // Right arm — multi-cube layered armour with a clawed hand.
        PartDefinition right_arm = torso.addOrReplaceChild("right_arm",
                CubeListBuilder.create()
                        .texOffs(68, 0).addBox(-5.2f, -3.4f, -3.5f, 5.8f, 4.4f, 7f)   // shoulder block
                        .texOffs(70, 36).addBox(-4.8f, -0.2f, -2.8f, 4f, 2f, 5.6f)     // over-shoulder bar
                        .texOffs(108, 60).addBox(-3.6f, -4.2f, -1.6f, 3f, 1.4f, 3.2f)  // spaulder stud
                        .texOffs(110, 36).addBox(-3.4f, 0.6f, -2f, 3.2f, 3.6f, 4f)     // upper arm column
                        .texOffs(68, 44).addBox(-2.6f, 3.5f, -1.5f, 3f, 4.5f, 3f)      // elbow greave
                        .texOffs(116, 44).addBox(-3.1f, 4.2f, -1.8f, 1f, 3.4f, 3.6f),  // fore column
                PartPose.offsetAndRotation(-7.6f, -9.6f, 0f, 0f, 0f, 0.10f));

        // The elbow pivot at y 8 equals the bottom of the elbow greave (3.5 + 4.5). Bending the
        // forearm therefore rotates about the visible joint, and the -0.18 pitch gives a slight
        // rest bend.
        PartDefinition right_fore = right_arm.addOrReplaceChild("right_fore",
                CubeListBuilder.create()
                        .texOffs(48, 60).addBox(-2f, -0.6f, -2f, 3.6f, 2f, 3.6f)       // upper elbow
                        .texOffs(0, 15).addBox(-2.2f, 1f, -2.1f, 4f, 5.4f, 4.2f)        // forearm
                        .texOffs(52, 52).addBox(-2.5f, 4.6f, -2.4f, 4.6f, 1.4f, 4.8f),  // lower gauntlet ring
                PartPose.offsetAndRotation(-1f, 8f, 0f, -0.18f, 0f, 0f));

        // Hand: knuckle block carrying three claws and a separate thumb.
        PartDefinition right_hand = right_fore.addOrReplaceChild("right_hand",
                CubeListBuilder.create().texOffs(92, 52).addBox(-1.8f, 0f, -1.6f, 3.4f, 2.4f, 3.2f), // knuckle block
                PartPose.offset(-0.2f, 6f, 0f));
        // Three single-cube claws angled slightly inward, plus a shorter thumb behind them.
        right_hand.addOrReplaceChild("right_claw_a",
                CubeListBuilder.create().texOffs(124, 67).addBox(-0.45f, 0f, -0.45f, 0.9f, 3.2f, 0.9f),
                PartPose.offsetAndRotation(-1.2f, 2.2f, -1.1f, -0.25f, 0f, 0.12f));
        // The claws sit 1.2 apart across the knuckle block (-1.2, 0, 1.2). The centre claw has no
        // roll and tilts a little further forward (-0.30) than the outer two.
        right_hand.addOrReplaceChild("right_claw_b",
                CubeListBuilder.create().texOffs(0, 73).addBox(-0.45f, 0f, -0.45f, 0.9f, 3.2f, 0.9f),
                PartPose.offsetAndRotation(0f, 2.2f, -1.1f, -0.30f, 0f, 0f));
        // Its +X position and negative roll mirror claw_a, so the outer claws both lean toward the
        // middle.
        right_hand.addOrReplaceChild("right_claw_c",
                CubeListBuilder.create().texOffs(4, 73).addBox(-0.45f, 0f, -0.45f, 0.9f, 3.2f, 0.9f),
                PartPose.offsetAndRotation(1.2f, 2.2f, -1.1f, -0.25f, 0f, -0.12f));
        // The thumb is set at z +1.0 behind the claws. Its positive X pitch swings it the opposite
        // way to the claws, and it is shorter (2.4 against 3.2).
        right_hand.addOrReplaceChild("right_thumb",
                CubeListBuilder.create().texOffs(124, 73).addBox(-0.45f, 0f, -0.45f, 0.9f, 2.4f, 0.9f),
                PartPose.offsetAndRotation(0.9f, 1.4f, 1.0f, 0.45f, 0f, -0.30f));

        // Left arm — mirrored multi-cube armour.
        PartDefinition left_arm = torso.addOrReplaceChild("left_arm",
                CubeListBuilder.create()
                        .texOffs(94, 0).addBox(-0.6f, -3.4f, -3.5f, 5.8f, 4.4f, 7f)
                        .texOffs(90, 36).addBox(0.8f, -0.2f, -2.8f, 4f, 2f, 5.6f)
                        .texOffs(0, 67).addBox(0.6f, -4.2f, -1.6f, 3f, 1.4f, 3.2f)
                        .texOffs(0, 44).addBox(0.2f, 0.6f, -2f, 3.2f, 3.6f, 4f)
                        .texOffs(80, 44).addBox(-0.4f, 3.5f, -1.5f, 3f, 4.5f, 3f)
                        .texOffs(0, 52).addBox(2.1f, 4.2f, -1.8f, 1f, 3.4f, 3.6f),
                PartPose.offsetAndRotation(7.6f, -9.6f, 0f, 0f, 0f, -0.10f));
        // The pivot mirrors right_fore at x +1 and uses the same y 8 elbow height. The pitch keeps
        // its sign because bending forward is not mirrored.
        PartDefinition left_fore = left_arm.addOrReplaceChild("left_fore",
                CubeListBuilder.create()
                        .texOffs(64, 60).addBox(-1.6f, -0.6f, -2f, 3.6f, 2f, 3.6f)
                        .texOffs(18, 15).addBox(-1.8f, 1f, -2.1f, 4f, 5.4f, 4.2f)
                        .texOffs(72, 52).addBox(-2.1f, 4.6f, -2.4f, 4.6f, 1.4f, 4.8f),
                PartPose.offsetAndRotation(1f, 8f, 0f, -0.18f, 0f, 0f));
        // The knuckle box spans -1.6..1.8, which mirrors the right hand's -1.8..1.6 about the
        // pivot, and the offset flips to +0.2.
        PartDefinition left_hand = left_fore.addOrReplaceChild("left_hand",
                CubeListBuilder.create().texOffs(108, 52).addBox(-1.6f, 0f, -1.6f, 3.4f, 2.4f, 3.2f),
                PartPose.offset(0.2f, 6f, 0f));
        // Each left claw takes the X position and roll of its right counterpart with both signs
        // flipped. left_claw_a therefore sits on the outer +X side.
        left_hand.addOrReplaceChild("left_claw_a",
                CubeListBuilder.create().texOffs(8, 73).addBox(-0.45f, 0f, -0.45f, 0.9f, 3.2f, 0.9f),
                PartPose.offsetAndRotation(1.2f, 2.2f, -1.1f, -0.25f, 0f, -0.12f));
        // The centre claw is identical to the right one, since it has no sideways offset or roll
        // to mirror.
        left_hand.addOrReplaceChild("left_claw_b",
                CubeListBuilder.create().texOffs(12, 73).addBox(-0.45f, 0f, -0.45f, 0.9f, 3.2f, 0.9f),
                PartPose.offsetAndRotation(0f, 2.2f, -1.1f, -0.30f, 0f, 0f));
        // This is the inner claw, mirroring right_claw_c.
        left_hand.addOrReplaceChild("left_claw_c",
                CubeListBuilder.create().texOffs(16, 73).addBox(-0.45f, 0f, -0.45f, 0.9f, 3.2f, 0.9f),
                PartPose.offsetAndRotation(-1.2f, 2.2f, -1.1f, -0.25f, 0f, 0.12f));
        // The thumb mirrors right_thumb in X and roll. It keeps the same backward position and
        // pitch.
        left_hand.addOrReplaceChild("left_thumb",
                CubeListBuilder.create().texOffs(0, 78).addBox(-0.45f, 0f, -0.45f, 0.9f, 2.4f, 0.9f),
                PartPose.offsetAndRotation(-0.9f, 1.4f, 1.0f, 0.45f, 0f, 0.30f));

        // Right leg — thigh armour + shin plate + clawed foot.
        PartDefinition r_leg = root.addOrReplaceChild("right_leg",
                CubeListBuilder.create()
                        .texOffs(36, 15).addBox(-2f, 0f, -2f, 4f, 6.4f, 4f)            // thigh
                        .texOffs(26, 67).addBox(-2.4f, 0.4f, -2.6f, 4.8f, 4.4f, 1f)    // greave overlay
                        .texOffs(92, 44).addBox(-3.1f, 1f, -1.6f, 1.2f, 3.4f, 3.2f),   // outer thigh tasset
                PartPose.offset(-2.6f, 11f, 0f));
        // The shin pivot at 6.4 equals the thigh height, so the knee bends at the bottom of the
        // thigh. The knee guard starts at -1, overlapping the thigh so no gap opens when flexed.
        // The leg itself starts at y 11, inside the pelvis that reaches y 12.
        PartDefinition r_shin = r_leg.addOrReplaceChild("right_shin",
                CubeListBuilder.create()
                        .texOffs(88, 67).addBox(-2.1f, -1f, -2.9f, 4.2f, 3f, 1.4f)     // knee guard
                        .texOffs(0, 26).addBox(-1.8f, 0f, -1.8f, 3.6f, 5.6f, 3.6f)     // shin core
                        .texOffs(38, 67).addBox(-2f, 1f, 1.2f, 4f, 3.6f, 1.4f),        // shin back plate
                PartPose.offset(0f, 6.4f, 0f));
        // The foot pivot at 5.6 matches the shin core's height, so the ankle sits at the shin's
        // lower end.
        r_shin.addOrReplaceChild("right_foot",
                CubeListBuilder.create()
                        .texOffs(26, 36).addBox(-2.2f, 0f, -3.4f, 4.4f, 2f, 5.4f)       // foot slab
                        .texOffs(76, 73).addBox(-2.3f, 0.4f, -4.9f, 2f, 1.6f, 1.6f)    // toe claw R
                        .texOffs(84, 73).addBox(0.3f, 0.4f, -4.9f, 2f, 1.6f, 1.6f)     // toe claw L
                        .texOffs(92, 73).addBox(-1f, 0.3f, 1.9f, 2f, 1.7f, 1.3f)       // heel spur
                        ,
                PartPose.offset(0f, 5.6f, 0f));

        // Left leg — mirrored.
        PartDefinition l_leg = root.addOrReplaceChild("left_leg",
                CubeListBuilder.create()
                        .texOffs(52, 15).addBox(-2f, 0f, -2f, 4f, 6.4f, 4f)
                        .texOffs(50, 67).addBox(-2.4f, 0.4f, -2.6f, 4.8f, 4.4f, 1f)
                        .texOffs(104, 44).addBox(1.9f, 1f, -1.6f, 1.2f, 3.4f, 3.2f),
                PartPose.offset(2.6f, 11f, 0f));
        // This is the same joint layout as right_shin. Only the texture offsets differ, so the
        // halves can be painted independently.
        PartDefinition l_shin = l_leg.addOrReplaceChild("left_shin",
                CubeListBuilder.create()
                        .texOffs(102, 67).addBox(-2.1f, -1f, -2.9f, 4.2f, 3f, 1.4f)
                        .texOffs(16, 26).addBox(-1.8f, 0f, -1.8f, 3.6f, 5.6f, 3.6f)
                        .texOffs(62, 67).addBox(-2f, 1f, 1.2f, 4f, 3.6f, 1.4f),
                PartPose.offset(0f, 6.4f, 0f));
        // The foot is positioned as on the right side. The toe claws reuse the same boxes with
        // their texture blocks swapped between the sides.
        l_shin.addOrReplaceChild("left_foot",
                CubeListBuilder.create()
                        .texOffs(48, 36).addBox(-2.2f, 0f, -3.4f, 4.4f, 2f, 5.4f)
                        .texOffs(100, 73).addBox(0.3f, 0.4f, -4.9f, 2f, 1.6f, 1.6f)
                        .texOffs(108, 73).addBox(-2.3f, 0.4f, -4.9f, 2f, 1.6f, 1.6f)
                        .texOffs(116, 73).addBox(-1f, 0.3f, 1.9f, 2f, 1.7f, 1.3f)
                        ,
                PartPose.offset(0f, 5.6f, 0f));

        // These sizes must match the constants used for every texOffs above. Otherwise UVs are
        // scaled against the wrong grid.
        return LayerDefinition.create(mesh, TEX_W, TEX_H);
    }
}
