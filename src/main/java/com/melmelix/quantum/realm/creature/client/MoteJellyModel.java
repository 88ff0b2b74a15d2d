/*
 * Poses and draws a jellyfish whose part tree is a bell, a frill under the bell, and four tendrils
 * that each carry a lower segment. setupAnim resets the pose each frame and then adds three things
 * on top: a bell pulse driven by a beat, sway on the tendrils and frill, and a short stretch for
 * action 100. renderToBuffer then draws the whole tree from root.
 */
package com.melmelix.quantum.realm.creature.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.quantum.realm.creature.MoteJellyEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Jellyfish — a bell with a frill and four two-segment tendrils, animated
 * with a pulsing bell and swaying tendrils.
 */
public class MoteJellyModel extends EntityModel<MoteJellyEntity> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(MelmeLixMod.id("mote_jelly"), "main");
    public static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/entity/quantum/mote_jelly.png");
    public static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/entity/quantum/mote_jelly_glow.png");

    private final ModelPart root, bell, frill;
    private final ModelPart[] tendrils = new ModelPart[4];
    private final ModelPart[] tendrilsB = new ModelPart[4];

    public MoteJellyModel(ModelPart root) {
        // Supplies entityTranslucentCull as the render type factory, so this model draws
        // translucent with back-face culling.
        super(RenderType::entityTranslucentCull);
        this.root = root;
        this.bell = root.getChild("bell");
        this.frill = bell.getChild("frill");
        // Tendril i must sit under bell and hold a child named tendril i followed by _b. Index
        // order 0 to 3 matters, because setupAnim picks each tendril's side from its index.
        for (int i = 0; i < 4; i++) {
            tendrils[i] = bell.getChild("tendril" + i);
            tendrilsB[i] = tendrils[i].getChild("tendril" + i + "_b");
        }
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        FaceUvCube.parts(r, "motejellymodel");
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(MoteJellyEntity e, float limbSwing, float limbSwingAmount,
                          float age, float netHeadYaw, float headPitch) {
        Anim.reset(root);

        // Pulse: the bell contracts during the positive half of each beat.
        float beat = age * 0.09F + e.getId() * 0.7F;
        // Adding the entity id times 0.7 shifts each jelly's phase, so jellies spawned together
        // don't beat in step.
        float pulse = Mth.sin(beat);
        // contract is zero during the negative half of the sine. At sin(beat) = 1, xScale = 1 +
        // 0.12 − 0.18 = 0.94, yScale = 1 − 0.10 + 0.25 = 1.15 and the bell drops 1.5. At sin(beat)
        // = −1, the scales are 0.88 and 1.10.
        float contract = Math.max(0, Mth.sin(beat)) * Math.max(0, Mth.sin(beat));
        bell.xScale = 1.0F + 0.12F * pulse - 0.18F * contract;
        bell.zScale = bell.xScale;
        bell.yScale = 1.0F - 0.10F * pulse + 0.25F * contract;
        bell.y += 1.5F * contract;

        for (int i = 0; i < 4; i++) {
            float sway = Mth.sin(age * 0.07F + i * 1.3F) * 0.12F;
            float trail = 0.10F + 0.25F * contract;    // tendrils trail further while contracting
            // Indices 1 and 2 count as east, and 2 and 3 as south, so opposite tendrils get
            // opposite signs. trail runs from 0.10 when relaxed to 0.35 at full contraction.
            boolean east = i == 1 || i == 2;
            boolean south = i >= 2;
            tendrils[i].xRot += (south ? trail : -trail) + sway;
            tendrils[i].zRot += (east ? -trail : trail) + Mth.cos(age * 0.06F + i) * 0.10F;
            // The lower segment gets −0.15·contract on south tendrils and +0.15·contract on north
            // ones, the opposite sign to its parent's trail.
            tendrilsB[i].xRot += Mth.sin(age * 0.10F + i * 0.9F) * 0.30F
                    - (south ? 0.15F : -0.15F) * contract;
            tendrilsB[i].zRot += Mth.cos(age * 0.08F + i * 1.1F) * 0.22F;
        }
        frill.xRot += Mth.sin(age * 0.12F) * 0.20F;
        frill.zRot += Mth.cos(age * 0.10F) * 0.20F;

        // Action 100: the bell narrows and stretches while the tendrils straighten, then relaxes.
        float t = age - e.clientActionAt;
        // Lasts 12 ticks of age after clientActionAt, with k taken from Anim.bump over that
        // window.
        if (e.clientAction == 100 && t < 12f) {
            float k = Anim.bump(t, 12f);
            bell.xScale  -= 0.50F * k;
            bell.zScale  -= 0.50F * k;
            bell.yScale  += 0.70F * k;
            for (ModelPart p : tendrils) {
                // Multiplying after sway and trail were added scales the whole tilt, so at k = 1
                // the root segments have zero x and z rotation. Lower segments keep their motion.
                p.xRot *= (1f - k);
                p.zRot *= (1f - k);
            }
        }
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        root.render(pose, buffer, light, overlay, color);
    }
}
