/*
 * Defines the flying ant's model: createLayer builds the mesh through FaceUvCube on a 128 by 128
 * texture, the constructor looks up the named parts once, and setupAnim poses them every frame.
 * setupAnim first puts every part back to its baked pose and then only adds offsets, so changes
 * never build up from frame to frame. The entity's wingsFast flag sets the wing rate and swing,
 * how far the legs tuck, the gaster tilt and whether the antennae sweep back. The texture and glow
 * locations are public constants for the renderer to use.
 */
package com.melmelix.quantum.antman.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.quantum.antman.FlyingAntEntity;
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

/** The flying ant's geometry + anims: wings beat (fast in flight), legs tuck,
 *  the body bobs, antennae tremble. Parts are built by {@link FaceUvCube}. */
public class FlyingAntModel extends EntityModel<FlyingAntEntity> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(MelmeLixMod.id("flying_ant"), "main");
    public static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/entity/antman/flying_ant.png");
    public static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/entity/antman/flying_ant_glow.png");

    private final ModelPart root;
    private final ModelPart body, gaster, head, antennaL, antennaR;
    private final ModelPart wingFL, wingFR, wingBL, wingBR;
    /** Upper legs in left/right pairs, front to back. */
    private final ModelPart[] legs = new ModelPart[6];
    private final ModelPart[] shins = new ModelPart[6];

    public FlyingAntModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.gaster = body.getChild("gaster");
        this.head = body.getChild("head");
        this.antennaL = head.getChild("antenna_l");
        this.antennaR = head.getChild("antenna_r");
        this.wingFL = body.getChild("wing_fl");
        this.wingFR = body.getChild("wing_fr");
        this.wingBL = body.getChild("wing_bl");
        this.wingBR = body.getChild("wing_br");
        // Each leg row lists left then right, and each shin is the leg's child with the "_low"
        // suffix, so the baked layer must hold these exact names or the lookup fails.
        String[] names = {"leg1_l", "leg1_r", "leg2_l", "leg2_r", "leg3_l", "leg3_r"};
        for (int i = 0; i < 6; i++) {
            legs[i] = body.getChild(names[i]);
            shins[i] = legs[i].getChild(names[i] + "_low");
        }
    }

    public static LayerDefinition createLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition root = meshdefinition.getRoot();
        FaceUvCube.parts(root, "flyingantmodel");
        // The 128 by 128 size must match the texture files, or the UVs will sample the wrong
        // pixels.
        return LayerDefinition.create(meshdefinition, 128, 128);
    }

    @Override
    public void setupAnim(FlyingAntEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float yHeadRot, float xHeadRot) {
        // Without this reset the += and -= below would keep adding onto last frame's angles and
        // the parts would drift away.
        root.getAllParts().forEach(ModelPart::resetPose);

        // Wing beat: fast when the wings are going, slow flutter otherwise.
        boolean fast = entity.wingsFast();
        // Fast wings run at 2.6 rad per tick, a beat about every 2.4 ticks; slow ones run at 0.45,
        // about every 14 ticks.
        float beat = fast ? Mth.sin(ageInTicks * 2.6f) : Mth.sin(ageInTicks * 0.45f);
        float amp = fast ? 0.55f : 0.18f;
        wingFL.zRot += beat * amp;
        // The opposite sign mirrors the right wing, so both wings sweep up and down together.
        wingFR.zRot -= beat * amp;
        // The back wings run 0.8 rad behind the front ones at 90% of their swing.
        wingBL.zRot += Mth.sin(ageInTicks * (fast ? 2.6f : 0.45f) + 0.8f) * amp * 0.9f;
        wingBR.zRot -= Mth.sin(ageInTicks * (fast ? 2.6f : 0.45f) + 0.8f) * amp * 0.9f;

        // Leg tucks: fully folded with fast wings, partly otherwise; shins
        // curl up likewise.
        float tuck = fast ? 1f : 0.35f;
        for (int i = 0; i < 6; i++) {
            // Even indexes are left legs and odd ones right, so with fast wings a left leg's yRot
            // drops by 0.9 while a right leg's rises by 0.9.
            float side = (i % 2 == 0) ? 1f : -1f;
            legs[i].yRot -= 0.9f * tuck * side;
            legs[i].xRot += 0.25f * tuck;
            shins[i].xRot -= 0.95f * tuck;
            // Tiny twitch so the legs aren't dead.
            legs[i].xRot += Mth.sin(ageInTicks * 0.3f + i) * 0.04f;
        }

        // Hover bob.
        float hover = Mth.sin(ageInTicks * 0.2f);
        // The body bobs by up to 0.6 model units, once about every 31 ticks.
        body.y += hover * 0.6f;
        // With fast wings the gaster gets a further -0.12 rad tilt on top of the bob.
        gaster.xRot += 0.06f * hover - (fast ? 0.12f : 0f);

        // Head tracks roughly.
        head.yRot += yHeadRot * Mth.DEG_TO_RAD * 0.4f;
        // Head angles arrive in degrees: a 50 degree yaw becomes about 0.35 rad, which is 40% of
        // the full turn.
        head.xRot += xHeadRot * Mth.DEG_TO_RAD * 0.3f;

        // Antennae trail back with fast wings, and always tremble.
        float ant = fast ? 0.5f : 0f;
        antennaL.xRot -= ant;
        antennaR.xRot -= ant;
        antennaL.zRot += Mth.sin(ageInTicks * 0.15f) * 0.1f;
        // The +1 phase keeps the two antennae from trembling in step.
        antennaR.zRot -= Mth.sin(ageInTicks * 0.15f + 1f) * 0.1f;
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight,
                               int packedOverlay, int color) {
        root.render(poseStack, buffer, packedLight, packedOverlay, color);
    }
}
