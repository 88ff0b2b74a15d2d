/*
 * Builds and animates the ant ally's model: the constructor looks up named parts under the baked
 * root, createLayer supplies the mesh on a 96x96 texture, and setupAnim adds procedural motion on
 * top of each part's reset pose every frame. Walking, idle antenna sway, head look, work bobbing
 * and the two client actions all add into the same rotations and offsets, so their effects stack.
 * TEXTURES and GLOWS are indexed in step by the entity kind's ordinal in the renderer.
 */
package com.melmelix.quantum.antman.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.quantum.antman.AntAllyEntity;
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
 * Three-segment ant — head/thorax/abdomen, six legs in an alternating tripod gait. Animation reads
 * synced entity state (working, the client action epochs).
 */
public class AntAllyModel extends EntityModel<AntAllyEntity> {

    /**
     * Key that ties createLayer, registered for this location, to the bakeLayer call in the
     * renderer constructor.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(MelmeLixMod.id("ant_ally"), "main");

    /** Per-kind base texture and matching glow mask (assets/melmelix/textures/entity/antman/). */
    public static final ResourceLocation[] TEXTURES = {
            MelmeLixMod.id("textures/entity/antman/ant_ally_bullet.png"),
            MelmeLixMod.id("textures/entity/antman/ant_ally_carpenter.png"),
            MelmeLixMod.id("textures/entity/antman/ant_ally_fire.png"),
    };

    /**
     * Must keep the same order and length as TEXTURES, since both arrays are indexed by the same
     * kind ordinal.
     */
    public static final ResourceLocation[] GLOWS = {
            MelmeLixMod.id("textures/entity/antman/ant_ally_bullet_glow.png"),
            MelmeLixMod.id("textures/entity/antman/ant_ally_carpenter_glow.png"),
            MelmeLixMod.id("textures/entity/antman/ant_ally_fire_glow.png"),
    };

    private final ModelPart root, body, gaster, head, mandibleL, mandibleR;
    private final ModelPart antennaL, antennaR, antennaLTip, antennaRTip;
    /** legs[i], i in leftF, rightF, leftM, rightM, leftH, rightH. */
    private final ModelPart[] legs = new ModelPart[6];
    /**
     * shins[i] is the lower child of legs[i], in the same index order.
     */
    private final ModelPart[] shins = new ModelPart[6];

    /**
     * Each name looked up here must exist under the given root, since ModelPart.getChild throws on
     * a missing child.
     */
    public AntAllyModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.gaster = body.getChild("gaster");
        this.head = body.getChild("head");
        this.mandibleL = head.getChild("mandible_l");
        this.mandibleR = head.getChild("mandible_r");
        this.antennaL = head.getChild("antenna_l");
        this.antennaR = head.getChild("antenna_r");
        this.antennaLTip = antennaL.getChild("antenna_l_tip");
        this.antennaRTip = antennaR.getChild("antenna_r_tip");
        // Even indices are left legs and odd ones right, matching the side test in setupAnim.
        String[] legNames = {"leg1_l", "leg1_r", "leg2_l", "leg2_r", "leg3_l", "leg3_r"};
        for (int i = 0; i < 6; i++) {
            legs[i] = body.getChild(legNames[i]);
            shins[i] = legs[i].getChild(legNames[i] + "_low");
        }
    }

    /**
     * Part geometry comes from FaceUvCube under the "antallymodel" key; 96x96 is the UV space the
     * texture files are mapped against.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        FaceUvCube.parts(r, "antallymodel");
        return LayerDefinition.create(mesh, 96, 96);
    }

    @Override
    public void setupAnim(AntAllyEntity e, float limbSwing, float limbSwingAmount, float age,
            float netHeadYaw, float headPitch) {
        // Every later step uses += or -=, so without this reset rotations and offsets would pile
        // up from frame to frame.
        root.getAllParts().forEach(ModelPart::resetPose);
        // Walk: tripod gait — alternate triples (0,3,4) vs (1,2,5) swing in antiphase.
        float ph = limbSwing * 1.1F;
        // Scales the swing to the walk speed and caps it: limbSwingAmount 0.2 gives 0.5, and 0.4
        // or more gives 1.0.
        float amt = Math.min(1.0F, limbSwingAmount * 2.5F);
        for (int i = 0; i < 6; i++) {
            boolean left = (i % 2 == 0);
            float side = left ? 1.0F : -1.0F;
            // Indices 0, 3 and 4 are left front, right middle and left hind; the other triple runs
            // half a cycle (PI) behind.
            boolean groupA = (i == 0 || i == 3 || i == 4);   // legF_l, legM_r, legH_l
            float p = ph + (groupA ? 0.0F : (float) Math.PI);
            // side flips the sign for right legs, so the two sides swing as mirror images about
            // the yaw axis.
            legs[i].yRot += Mth.sin(p) * 0.45F * amt * side;
            // Only the positive half of the cosine lifts: at p = 0 lift is 0.4 * amt, while from p
            // = PI/2 to 3PI/2 it is 0 and the leg stays planted.
            float lift = Math.max(0.0F, Mth.cos(p)) * 0.4F * amt;
            legs[i].xRot -= lift;                            // lift on swing
            shins[i].xRot += lift * 0.7F;                    // knee bend
        }
        // abs(sin) makes the body bob twice per gait cycle, once for each tripod's step.
        body.y += Math.abs(Mth.sin(ph)) * 0.35F * amt;

        // Idle antenna feel.
        float a1 = Mth.sin(age * 0.13F), a2 = Mth.sin(age * 0.17F + 1.7F);
        // The two sines run at 0.13 and 0.17 with a 1.7 phase offset and are crossed between the
        // antennae, so left and right never move in lockstep.
        antennaL.xRot += a1 * 0.2F;
        antennaR.xRot += a2 * 0.2F;
        antennaL.zRot += a2 * 0.12F;
        antennaR.zRot -= a1 * 0.12F;
        antennaLTip.xRot += a2 * 0.3F;
        antennaRTip.xRot += a1 * 0.3F;
        gaster.xRot += Mth.sin(age * 0.08F) * 0.035F;

        // Head look + mandible chatter.
        head.yRot += (netHeadYaw * (float) (Math.PI / 180.0)) * 0.5F;
        // Degrees are converted to radians; the head turns by only half the yaw and 0.4 of the
        // pitch.
        head.xRot += (headPitch * (float) (Math.PI / 180.0)) * 0.4F;
        // Equal and opposite yaw keeps the two mandibles opening and closing symmetrically.
        float chew = 0.08F * Mth.sin(age * 0.25F);
        mandibleL.yRot += chew;
        mandibleR.yRot -= chew;

        // Working: head dipping.
        if (e.working()) {
            // Faster than every other cycle here (0.9 per tick), giving a quick pecking motion.
            float bob = Mth.sin(age * 0.9F);
            head.xRot += 0.25F + 0.2F * bob;
            // The body rises only on the positive half of the bob and never sinks below its
            // walking height.
            body.y += 0.3F * Math.max(0.0F, bob);
        }

        // Client action epochs (100 mandible spread, 101 lift).
        float t = age - e.clientActionAt;
        // t counts age units since clientActionAt; action 100 plays only for 0 <= t < 10 and then
        // stops adding anything.
        if (e.clientAction == 100 && t >= 0.0F && t < 10.0F) {
            // open ramps from 0 to 1 over t 0 to 3, closes by t 5 and stays 0 until 10; at t = 4
            // it is 1 - 1/2 = 0.5.
            float open = t < 3.0F ? t / 3.0F : Math.max(0.0F, 1.0F - (t - 3.0F) / 2.0F);
            // A single sine arch over the 10 units, peaking at 1 at t = 5.
            float dip = Mth.sin((float) Math.PI * Mth.clamp(t / 10.0F, 0.0F, 1.0F));
            head.xRot += 0.4F * dip;
            body.xRot += 0.06F * dip;
            // At t = 5, open is 0 and dip is 1, so each mandible ends 0.4 past rest in the closing
            // direction.
            mandibleL.yRot += 0.7F * open - 0.4F * dip;
            mandibleR.yRot -= 0.7F * open - 0.4F * dip;
        } else if (e.clientAction == 101 && t >= 0.0F) {
            // Rises 1.4 per unit, capped at 14 from t = 10, while pitch reaches 0.5 by t = 6; both
            // hold for as long as the action stays 101.
            body.y += Math.min(14.0F, t * 1.4F);
            body.xRot += 0.5F * Math.min(1.0F, t / 6.0F);
        }
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay,
            int color) {
        // Renders the whole part tree from the root with the caller's light, overlay and color.
        root.render(pose, buffer, light, overlay, color);
    }
}
