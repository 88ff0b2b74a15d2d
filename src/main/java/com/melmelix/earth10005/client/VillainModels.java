/*
 * Builds two part trees, one for armor and one for a helmet, by hand. Every cube is a FaceUvCube
 * on a 512 by 512 texture that takes its face UVs from one table array, loaded once when the class
 * initialises. armor() and helmet() each return a root part whose named children follow a
 * player-style skeleton. armor() fills the body, arm and leg groups from armorCubes0 to
 * armorCubes4. helmet() fills only a faceplate under the head, plus ten rotated child pieces.
 * TABLES is the only shared state, read by fixed index: 0 to 50 for the armor and 51 to 78 for the
 * helmet.
 */
package com.melmelix.earth10005.client;

import com.melmelix.MelmeLixMod;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.resources.ResourceLocation;

public final class VillainModels {
    // Per-face UV tables, one entry per cube in the order the cubes are built below.
    private static final float[][] TABLES = FaceUvCube.tables("villainmodels");

    /**
     * The class has no instances; its models come only from the static factory methods.
     */
    private VillainModels() {}

    public static final ResourceLocation ARMOR_TEXTURE = MelmeLixMod.id("textures/entity/doom/villain_armor.png");
    /**
     * The helmet reuses the armor texture, so both models must lay out their UVs in that one 512
     * by 512 image.
     */
    public static final ResourceLocation HELMET_TEXTURE = ARMOR_TEXTURE;
    public static final float HELMET_FIT = 0.00f;
    public static final float CHEST_FIT = 1.00f;
    public static final float LEGS_FIT = 0.50f;

    public static ModelPart armor() {
        // Each arm and leg pivot holds a nested group that carries the cubes, so offsets add up:
        // the right arm group sits at -5 + -1 = -6 on x and the right leg group at -1.9 + -0.1 =
        // -2.0. The hat, ear, cloak, jacket, sleeve and pants parts have no cubes and no children,
        // so they draw nothing but can still be found by name. The sleeves and pants reuse the arm
        // and leg pivots.
        return FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children("head",FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children()),"body",FaceUvCube.part(PartPose.ZERO, armorCubes0(), FaceUvCube.children()),"right_arm",FaceUvCube.part(PartPose.offset(-5,2,0), List.of(), FaceUvCube.children("right_arm_group",FaceUvCube.part(PartPose.offset(-1,0,0), armorCubes1(), FaceUvCube.children()))),"left_arm",FaceUvCube.part(PartPose.offset(5,2,0), List.of(), FaceUvCube.children("left_arm_group",FaceUvCube.part(PartPose.offset(1,0,0), armorCubes2(), FaceUvCube.children()))),"right_leg",FaceUvCube.part(PartPose.offset(-1.9f,12,0), List.of(), FaceUvCube.children("right_leg_group",FaceUvCube.part(PartPose.offset(-0.1f,0,0), armorCubes3(), FaceUvCube.children()))),"left_leg",FaceUvCube.part(PartPose.offset(1.9f,12,0), List.of(), FaceUvCube.children("left_leg_group",FaceUvCube.part(PartPose.offset(0.1f,0,0), armorCubes4(), FaceUvCube.children()))),"hat",FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children()),"ear",FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children()),"cloak",FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children()),"jacket",FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children()),"left_sleeve",FaceUvCube.part(PartPose.offset(5,2,0), List.of(), FaceUvCube.children()),"right_sleeve",FaceUvCube.part(PartPose.offset(-5,2,0), List.of(), FaceUvCube.children()),"left_pants",FaceUvCube.part(PartPose.offset(1.9f,12,0), List.of(), FaceUvCube.children()),"right_pants",FaceUvCube.part(PartPose.offset(-1.9f,12,0), List.of(), FaceUvCube.children())));
    }
    /**
     * The fifteen body cubes use tables 0 to 14, and most are centred on x; for example the first
     * spans -4.15 to -4.15 + 8.3 = 4.15. The two narrow uprights mirror each other: one starts at
     * -4.02, the other ends at 3.55 + 0.47 = 4.02. Every cube list is built fresh on each call, so
     * each armor() call gets its own cube objects.
     */
    private static List<ModelPart.Cube> armorCubes0() { return List.of(new FaceUvCube(-4.15f,0,-2.3f,8.3f,9.6f,4.6f,512,512,TABLES[0]),new FaceUvCube(-3.6f,1.9f,-2.76f,7.2f,7.2f,0.46f,512,512,TABLES[1]),new FaceUvCube(-4.02f,1.5f,-2.92f,0.47f,7.8f,0.62f,512,512,TABLES[2]),new FaceUvCube(3.55f,1.5f,-2.92f,0.47f,7.8f,0.62f,512,512,TABLES[3]),new FaceUvCube(-4.08f,9.05f,-3,8.16f,0.45f,0.7f,512,512,TABLES[4]),new FaceUvCube(-3.6f,1.7f,2.3f,7.2f,7.5f,0.3f,512,512,TABLES[5]),new FaceUvCube(-5,-0.35f,-2.9f,10,1.85f,5.9f,512,512,TABLES[6]),new FaceUvCube(-4.2f,1,-3.3f,8.4f,1.9f,0.4f,512,512,TABLES[7]),new FaceUvCube(-2.9f,0.2f,-3.62f,5.8f,1.95f,0.32f,512,512,TABLES[8]),new FaceUvCube(-2.2f,-0.3f,-3.88f,4.4f,1.2f,0.26f,512,512,TABLES[9]),new FaceUvCube(-1.4f,2.9f,-3.2f,2.8f,1,0.3f,512,512,TABLES[10]),new FaceUvCube(-4.42f,9.5f,-2.58f,8.84f,2.1f,5.16f,512,512,TABLES[11]),new FaceUvCube(-1.6f,9.3f,-3.06f,3.2f,2.5f,0.48f,512,512,TABLES[12]),new FaceUvCube(-4.46f,11.6f,-2.62f,8.92f,4.8f,5.24f,512,512,TABLES[13]),new FaceUvCube(-1.3f,11.86f,-3,2.6f,6.54f,0.38f,512,512,TABLES[14])); }
    /**
     * The ten right-arm cubes use tables 15 to 24. They are laid out relative to the group pivot,
     * not the arm pivot, so moving the group offset moves them all together.
     */
    private static List<ModelPart.Cube> armorCubes1() { return List.of(new FaceUvCube(-2.03f,-2,-2.03f,4.06f,12,4.06f,512,512,TABLES[15]),new FaceUvCube(-2.85f,-2,-2.8f,5.1f,3.35f,5.6f,512,512,TABLES[16]),new FaceUvCube(-2,-2.4f,-2,4.3f,0.4f,4,512,512,TABLES[17]),new FaceUvCube(-3,0.95f,-2.95f,5.2f,0.5f,5.9f,512,512,TABLES[18]),new FaceUvCube(-2.23f,2.8f,-2.23f,4.46f,0.65f,4.46f,512,512,TABLES[19]),new FaceUvCube(-2.35f,4.75f,-2.4f,4.7f,3.9f,4.8f,512,512,TABLES[20]),new FaceUvCube(-2.55f,4.55f,-2.6f,5.1f,0.55f,5.2f,512,512,TABLES[21]),new FaceUvCube(-2.6f,5.4f,-0.55f,0.25f,2.6f,1.1f,512,512,TABLES[22]),new FaceUvCube(-2.12f,8.65f,-2.16f,4.24f,1.55f,4.32f,512,512,TABLES[23]),new FaceUvCube(-2.32f,9.5f,-2.36f,4.62f,0.45f,4.72f,512,512,TABLES[24])); }
    /**
     * The left arm mirrors the right arm across x = 0 but reads its own tables, 25 to 34. The
     * right shoulder piece starts at -2.85 with width 5.1 and so ends at 2.25, which is why this
     * one starts at -2.25. Likewise the right side piece ends at -2.6 + 0.25 = -2.35, and this one
     * starts at 2.35.
     */
    private static List<ModelPart.Cube> armorCubes2() { return List.of(new FaceUvCube(-2.03f,-2,-2.03f,4.06f,12,4.06f,512,512,TABLES[25]),new FaceUvCube(-2.25f,-2,-2.8f,5.1f,3.35f,5.6f,512,512,TABLES[26]),new FaceUvCube(-2.3f,-2.4f,-2,4.3f,0.4f,4,512,512,TABLES[27]),new FaceUvCube(-2.2f,0.95f,-2.95f,5.2f,0.5f,5.9f,512,512,TABLES[28]),new FaceUvCube(-2.23f,2.8f,-2.23f,4.46f,0.65f,4.46f,512,512,TABLES[29]),new FaceUvCube(-2.35f,4.75f,-2.4f,4.7f,3.9f,4.8f,512,512,TABLES[30]),new FaceUvCube(-2.55f,4.55f,-2.6f,5.1f,0.55f,5.2f,512,512,TABLES[31]),new FaceUvCube(2.35f,5.4f,-0.55f,0.25f,2.6f,1.1f,512,512,TABLES[32]),new FaceUvCube(-2.12f,8.65f,-2.16f,4.24f,1.55f,4.32f,512,512,TABLES[33]),new FaceUvCube(-2.3f,9.5f,-2.36f,4.62f,0.45f,4.72f,512,512,TABLES[34])); }
    /**
     * The eight right-leg cubes use tables 35 to 42. The first spans -2.03 to -2.03 + 3.83 = 1.8
     * on x.
     */
    private static List<ModelPart.Cube> armorCubes3() { return List.of(new FaceUvCube(-2.03f,0,-2,3.83f,12,4,512,512,TABLES[35]),new FaceUvCube(-2.22f,0.4f,-2.22f,4.14f,3.3f,4.44f,512,512,TABLES[36]),new FaceUvCube(-1.8f,4,-2.72f,3.52f,1.85f,0.72f,512,512,TABLES[37]),new FaceUvCube(-2.25f,6.1f,-2.3f,4.17f,3.65f,4.6f,512,512,TABLES[38]),new FaceUvCube(-0.5f,6.3f,-2.52f,0.92f,2.9f,0.22f,512,512,TABLES[39]),new FaceUvCube(-2.2f,9.75f,-2.38f,4.12f,1.97f,4.78f,512,512,TABLES[40]),new FaceUvCube(-2.05f,10.5f,-3.5f,3.91f,1.22f,1.12f,512,512,TABLES[41]),new FaceUvCube(-2.3f,11.7f,-3.62f,4.28f,0.3f,6.12f,512,512,TABLES[42])); }
    /**
     * The left leg mirrors the right leg and uses tables 43 to 50. It starts at -1.8, the negation
     * of where the right leg's first cube ends, and each following cube follows the same rule,
     * e.g. -(-2.22 + 4.14) = -1.92.
     */
    private static List<ModelPart.Cube> armorCubes4() { return List.of(new FaceUvCube(-1.8f,0,-2,3.83f,12,4,512,512,TABLES[43]),new FaceUvCube(-1.92f,0.4f,-2.22f,4.14f,3.3f,4.44f,512,512,TABLES[44]),new FaceUvCube(-1.72f,4,-2.72f,3.52f,1.85f,0.72f,512,512,TABLES[45]),new FaceUvCube(-1.92f,6.1f,-2.3f,4.17f,3.65f,4.6f,512,512,TABLES[46]),new FaceUvCube(-0.42f,6.3f,-2.52f,0.92f,2.9f,0.22f,512,512,TABLES[47]),new FaceUvCube(-1.92f,9.75f,-2.38f,4.12f,1.97f,4.78f,512,512,TABLES[48]),new FaceUvCube(-1.86f,10.5f,-3.5f,3.91f,1.22f,1.12f,512,512,TABLES[49]),new FaceUvCube(-1.98f,11.7f,-3.62f,4.28f,0.3f,6.12f,512,512,TABLES[50])); }

    public static ModelPart helmet() {
        // The ten mask_faceplate children are built as pairs with opposite x offsets and opposite
        // z rotations, in radians. r pairs with r_2 and r_3 with r_4 at 0.139626 (8 degrees), r_5
        // with r_8 at the same angle, r_6 with r_9 at 0.15708 (9 degrees) and r_7 with r_10 at
        // 0.087266 (5 degrees). Each child's single cube spans evenly around its own pivot, so the
        // rotation turns it about its centre. Only the head branch has cubes; the other parts are
        // empty placeholders at the usual pivots.
        return FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children("head",FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children("mask_faceplate",FaceUvCube.part(PartPose.ZERO, helmetCubes0(), FaceUvCube.children("mask_faceplate_r",FaceUvCube.part(PartPose.offsetAndRotation(1.785f,-5.07f,-4.8425f,0,0,-0.139626f), helmetCubes1(), FaceUvCube.children()),"mask_faceplate_r_2",FaceUvCube.part(PartPose.offsetAndRotation(-1.785f,-5.07f,-4.8425f,0,0,0.139626f), helmetCubes2(), FaceUvCube.children()),"mask_faceplate_r_3",FaceUvCube.part(PartPose.offsetAndRotation(1.85f,-5.61f,-4.91f,0,0,-0.139626f), helmetCubes3(), FaceUvCube.children()),"mask_faceplate_r_4",FaceUvCube.part(PartPose.offsetAndRotation(-1.85f,-5.61f,-4.91f,0,0,0.139626f), helmetCubes4(), FaceUvCube.children()),"mask_faceplate_r_5",FaceUvCube.part(PartPose.offsetAndRotation(1.855f,-5.795f,-4.9775f,0,0,-0.139626f), helmetCubes5(), FaceUvCube.children()),"mask_faceplate_r_6",FaceUvCube.part(PartPose.offsetAndRotation(2.405f,-2.585f,-4.9025f,0,0,-0.15708f), helmetCubes6(), FaceUvCube.children()),"mask_faceplate_r_7",FaceUvCube.part(PartPose.offsetAndRotation(2.135f,-1.2f,-4.795f,0,0,-0.087266f), helmetCubes7(), FaceUvCube.children()),"mask_faceplate_r_8",FaceUvCube.part(PartPose.offsetAndRotation(-1.855f,-5.795f,-4.9775f,0,0,0.139626f), helmetCubes8(), FaceUvCube.children()),"mask_faceplate_r_9",FaceUvCube.part(PartPose.offsetAndRotation(-2.405f,-2.585f,-4.9025f,0,0,0.15708f), helmetCubes9(), FaceUvCube.children()),"mask_faceplate_r_10",FaceUvCube.part(PartPose.offsetAndRotation(-2.135f,-1.2f,-4.795f,0,0,0.087266f), helmetCubes10(), FaceUvCube.children()))))),"body",FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children()),"right_arm",FaceUvCube.part(PartPose.offset(-5,2,0), List.of(), FaceUvCube.children()),"left_arm",FaceUvCube.part(PartPose.offset(5,2,0), List.of(), FaceUvCube.children()),"right_leg",FaceUvCube.part(PartPose.offset(-1.9f,12,0), List.of(), FaceUvCube.children()),"left_leg",FaceUvCube.part(PartPose.offset(1.9f,12,0), List.of(), FaceUvCube.children()),"hat",FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children())));
    }
    /**
     * The eighteen faceplate cubes use tables 51 to 68. The first is an 8-unit box from y = -8 up
     * to y = 0, so it sits entirely above the head pivot. The paired pieces mirror on x: one
     * starts at 1.63, and the other ends at -3.13 + 1.5 = -1.63.
     */
    private static List<ModelPart.Cube> helmetCubes0() { return List.of(new FaceUvCube(-4,-8,-4,8,8,8,512,512,TABLES[51]),new FaceUvCube(-3.3f,-7.24f,-4.63f,6.6f,6.49f,0.6f,512,512,TABLES[52]),new FaceUvCube(-1.03f,-7.35f,-4.84f,2.06f,1.7f,0.2f,512,512,TABLES[53]),new FaceUvCube(1.13f,-7.18f,-4.75f,1.95f,1.5f,0.23f,512,512,TABLES[54]),new FaceUvCube(-3.08f,-7.18f,-4.75f,1.95f,1.5f,0.23f,512,512,TABLES[55]),new FaceUvCube(-0.61f,-6.02f,-5.09f,1.22f,2.71f,0.21f,512,512,TABLES[56]),new FaceUvCube(-0.84f,-4.01f,-5.3f,1.68f,1.34f,0.24f,512,512,TABLES[57]),new FaceUvCube(-0.76f,-2.85f,-5.43f,1.52f,0.31f,0.31f,512,512,TABLES[58]),new FaceUvCube(1.63f,-4.46f,-4.84f,1.5f,2.03f,0.23f,512,512,TABLES[59]),new FaceUvCube(-3.13f,-4.46f,-4.84f,1.5f,2.03f,0.23f,512,512,TABLES[60]),new FaceUvCube(1.12f,-2.46f,-4.91f,1.86f,1.34f,0.24f,512,512,TABLES[61]),new FaceUvCube(-2.98f,-2.46f,-4.91f,1.86f,1.34f,0.24f,512,512,TABLES[62]),new FaceUvCube(-1.25f,-2.12f,-5.04f,2.5f,0.22f,0.15f,512,512,TABLES[63]),new FaceUvCube(-1.4f,-1.57f,-5.04f,2.8f,0.94f,0.3f,512,512,TABLES[64]),new FaceUvCube(-1.57f,-1.72f,-4.99f,3.14f,0.94f,0.2f,512,512,TABLES[65]),new FaceUvCube(2.32f,-4.95f,-4.965f,0.76f,1.59f,0.205f,512,512,TABLES[66]),new FaceUvCube(-3.08f,-4.95f,-4.965f,0.76f,1.59f,0.205f,512,512,TABLES[67]),new FaceUvCube(-2.48f,-0.7f,-4.81f,4.96f,0.23f,0.31f,512,512,TABLES[68])); }
    /**
     * Each rotated piece uses its own table, 69 to 78 in child order, even where two methods build
     * the same box.
     */
    private static List<ModelPart.Cube> helmetCubes1() { return List.of(new FaceUvCube(-1.255f,-0.34f,-0.1025f,2.51f,0.68f,0.205f,512,512,TABLES[69])); }
    /**
     * This repeats the box from helmetCubes1 and reads table 70. The mirroring comes only from the
     * opposite pose in helmet(), so the box itself needs no mirrored coordinates.
     */
    private static List<ModelPart.Cube> helmetCubes2() { return List.of(new FaceUvCube(-1.255f,-0.34f,-0.1025f,2.51f,0.68f,0.205f,512,512,TABLES[70])); }
    private static List<ModelPart.Cube> helmetCubes3() { return List.of(new FaceUvCube(-1.35f,-0.21f,-0.11f,2.7f,0.42f,0.22f,512,512,TABLES[71])); }
    private static List<ModelPart.Cube> helmetCubes4() { return List.of(new FaceUvCube(-1.35f,-0.21f,-0.11f,2.7f,0.42f,0.22f,512,512,TABLES[72])); }
    private static List<ModelPart.Cube> helmetCubes5() { return List.of(new FaceUvCube(-1.105f,-0.155f,-0.0975f,2.21f,0.31f,0.195f,512,512,TABLES[73])); }
    /**
     * helmetCubes6 and helmetCubes9 build the same box, spanning -0.465 to 0.465 on x, and are set
     * on opposite sides by their poses.
     */
    private static List<ModelPart.Cube> helmetCubes6() { return List.of(new FaceUvCube(-0.465f,-0.475f,-0.1125f,0.93f,0.95f,0.225f,512,512,TABLES[74])); }
    private static List<ModelPart.Cube> helmetCubes7() { return List.of(new FaceUvCube(-0.475f,-0.23f,-0.105f,0.95f,0.46f,0.21f,512,512,TABLES[75])); }
    private static List<ModelPart.Cube> helmetCubes8() { return List.of(new FaceUvCube(-1.105f,-0.155f,-0.0975f,2.21f,0.31f,0.195f,512,512,TABLES[76])); }
    private static List<ModelPart.Cube> helmetCubes9() { return List.of(new FaceUvCube(-0.465f,-0.475f,-0.1125f,0.93f,0.95f,0.225f,512,512,TABLES[77])); }
    /**
     * This matches helmetCubes7 except for its table, 78, the last index the class reads.
     */
    private static List<ModelPart.Cube> helmetCubes10() { return List.of(new FaceUvCube(-0.475f,-0.23f,-0.105f,0.95f,0.46f,0.21f,512,512,TABLES[78])); }
}
