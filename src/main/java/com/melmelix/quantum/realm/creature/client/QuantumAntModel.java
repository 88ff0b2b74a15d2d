package com.melmelix.quantum.realm.creature.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.quantum.realm.creature.QuantumAntEntity;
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

/**
 * Insect anatomy: head with crest/mandibles/antennae, a body with a gaster,
 * six segmented legs, and for the worker a cargo part shown only while
 * carrying. The queen build swaps the gaster for its own, shows the crest
 * and wings, and shakes the wings when angry. One class, both renderers;
 * the queen flag decides which parts show.
 */
public class QuantumAntModel extends EntityModel<QuantumAntEntity> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(MelmeLixMod.id("quantum_ant"), "main");

    public static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/entity/quantum/quantum_ant.png");
    public static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/entity/quantum/quantum_ant_glow.png");
    public static final ResourceLocation QUEEN_TEXTURE =
            MelmeLixMod.id("textures/entity/quantum/quantum_ant_queen.png");
    public static final ResourceLocation QUEEN_GLOW =
            MelmeLixMod.id("textures/entity/quantum/quantum_ant_queen_glow.png");

    private final ModelPart root, body, gaster, queenGaster, head, crest,
            mandibleL, mandibleR, antennaL, antennaR, antennaLTip, antennaRTip,
            wingL, wingR, cargo;
    private final ModelPart[] legs = new ModelPart[6];
    private final ModelPart[] shins = new ModelPart[6];
    private final boolean queen;

    public QuantumAntModel(ModelPart root, boolean queen) {
        this.root = root;
        this.queen = queen;

        body = root.getChild("body");
        gaster = body.getChild("gaster");
        queenGaster = body.getChild("queen_gaster");
        head = body.getChild("head");
        crest = head.getChild("crest");
        mandibleL = head.getChild("mandible_l");
        mandibleR = head.getChild("mandible_r");
        antennaL = head.getChild("antenna_l");
        antennaR = head.getChild("antenna_r");
        antennaLTip = antennaL.getChild("antenna_l_tip");
        antennaRTip = antennaR.getChild("antenna_r_tip");
        wingL = body.getChild("wing_l");
        wingR = body.getChild("wing_r");
        cargo = body.getChild("cargo");

        String[] names = {"leg1_l", "leg1_r", "leg2_l", "leg2_r", "leg3_l", "leg3_r"};
        for (int i = 0; i < 6; i++) {
            legs[i] = body.getChild(names[i]);
            shins[i] = legs[i].getChild(names[i] + "_low");
        }
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        FaceUvCube.parts(r, "quantumantmodel");
        // This atlas is 128 by 128, twice the size used by the other quantum creatures.
        return LayerDefinition.create(mesh, 128, 128);
    }

    @Override
    public void setupAnim(QuantumAntEntity e, float limbSwing, float limbSwingAmount,
                          float age, float netHeadYaw, float headPitch) {
        // Every frame starts from the rest pose, so the visibility flags and additive rotations
        // below are always set from scratch.
        Anim.reset(root);

        // Variant visibility: the queen gaster replaces the worker gaster,
        // crest and wings are queen-only, cargo is worker-only.
        gaster.visible = !queen;
        queenGaster.visible = queen;
        crest.visible = queen;
        wingL.visible = queen;
        wingR.visible = queen;
        // Cargo also needs carrying() to be true, and it stays hidden on a queen.
        cargo.visible = !queen && e.carrying();

        // Six-legged walk: two tripod groups swinging in antiphase;
        // each leg lifts, reaches, and swivels at its root like insect limbs.
        float ph = limbSwing * 0.9F;
        // Full stride amplitude is reached once limbSwingAmount hits 0.5 and is capped there.
        float amt = Math.min(1f, limbSwingAmount * 2f);
        for (int i = 0; i < 6; i++) {
            boolean left = i % 2 == 0;
            float sx = left ? 1 : -1;
            // Legs 0, 3 and 4 form one tripod, 1, 2 and 5 the other, swinging half a cycle apart.
            boolean groupA = i == 0 || i == 3 || i == 4;     // 0,3,4 vs 1,2,5
            float p = ph + (groupA ? 0 : (float) Math.PI);
            float swing = Mth.sin(p) * 0.40F * amt;
            float lift  = Math.max(0, Mth.cos(p)) * 0.35F * amt;
            // Left legs use sx = 1 and right legs sx = -1, so the swivel is mirrored across the
            // body.
            legs[i].yRot += swing * sx;
            legs[i].xRot -= lift;
            shins[i].xRot += lift * 0.6F;
        }
        // Bouncing stride on the whole body.
        body.y += Math.abs(Mth.sin(ph)) * 0.4F * amt;

        // Antennae continuously explore, each tip curling on its own beat.
        float a1 = Mth.sin(age * 0.11F);
        float a2 = Mth.sin(age * 0.13F + 1.7F);
        antennaL.xRot += a1 * 0.18F;
        antennaR.xRot += a2 * 0.18F;
        // Each antenna's sideways motion borrows the other's wave, so the two never move in
        // lockstep.
        antennaL.zRot += a2 * 0.10F;
        antennaR.zRot -= a1 * 0.10F;
        antennaLTip.xRot += a2 * 0.25F;
        antennaRTip.xRot += a1 * 0.25F;

        // Breathing, worker or queen gaster.
        float breath = Mth.sin(age * 0.07F);
        gaster.xRot += breath * 0.03F;
        // Both gasters are rotated whichever is visible, so the hidden one costs nothing and
        // nothing needs to branch.
        queenGaster.xRot += breath * 0.03F;

        head.yRot += netHeadYaw * ((float) Math.PI / 180F) * 0.5F;
        head.xRot += headPitch * ((float) Math.PI / 180F) * 0.4F;
        // Mandibles work constantly.
        mandibleL.yRot += 0.08F * Mth.sin(age * 0.20F);
        // The signs are opposite so the mandibles open and close as a mirrored pair.
        mandibleR.yRot -= 0.08F * Mth.sin(age * 0.20F);

        // Queen's wings: a slow idle flutter, violent shaking when angry.
        if (queen) {
            // When angry, the flap stays between 0.2 and 0.8 radians; at rest it is a small swing
            // of plus or minus 0.04.
            float shiver = e.angry() ? 0.5F + 0.3F * Mth.sin(age * 1.9F)
                                     : 0.04F * Mth.sin(age * 0.30F);
            wingL.zRot -= shiver;
            wingR.zRot += shiver;
        }

        float t = age - e.clientActionAt;
        switch (e.clientAction) {
            // Action 100: mandibles open, then the head dips.
            case 100 -> {
                float w = 5f;
                // The jaws open over the first 5 ticks, and the dip bump runs over 11 ticks, so
                // the head keeps dipping after the jaws close.
                float open = Anim.hold(t, w, 0f, 3f);
                float dip = Anim.bump(t, w + 6f);
                head.xRot += 0.35F * dip;
                body.xRot += 0.08F * dip;
                mandibleL.yRot += -0.6F * open + 0.05F * dip;
                // The sign is flipped from the left side so both mandibles open outward.
                mandibleR.yRot -= -0.6F * open + 0.05F * dip;
            }
            // Action 101: the body rears and lowers, front legs and gaster raised.
            case 101 -> {
                // The body rears and lowers by 4 units at full strength.
                float k = Anim.hold(t, 6f, 14f, 8f);
                body.xRot -= 0.55F * k;
                body.y -= 4.0F * k;
                head.xRot += 0.20F * k;
                // Mandibles spread; front legs reach forward.
                mandibleL.yRot -= 0.7F * k;
                mandibleR.yRot += 0.7F * k;
                // Only the front pair, legs 0 and 1, reach forward, mirrored by sx.
                for (int i = 0; i < 2; i++) {
                    float sx = i == 0 ? 1 : -1;
                    legs[i].xRot -= 0.6F * k;
                    legs[i].yRot += 0.3F * k * sx;
                }
                gaster.xRot += 0.4F * k;
                // Both gasters are raised, since only one of them is visible.
                queenGaster.xRot += 0.4F * k;
            }
            default -> { }
        }
    }

    /**
     * Exposes the root so other layers can place themselves on the body.
     */
    public ModelPart root() { return root; }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        root.render(pose, buffer, light, overlay, color);
    }
}
