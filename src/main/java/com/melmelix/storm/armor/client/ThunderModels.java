/*
 * Builds the client model trees for one armor set: chestplate, leggings and boots, each in a plain
 * form and a form whose base boxes are slightly larger, six static builders in all. Every builder
 * returns a root part without cubes of its own that holds the seven named humanoid children. It
 * fills only the children its piece covers and leaves the others as empty placeholders with their
 * usual offsets. Face UVs come from one array loaded once at class initialization, and the
 * builders read consecutive, non-overlapping index ranges of it, 0 to 145 in declaration order. No
 * builder writes to that array or depends on another having run.
 */
package com.melmelix.storm.armor.client;

import com.melmelix.earth10005.client.FaceUvCube;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

/**
 * <b>Thunder Armor</b> models: chestplate, leggings and boots, each with a
 * proud variant whose base boxes are slightly grown.
 */
public final class ThunderModels {

    /** Face-UV tables, one per cube, in emission order. */
    private static final float[][] TABLES = FaceUvCube.tables("thundermodels");

    /**
     * Leg-space height where the two pieces meet: leggings base boxes run from y 0 to 6 (y 0,
     * height 6) and boot base boxes from 6 to 12. The builders below write 6 into their own
     * coordinates, so changing this value alone moves no box.
     */
    public static final float LEG_SPLIT = 6f;

    /** Extra dilate used by the proud variants' base boxes. */
    public static final float PROUD = 0.05f;

    /**
     * Per-piece values in chestplate, leggings, boots order, falling from 0.75 to 0.5; no box
     * coordinate in this class is computed from them.
     */
    public static final float CHEST_FIT = 0.75f;
    public static final float LEGS_FIT = 0.6f;
    public static final float BOOTS_FIT = 0.5f;

    /**
     * Not instantiable, because every member is static. TABLES is filled during class
     * initialization, before any builder can run. If it held fewer than 146 rows, the first
     * builder to read a missing index would throw ArrayIndexOutOfBoundsException.
     */
    private ThunderModels() {}

    /**
     * Thunder chestplate.
     */
    public static ModelPart chestplate() {
        // Only the body (29 cubes) and each arm (10 cubes) carry geometry, reading tables 0 to 48
        // in listing order. Each builder's first index follows the previous builder's last, so
        // adding or removing a cube shifts every later index and needs a matching row in the
        // loaded tables. The arm offsets put the arm base boxes flush with the body: the right
        // arm's x -3 to 1, shifted by -5, gives -8 to -4, touching the body box (x -4 to 4) at -4.
        // The body's top and bottom bands span y 0.03 to 0.75 and 10.5 to 11.97, staying 0.03
        // inside the body's 0 to 12.
        return FaceUvCube.part(PartPose.ZERO,
            List.of(),
            FaceUvCube.children(
                "head", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children()),
                "body", FaceUvCube.part(PartPose.ZERO,
                    List.of(
                        new FaceUvCube(-4f, 0f, -2f, 8f, 12f, 4f, 256f, 256f, TABLES[0]),
                        new FaceUvCube(-3.5f, 0.5f, -2.5f, 7f, 6.75f, 0.5f, 256f, 256f, TABLES[1]),
                        new FaceUvCube(-3.25f, 7.25f, -2.5f, 6.5f, 1.5f, 0.5f, 256f, 256f, TABLES[2]),
                        new FaceUvCube(-3f, 8.75f, -2.5f, 6f, 1.75f, 0.5f, 256f, 256f, TABLES[3]),
                        new FaceUvCube(-0.5f, 0.75f, -3f, 1f, 9.75f, 0.5f, 256f, 256f, TABLES[4]),
                        new FaceUvCube(-1f, 0.5f, -2.97f, 2f, 1.25f, 0.47f, 256f, 256f, TABLES[5]),
                        new FaceUvCube(-3f, 1.25f, -3f, 1.5f, 2.5f, 0.5f, 256f, 256f, TABLES[6]),
                        new FaceUvCube(-3.5f, 1.75f, -3.03f, 2.5f, 1.5f, 0.53f, 256f, 256f, TABLES[7]),
                        new FaceUvCube(-2.5f, 2.25f, -3.25f, 0.5f, 0.5f, 0.25f, 256f, 256f, TABLES[8]),
                        new FaceUvCube(1.5f, 1.25f, -3f, 1.5f, 2.5f, 0.5f, 256f, 256f, TABLES[9]),
                        new FaceUvCube(1f, 1.75f, -3.03f, 2.5f, 1.5f, 0.53f, 256f, 256f, TABLES[10]),
                        new FaceUvCube(2f, 2.25f, -3.25f, 0.5f, 0.5f, 0.25f, 256f, 256f, TABLES[11]),
                        new FaceUvCube(-3f, 4.25f, -3f, 1.5f, 2.5f, 0.5f, 256f, 256f, TABLES[12]),
                        new FaceUvCube(-3.5f, 4.75f, -3.03f, 2.5f, 1.5f, 0.53f, 256f, 256f, TABLES[13]),
                        new FaceUvCube(-2.5f, 5.25f, -3.25f, 0.5f, 0.5f, 0.25f, 256f, 256f, TABLES[14]),
                        new FaceUvCube(1.5f, 4.25f, -3f, 1.5f, 2.5f, 0.5f, 256f, 256f, TABLES[15]),
                        new FaceUvCube(1f, 4.75f, -3.03f, 2.5f, 1.5f, 0.53f, 256f, 256f, TABLES[16]),
                        new FaceUvCube(2f, 5.25f, -3.25f, 0.5f, 0.5f, 0.25f, 256f, 256f, TABLES[17]),
                        new FaceUvCube(-3f, 7.25f, -3f, 1.5f, 2.5f, 0.5f, 256f, 256f, TABLES[18]),
                        new FaceUvCube(-3.5f, 7.75f, -3.03f, 2.5f, 1.5f, 0.53f, 256f, 256f, TABLES[19]),
                        new FaceUvCube(-2.5f, 8.25f, -3.25f, 0.5f, 0.5f, 0.25f, 256f, 256f, TABLES[20]),
                        new FaceUvCube(1.5f, 7.25f, -3f, 1.5f, 2.5f, 0.5f, 256f, 256f, TABLES[21]),
                        new FaceUvCube(1f, 7.75f, -3.03f, 2.5f, 1.5f, 0.53f, 256f, 256f, TABLES[22]),
                        new FaceUvCube(2f, 8.25f, -3.25f, 0.5f, 0.5f, 0.25f, 256f, 256f, TABLES[23]),
                        new FaceUvCube(-4.25f, 0.03f, -2.25f, 8.5f, 0.72f, 4.5f, 256f, 256f, TABLES[24]),
                        new FaceUvCube(-4.25f, 10.5f, -2.25f, 8.5f, 1.47f, 4.5f, 256f, 256f, TABLES[25]),
                        new FaceUvCube(-1f, 10.53f, -2.75f, 2f, 1.41f, 0.5f, 256f, 256f, TABLES[26]),
                        new FaceUvCube(-3.5f, 0.75f, 2f, 7f, 8.75f, 0.5f, 256f, 256f, TABLES[27]),
                        new FaceUvCube(-0.5f, 0.75f, 2.5f, 1f, 8.75f, 0.25f, 256f, 256f, TABLES[28])),
                    FaceUvCube.children()),
                "right_arm", FaceUvCube.part(PartPose.offset(-5f, 2f, 0f),
                    List.of(
                        new FaceUvCube(-3f, -2f, -2f, 4f, 12f, 4f, 256f, 256f, TABLES[29]),
                        new FaceUvCube(-3.25f, -2.25f, -2.25f, 4.35f, 2.5f, 4.5f, 256f, 256f, TABLES[30]),
                        new FaceUvCube(-3.75f, -2.5f, -1.5f, 0.5f, 1.75f, 3f, 256f, 256f, TABLES[31]),
                        new FaceUvCube(-3.5f, -2.53f, -1.25f, 3.5f, 0.28f, 2.5f, 256f, 256f, TABLES[32]),
                        new FaceUvCube(-3.2f, 0.25f, -2.2f, 4.25f, 1.25f, 4.4f, 256f, 256f, TABLES[33]),
                        new FaceUvCube(-3.25f, 5.75f, -2.25f, 4.35f, 3.5f, 4.5f, 256f, 256f, TABLES[34]),
                        new FaceUvCube(-3.5f, 5.5f, -2.5f, 4.63f, 0.75f, 5f, 256f, 256f, TABLES[35]),
                        new FaceUvCube(-3.4f, 8.75f, -2.4f, 4.56f, 0.75f, 4.8f, 256f, 256f, TABLES[36]),
                        new FaceUvCube(-3.75f, 6.25f, -1.5f, 0.5f, 2.5f, 1f, 256f, 256f, TABLES[37]),
                        new FaceUvCube(-3.75f, 6.25f, 0.5f, 0.5f, 2.5f, 1f, 256f, 256f, TABLES[38])),
                    FaceUvCube.children()),
                "left_arm", FaceUvCube.part(PartPose.offset(5f, 2f, 0f),
                    List.of(
                        new FaceUvCube(-1f, -2f, -2f, 4f, 12f, 4f, 256f, 256f, TABLES[39]),
                        new FaceUvCube(-1.1f, -2.25f, -2.25f, 4.35f, 2.5f, 4.5f, 256f, 256f, TABLES[40]),
                        new FaceUvCube(3.25f, -2.5f, -1.5f, 0.5f, 1.75f, 3f, 256f, 256f, TABLES[41]),
                        new FaceUvCube(0f, -2.53f, -1.25f, 3.5f, 0.28f, 2.5f, 256f, 256f, TABLES[42]),
                        new FaceUvCube(-1.05f, 0.25f, -2.2f, 4.25f, 1.25f, 4.4f, 256f, 256f, TABLES[43]),
                        new FaceUvCube(-1.1f, 5.75f, -2.25f, 4.35f, 3.5f, 4.5f, 256f, 256f, TABLES[44]),
                        new FaceUvCube(-1.13f, 5.5f, -2.5f, 4.63f, 0.75f, 5f, 256f, 256f, TABLES[45]),
                        new FaceUvCube(-1.16f, 8.75f, -2.4f, 4.56f, 0.75f, 4.8f, 256f, 256f, TABLES[46]),
                        new FaceUvCube(3.25f, 6.25f, -1.5f, 0.5f, 2.5f, 1f, 256f, 256f, TABLES[47]),
                        new FaceUvCube(3.25f, 6.25f, 0.5f, 0.5f, 2.5f, 1f, 256f, 256f, TABLES[48])),
                    FaceUvCube.children()),
                "right_leg", FaceUvCube.part(PartPose.offset(-1.9f, 12f, 0f),
                    List.of(), FaceUvCube.children()),
                "left_leg", FaceUvCube.part(PartPose.offset(1.9f, 12f, 0f),
                    List.of(), FaceUvCube.children()),
                "hat", FaceUvCube.part(PartPose.ZERO,
                    List.of(), FaceUvCube.children())));
    }

    /**
     * Thunder chestplate with the base boxes of body and both arms grown
     * by {@link #PROUD} on every side.
     */
    public static ModelPart chestplateProud() {
        // Matches chestplate() cube for cube except the first cube of the body and of each arm.
        // Body x -4 width 8 becomes -4.05 width 8.1 (8 + 2 × 0.05), and y 0 height 12 becomes
        // -0.05 height 12.1. The rest repeat the plain coordinates but read tables 49 to 97, so a
        // shape change must be made in both builders. In both, each wider front plate starts at z
        // -3.03 with depth 0.53. It ends at -2.5 like the narrower plate at z -3 depth 0.5, so the
        // two front faces lie 0.03 apart instead of in one plane.
        return FaceUvCube.part(PartPose.ZERO,
            List.of(),
            FaceUvCube.children(
                "head", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children()),
                "body", FaceUvCube.part(PartPose.ZERO,
                    List.of(
                        new FaceUvCube(-4.05f, -0.05f, -2.05f, 8.1f, 12.1f, 4.1f, 256f, 256f, TABLES[49]),
                        new FaceUvCube(-3.5f, 0.5f, -2.5f, 7f, 6.75f, 0.5f, 256f, 256f, TABLES[50]),
                        new FaceUvCube(-3.25f, 7.25f, -2.5f, 6.5f, 1.5f, 0.5f, 256f, 256f, TABLES[51]),
                        new FaceUvCube(-3f, 8.75f, -2.5f, 6f, 1.75f, 0.5f, 256f, 256f, TABLES[52]),
                        new FaceUvCube(-0.5f, 0.75f, -3f, 1f, 9.75f, 0.5f, 256f, 256f, TABLES[53]),
                        new FaceUvCube(-1f, 0.5f, -2.97f, 2f, 1.25f, 0.47f, 256f, 256f, TABLES[54]),
                        new FaceUvCube(-3f, 1.25f, -3f, 1.5f, 2.5f, 0.5f, 256f, 256f, TABLES[55]),
                        new FaceUvCube(-3.5f, 1.75f, -3.03f, 2.5f, 1.5f, 0.53f, 256f, 256f, TABLES[56]),
                        new FaceUvCube(-2.5f, 2.25f, -3.25f, 0.5f, 0.5f, 0.25f, 256f, 256f, TABLES[57]),
                        new FaceUvCube(1.5f, 1.25f, -3f, 1.5f, 2.5f, 0.5f, 256f, 256f, TABLES[58]),
                        new FaceUvCube(1f, 1.75f, -3.03f, 2.5f, 1.5f, 0.53f, 256f, 256f, TABLES[59]),
                        new FaceUvCube(2f, 2.25f, -3.25f, 0.5f, 0.5f, 0.25f, 256f, 256f, TABLES[60]),
                        new FaceUvCube(-3f, 4.25f, -3f, 1.5f, 2.5f, 0.5f, 256f, 256f, TABLES[61]),
                        new FaceUvCube(-3.5f, 4.75f, -3.03f, 2.5f, 1.5f, 0.53f, 256f, 256f, TABLES[62]),
                        new FaceUvCube(-2.5f, 5.25f, -3.25f, 0.5f, 0.5f, 0.25f, 256f, 256f, TABLES[63]),
                        new FaceUvCube(1.5f, 4.25f, -3f, 1.5f, 2.5f, 0.5f, 256f, 256f, TABLES[64]),
                        new FaceUvCube(1f, 4.75f, -3.03f, 2.5f, 1.5f, 0.53f, 256f, 256f, TABLES[65]),
                        new FaceUvCube(2f, 5.25f, -3.25f, 0.5f, 0.5f, 0.25f, 256f, 256f, TABLES[66]),
                        new FaceUvCube(-3f, 7.25f, -3f, 1.5f, 2.5f, 0.5f, 256f, 256f, TABLES[67]),
                        new FaceUvCube(-3.5f, 7.75f, -3.03f, 2.5f, 1.5f, 0.53f, 256f, 256f, TABLES[68]),
                        new FaceUvCube(-2.5f, 8.25f, -3.25f, 0.5f, 0.5f, 0.25f, 256f, 256f, TABLES[69]),
                        new FaceUvCube(1.5f, 7.25f, -3f, 1.5f, 2.5f, 0.5f, 256f, 256f, TABLES[70]),
                        new FaceUvCube(1f, 7.75f, -3.03f, 2.5f, 1.5f, 0.53f, 256f, 256f, TABLES[71]),
                        new FaceUvCube(2f, 8.25f, -3.25f, 0.5f, 0.5f, 0.25f, 256f, 256f, TABLES[72]),
                        new FaceUvCube(-4.25f, 0.03f, -2.25f, 8.5f, 0.72f, 4.5f, 256f, 256f, TABLES[73]),
                        new FaceUvCube(-4.25f, 10.5f, -2.25f, 8.5f, 1.47f, 4.5f, 256f, 256f, TABLES[74]),
                        new FaceUvCube(-1f, 10.53f, -2.75f, 2f, 1.41f, 0.5f, 256f, 256f, TABLES[75]),
                        new FaceUvCube(-3.5f, 0.75f, 2f, 7f, 8.75f, 0.5f, 256f, 256f, TABLES[76]),
                        new FaceUvCube(-0.5f, 0.75f, 2.5f, 1f, 8.75f, 0.25f, 256f, 256f, TABLES[77])),
                    FaceUvCube.children()),
                "right_arm", FaceUvCube.part(PartPose.offset(-5f, 2f, 0f),
                    List.of(
                        new FaceUvCube(-3.05f, -2.05f, -2.05f, 4.1f, 12.1f, 4.1f, 256f, 256f, TABLES[78]),
                        new FaceUvCube(-3.25f, -2.25f, -2.25f, 4.35f, 2.5f, 4.5f, 256f, 256f, TABLES[79]),
                        new FaceUvCube(-3.75f, -2.5f, -1.5f, 0.5f, 1.75f, 3f, 256f, 256f, TABLES[80]),
                        new FaceUvCube(-3.5f, -2.53f, -1.25f, 3.5f, 0.28f, 2.5f, 256f, 256f, TABLES[81]),
                        new FaceUvCube(-3.2f, 0.25f, -2.2f, 4.25f, 1.25f, 4.4f, 256f, 256f, TABLES[82]),
                        new FaceUvCube(-3.25f, 5.75f, -2.25f, 4.35f, 3.5f, 4.5f, 256f, 256f, TABLES[83]),
                        new FaceUvCube(-3.5f, 5.5f, -2.5f, 4.63f, 0.75f, 5f, 256f, 256f, TABLES[84]),
                        new FaceUvCube(-3.4f, 8.75f, -2.4f, 4.56f, 0.75f, 4.8f, 256f, 256f, TABLES[85]),
                        new FaceUvCube(-3.75f, 6.25f, -1.5f, 0.5f, 2.5f, 1f, 256f, 256f, TABLES[86]),
                        new FaceUvCube(-3.75f, 6.25f, 0.5f, 0.5f, 2.5f, 1f, 256f, 256f, TABLES[87])),
                    FaceUvCube.children()),
                "left_arm", FaceUvCube.part(PartPose.offset(5f, 2f, 0f),
                    List.of(
                        new FaceUvCube(-1.05f, -2.05f, -2.05f, 4.1f, 12.1f, 4.1f, 256f, 256f, TABLES[88]),
                        new FaceUvCube(-1.1f, -2.25f, -2.25f, 4.35f, 2.5f, 4.5f, 256f, 256f, TABLES[89]),
                        new FaceUvCube(3.25f, -2.5f, -1.5f, 0.5f, 1.75f, 3f, 256f, 256f, TABLES[90]),
                        new FaceUvCube(0f, -2.53f, -1.25f, 3.5f, 0.28f, 2.5f, 256f, 256f, TABLES[91]),
                        new FaceUvCube(-1.05f, 0.25f, -2.2f, 4.25f, 1.25f, 4.4f, 256f, 256f, TABLES[92]),
                        new FaceUvCube(-1.1f, 5.75f, -2.25f, 4.35f, 3.5f, 4.5f, 256f, 256f, TABLES[93]),
                        new FaceUvCube(-1.13f, 5.5f, -2.5f, 4.63f, 0.75f, 5f, 256f, 256f, TABLES[94]),
                        new FaceUvCube(-1.16f, 8.75f, -2.4f, 4.56f, 0.75f, 4.8f, 256f, 256f, TABLES[95]),
                        new FaceUvCube(3.25f, 6.25f, -1.5f, 0.5f, 2.5f, 1f, 256f, 256f, TABLES[96]),
                        new FaceUvCube(3.25f, 6.25f, 0.5f, 0.5f, 2.5f, 1f, 256f, 256f, TABLES[97])),
                    FaceUvCube.children()),
                "right_leg", FaceUvCube.part(PartPose.offset(-1.9f, 12f, 0f),
                    List.of(), FaceUvCube.children()),
                "left_leg", FaceUvCube.part(PartPose.offset(1.9f, 12f, 0f),
                    List.of(), FaceUvCube.children()),
                "hat", FaceUvCube.part(PartPose.ZERO,
                    List.of(), FaceUvCube.children())));
    }

    /**
     * Thunder leggings.
     */
    public static ModelPart leggings() {
        // Only the two legs carry cubes, five each, tables 98 to 107. With leg offsets of ±1.9,
        // the right base box (x -2.1 to 1.9) lands at -4 to 0 in body space and the left one (-1.9
        // to 2.1) at 0 to 4. The legs therefore meet at x 0 and together span the body box's width
        // of 8. The side cubes sit outside the legs' outer faces, at -4.5 to -4 on the right and 4
        // to 4.5 on the left in body space. Every left cube mirrors its right counterpart about x
        // 0; for example, the front plates land at -3.5 to -0.5 and 0.5 to 3.5.
        return FaceUvCube.part(PartPose.ZERO,
            List.of(),
            FaceUvCube.children(
                "head", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children()),
                "body", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children()),
                "right_arm", FaceUvCube.part(PartPose.offset(-5f, 2f, 0f), List.of(), FaceUvCube.children()),
                "left_arm", FaceUvCube.part(PartPose.offset(5f, 2f, 0f), List.of(), FaceUvCube.children()),
                "right_leg", FaceUvCube.part(PartPose.offset(-1.9f, 12f, 0f),
                    List.of(
                        new FaceUvCube(-2.1f, 0f, -2f, 4f, 6f, 4f, 256f, 256f, TABLES[98]),
                        new FaceUvCube(-1.6f, 0.5f, -2.5f, 3f, 3.75f, 0.5f, 256f, 256f, TABLES[99]),
                        new FaceUvCube(-1.85f, 0.25f, -2.75f, 3.5f, 0.75f, 0.75f, 256f, 256f, TABLES[100]),
                        new FaceUvCube(-2.6f, 0.5f, -1.5f, 0.5f, 3.25f, 3f, 256f, 256f, TABLES[101]),
                        new FaceUvCube(-0.6f, 4.75f, -3.25f, 1f, 1f, 0.25f, 256f, 256f, TABLES[102])),
                    FaceUvCube.children()),
                "left_leg", FaceUvCube.part(PartPose.offset(1.9f, 12f, 0f),
                    List.of(
                        new FaceUvCube(-1.9f, 0f, -2f, 4f, 6f, 4f, 256f, 256f, TABLES[103]),
                        new FaceUvCube(-1.4f, 0.5f, -2.5f, 3f, 3.75f, 0.5f, 256f, 256f, TABLES[104]),
                        new FaceUvCube(-1.65f, 0.25f, -2.75f, 3.5f, 0.75f, 0.75f, 256f, 256f, TABLES[105]),
                        new FaceUvCube(2.1f, 0.5f, -1.5f, 0.5f, 3.25f, 3f, 256f, 256f, TABLES[106]),
                        new FaceUvCube(-0.4f, 4.75f, -3.25f, 1f, 1f, 0.25f, 256f, 256f, TABLES[107])),
                    FaceUvCube.children()),
                "hat", FaceUvCube.part(PartPose.ZERO,
                    List.of(), FaceUvCube.children())));
    }

    /**
     * Thunder leggings with the base leg boxes grown by {@link #PROUD} at
     * the top, front and back.
     */
    public static ModelPart leggingsProud() {
        // Only the first cube of each leg changes, tables 108 to 117 in all. y -0.05 with height
        // 6.05 lifts the top by 0.05 while the bottom stays at 6 (-0.05 + 6.05), and z -2.05 with
        // depth 4.1 adds 0.05 front and back. x and width stay as in leggings(), so the inner
        // faces still meet at x 0 in body space and the two leg boxes do not overlap. The four
        // cubes after each base box keep their plain coordinates and differ only in their table
        // rows.
        return FaceUvCube.part(PartPose.ZERO,
            List.of(),
            FaceUvCube.children(
                "head", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children()),
                "body", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children()),
                "right_arm", FaceUvCube.part(PartPose.offset(-5f, 2f, 0f), List.of(), FaceUvCube.children()),
                "left_arm", FaceUvCube.part(PartPose.offset(5f, 2f, 0f), List.of(), FaceUvCube.children()),
                "right_leg", FaceUvCube.part(PartPose.offset(-1.9f, 12f, 0f),
                    List.of(
                        new FaceUvCube(-2.1f, -0.05f, -2.05f, 4f, 6.05f, 4.1f, 256f, 256f, TABLES[108]),
                        new FaceUvCube(-1.6f, 0.5f, -2.5f, 3f, 3.75f, 0.5f, 256f, 256f, TABLES[109]),
                        new FaceUvCube(-1.85f, 0.25f, -2.75f, 3.5f, 0.75f, 0.75f, 256f, 256f, TABLES[110]),
                        new FaceUvCube(-2.6f, 0.5f, -1.5f, 0.5f, 3.25f, 3f, 256f, 256f, TABLES[111]),
                        new FaceUvCube(-0.6f, 4.75f, -3.25f, 1f, 1f, 0.25f, 256f, 256f, TABLES[112])),
                    FaceUvCube.children()),
                "left_leg", FaceUvCube.part(PartPose.offset(1.9f, 12f, 0f),
                    List.of(
                        new FaceUvCube(-1.9f, -0.05f, -2.05f, 4f, 6.05f, 4.1f, 256f, 256f, TABLES[113]),
                        new FaceUvCube(-1.4f, 0.5f, -2.5f, 3f, 3.75f, 0.5f, 256f, 256f, TABLES[114]),
                        new FaceUvCube(-1.65f, 0.25f, -2.75f, 3.5f, 0.75f, 0.75f, 256f, 256f, TABLES[115]),
                        new FaceUvCube(2.1f, 0.5f, -1.5f, 0.5f, 3.25f, 3f, 256f, 256f, TABLES[116]),
                        new FaceUvCube(-0.4f, 4.75f, -3.25f, 1f, 1f, 0.25f, 256f, 256f, TABLES[117])),
                    FaceUvCube.children()),
                "hat", FaceUvCube.part(PartPose.ZERO,
                    List.of(), FaceUvCube.children())));
    }

    /**
     * Thunder boots.
     */
    public static ModelPart boots() {
        // Only the legs carry cubes, seven each, tables 118 to 131. Base boxes fill y 6 to 12 of
        // each leg, below the leggings' 0 to 6. The front cube at y 4.25 with height 2.25 reaches
        // 6.5, so 1.75 of it lies inside the leggings' range. Left cubes mirror right ones about x
        // 0 in body space. The right row at -2.35 to 1.87, shifted by -1.9, becomes -4.25 to
        // -0.03, and the left one at -1.87 to 2.35, shifted by 1.9, becomes 0.03 to 4.25, leaving
        // a 0.06 gap between the two feet.
        return FaceUvCube.part(PartPose.ZERO,
            List.of(),
            FaceUvCube.children(
                "head", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children()),
                "body", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children()),
                "right_arm", FaceUvCube.part(PartPose.offset(-5f, 2f, 0f), List.of(), FaceUvCube.children()),
                "left_arm", FaceUvCube.part(PartPose.offset(5f, 2f, 0f), List.of(), FaceUvCube.children()),
                "right_leg", FaceUvCube.part(PartPose.offset(-1.9f, 12f, 0f),
                    List.of(
                        new FaceUvCube(-2.1f, 6f, -2f, 4f, 6f, 4f, 256f, 256f, TABLES[118]),
                        new FaceUvCube(-1.85f, 6.25f, -2.5f, 3.5f, 4f, 0.5f, 256f, 256f, TABLES[119]),
                        new FaceUvCube(-1.6f, 4.25f, -3f, 3f, 2.25f, 0.75f, 256f, 256f, TABLES[120]),
                        new FaceUvCube(-1.6f, 6.5f, 2f, 3f, 3.25f, 0.5f, 256f, 256f, TABLES[121]),
                        new FaceUvCube(-2.35f, 9.75f, -2.25f, 4.22f, 0.75f, 4.5f, 256f, 256f, TABLES[122]),
                        new FaceUvCube(-2.35f, 10.5f, -2.75f, 4.22f, 1.5f, 0.75f, 256f, 256f, TABLES[123]),
                        new FaceUvCube(-1.6f, 11f, -3f, 2.75f, 1f, 0.25f, 256f, 256f, TABLES[124])),
                    FaceUvCube.children()),
                "left_leg", FaceUvCube.part(PartPose.offset(1.9f, 12f, 0f),
                    List.of(
                        new FaceUvCube(-1.9f, 6f, -2f, 4f, 6f, 4f, 256f, 256f, TABLES[125]),
                        new FaceUvCube(-1.65f, 6.25f, -2.5f, 3.5f, 4f, 0.5f, 256f, 256f, TABLES[126]),
                        new FaceUvCube(-1.4f, 4.25f, -3f, 3f, 2.25f, 0.75f, 256f, 256f, TABLES[127]),
                        new FaceUvCube(-1.4f, 6.5f, 2f, 3f, 3.25f, 0.5f, 256f, 256f, TABLES[128]),
                        new FaceUvCube(-1.87f, 9.75f, -2.25f, 4.22f, 0.75f, 4.5f, 256f, 256f, TABLES[129]),
                        new FaceUvCube(-1.87f, 10.5f, -2.75f, 4.22f, 1.5f, 0.75f, 256f, 256f, TABLES[130]),
                        new FaceUvCube(-1.15f, 11f, -3f, 2.75f, 1f, 0.25f, 256f, 256f, TABLES[131])),
                    FaceUvCube.children()),
                "hat", FaceUvCube.part(PartPose.ZERO,
                    List.of(), FaceUvCube.children())));
    }

    /**
     * Thunder boots with the base boot boxes grown by {@link #PROUD} at
     * the bottom, front and back.
     */
    public static ModelPart bootsProud() {
        // Only the first cube of each leg changes, tables 132 to 145. z -2.05 with depth 4.1 adds
        // 0.05 front and back, and height 6.05 from y 6 moves the bottom to 12.05 while the top
        // stays at 6. Proud leggings end at exactly 6 (-0.05 + 6.05) and proud boots begin there.
        // As a result, the leggings and boot base boxes share the plane y 6 in every plain/proud
        // combination. The six cubes after each base box keep their plain coordinates, so the
        // lowest ones (y 10.5 to 12 and 11 to 12) now end 0.05 above the grown box's bottom.
        return FaceUvCube.part(PartPose.ZERO,
            List.of(),
            FaceUvCube.children(
                "head", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children()),
                "body", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children()),
                "right_arm", FaceUvCube.part(PartPose.offset(-5f, 2f, 0f), List.of(), FaceUvCube.children()),
                "left_arm", FaceUvCube.part(PartPose.offset(5f, 2f, 0f), List.of(), FaceUvCube.children()),
                "right_leg", FaceUvCube.part(PartPose.offset(-1.9f, 12f, 0f),
                    List.of(
                        new FaceUvCube(-2.1f, 6f, -2.05f, 4f, 6.05f, 4.1f, 256f, 256f, TABLES[132]),
                        new FaceUvCube(-1.85f, 6.25f, -2.5f, 3.5f, 4f, 0.5f, 256f, 256f, TABLES[133]),
                        new FaceUvCube(-1.6f, 4.25f, -3f, 3f, 2.25f, 0.75f, 256f, 256f, TABLES[134]),
                        new FaceUvCube(-1.6f, 6.5f, 2f, 3f, 3.25f, 0.5f, 256f, 256f, TABLES[135]),
                        new FaceUvCube(-2.35f, 9.75f, -2.25f, 4.22f, 0.75f, 4.5f, 256f, 256f, TABLES[136]),
                        new FaceUvCube(-2.35f, 10.5f, -2.75f, 4.22f, 1.5f, 0.75f, 256f, 256f, TABLES[137]),
                        new FaceUvCube(-1.6f, 11f, -3f, 2.75f, 1f, 0.25f, 256f, 256f, TABLES[138])),
                    FaceUvCube.children()),
                "left_leg", FaceUvCube.part(PartPose.offset(1.9f, 12f, 0f),
                    List.of(
                        new FaceUvCube(-1.9f, 6f, -2.05f, 4f, 6.05f, 4.1f, 256f, 256f, TABLES[139]),
                        new FaceUvCube(-1.65f, 6.25f, -2.5f, 3.5f, 4f, 0.5f, 256f, 256f, TABLES[140]),
                        new FaceUvCube(-1.4f, 4.25f, -3f, 3f, 2.25f, 0.75f, 256f, 256f, TABLES[141]),
                        new FaceUvCube(-1.4f, 6.5f, 2f, 3f, 3.25f, 0.5f, 256f, 256f, TABLES[142]),
                        new FaceUvCube(-1.87f, 9.75f, -2.25f, 4.22f, 0.75f, 4.5f, 256f, 256f, TABLES[143]),
                        new FaceUvCube(-1.87f, 10.5f, -2.75f, 4.22f, 1.5f, 0.75f, 256f, 256f, TABLES[144]),
                        new FaceUvCube(-1.15f, 11f, -3f, 2.75f, 1f, 0.25f, 256f, 256f, TABLES[145])),
                    FaceUvCube.children()),
                "hat", FaceUvCube.part(PartPose.ZERO,
                    List.of(), FaceUvCube.children())));
    }
}
