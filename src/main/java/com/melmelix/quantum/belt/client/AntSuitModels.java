/*
 * Builds the two model trees drawn over the player: a gold suit on a 128x128 texture and a belt on
 * a 64x32 texture. Both methods return a root part whose children carry the standard player part
 * names, with each arm and leg pivot offset to match the player model so that copied poses line
 * up. Every cube takes its per-face UVs from one row of the shared table S. The suit uses rows 0
 * to 41 and the belt continues with rows 42 to 54, so the table must hold at least 55 rows.
 */
package com.melmelix.quantum.belt.client;

import com.melmelix.earth10005.client.FaceUvCube;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

/**
 * The suit and belt models. Every cube is a {@link FaceUvCube} with per-face
 * UVs taken from the shared tables, hung on the standard player part names.
 * The render layer copies each part's pose from the live player model every
 * frame.
 */
public final class AntSuitModels {

    /**
     * Loaded once when the class initialises. Cubes index it by position, so adding, removing or
     * reordering a cube shifts every later row unless the table changes with it.
     */
    private static final float[][] S = FaceUvCube.tables("antsuitmodels");
    /**
     * A public constant of 0.05 model pixels. The cube bounds below are written as literals and
     * carry the same 0.05 margin around the base boxes rather than reading this value.
     */
    public static final float PROUD = 0.05F;

    /**
     * Has no instances; every member is static.
     */
    private AntSuitModels() {
    }

    /** Gold armor over the whole body, 128x128. */
    public static ModelPart suit() {
        // Each call builds a new tree, so callers that need one shared instance must cache it. The
        // cubes come in nested shells centred on the player boxes. The head's inner shell starts
        // at -4.05 with size 8.1, covering -4.05 to 4.05 around the 8-pixel head. Its outer shell
        // starts at -4.19 with size 8.38, sitting 0.14 further out on every side. The trim cubes
        // then sit just past those shells. The arm and leg pivots are (plus or minus 5, 2, 0) and
        // (plus or minus 1.9, 12, 0), so arm cubes are laid out in the arm's local space: the
        // right arm's inner shell runs from -3.05 to 1.05 in x. Left-side cubes mirror the right
        // side about their own pivot rather than copying the numbers. The hat child holds no cubes
        // but is kept so the tree has every standard part name.
        return FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children(
                "head", FaceUvCube.part(PartPose.ZERO, List.of(
                        // Helmet Layer 1 super
                        new FaceUvCube(-4.05f, -8.05f, -4.05f, 8.1f, 8.1f, 8.1f, 128, 128, S[0]),
                        // Helmet visor top
                        new FaceUvCube(-4.19f, -8.19f, -4.19f, 8.38f, 8.38f, 8.38f, 128, 128, S[1]),
                        new FaceUvCube(-3.8f, -6.38f, -4.3f, 7.6f, 0.33f, 0.22f, 128, 128, S[2]),
                        new FaceUvCube(3.86f, -6.0f, -2.8f, 0.52f, 3.8f, 4.05f, 128, 128, S[3]),
                        new FaceUvCube(3.17f, -3.05f, -4.46f, 0.68f, 2.4f, 0.41f, 128, 128, S[4]),
                        new FaceUvCube(-4.38f, -6.0f, -2.8f, 0.52f, 3.8f, 4.05f, 128, 128, S[5]),
                        new FaceUvCube(-3.85f, -3.05f, -4.46f, 0.68f, 2.4f, 0.41f, 128, 128, S[6]),
                        // Nose
                        new FaceUvCube(-1.3f, -2.17f, -4.92f, 2.6f, 1.75f, 0.73f, 128, 128, S[7]),
                        new FaceUvCube(-0.72f, -1.73f, -5.08f, 1.44f, 0.79f, 0.16f, 128, 128, S[8])
                ), FaceUvCube.children()),
                "body", FaceUvCube.part(PartPose.ZERO, List.of(
                        // Chest super
                        new FaceUvCube(-4.05f, -0.05f, -2.05f, 8.1f, 12.1f, 4.1f, 128, 128, S[9]),
                        // Gold armour Layer 1
                        new FaceUvCube(-4.17f, -0.17f, -2.17f, 8.34f, 12.34f, 4.34f, 128, 128, S[10]),
                        // Front Zipper
                        new FaceUvCube(-3.55f, 0.15f, -2.29f, 7.1f, 0.5f, 0.37f, 128, 128, S[11]),
                        // Right shoulder storage
                        new FaceUvCube(3.28f, 3.0f, -2.37f, 1.01f, 5.3f, 0.33f, 128, 128, S[12]),
                        new FaceUvCube(0.85f, 1.28f, -2.32f, 3.44f, 0.42f, 0.3f, 128, 128, S[13]),
                        new FaceUvCube(2.95f, 7.3f, -2.49f, 1.46f, 2.25f, 0.57f, 128, 128, S[14]),
                        // Left shoulder storage
                        new FaceUvCube(-4.29f, 3.0f, -2.37f, 1.01f, 5.3f, 0.33f, 128, 128, S[15]),
                        new FaceUvCube(-4.29f, 1.28f, -2.32f, 3.44f, 0.42f, 0.3f, 128, 128, S[16]),
                        new FaceUvCube(-4.41f, 7.3f, -2.49f, 1.46f, 2.25f, 0.57f, 128, 128, S[17])
                ), FaceUvCube.children()),
                "right_arm", FaceUvCube.part(PartPose.offset(-5.0f, 2.0f, 0.0f), List.of(
                        // Right arm(Shimmer)
                        new FaceUvCube(-3.05f, -2.05f, -2.05f, 4.1f, 12.1f, 4.1f, 128, 128, S[18]),
                        // Right arm Gold
                        new FaceUvCube(-3.17f, -2.17f, -2.17f, 4.34f, 12.34f, 4.34f, 128, 128, S[19]),
                        // Right shoulder
                        new FaceUvCube(-2.9f, -2.29f, -2.29f, 3.72f, 2.39f, 4.58f, 128, 128, S[20]),
                        // Right bracer
                        new FaceUvCube(-3.02f, -0.13f, -2.39f, 3.96f, 0.4f, 0.3f, 128, 128, S[21]),
                        // Right tech line
                        new FaceUvCube(-2.53f, 5.3f, -2.36f, 2.98f, 3.36f, 0.28f, 128, 128, S[22]),
                        new FaceUvCube(-3.29f, 6.0f, -1.12f, 0.56f, 2.55f, 1.82f, 128, 128, S[23])
                ), FaceUvCube.children()),
                "left_arm", FaceUvCube.part(PartPose.offset(5.0f, 2.0f, 0.0f), List.of(
                        new FaceUvCube(-1.05f, -2.05f, -2.05f, 4.1f, 12.1f, 4.1f, 128, 128, S[24]),
                        new FaceUvCube(-1.17f, -2.17f, -2.17f, 4.34f, 12.34f, 4.34f, 128, 128, S[25]),
                        new FaceUvCube(-0.82f, -2.29f, -2.29f, 3.72f, 2.39f, 4.58f, 128, 128, S[26]),
                        new FaceUvCube(-0.94f, -0.13f, -2.39f, 3.96f, 0.4f, 0.3f, 128, 128, S[27]),
                        new FaceUvCube(-0.45f, 5.3f, -2.36f, 2.98f, 3.36f, 0.28f, 128, 128, S[28]),
                        new FaceUvCube(2.73f, 6.0f, -1.12f, 0.56f, 2.55f, 1.82f, 128, 128, S[29])
                ), FaceUvCube.children()),
                "right_leg", FaceUvCube.part(PartPose.offset(-1.9f, 12.0f, 0.0f), List.of(
                        // Right leg
                        new FaceUvCube(-2.1f, -0.05f, -2.05f, 4.0f, 12.1f, 4.1f, 128, 128, S[30]),
                        new FaceUvCube(-2.23f, -0.17f, -2.17f, 4.26f, 12.34f, 4.34f, 128, 128, S[31]),
                        // Right boot
                        new FaceUvCube(-1.85f, 10.42f, -2.48f, 3.5f, 1.48f, 0.38f, 128, 128, S[32]),
                        // Right side storage
                        new FaceUvCube(-1.85f, 7.45f, -2.29f, 0.42f, 2.72f, 0.21f, 128, 128, S[33]),
                        new FaceUvCube(1.23f, 7.45f, -2.29f, 0.42f, 2.72f, 0.21f, 128, 128, S[34]),
                        new FaceUvCube(-1.85f, 5.48f, -2.28f, 3.5f, 1.92f, 0.2f, 128, 128, S[35])
                ), FaceUvCube.children()),
                "left_leg", FaceUvCube.part(PartPose.offset(1.9f, 12.0f, 0.0f), List.of(
                        new FaceUvCube(-1.65f, 5.48f, -2.28f, 3.5f, 1.92f, 0.2f, 128, 128, S[36]),
                        new FaceUvCube(-1.9f, -0.05f, -2.05f, 4.0f, 12.1f, 4.1f, 128, 128, S[37]),
                        new FaceUvCube(-2.03f, -0.17f, -2.17f, 4.26f, 12.34f, 4.34f, 128, 128, S[38]),
                        new FaceUvCube(-1.65f, 10.42f, -2.48f, 3.5f, 1.48f, 0.38f, 128, 128, S[39]),
                        new FaceUvCube(-1.65f, 7.45f, -2.29f, 0.42f, 2.72f, 0.21f, 128, 128, S[40]),
                        new FaceUvCube(1.43f, 7.45f, -2.29f, 0.42f, 2.72f, 0.21f, 128, 128, S[41])
                ), FaceUvCube.children()),
                "hat", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children())
        ));
    }

    /** The belt strap + plate, 64x32, worn over the base skin. */
    public static ModelPart belt() {
        // Keeps the same seven child names and pivot offsets as the suit even though only body
        // holds cubes. That way the same part-name lookups and pose copies work on both trees. The
        // strap is the first cube of body, spanning x -4.35 to 4.35 and y 9.6 to 11.5. Any code
        // that treats cube index 0 as the strap therefore relies on it staying first. The other
        // parts are empty, so a per-part first-cube pass meets only this one. The buckle, pouch
        // and sheath cubes overhang the strap in z (for example, the buckle front reaches -3.2
        // against the strap's -2.35) so they sit proud of it.
        return FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children(
                "head", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children()),
                "body", FaceUvCube.part(PartPose.ZERO, List.of(
                        // Belt
                        new FaceUvCube(-4.35f, 9.6f, -2.35f, 8.7f, 1.9f, 4.7f, 64, 32, S[42]),
                        // Buckle
                        new FaceUvCube(-1.5f, 9.0f, -3.2f, 3.0f, 3.0f, 0.85f, 64, 32, S[43]),
                        new FaceUvCube(-1.0f, 8.5f, -3.1f, 2.0f, 0.5f, 0.75f, 64, 32, S[44]),
                        new FaceUvCube(-1.0f, 12.0f, -3.1f, 2.0f, 0.5f, 0.75f, 64, 32, S[45]),
                        new FaceUvCube(-0.75f, 9.75f, -3.45f, 1.5f, 1.5f, 0.25f, 64, 32, S[46]),
                        // Left pouch
                        new FaceUvCube(-4.65f, 9.0f, -2.7f, 2.65f, 3.35f, 1.7f, 64, 32, S[47]),
                        new FaceUvCube(2.0f, 9.0f, -2.7f, 2.65f, 3.35f, 1.7f, 64, 32, S[48]),
                        new FaceUvCube(-2.0f, 9.75f, -2.6f, 0.5f, 1.5f, 0.4f, 64, 32, S[49]),
                        new FaceUvCube(1.5f, 9.75f, -2.6f, 0.5f, 1.5f, 0.4f, 64, 32, S[50]),
                        // Back pouches
                        new FaceUvCube(-4.65f, 9.0f, 1.0f, 3.4f, 3.35f, 1.7f, 64, 32, S[51]),
                        new FaceUvCube(1.25f, 9.0f, 1.0f, 3.4f, 3.35f, 1.7f, 64, 32, S[52]),
                        // Sheaths
                        new FaceUvCube(-4.0f, 8.0f, 2.7f, 1.0f, 4.5f, 1.0f, 64, 32, S[53]),
                        new FaceUvCube(3.0f, 8.0f, 2.7f, 1.0f, 4.5f, 1.0f, 64, 32, S[54])
                ), FaceUvCube.children()),
                "right_arm", FaceUvCube.part(PartPose.offset(-5.0f, 2.0f, 0.0f), List.of(), FaceUvCube.children()),
                "left_arm", FaceUvCube.part(PartPose.offset(5.0f, 2.0f, 0.0f), List.of(), FaceUvCube.children()),
                "right_leg", FaceUvCube.part(PartPose.offset(-1.9f, 12.0f, 0.0f), List.of(), FaceUvCube.children()),
                "left_leg", FaceUvCube.part(PartPose.offset(1.9f, 12.0f, 0.0f), List.of(), FaceUvCube.children()),
                "hat", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children())
        ));
    }
}
