/*
 * Defines, in code, the cube geometry of a humanoid armour set (a jacket, trousers, boots and two
 * hem rings) using the game's model-building API. Each piece has a mesh method that builds a fresh
 * MeshDefinition and returns it as a LayerDefinition sized for a 256x128 texture, plus a
 * no-argument method that bakes that mesh into a ModelPart tree. The jacket, trousers and boots
 * meshes each declare the same seven humanoid part names and pivots. They fill only the parts the
 * piece covers and leave the rest empty, and the shoulder spikes are children of the arm parts, so
 * they follow arm poses. The jacket and boots also have proud variants that change only a few
 * boxes by 0.05 units, and the hem methods return the single baked child rather than the root.
 * Nothing is cached, so every call yields an independent tree.
 */
package com.melmelix.rider.armor.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Programmatic {@link ModelPart} trees for the rider armor pieces:
 * jacket, trousers, boots, and the left/right hem rings.
 * All meshes use a 256x128 texture.
 */
public final class RiderArmorModels {

    // --- Constants ---

    public static final float PROUD = 0.05F;

    public static final float CHEST_FIT = 3.54F;
    public static final float LEGS_FIT  = 1.1F;
    public static final float BOOTS_FIT = 1.55F;
    public static final float CAPE_FIT  = 0.2F;

    /**
     * Private and empty, so the class cannot be instantiated. Every member is static, and each
     * mesh method starts from its own MeshDefinition, so no state carries over from one call to
     * the next.
     */
    private RiderArmorModels() {}

    // =====================================================================
    //  JACKET
    // =====================================================================

    public static LayerDefinition jacketMesh() {
        // A new MeshDefinition per call means each returned LayerDefinition, and each ModelPart
        // baked from it, is a separate object graph. Changing the pose of one baked jacket's arm
        // does not move another jacket's arm.
        MeshDefinition md = new MeshDefinition();
        // Every part below hangs off this root. addOrReplaceChild keys children by name, so a
        // second child added under a name already used would replace the first one and silently
        // drop its boxes.
        PartDefinition root = md.getRoot();

        // Empty cube list, so nothing is drawn for the head, but the name still exists in the
        // tree. The seven names used here (head, body, right_arm, left_arm, right_leg, left_leg,
        // hat) are the ones the library's HumanoidModel looks up by name, so a lookup on the baked
        // root finds a part even where this piece adds no geometry.
        root.addOrReplaceChild("head", CubeListBuilder.create(),
                PartPose.ZERO);

        // Body geometry, pivoted at the origin. The first box, 8x12x4 at (-4,0,-2), matches the
        // humanoid torso and is inflated by 0.2 on every side, so it renders 8.4x12.4x4.4 just
        // outside the skin. Each texOffs sets the UV origin for the addBox that follows it. A box
        // of size w,h,d covers 2(d+w) by d+h texels, so the torso uses u 33..57 and v 0..16, and
        // the next box starts clear of it at u 58.
        root.addOrReplaceChild("body",
                CubeListBuilder.create()
                        .texOffs(33, 0)
                        .addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, new CubeDeformation(0.2F))
                        .texOffs(58, 0)
                        .addBox(-0.75F, -0.1F, -2.7F, 5.0F, 10.0F, 1.0F, CubeDeformation.NONE)
                        .texOffs(90, 63)
                        .addBox(-4.5F, -0.85F, 2.0F, 9.0F, 2.0F, 1.0F, new CubeDeformation(0.25F))
                        .texOffs(243, 26)
                        .addBox(1.25F, 6.1F, -3.85F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(0, 35)
                        .addBox(1.25F, 6.1F, -4.275F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(111, 63)
                        .addBox(-0.8F, 7.0F, -3.0F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.12F))
                        .texOffs(112, 68)
                        .addBox(3.0F, 0.0F, -3.25F, 1.0F, 1.0F, 1.0F, CubeDeformation.NONE)
                        .texOffs(0, 68)
                        .addBox(2.0F, 1.0F, -3.25F, 2.0F, 1.0F, 1.0F, CubeDeformation.NONE)
                        .texOffs(218, 63)
                        .addBox(1.0F, 2.0F, -3.25F, 3.0F, 1.0F, 1.0F, CubeDeformation.NONE)
                        .texOffs(196, 63)
                        .addBox(0.0F, 3.0F, -3.25F, 4.0F, 1.0F, 1.0F, CubeDeformation.NONE)
                        .texOffs(207, 63)
                        .addBox(-1.0F, 4.0F, -3.25F, 4.0F, 1.0F, 1.0F, CubeDeformation.NONE)
                        .texOffs(227, 63)
                        .addBox(-1.0F, 5.0F, -3.25F, 3.0F, 1.0F, 1.0F, CubeDeformation.NONE)
                        .texOffs(7, 68)
                        .addBox(-1.0F, 6.0F, -3.25F, 2.0F, 1.0F, 1.0F, CubeDeformation.NONE)
                        .texOffs(14, 68)
                        .addBox(-2.0F, 0.0F, -3.0F, 2.0F, 1.0F, 1.0F, CubeDeformation.NONE)
                        .texOffs(236, 63)
                        .addBox(-3.0F, 1.0F, -3.0F, 3.0F, 1.0F, 1.0F, CubeDeformation.NONE)
                        .texOffs(245, 63)
                        .addBox(-3.0F, 2.0F, -3.0F, 3.0F, 1.0F, 1.0F, CubeDeformation.NONE)
                        .texOffs(21, 68)
                        .addBox(-2.0F, 3.0F, -3.0F, 2.0F, 1.0F, 1.0F, CubeDeformation.NONE)
                        .texOffs(117, 68)
                        .addBox(-2.0F, 4.0F, -3.0F, 1.0F, 1.0F, 1.0F, CubeDeformation.NONE)
                        .texOffs(13, 35)
                        .addBox(1.95F, 0.95F, -4.4F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(26, 35)
                        .addBox(1.95F, 0.95F, -4.825F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(39, 35)
                        .addBox(-3.55F, 0.95F, -4.15F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(52, 35)
                        .addBox(-3.55F, 0.95F, -4.575F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F)),
                PartPose.ZERO);

        // Right sleeve at the humanoid right-arm pivot (-5,2,0), so it swings with the arm. The
        // upper 4x6x4 shell (y -2..4, inflated 0.25) and the lower shell (y 4..10, inflated 0.37)
        // together cover the 12-unit arm, with the lower one standing 0.12 further out. The last
        // boxes form a taper. The 2x2x2 cube at -0.3268 renders 1.35 wide, and the 1-high boxes
        // after it render 1.05, 0.67 and 0.30 tall while their outer edge moves from x -4.45 to
        // -5.24.
        PartDefinition rightArm = root.addOrReplaceChild("right_arm",
                CubeListBuilder.create()
                        .texOffs(105, 0)
                        .addBox(-3.0F, -2.0F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.25F))
                        .texOffs(0, 26)
                        .addBox(-4.9F, -2.91F, -2.5F, 6.0F, 3.0F, 5.0F, new CubeDeformation(-0.2F))
                        .texOffs(75, 17)
                        .addBox(-4.3F, -0.71F, -3.0F, 6.0F, 2.0F, 6.0F, new CubeDeformation(-0.7F))
                        .texOffs(143, 49)
                        .addBox(-1.84F, -2.91F, -3.45F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(156, 49)
                        .addBox(-1.84F, -2.91F, -3.875F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(169, 49)
                        .addBox(-1.84F, -2.91F, 0.45F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(182, 49)
                        .addBox(-1.84F, -2.91F, 0.875F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(195, 49)
                        .addBox(-4.58F, -2.91F, -3.45F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(208, 49)
                        .addBox(-4.58F, -2.91F, -3.875F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(221, 49)
                        .addBox(-4.58F, -2.91F, 0.45F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(234, 49)
                        .addBox(-4.58F, -2.91F, 0.875F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(0, 56)
                        .addBox(-5.85F, -2.91F, -2.56F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(13, 56)
                        .addBox(-6.275F, -2.91F, -2.56F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(26, 56)
                        .addBox(-5.85F, -2.91F, -0.44F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(39, 56)
                        .addBox(-6.275F, -2.91F, -0.44F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(122, 0)
                        .addBox(-3.0F, 4.0F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.37F))
                        .texOffs(100, 17)
                        .addBox(-4.0F, 2.8F, -3.0F, 6.0F, 2.0F, 6.0F, new CubeDeformation(-0.35F))
                        .texOffs(125, 17)
                        .addBox(-4.0F, 8.05F, -3.0F, 6.0F, 2.0F, 6.0F, new CubeDeformation(-0.35F))
                        .texOffs(52, 56)
                        .addBox(-1.8F, 4.0F, -3.52F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(65, 56)
                        .addBox(-1.8F, 4.0F, -3.945F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(78, 56)
                        .addBox(-1.8F, 5.8F, -3.52F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(91, 56)
                        .addBox(-1.8F, 5.8F, -3.945F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(104, 56)
                        .addBox(-2.1F, 5.8F, 0.52F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(117, 56)
                        .addBox(-2.1F, 5.8F, 0.945F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(72, 63)
                        .addBox(-4.2578F, 4.35F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.3268F))
                        .texOffs(70, 68)
                        .addBox(-4.431F, 4.85F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0236F))
                        .texOffs(77, 68)
                        .addBox(-5.0668F, 4.85F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.1634F))
                        .texOffs(84, 68)
                        .addBox(-5.5904F, 4.85F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.3504F))
                        .texOffs(81, 63)
                        .addBox(-4.2578F, 6.4F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.3268F))
                        .texOffs(91, 68)
                        .addBox(-4.431F, 6.9F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0236F))
                        .texOffs(98, 68)
                        .addBox(-5.0668F, 6.9F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.1634F))
                        .texOffs(105, 68)
                        .addBox(-5.5904F, 6.9F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.3504F)),
                PartPose.offset(-5.0F, 2.0F, 0.0F));

        // Child of the right sleeve, so it follows the arm's pose. Its own pivot is
        // (-0.78,-2.71,0) in arm space, and it is rolled -0.174533 rad (-10 degrees) about Z. The
        // four boxes narrow as they rise, with rendered widths of 1.87, 1.35, 0.82 and 0.37, and
        // the top box reaches y -2.84 (negative Y is up). The boxes are centred on x and z, so the
        // roll tilts the whole stack about its base.
        rightArm.addOrReplaceChild("sh_spike_big_r",
                CubeListBuilder.create()
                        .texOffs(229, 56)
                        .addBox(-1.5F, -1.4252F, -1.5F, 3.0F, 2.0F, 3.0F, new CubeDeformation(-0.565F))
                        .texOffs(45, 63)
                        .addBox(-1.0F, -1.9724F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.3268F))
                        .texOffs(156, 63)
                        .addBox(-0.5F, -2.4448F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.0886F))
                        .texOffs(161, 63)
                        .addBox(-0.5F, -3.1554F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.313F)),
                PartPose.offsetAndRotation(-0.78F, -2.71F, 0.0F, 0.0F, 0.0F, -0.174533F));

        // Built the same tapering way as the big spike but smaller, with rendered widths of 1.27,
        // 0.90, 0.60 and 0.27. It sits 1.15 in front of the arm centre (z -1.15) and is rolled
        // -0.279253 rad (-16 degrees), a steeper lean than the big spike.
        rightArm.addOrReplaceChild("sh_spike_front_r",
                CubeListBuilder.create()
                        .texOffs(54, 63)
                        .addBox(-1.0F, -0.9626F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.3642F))
                        .texOffs(166, 63)
                        .addBox(-0.5F, -1.2106F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.0512F))
                        .texOffs(171, 63)
                        .addBox(-0.5F, -1.8464F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.2008F))
                        .texOffs(176, 63)
                        .addBox(-0.5F, -2.3476F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.3654F)),
                PartPose.offsetAndRotation(-3.47F, -2.71F, -1.15F, 0.0F, 0.0F, -0.279253F));

        // Same boxes and roll as the front spike, mirrored in z to 1.15 behind the arm centre. It
        // reads its own texture cells (u 63, then 181 to 191 on v 63), so it can be painted
        // separately. Giving it the name of another arm child would replace that child.
        rightArm.addOrReplaceChild("sh_spike_back_r",
                CubeListBuilder.create()
                        .texOffs(63, 63)
                        .addBox(-1.0F, -0.9626F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.3642F))
                        .texOffs(181, 63)
                        .addBox(-0.5F, -1.2106F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.0512F))
                        .texOffs(186, 63)
                        .addBox(-0.5F, -1.8464F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.2008F))
                        .texOffs(191, 63)
                        .addBox(-0.5F, -2.3476F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.3654F)),
                PartPose.offsetAndRotation(-3.47F, -2.71F, 1.15F, 0.0F, 0.0F, -0.279253F));

        // Left sleeve at the humanoid left-arm pivot (5,2,0). Its boxes mirror the right sleeve
        // across x = 0 in arm space: a right box spanning [x, x+w] appears here as [-(x+w), -x].
        // For example, the upper shell at -3..1 becomes -1..3, and the taper tip at
        // -5.5904..-3.5904 becomes 3.5904..5.5904. The texture offsets differ, so this side reads
        // its own texels rather than a flipped copy, and an edit to one sleeve must be repeated on
        // the other.
        PartDefinition leftArm = root.addOrReplaceChild("left_arm",
                CubeListBuilder.create()
                        .texOffs(71, 0)
                        .addBox(-1.0F, -2.0F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.25F))
                        .texOffs(225, 17)
                        .addBox(-1.1F, -2.91F, -2.5F, 6.0F, 3.0F, 5.0F, new CubeDeformation(-0.2F))
                        .texOffs(170, 0)
                        .addBox(-1.7F, -0.71F, -3.0F, 6.0F, 2.0F, 6.0F, new CubeDeformation(-0.7F))
                        .texOffs(104, 42)
                        .addBox(-1.16F, -2.91F, -3.45F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(117, 42)
                        .addBox(-1.16F, -2.91F, -3.875F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(130, 42)
                        .addBox(-1.16F, -2.91F, 0.45F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(143, 42)
                        .addBox(-1.16F, -2.91F, 0.875F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(156, 42)
                        .addBox(1.58F, -2.91F, -3.45F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(169, 42)
                        .addBox(1.58F, -2.91F, -3.875F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(182, 42)
                        .addBox(1.58F, -2.91F, 0.45F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(195, 42)
                        .addBox(1.58F, -2.91F, 0.875F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(208, 42)
                        .addBox(2.85F, -2.91F, -2.56F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(221, 42)
                        .addBox(3.275F, -2.91F, -2.56F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(234, 42)
                        .addBox(2.85F, -2.91F, -0.44F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(0, 49)
                        .addBox(3.275F, -2.91F, -0.44F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(88, 0)
                        .addBox(-1.0F, 4.0F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.37F))
                        .texOffs(195, 0)
                        .addBox(-2.0F, 2.8F, -3.0F, 6.0F, 2.0F, 6.0F, new CubeDeformation(-0.35F))
                        .texOffs(220, 0)
                        .addBox(-2.0F, 8.05F, -3.0F, 6.0F, 2.0F, 6.0F, new CubeDeformation(-0.35F))
                        .texOffs(13, 49)
                        .addBox(-1.2F, 4.0F, -3.52F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(26, 49)
                        .addBox(-1.2F, 4.0F, -3.945F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(39, 49)
                        .addBox(-1.2F, 5.8F, -3.52F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(52, 49)
                        .addBox(-1.2F, 5.8F, -3.945F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(65, 49)
                        .addBox(-0.9F, 5.8F, 0.52F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(78, 49)
                        .addBox(-0.9F, 5.8F, 0.945F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(27, 63)
                        .addBox(2.2578F, 4.35F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.3268F))
                        .texOffs(28, 68)
                        .addBox(2.431F, 4.85F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0236F))
                        .texOffs(35, 68)
                        .addBox(3.0668F, 4.85F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.1634F))
                        .texOffs(42, 68)
                        .addBox(3.5904F, 4.85F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.3504F))
                        .texOffs(36, 63)
                        .addBox(2.2578F, 6.4F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.3268F))
                        .texOffs(49, 68)
                        .addBox(2.431F, 6.9F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0236F))
                        .texOffs(56, 68)
                        .addBox(3.0668F, 6.9F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.1634F))
                        .texOffs(63, 68)
                        .addBox(3.5904F, 6.9F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.3504F)),
                PartPose.offset(5.0F, 2.0F, 0.0F));

        // Mirror of sh_spike_big_r. The pivot x and the Z roll both change sign (0.78 and
        // +0.174533 rad), so the two big spikes lean as mirror images of each other. The box sizes
        // and deformations are the same.
        leftArm.addOrReplaceChild("sh_spike_big_l",
                CubeListBuilder.create()
                        .texOffs(216, 56)
                        .addBox(-1.5F, -1.4252F, -1.5F, 3.0F, 2.0F, 3.0F, new CubeDeformation(-0.565F))
                        .texOffs(0, 63)
                        .addBox(-1.0F, -1.9724F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.3268F))
                        .texOffs(116, 63)
                        .addBox(-0.5F, -2.4448F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.0886F))
                        .texOffs(121, 63)
                        .addBox(-0.5F, -3.1554F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.313F)),
                PartPose.offsetAndRotation(0.78F, -2.71F, 0.0F, 0.0F, 0.0F, 0.174533F));

        // Mirror of sh_spike_front_r, with pivot x 3.47 and roll +0.279253 rad. The box sizes and
        // deformations match the right side exactly, so any change to one side's taper has to be
        // copied here.
        leftArm.addOrReplaceChild("sh_spike_front_l",
                CubeListBuilder.create()
                        .texOffs(9, 63)
                        .addBox(-1.0F, -0.9626F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.3642F))
                        .texOffs(126, 63)
                        .addBox(-0.5F, -1.2106F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.0512F))
                        .texOffs(131, 63)
                        .addBox(-0.5F, -1.8464F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.2008F))
                        .texOffs(136, 63)
                        .addBox(-0.5F, -2.3476F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.3654F)),
                PartPose.offsetAndRotation(3.47F, -2.71F, -1.15F, 0.0F, 0.0F, 0.279253F));

        // Back spike of the left shoulder, 1.15 behind the arm centre. It uses the same boxes as
        // its front partner but its own texture cells at u 18, then 141 to 151 on v 63.
        leftArm.addOrReplaceChild("sh_spike_back_l",
                CubeListBuilder.create()
                        .texOffs(18, 63)
                        .addBox(-1.0F, -0.9626F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.3642F))
                        .texOffs(141, 63)
                        .addBox(-0.5F, -1.2106F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.0512F))
                        .texOffs(146, 63)
                        .addBox(-0.5F, -1.8464F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.2008F))
                        .texOffs(151, 63)
                        .addBox(-0.5F, -2.3476F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.3654F)),
                PartPose.offsetAndRotation(3.47F, -2.71F, 1.15F, 0.0F, 0.0F, 0.279253F));

        // The jacket leaves the legs empty but keeps the humanoid leg pivots (-1.9 and 1.9, at y
        // 12), so its tree matches the trousers and boots meshes part for part.
        root.addOrReplaceChild("right_leg", CubeListBuilder.create(),
                PartPose.offset(-1.9F, 12.0F, 0.0F));
        // The x mirrors the right leg at +1.9. The hem rings further down use these same two leg
        // pivots.
        root.addOrReplaceChild("left_leg", CubeListBuilder.create(),
                PartPose.offset(1.9F, 12.0F, 0.0F));

        // An empty hat completes the seven humanoid part names. It adds no geometry.
        root.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);

        // The 256x128 size is the space the texOffs coordinates are measured in, and UVs are
        // divided by it. For example, the box at texOffs (243,26), 3x3x3, spans u 243..255 and
        // still fits inside 256. Changing either number without redrawing the sheet would shift
        // every box's texture.
        return LayerDefinition.create(md, 256, 128);
    }

    /** Bakes {@link #jacketMesh} and returns its root part. */
    public static ModelPart jacket() {
        // Each call builds and bakes a new mesh, so each call returns a separate ModelPart tree. A
        // caller that wants one shared model must keep the result itself.
        return jacketMesh().bakeRoot();
    }

    /** Jacket variant whose shoulder strips sit 0.05 further out on each arm. */
    public static LayerDefinition jacketProudMesh() {
        // Only two boxes differ from jacketMesh: the 6x2x6 band at texOffs (75,17) on the right
        // arm moves from x -4.3 to -4.25, and the band at (170,0) on the left arm moves from -1.7
        // to -1.75. Each shifts 0.05 along x, in opposite directions on the two arms, which keeps
        // the sleeves mirror images.
        MeshDefinition md = new MeshDefinition();
        // This method builds its tree independently rather than copying jacketMesh, so an edit to
        // any box the two jackets share has to be made in both methods.
        PartDefinition root = md.getRoot();

        root.addOrReplaceChild("head", CubeListBuilder.create(),
                PartPose.ZERO);

        // The body boxes are identical to jacketMesh. The 1-high boxes at z -3.25 and at z -3.0
        // step down one row per unit of y, each row shifted or narrowed by one unit from the last,
        // tracing diagonal bands on the front. Each 3x3x3 pair shrinks by 1.0 and 1.175, rendering
        // 1.0 and 0.65 wide. The second cube starts 0.425 further forward, so its front face
        // stands 0.25 ahead of the first one's.
        root.addOrReplaceChild("body",
                CubeListBuilder.create()
                        .texOffs(33, 0)
                        .addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, new CubeDeformation(0.2F))
                        .texOffs(58, 0)
                        .addBox(-0.75F, -0.1F, -2.7F, 5.0F, 10.0F, 1.0F, CubeDeformation.NONE)
                        .texOffs(90, 63)
                        .addBox(-4.5F, -0.85F, 2.0F, 9.0F, 2.0F, 1.0F, new CubeDeformation(0.25F))
                        .texOffs(243, 26)
                        .addBox(1.25F, 6.1F, -3.85F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(0, 35)
                        .addBox(1.25F, 6.1F, -4.275F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(111, 63)
                        .addBox(-0.8F, 7.0F, -3.0F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.12F))
                        .texOffs(112, 68)
                        .addBox(3.0F, 0.0F, -3.25F, 1.0F, 1.0F, 1.0F, CubeDeformation.NONE)
                        .texOffs(0, 68)
                        .addBox(2.0F, 1.0F, -3.25F, 2.0F, 1.0F, 1.0F, CubeDeformation.NONE)
                        .texOffs(218, 63)
                        .addBox(1.0F, 2.0F, -3.25F, 3.0F, 1.0F, 1.0F, CubeDeformation.NONE)
                        .texOffs(196, 63)
                        .addBox(0.0F, 3.0F, -3.25F, 4.0F, 1.0F, 1.0F, CubeDeformation.NONE)
                        .texOffs(207, 63)
                        .addBox(-1.0F, 4.0F, -3.25F, 4.0F, 1.0F, 1.0F, CubeDeformation.NONE)
                        .texOffs(227, 63)
                        .addBox(-1.0F, 5.0F, -3.25F, 3.0F, 1.0F, 1.0F, CubeDeformation.NONE)
                        .texOffs(7, 68)
                        .addBox(-1.0F, 6.0F, -3.25F, 2.0F, 1.0F, 1.0F, CubeDeformation.NONE)
                        .texOffs(14, 68)
                        .addBox(-2.0F, 0.0F, -3.0F, 2.0F, 1.0F, 1.0F, CubeDeformation.NONE)
                        .texOffs(236, 63)
                        .addBox(-3.0F, 1.0F, -3.0F, 3.0F, 1.0F, 1.0F, CubeDeformation.NONE)
                        .texOffs(245, 63)
                        .addBox(-3.0F, 2.0F, -3.0F, 3.0F, 1.0F, 1.0F, CubeDeformation.NONE)
                        .texOffs(21, 68)
                        .addBox(-2.0F, 3.0F, -3.0F, 2.0F, 1.0F, 1.0F, CubeDeformation.NONE)
                        .texOffs(117, 68)
                        .addBox(-2.0F, 4.0F, -3.0F, 1.0F, 1.0F, 1.0F, CubeDeformation.NONE)
                        .texOffs(13, 35)
                        .addBox(1.95F, 0.95F, -4.4F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(26, 35)
                        .addBox(1.95F, 0.95F, -4.825F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(39, 35)
                        .addBox(-3.55F, 0.95F, -4.15F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(52, 35)
                        .addBox(-3.55F, 0.95F, -4.575F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F)),
                PartPose.ZERO);

        // In the right sleeve, the band at texOffs (75,17) now starts at x -4.25. With its -0.7
        // deformation it renders from -3.55 to 1.05 in arm space, instead of -3.6 to 1.0 in the
        // plain jacket. Every other box is unchanged.
        PartDefinition rightArm = root.addOrReplaceChild("right_arm",
                CubeListBuilder.create()
                        .texOffs(105, 0)
                        .addBox(-3.0F, -2.0F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.25F))
                        .texOffs(0, 26)
                        .addBox(-4.9F, -2.91F, -2.5F, 6.0F, 3.0F, 5.0F, new CubeDeformation(-0.2F))
                        .texOffs(75, 17)
                        .addBox(-4.25F, -0.71F, -3.0F, 6.0F, 2.0F, 6.0F, new CubeDeformation(-0.7F))
                        .texOffs(143, 49)
                        .addBox(-1.84F, -2.91F, -3.45F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(156, 49)
                        .addBox(-1.84F, -2.91F, -3.875F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(169, 49)
                        .addBox(-1.84F, -2.91F, 0.45F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(182, 49)
                        .addBox(-1.84F, -2.91F, 0.875F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(195, 49)
                        .addBox(-4.58F, -2.91F, -3.45F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(208, 49)
                        .addBox(-4.58F, -2.91F, -3.875F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(221, 49)
                        .addBox(-4.58F, -2.91F, 0.45F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(234, 49)
                        .addBox(-4.58F, -2.91F, 0.875F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(0, 56)
                        .addBox(-5.85F, -2.91F, -2.56F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(13, 56)
                        .addBox(-6.275F, -2.91F, -2.56F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(26, 56)
                        .addBox(-5.85F, -2.91F, -0.44F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(39, 56)
                        .addBox(-6.275F, -2.91F, -0.44F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(122, 0)
                        .addBox(-3.0F, 4.0F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.37F))
                        .texOffs(100, 17)
                        .addBox(-4.0F, 2.8F, -3.0F, 6.0F, 2.0F, 6.0F, new CubeDeformation(-0.35F))
                        .texOffs(125, 17)
                        .addBox(-4.0F, 8.05F, -3.0F, 6.0F, 2.0F, 6.0F, new CubeDeformation(-0.35F))
                        .texOffs(52, 56)
                        .addBox(-1.8F, 4.0F, -3.52F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(65, 56)
                        .addBox(-1.8F, 4.0F, -3.945F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(78, 56)
                        .addBox(-1.8F, 5.8F, -3.52F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(91, 56)
                        .addBox(-1.8F, 5.8F, -3.945F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(104, 56)
                        .addBox(-2.1F, 5.8F, 0.52F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(117, 56)
                        .addBox(-2.1F, 5.8F, 0.945F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(72, 63)
                        .addBox(-4.2578F, 4.35F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.3268F))
                        .texOffs(70, 68)
                        .addBox(-4.431F, 4.85F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0236F))
                        .texOffs(77, 68)
                        .addBox(-5.0668F, 4.85F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.1634F))
                        .texOffs(84, 68)
                        .addBox(-5.5904F, 4.85F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.3504F))
                        .texOffs(81, 63)
                        .addBox(-4.2578F, 6.4F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.3268F))
                        .texOffs(91, 68)
                        .addBox(-4.431F, 6.9F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0236F))
                        .texOffs(98, 68)
                        .addBox(-5.0668F, 6.9F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.1634F))
                        .texOffs(105, 68)
                        .addBox(-5.5904F, 6.9F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.3504F)),
                PartPose.offset(-5.0F, 2.0F, 0.0F));

        // Unchanged from jacketMesh. The spike children have to be declared again here because
        // each mesh builds its tree from scratch.
        rightArm.addOrReplaceChild("sh_spike_big_r",
                CubeListBuilder.create()
                        .texOffs(229, 56)
                        .addBox(-1.5F, -1.4252F, -1.5F, 3.0F, 2.0F, 3.0F, new CubeDeformation(-0.565F))
                        .texOffs(45, 63)
                        .addBox(-1.0F, -1.9724F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.3268F))
                        .texOffs(156, 63)
                        .addBox(-0.5F, -2.4448F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.0886F))
                        .texOffs(161, 63)
                        .addBox(-0.5F, -3.1554F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.313F)),
                PartPose.offsetAndRotation(-0.78F, -2.71F, 0.0F, 0.0F, 0.0F, -0.174533F));

        // Same front spike as the plain jacket: pivot z -1.15 and a -16 degree roll.
        rightArm.addOrReplaceChild("sh_spike_front_r",
                CubeListBuilder.create()
                        .texOffs(54, 63)
                        .addBox(-1.0F, -0.9626F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.3642F))
                        .texOffs(166, 63)
                        .addBox(-0.5F, -1.2106F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.0512F))
                        .texOffs(171, 63)
                        .addBox(-0.5F, -1.8464F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.2008F))
                        .texOffs(176, 63)
                        .addBox(-0.5F, -2.3476F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.3654F)),
                PartPose.offsetAndRotation(-3.47F, -2.71F, -1.15F, 0.0F, 0.0F, -0.279253F));

        // Same back spike as the plain jacket, mirrored in z to 1.15.
        rightArm.addOrReplaceChild("sh_spike_back_r",
                CubeListBuilder.create()
                        .texOffs(63, 63)
                        .addBox(-1.0F, -0.9626F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.3642F))
                        .texOffs(181, 63)
                        .addBox(-0.5F, -1.2106F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.0512F))
                        .texOffs(186, 63)
                        .addBox(-0.5F, -1.8464F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.2008F))
                        .texOffs(191, 63)
                        .addBox(-0.5F, -2.3476F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.3654F)),
                PartPose.offsetAndRotation(-3.47F, -2.71F, 1.15F, 0.0F, 0.0F, -0.279253F));

        // In the left sleeve, the band at texOffs (170,0) moves from x -1.7 to -1.75, the mirror
        // of the right side's shift. It now renders from -1.05 to 3.55 instead of -1.0 to 3.6.
        PartDefinition leftArm = root.addOrReplaceChild("left_arm",
                CubeListBuilder.create()
                        .texOffs(71, 0)
                        .addBox(-1.0F, -2.0F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.25F))
                        .texOffs(225, 17)
                        .addBox(-1.1F, -2.91F, -2.5F, 6.0F, 3.0F, 5.0F, new CubeDeformation(-0.2F))
                        .texOffs(170, 0)
                        .addBox(-1.75F, -0.71F, -3.0F, 6.0F, 2.0F, 6.0F, new CubeDeformation(-0.7F))
                        .texOffs(104, 42)
                        .addBox(-1.16F, -2.91F, -3.45F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(117, 42)
                        .addBox(-1.16F, -2.91F, -3.875F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(130, 42)
                        .addBox(-1.16F, -2.91F, 0.45F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(143, 42)
                        .addBox(-1.16F, -2.91F, 0.875F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(156, 42)
                        .addBox(1.58F, -2.91F, -3.45F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(169, 42)
                        .addBox(1.58F, -2.91F, -3.875F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(182, 42)
                        .addBox(1.58F, -2.91F, 0.45F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(195, 42)
                        .addBox(1.58F, -2.91F, 0.875F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(208, 42)
                        .addBox(2.85F, -2.91F, -2.56F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(221, 42)
                        .addBox(3.275F, -2.91F, -2.56F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(234, 42)
                        .addBox(2.85F, -2.91F, -0.44F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(0, 49)
                        .addBox(3.275F, -2.91F, -0.44F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(88, 0)
                        .addBox(-1.0F, 4.0F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.37F))
                        .texOffs(195, 0)
                        .addBox(-2.0F, 2.8F, -3.0F, 6.0F, 2.0F, 6.0F, new CubeDeformation(-0.35F))
                        .texOffs(220, 0)
                        .addBox(-2.0F, 8.05F, -3.0F, 6.0F, 2.0F, 6.0F, new CubeDeformation(-0.35F))
                        .texOffs(13, 49)
                        .addBox(-1.2F, 4.0F, -3.52F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(26, 49)
                        .addBox(-1.2F, 4.0F, -3.945F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(39, 49)
                        .addBox(-1.2F, 5.8F, -3.52F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(52, 49)
                        .addBox(-1.2F, 5.8F, -3.945F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(65, 49)
                        .addBox(-0.9F, 5.8F, 0.52F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.0F))
                        .texOffs(78, 49)
                        .addBox(-0.9F, 5.8F, 0.945F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.175F))
                        .texOffs(27, 63)
                        .addBox(2.2578F, 4.35F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.3268F))
                        .texOffs(28, 68)
                        .addBox(2.431F, 4.85F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0236F))
                        .texOffs(35, 68)
                        .addBox(3.0668F, 4.85F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.1634F))
                        .texOffs(42, 68)
                        .addBox(3.5904F, 4.85F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.3504F))
                        .texOffs(36, 63)
                        .addBox(2.2578F, 6.4F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.3268F))
                        .texOffs(49, 68)
                        .addBox(2.431F, 6.9F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0236F))
                        .texOffs(56, 68)
                        .addBox(3.0668F, 6.9F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.1634F))
                        .texOffs(63, 68)
                        .addBox(3.5904F, 6.9F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.3504F)),
                PartPose.offset(5.0F, 2.0F, 0.0F));

        // Identical to the plain jacket's left big spike: pivot x 0.78 and a +10 degree roll.
        leftArm.addOrReplaceChild("sh_spike_big_l",
                CubeListBuilder.create()
                        .texOffs(216, 56)
                        .addBox(-1.5F, -1.4252F, -1.5F, 3.0F, 2.0F, 3.0F, new CubeDeformation(-0.565F))
                        .texOffs(0, 63)
                        .addBox(-1.0F, -1.9724F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.3268F))
                        .texOffs(116, 63)
                        .addBox(-0.5F, -2.4448F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.0886F))
                        .texOffs(121, 63)
                        .addBox(-0.5F, -3.1554F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.313F)),
                PartPose.offsetAndRotation(0.78F, -2.71F, 0.0F, 0.0F, 0.0F, 0.174533F));

        // Identical to the plain jacket's left front spike.
        leftArm.addOrReplaceChild("sh_spike_front_l",
                CubeListBuilder.create()
                        .texOffs(9, 63)
                        .addBox(-1.0F, -0.9626F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.3642F))
                        .texOffs(126, 63)
                        .addBox(-0.5F, -1.2106F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.0512F))
                        .texOffs(131, 63)
                        .addBox(-0.5F, -1.8464F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.2008F))
                        .texOffs(136, 63)
                        .addBox(-0.5F, -2.3476F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.3654F)),
                PartPose.offsetAndRotation(3.47F, -2.71F, -1.15F, 0.0F, 0.0F, 0.279253F));

        // Identical to the plain jacket's left back spike.
        leftArm.addOrReplaceChild("sh_spike_back_l",
                CubeListBuilder.create()
                        .texOffs(18, 63)
                        .addBox(-1.0F, -0.9626F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.3642F))
                        .texOffs(141, 63)
                        .addBox(-0.5F, -1.2106F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.0512F))
                        .texOffs(146, 63)
                        .addBox(-0.5F, -1.8464F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.2008F))
                        .texOffs(151, 63)
                        .addBox(-0.5F, -2.3476F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.3654F)),
                PartPose.offsetAndRotation(3.47F, -2.71F, 1.15F, 0.0F, 0.0F, 0.279253F));

        // Empty legs with the humanoid pivots, as in jacketMesh.
        root.addOrReplaceChild("right_leg", CubeListBuilder.create(),
                PartPose.offset(-1.9F, 12.0F, 0.0F));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create(),
                PartPose.offset(1.9F, 12.0F, 0.0F));

        // An empty hat keeps the seven-name layout.
        root.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);

        // Same 256x128 size and the same texOffs values as the plain jacket, so both variants use
        // one texel layout.
        return LayerDefinition.create(md, 256, 128);
    }

    /**
     * Bakes jacketProudMesh again on every call, exactly as jacket() does for the plain mesh, so
     * each result is a separate tree.
     */
    public static ModelPart jacketProud() {
        return jacketProudMesh().bakeRoot();
    }

    // =====================================================================
    //  TROUSERS
    // =====================================================================

    public static LayerDefinition trousersMesh() {
        // The trousers add geometry only to the body and the two legs. The arms, head and hat are
        // empty placeholders that keep the humanoid part names and pivots.
        MeshDefinition md = new MeshDefinition();
        PartDefinition root = md.getRoot();

        root.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.ZERO);

        // A waist belt, 9x2x6 at y 9..11 of the body and inflated 0.15, with a 4x3x1 front piece.
        // The 3x3x3 pairs shrink by 1.075 and 1.25, rendering 0.85 and 0.5 wide. The smaller cube
        // starts 0.395 further out, so its outer face stands 0.22 beyond the first one's. Front
        // pairs sit near z -4.3, back pairs at z 1.345, and the side pairs mirror each other
        // across x (2.845 on one side, -5.845 on the other).
        root.addOrReplaceChild("body",
                CubeListBuilder.create()
                        .texOffs(139, 0)
                        .addBox(-4.5F, 9.0F, -3.0F, 9.0F, 2.0F, 6.0F, new CubeDeformation(0.15F))
                        .texOffs(242, 56)
                        .addBox(-2.0F, 8.5F, -3.7F, 4.0F, 3.0F, 1.0F, new CubeDeformation(-0.3F))
                        .texOffs(65, 35)
                        .addBox(-5.15F, 8.5F, -4.345F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.075F))
                        .texOffs(78, 35)
                        .addBox(-5.15F, 8.5F, -4.74F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.25F))
                        .texOffs(91, 35)
                        .addBox(-3.85F, 8.5F, -4.345F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.075F))
                        .texOffs(104, 35)
                        .addBox(-3.85F, 8.5F, -4.74F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.25F))
                        .texOffs(117, 35)
                        .addBox(0.85F, 8.5F, -4.345F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.075F))
                        .texOffs(130, 35)
                        .addBox(0.85F, 8.5F, -4.74F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.25F))
                        .texOffs(143, 35)
                        .addBox(2.15F, 8.5F, -4.345F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.075F))
                        .texOffs(156, 35)
                        .addBox(2.15F, 8.5F, -4.74F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.25F))
                        .texOffs(169, 35)
                        .addBox(-4.1F, 8.5F, 1.345F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.075F))
                        .texOffs(182, 35)
                        .addBox(-4.1F, 8.5F, 1.74F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.25F))
                        .texOffs(195, 35)
                        .addBox(-1.5F, 8.5F, 1.345F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.075F))
                        .texOffs(208, 35)
                        .addBox(-1.5F, 8.5F, 1.74F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.25F))
                        .texOffs(221, 35)
                        .addBox(1.1F, 8.5F, 1.345F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.075F))
                        .texOffs(234, 35)
                        .addBox(1.1F, 8.5F, 1.74F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.25F))
                        .texOffs(0, 42)
                        .addBox(2.845F, 8.5F, -2.8F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.075F))
                        .texOffs(13, 42)
                        .addBox(3.24F, 8.5F, -2.8F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.25F))
                        .texOffs(26, 42)
                        .addBox(2.845F, 8.5F, -0.5F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.075F))
                        .texOffs(39, 42)
                        .addBox(3.24F, 8.5F, -0.5F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.25F))
                        .texOffs(52, 42)
                        .addBox(-5.845F, 8.5F, -2.8F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.075F))
                        .texOffs(65, 42)
                        .addBox(-6.24F, 8.5F, -2.8F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.25F))
                        .texOffs(78, 42)
                        .addBox(-5.845F, 8.5F, -0.5F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.075F))
                        .texOffs(91, 42)
                        .addBox(-6.24F, 8.5F, -0.5F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.25F)),
                PartPose.ZERO);

        // Empty arm parts keep the humanoid arm pivots, so the trousers tree has the same parts as
        // the jacket and boots trees.
        root.addOrReplaceChild("right_arm", CubeListBuilder.create(),
                PartPose.offset(-5.0F, 2.0F, 0.0F));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create(),
                PartPose.offset(5.0F, 2.0F, 0.0F));

        // Right trouser leg at the humanoid right-leg pivot. It has a 4x4x4 thigh piece at y
        // 0.45..4.45 (inflated 0.2), then a 5x2x5 cuff band from y 3.6 that overlaps the thigh
        // piece and is shrunk by 0.15 to render 4.7 wide. Last comes a 4x2x4 piece at y 5..7,
        // which the boots mesh's first band, starting at y 5.7, overlaps.
        root.addOrReplaceChild("right_leg",
                CubeListBuilder.create()
                        .texOffs(40, 26)
                        .addBox(-2.35F, 0.45F, -2.0F, 4.0F, 4.0F, 4.0F, new CubeDeformation(0.2F))
                        .texOffs(99, 26)
                        .addBox(-3.25F, 3.6F, -2.2F, 5.0F, 2.0F, 5.0F, new CubeDeformation(-0.15F))
                        .texOffs(209, 26)
                        .addBox(-2.3F, 5.0F, -2.0F, 4.0F, 2.0F, 4.0F, new CubeDeformation(0.15F)),
                PartPose.offset(-1.9F, 12.0F, 0.0F));

        // Mirror of the right leg across x = 0 in leg space. The thigh at -2.35..1.65 becomes
        // -1.65..2.35, and the cuff at -3.25..1.75 becomes -1.75..3.25.
        root.addOrReplaceChild("left_leg",
                CubeListBuilder.create()
                        .texOffs(23, 26)
                        .addBox(-1.65F, 0.45F, -2.0F, 4.0F, 4.0F, 4.0F, new CubeDeformation(0.2F))
                        .texOffs(57, 26)
                        .addBox(-1.75F, 3.6F, -2.2F, 5.0F, 2.0F, 5.0F, new CubeDeformation(-0.15F))
                        .texOffs(175, 26)
                        .addBox(-1.7F, 5.0F, -2.0F, 4.0F, 2.0F, 4.0F, new CubeDeformation(0.15F)),
                PartPose.offset(1.9F, 12.0F, 0.0F));

        // An empty hat keeps the seven-name layout.
        root.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);

        // Same texture size as the other pieces, so these texOffs are read on a 256x128 sheet.
        return LayerDefinition.create(md, 256, 128);
    }

    /**
     * Bakes trousersMesh into a new tree on each call.
     */
    public static ModelPart trousers() {
        return trousersMesh().bakeRoot();
    }

    /** Same as {@link #trousers()}. */
    public static ModelPart trousersProud() {
        // Delegates, so it also rebakes on every call. Unlike the jacket and boots, there is no
        // second trousers mesh with shifted boxes, so both methods return the same geometry.
        return trousers();
    }

    // =====================================================================
    //  BOOTS
    // =====================================================================

    public static LayerDefinition bootsMesh() {
        // The boots put geometry only on the two legs. The other five parts are empty, so the tree
        // keeps the humanoid part names.
        MeshDefinition md = new MeshDefinition();
        PartDefinition root = md.getRoot();

        root.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.ZERO);
        root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.ZERO);
        // The arm pivots match those in the jacket and trousers meshes even though nothing is
        // drawn on the arms here.
        root.addOrReplaceChild("right_arm", CubeListBuilder.create(), PartPose.offset(-5.0F, 2.0F, 0.0F));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create(), PartPose.offset(5.0F, 2.0F, 0.0F));

        // Right boot in leg space, with the pivot at (-1.9,12,0). Two 6x2x6 bands at y 5.7 and 7.6
        // are shrunk by 0.5 to render 5 wide, around a 4x3x4 shaft inflated 0.33. The 5x1x7 sole
        // at y 10.85, inflated 0.15, has its bottom face at 10.85 + 1 + 0.15 = 12.0, the bottom of
        // the 12-unit humanoid leg. It reaches z -4.75, ahead of the 3-deep toe box, which starts
        // at -4.4.
        root.addOrReplaceChild("right_leg",
                CubeListBuilder.create()
                        .texOffs(150, 17)
                        .addBox(-3.7F, 5.7F, -3.0F, 6.0F, 2.0F, 6.0F, new CubeDeformation(-0.5F))
                        .texOffs(158, 26)
                        .addBox(-2.6F, 7.0F, -2.0F, 4.0F, 3.0F, 4.0F, new CubeDeformation(0.33F))
                        .texOffs(175, 17)
                        .addBox(-3.6F, 7.6F, -3.0F, 6.0F, 2.0F, 6.0F, new CubeDeformation(-0.5F))
                        .texOffs(120, 26)
                        .addBox(-3.4F, 9.6F, -2.55F, 5.0F, 2.0F, 5.0F, new CubeDeformation(-0.05F))
                        .texOffs(199, 56)
                        .addBox(-3.6F, 9.75F, -4.55F, 5.0F, 2.0F, 3.0F, new CubeDeformation(-0.15F))
                        .texOffs(200, 17)
                        .addBox(-3.4F, 10.85F, -4.6F, 5.0F, 1.0F, 7.0F, new CubeDeformation(0.15F))
                        .texOffs(130, 56)
                        .addBox(-1.6F, 7.1F, -3.695F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.075F))
                        .texOffs(143, 56)
                        .addBox(-1.6F, 7.1F, -4.09F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.25F))
                        .texOffs(156, 56)
                        .addBox(-3.45F, 7.1F, -3.695F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.075F))
                        .texOffs(169, 56)
                        .addBox(-3.45F, 7.1F, -4.09F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.25F)),
                PartPose.offset(-1.9F, 12.0F, 0.0F));

        // The left boot mirrors the right across x = 0: the band at -3.7..2.3 becomes -2.3..3.7,
        // and the sole at -3.4..1.6 becomes -1.6..3.4. Its paired cubes use the same 1.075 and
        // 1.25 shrink as the trousers belt, rendering 0.85 and 0.5 wide.
        root.addOrReplaceChild("left_leg",
                CubeListBuilder.create()
                        .texOffs(0, 17)
                        .addBox(-2.3F, 5.7F, -3.0F, 6.0F, 2.0F, 6.0F, new CubeDeformation(-0.5F))
                        .texOffs(141, 26)
                        .addBox(-1.4F, 7.0F, -2.0F, 4.0F, 3.0F, 4.0F, new CubeDeformation(0.33F))
                        .texOffs(25, 17)
                        .addBox(-2.4F, 7.6F, -3.0F, 6.0F, 2.0F, 6.0F, new CubeDeformation(-0.5F))
                        .texOffs(78, 26)
                        .addBox(-1.6F, 9.6F, -2.55F, 5.0F, 2.0F, 5.0F, new CubeDeformation(-0.05F))
                        .texOffs(182, 56)
                        .addBox(-1.4F, 9.75F, -4.55F, 5.0F, 2.0F, 3.0F, new CubeDeformation(-0.15F))
                        .texOffs(50, 17)
                        .addBox(-1.6F, 10.85F, -4.6F, 5.0F, 1.0F, 7.0F, new CubeDeformation(0.15F))
                        .texOffs(91, 49)
                        .addBox(-1.4F, 7.1F, -3.695F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.075F))
                        .texOffs(104, 49)
                        .addBox(-1.4F, 7.1F, -4.09F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.25F))
                        .texOffs(117, 49)
                        .addBox(0.45F, 7.1F, -3.695F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.075F))
                        .texOffs(130, 49)
                        .addBox(0.45F, 7.1F, -4.09F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.25F)),
                PartPose.offset(1.9F, 12.0F, 0.0F));

        // An empty hat keeps the seven-name layout.
        root.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);

        // Same 256x128 texture size as the jacket and trousers meshes.
        return LayerDefinition.create(md, 256, 128);
    }

    /**
     * Bakes bootsMesh into a new tree on each call.
     */
    public static ModelPart boots() {
        return bootsMesh().bakeRoot();
    }

    // =====================================================================
    //  BOOTS PROUD
    // =====================================================================

    public static LayerDefinition bootsProudMesh() {
        // Same as the plain boots except the sole sits at Y 10.9 instead of 10.85.
        MeshDefinition md = new MeshDefinition();
        // All parts and boxes match bootsMesh except the two soles. With the 0.15 inflation, the
        // sole's bottom face now lands at 12.05 instead of 12.0, a 0.05 drop that equals the value
        // of the PROUD constant.
        PartDefinition root = md.getRoot();

        root.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.ZERO);
        root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.ZERO);
        root.addOrReplaceChild("right_arm", CubeListBuilder.create(), PartPose.offset(-5.0F, 2.0F, 0.0F));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create(), PartPose.offset(5.0F, 2.0F, 0.0F));

        // The right sole keeps its x range of -3.55..1.75 and z range of -4.75..2.55. Only its y
        // range moves, from 10.7..12.0 to 10.75..12.05.
        root.addOrReplaceChild("right_leg",
                CubeListBuilder.create()
                        .texOffs(150, 17)
                        .addBox(-3.7F, 5.7F, -3.0F, 6.0F, 2.0F, 6.0F, new CubeDeformation(-0.5F))
                        .texOffs(158, 26)
                        .addBox(-2.6F, 7.0F, -2.0F, 4.0F, 3.0F, 4.0F, new CubeDeformation(0.33F))
                        .texOffs(175, 17)
                        .addBox(-3.6F, 7.6F, -3.0F, 6.0F, 2.0F, 6.0F, new CubeDeformation(-0.5F))
                        .texOffs(120, 26)
                        .addBox(-3.4F, 9.6F, -2.55F, 5.0F, 2.0F, 5.0F, new CubeDeformation(-0.05F))
                        .texOffs(199, 56)
                        .addBox(-3.6F, 9.75F, -4.55F, 5.0F, 2.0F, 3.0F, new CubeDeformation(-0.15F))
                        .texOffs(200, 17)
                        .addBox(-3.4F, 10.9F, -4.6F, 5.0F, 1.0F, 7.0F, new CubeDeformation(0.15F))
                        .texOffs(130, 56)
                        .addBox(-1.6F, 7.1F, -3.695F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.075F))
                        .texOffs(143, 56)
                        .addBox(-1.6F, 7.1F, -4.09F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.25F))
                        .texOffs(156, 56)
                        .addBox(-3.45F, 7.1F, -3.695F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.075F))
                        .texOffs(169, 56)
                        .addBox(-3.45F, 7.1F, -4.09F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.25F)),
                PartPose.offset(-1.9F, 12.0F, 0.0F));

        // The left sole shifts the same way, to y 10.75..12.05 at x -1.75..3.55, so both soles
        // stay level with each other.
        root.addOrReplaceChild("left_leg",
                CubeListBuilder.create()
                        .texOffs(0, 17)
                        .addBox(-2.3F, 5.7F, -3.0F, 6.0F, 2.0F, 6.0F, new CubeDeformation(-0.5F))
                        .texOffs(141, 26)
                        .addBox(-1.4F, 7.0F, -2.0F, 4.0F, 3.0F, 4.0F, new CubeDeformation(0.33F))
                        .texOffs(25, 17)
                        .addBox(-2.4F, 7.6F, -3.0F, 6.0F, 2.0F, 6.0F, new CubeDeformation(-0.5F))
                        .texOffs(78, 26)
                        .addBox(-1.6F, 9.6F, -2.55F, 5.0F, 2.0F, 5.0F, new CubeDeformation(-0.05F))
                        .texOffs(182, 56)
                        .addBox(-1.4F, 9.75F, -4.55F, 5.0F, 2.0F, 3.0F, new CubeDeformation(-0.15F))
                        .texOffs(50, 17)
                        .addBox(-1.6F, 10.9F, -4.6F, 5.0F, 1.0F, 7.0F, new CubeDeformation(0.15F))
                        .texOffs(91, 49)
                        .addBox(-1.4F, 7.1F, -3.695F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.075F))
                        .texOffs(104, 49)
                        .addBox(-1.4F, 7.1F, -4.09F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.25F))
                        .texOffs(117, 49)
                        .addBox(0.45F, 7.1F, -3.695F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.075F))
                        .texOffs(130, 49)
                        .addBox(0.45F, 7.1F, -4.09F, 3.0F, 3.0F, 3.0F, new CubeDeformation(-1.25F)),
                PartPose.offset(1.9F, 12.0F, 0.0F));

        // An empty hat keeps the seven-name layout.
        root.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);

        // Same texture size and texOffs as bootsMesh, so the proud boots use the same texel
        // layout.
        return LayerDefinition.create(md, 256, 128);
    }

    /**
     * Bakes bootsProudMesh into a new tree on each call.
     */
    public static ModelPart bootsProud() {
        return bootsProudMesh().bakeRoot();
    }

    // =====================================================================
    //  HEMS — single-part meshes; the baked root is unwrapped to its
    //  "hem" child.
    // =====================================================================

    /** Hem-left mesh. */
    public static LayerDefinition hemLeftMesh() {
        // Hem meshes have one child and none of the humanoid names, so the baked root is not a
        // humanoid tree, and only its hem child is used.
        MeshDefinition md = new MeshDefinition();
        PartDefinition root = md.getRoot();
        // Left hem ring: a 4x2x4 box at x -1.45..2.55 and y -0.7..1.3, inflated 0.45 so it renders
        // at x -1.9..3.0 and y -1.15..1.75. Its pose is the left-leg pivot (1.9,12,0), so once
        // placed the ring sits at the top of the left leg.
        root.addOrReplaceChild("hem",
                CubeListBuilder.create()
                        .texOffs(192, 26)
                        .addBox(-1.45F, -0.7F, -2.0F, 4.0F, 2.0F, 4.0F,
                                new CubeDeformation(0.45F)),
                PartPose.offset(1.9F, 12.0F, 0.0F));
        // A 4x2x4 box at texOffs (192,26) covers u 192..208 and v 26..32 of the 256x128 sheet.
        return LayerDefinition.create(md, 256, 128);
    }

    /**
     * Builds and bakes a fresh ring on each call, so the returned parts are never shared.
     */
    public static ModelPart hemLeft() {
        // The child is looked up by the exact name given in hemLeftMesh, so the two strings must
        // stay equal. The returned child keeps its baked pose, so it still carries the (1.9,12,0)
        // pivot without its root.
        return hemLeftMesh().bakeRoot().getChild("hem");
    }

    /** Hem-right mesh. */
    public static LayerDefinition hemRightMesh() {
        // Mirror of hemLeftMesh, with the same single-child layout.
        MeshDefinition md = new MeshDefinition();
        PartDefinition root = md.getRoot();
        // The box at -2.55..1.45 mirrors the left ring's -1.45..2.55 across x = 0, and the pivot
        // flips to -1.9. Texture offset (226,26) gives it its own 16x6 texel area.
        root.addOrReplaceChild("hem",
                CubeListBuilder.create()
                        .texOffs(226, 26)
                        .addBox(-2.55F, -0.7F, -2.0F, 4.0F, 2.0F, 4.0F,
                                new CubeDeformation(0.45F)),
                PartPose.offset(-1.9F, 12.0F, 0.0F));
        // Same texture size as every other mesh in the class.
        return LayerDefinition.create(md, 256, 128);
    }

    /**
     * Builds and bakes a fresh right ring on each call.
     */
    public static ModelPart hemRight() {
        // Unwraps the root to the child named in hemRightMesh. The part keeps the (-1.9,12,0)
        // pivot from its pose.
        return hemRightMesh().bakeRoot().getChild("hem");
    }
}
