/*
 * Builds the X-Men '97 armor geometry as ModelPart trees, one per piece and variant, for
 * HumanoidModel to wrap. Each tree has the seven humanoid children at the vanilla part offsets,
 * and only the parts a piece covers carry cubes. Those parts have an inner cube plus an outer
 * shell that is 0.22 larger on each side. The proud variants grow the inner cube by PROUD while
 * keeping the shell, so the inner cube sits closer to it. Every cube maps against a 64 by 64
 * texture, using its own entry from TABLES, which is read once when the class loads.
 */
package com.melmelix.xgene.armor.client;

import com.melmelix.earth10005.client.FaceUvCube;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

/**
 * The X-Men '97 armor as hand-built models, each piece in a flat and a proud
 * variant. The UV tables are loaded from "xmen97models".
 */
public final class XMen97Models {

    /**
     * The builders below index entries 0 through 29 in a fixed order: 0 to 6 are the flat
     * chestplate, 7 to 13 the proud chestplate, 14 to 17 and 18 to 21 the two leggings, and 22 to
     * 25 and 26 to 29 the two boots. Reordering the cubes or the table source therefore shifts
     * every later face mapping.
     */
    private static final float[][] TABLES = FaceUvCube.tables("xmen97models");

    /**
     * Leggings cubes span leg heights 0 to 6 and boots cubes start at 6, the same value as this
     * split.
     */
    public static final float LEG_SPLIT = 6f;
    /**
     * This is the growth per side for the proud inner cubes: the 8 by 12 by 4 torso at (-4, 0, -2)
     * becomes 8.1 by 12.1 by 4.1 at (-4.05, -0.05, -2.05).
     */
    public static final float PROUD = 0.05f;
    /** Fit offsets handed to the cape renderer for each piece. */
    public static final float CHEST_FIT = 0.25f;
    public static final float LEGS_FIT = 0.32f;
    public static final float BOOTS_FIT = 0.32f;

    private XMen97Models() {
    }

    /** The chestplate: body and arm cubes, all other parts empty. */
    public static ModelPart chestplate() {
        // There are three body cubes: a 4.5 by 2 by 4.5 cube centred on x and z that spans y -1 to
        // 1, the 8 by 12 by 4 torso, and its shell reaching from -4.22 to 4.22 in x.
        final FaceUvCube[] layers = new FaceUvCube[] {
                new FaceUvCube(-2.25f, -1f, -2.25f, 4.5f, 2f, 4.5f, 64f, 64f, TABLES[0]),
                new FaceUvCube(-4f, 0f, -2f, 8f, 12f, 4f, 64f, 64f, TABLES[1]),
                new FaceUvCube(-4.22f, -0.22f, -2.22f, 8.44f, 12.44f, 4.44f, 64f, 64f, TABLES[2])
        };
        // All seven names stay present even when empty, because HumanoidModel's constructor looks
        // up each one by name and fails on a missing child. The arm pivots at x -5 and 5, y 2, and
        // the leg pivots at x -1.9 and 1.9, y 12, match the vanilla humanoid pivots. The right arm
        // cube spans x -3 to 1 and the left arm cube spans -1 to 3 around those pivots.
        return FaceUvCube.part(PartPose.ZERO, List.of(),
                FaceUvCube.children(
                        "head", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children()),
                        "body", FaceUvCube.part(PartPose.ZERO, List.of(layers), FaceUvCube.children()),
                        "right_arm", FaceUvCube.part(PartPose.offset(-5f, 2f, 0f), List.of(
                                new FaceUvCube(-3f, -2f, -2f, 4f, 12f, 4f, 64f, 64f, TABLES[3]),
                                new FaceUvCube(-3.22f, -2.22f, -2.22f, 4.44f, 12.44f, 4.44f, 64f, 64f, TABLES[4])), FaceUvCube.children()),
                        "left_arm", FaceUvCube.part(PartPose.offset(5f, 2f, 0f), List.of(
                                new FaceUvCube(-1f, -2f, -2f, 4f, 12f, 4f, 64f, 64f, TABLES[5]),
                                new FaceUvCube(-1.22f, -2.22f, -2.22f, 4.44f, 12.44f, 4.44f, 64f, 64f, TABLES[6])), FaceUvCube.children()),
                        "right_leg", FaceUvCube.part(PartPose.offset(-1.9f, 12f, 0f), List.of(), FaceUvCube.children()),
                        "left_leg", FaceUvCube.part(PartPose.offset(1.9f, 12f, 0f), List.of(), FaceUvCube.children()),
                        "hat", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children())));
    }

    /** The chestplate with its inner cubes pushed out by {@link #PROUD}. */
    public static ModelPart chestplateProud() {
        // Only the torso and arm inner cubes grow by PROUD; the small cube at the top of the torso
        // and all shells stay as in chestplate, so the gap between inner cube and shell narrows
        // from 0.22 to 0.17.
        final FaceUvCube[] layers = new FaceUvCube[] {
                new FaceUvCube(-2.25f, -1f, -2.25f, 4.5f, 2f, 4.5f, 64f, 64f, TABLES[7]),
                new FaceUvCube(-4.05f, -0.05f, -2.05f, 8.1f, 12.1f, 4.1f, 64f, 64f, TABLES[8]),
                new FaceUvCube(-4.22f, -0.22f, -2.22f, 8.44f, 12.44f, 4.44f, 64f, 64f, TABLES[9])
        };
        return FaceUvCube.part(PartPose.ZERO, List.of(),
                FaceUvCube.children(
                        "head", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children()),
                        "body", FaceUvCube.part(PartPose.ZERO, List.of(layers), FaceUvCube.children()),
                        "right_arm", FaceUvCube.part(PartPose.offset(-5f, 2f, 0f), List.of(
                                new FaceUvCube(-3.05f, -2.05f, -2.05f, 4.1f, 12.1f, 4.1f, 64f, 64f, TABLES[10]),
                                new FaceUvCube(-3.22f, -2.22f, -2.22f, 4.44f, 12.44f, 4.44f, 64f, 64f, TABLES[11])), FaceUvCube.children()),
                        "left_arm", FaceUvCube.part(PartPose.offset(5f, 2f, 0f), List.of(
                                new FaceUvCube(-1.05f, -2.05f, -2.05f, 4.1f, 12.1f, 4.1f, 64f, 64f, TABLES[12]),
                                new FaceUvCube(-1.22f, -2.22f, -2.22f, 4.44f, 12.44f, 4.44f, 64f, 64f, TABLES[13])), FaceUvCube.children()),
                        "right_leg", FaceUvCube.part(PartPose.offset(-1.9f, 12f, 0f), List.of(), FaceUvCube.children()),
                        "left_leg", FaceUvCube.part(PartPose.offset(1.9f, 12f, 0f), List.of(), FaceUvCube.children()),
                        "hat", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children())));
    }

    /** The leggings, drawn in the upper 6 px of each leg. Empty arms. */
    public static ModelPart leggings() {
        // The right leg cube spans x -2.1 to 1.9 and the left spans -1.9 to 2.1. Each shell starts
        // 0.22 outside its inner cube in x and z and 0.22 above it, but ends at y 6 like the inner
        // cube, so it stays out of the boots region.
        return FaceUvCube.part(PartPose.ZERO, List.of(),
                FaceUvCube.children(
                        "head", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children()),
                        "body", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children()),
                        "right_arm", FaceUvCube.part(PartPose.offset(-5f, 2f, 0f), List.of(), FaceUvCube.children()),
                        "left_arm", FaceUvCube.part(PartPose.offset(5f, 2f, 0f), List.of(), FaceUvCube.children()),
                        "right_leg", FaceUvCube.part(PartPose.offset(-1.9f, 12f, 0f), List.of(
                                new FaceUvCube(-2.1f, 0f, -2f, 4f, 6f, 4f, 64f, 64f, TABLES[14]),
                                new FaceUvCube(-2.32f, -0.22f, -2.22f, 4.44f, 6.22f, 4.44f, 64f, 64f, TABLES[15])), FaceUvCube.children()),
                        "left_leg", FaceUvCube.part(PartPose.offset(1.9f, 12f, 0f), List.of(
                                new FaceUvCube(-1.9f, 0f, -2f, 4f, 6f, 4f, 64f, 64f, TABLES[16]),
                                new FaceUvCube(-2.12f, -0.22f, -2.22f, 4.44f, 6.22f, 4.44f, 64f, 64f, TABLES[17])), FaceUvCube.children()),
                        "hat", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children())));
    }

    /** The leggings with the inner cubes pushed out by {@link #PROUD}. Empty arms. */
    public static ModelPart leggingsProud() {
        // Here PROUD grows only y and z: the top moves to -0.05 and the depth becomes 4.1, while
        // the x width stays 4 and the bottom stays at 6.
        return FaceUvCube.part(PartPose.ZERO, List.of(),
                FaceUvCube.children(
                        "head", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children()),
                        "body", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children()),
                        "right_arm", FaceUvCube.part(PartPose.offset(-5f, 2f, 0f), List.of(), FaceUvCube.children()),
                        "left_arm", FaceUvCube.part(PartPose.offset(5f, 2f, 0f), List.of(), FaceUvCube.children()),
                        "right_leg", FaceUvCube.part(PartPose.offset(-1.9f, 12f, 0f), List.of(
                                new FaceUvCube(-2.1f, -0.05f, -2.05f, 4f, 6.05f, 4.1f, 64f, 64f, TABLES[18]),
                                new FaceUvCube(-2.32f, -0.22f, -2.22f, 4.44f, 6.22f, 4.44f, 64f, 64f, TABLES[19])), FaceUvCube.children()),
                        "left_leg", FaceUvCube.part(PartPose.offset(1.9f, 12f, 0f), List.of(
                                new FaceUvCube(-1.9f, -0.05f, -2.05f, 4f, 6.05f, 4.1f, 64f, 64f, TABLES[20]),
                                new FaceUvCube(-2.12f, -0.22f, -2.22f, 4.44f, 6.22f, 4.44f, 64f, 64f, TABLES[21])), FaceUvCube.children()),
                        "hat", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children())));
    }

    /** The boots, drawn in the lower 6 px of each leg. Empty arms. */
    public static ModelPart boots() {
        // Inner cubes fill y 6 to 12, and the shells start at 6 and reach 12.22, so they extend
        // only below the leg and not up into the leggings region.
        return FaceUvCube.part(PartPose.ZERO, List.of(),
                FaceUvCube.children(
                        "head", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children()),
                        "body", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children()),
                        "right_arm", FaceUvCube.part(PartPose.offset(-5f, 2f, 0f), List.of(), FaceUvCube.children()),
                        "left_arm", FaceUvCube.part(PartPose.offset(5f, 2f, 0f), List.of(), FaceUvCube.children()),
                        "right_leg", FaceUvCube.part(PartPose.offset(-1.9f, 12f, 0f), List.of(
                                new FaceUvCube(-2.1f, 6f, -2f, 4f, 6f, 4f, 64f, 64f, TABLES[22]),
                                new FaceUvCube(-2.32f, 6f, -2.22f, 4.44f, 6.22f, 4.44f, 64f, 64f, TABLES[23])), FaceUvCube.children()),
                        "left_leg", FaceUvCube.part(PartPose.offset(1.9f, 12f, 0f), List.of(
                                new FaceUvCube(-1.9f, 6f, -2f, 4f, 6f, 4f, 64f, 64f, TABLES[24]),
                                new FaceUvCube(-2.12f, 6f, -2.22f, 4.44f, 6.22f, 4.44f, 64f, 64f, TABLES[25])), FaceUvCube.children()),
                        "hat", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children())));
    }

    /** The boots with the inner cubes pushed out by {@link #PROUD}. Empty arms. */
    public static ModelPart bootsProud() {
        // The inner cubes grow to 6.05 high from y 6 and to 4.1 deep, again leaving the x width at
        // 4, and the shells are the same as in boots.
        return FaceUvCube.part(PartPose.ZERO, List.of(),
                FaceUvCube.children(
                        "head", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children()),
                        "body", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children()),
                        "right_arm", FaceUvCube.part(PartPose.offset(-5f, 2f, 0f), List.of(), FaceUvCube.children()),
                        "left_arm", FaceUvCube.part(PartPose.offset(5f, 2f, 0f), List.of(), FaceUvCube.children()),
                        "right_leg", FaceUvCube.part(PartPose.offset(-1.9f, 12f, 0f), List.of(
                                new FaceUvCube(-2.1f, 6f, -2.05f, 4f, 6.05f, 4.1f, 64f, 64f, TABLES[26]),
                                new FaceUvCube(-2.32f, 6f, -2.22f, 4.44f, 6.22f, 4.44f, 64f, 64f, TABLES[27])), FaceUvCube.children()),
                        "left_leg", FaceUvCube.part(PartPose.offset(1.9f, 12f, 0f), List.of(
                                new FaceUvCube(-1.9f, 6f, -2.05f, 4f, 6.05f, 4.1f, 64f, 64f, TABLES[28]),
                                new FaceUvCube(-2.12f, 6f, -2.22f, 4.44f, 6.22f, 4.44f, 64f, 64f, TABLES[29])), FaceUvCube.children()),
                        "hat", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children())));
    }
}
