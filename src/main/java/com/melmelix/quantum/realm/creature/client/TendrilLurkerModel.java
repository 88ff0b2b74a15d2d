/*
 * Poses a TendrilLurkerEntity with a body, neck, head and six two-part limbs, then renders from
 * the root. Every motion is weighted by open, taken from e.unfold(age), or by its complement hide,
 * so one float blends a folded pose into an upright walking one. A limb gait, an idle twitch and a
 * bob follow. Last, the value in e.clientAction, timed from clientActionAt, picks one of two extra
 * motions.
 */
package com.melmelix.quantum.realm.creature.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.quantum.realm.creature.TendrilLurkerEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class TendrilLurkerModel extends EntityModel<TendrilLurkerEntity> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(MelmeLixMod.id("tendril_lurker"), "main");
    public static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/entity/quantum/tendril_lurker.png");
    public static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/entity/quantum/tendril_lurker_glow.png");

    private final ModelPart root, body, neck, head;
    /**
     * shins[i] is the child limb i_low of limbs[i], so each shin turn adds on top of its upper
     * limb.
     */
    private final ModelPart[] limbs = new ModelPart[6];
    private final ModelPart[] shins = new ModelPart[6];

    /**
     * No render type function is passed, so the base class default is used, unlike the other
     * models that pass entityCutoutNoCull.
     */
    public TendrilLurkerModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.neck = body.getChild("neck");
        this.head = neck.getChild("head");
        for (int i = 0; i < 6; i++) {
            limbs[i] = body.getChild("limb" + i);
            shins[i] = limbs[i].getChild("limb" + i + "_low");
        }
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        var r = mesh.getRoot();
        FaceUvCube.parts(r, "tendrillurkermodel");
        return LayerDefinition.create(mesh, 256, 128);
    }

    @Override
    public void setupAnim(TendrilLurkerEntity e, float limbSwing, float limbSwingAmount,
                          float age, float netHeadYaw, float headPitch) {
        Anim.reset(root);
        float open = e.unfold(age);
        float hide = 1f - open;

        // The sway fades to nothing as open reaches 1; e.getId() shifts the phase per entity.
        float sway = Mth.sin(age * 0.04f + e.getId()) * 0.06f * hide;
        body.zRot += sway;
        // At open 0 the body only rocks by 0.04; at open 1 it leans forward a fixed 0.25 and the
        // rocking is gone.
        body.xRot += Mth.cos(age * 0.035f) * 0.04f * hide + 0.25f * open;
        neck.xRot += 0.15f * hide + 0.60f * open;
        head.xRot += -0.20f * hide + 0.75f * open;
        head.yRot += netHeadYaw * Mth.DEG_TO_RAD * 0.5f * open;

        // Alternating two-group gait; limbs fold in while hidden
        float ph = limbSwing * 0.8f;
        // Walk strength saturates at limbSwingAmount 0.625 and is scaled by open, so a hidden
        // lurker does not step.
        float amt = Math.min(1f, limbSwingAmount * 1.6f) * open;
        for (int i = 0; i < 6; i++) {
            // At hide 1 each limb adds 1.75 and each shin -4.45, folding the legs; at hide 0 both
            // terms vanish.
            limbs[i].xRot += 1.75f * hide;
            shins[i].xRot += -4.45f * hide;
            boolean groupA = (i % 2 == 0);
            float p = ph + (groupA ? 0f : Mth.PI);
            // Only the positive half of the cosine lifts a limb, so each group lifts for half of
            // the cycle and rests flat for the other half.
            float lift = Math.max(0f, Mth.cos(p)) * 0.35f * amt;
            limbs[i].xRot -= lift;
            limbs[i].yRot += Mth.sin(p) * 0.30f * amt;
            // The shin bends back by 0.7 of the lift, partly offsetting the upper limb's raise.
            shins[i].xRot += lift * 0.7f;
            // The offset i * 1.1 gives each limb its own idle twitch phase.
            limbs[i].xRot += Mth.sin(age * 0.05f + i * 1.1f) * 0.04f * open;
        }
        // abs of the sine bobs the body twice per gait cycle, up to 0.6 at full walk strength.
        body.y += Math.abs(Mth.sin(ph)) * 0.6f * amt;

        // t is measured from clientActionAt for whichever action is set; the default case leaves
        // the pose unchanged.
        float t = age - e.clientActionAt;
        switch (e.clientAction) {
            case 100 -> {
                float w = 8f;
                float back = Anim.hold(t, w, 0f, 3f);
                // Stays 0 during the first w = 8 ticks, then a 10-tick bump pushes body, neck and
                // head forward while the back weight pulls them the other way.
                float fling = t < w ? 0f : Anim.bump(t - w, 10f);
                body.xRot += -0.45f * back + 0.70f * fling;
                neck.xRot += -0.40f * back + 0.60f * fling;
                head.xRot += -0.30f * back + 0.50f * fling;
                for (int i = 0; i < 6; i++) limbs[i].xRot += 0.30f * back - 0.30f * fling;
            }
            case 101 -> {
                float k = Anim.bump(t, 16f);
                // A fast sine scaled by a 16-tick bump envelope makes the shake fade in and out.
                float j = Mth.sin(t * 2.4f) * k;
                body.zRot += 0.12f * j;
                neck.xRot += 0.20f * j;
                head.zRot += 0.25f * j;
                // Adding i to the phase sets each limb's yaw wiggle out of step with its
                // neighbours.
                for (int i = 0; i < 6; i++) limbs[i].yRot += Mth.sin(t * 1.6f + i) * 0.40f * k;
            }
            default -> {}
        }
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer,
                               int light, int overlay, int color) {
        root.render(pose, buffer, light, overlay, color);
    }
}
