package com.melmelix.quantum.realm.peoples.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.quantum.realm.peoples.PeopleData;
import com.melmelix.quantum.realm.peoples.Tribe;
import com.melmelix.quantum.realm.peoples.TribefolkEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;

/** Animation for any tribe's figure, generic over its mesh-defined bones. Written defensively: every part is
 *  looked up by name, so a skin without some limb (no arm/leg pairs, for example) degrades gracefully
 *  instead of erroring. */
public class PeopleModel extends EntityModel<TribefolkEntity> {
    /** One prop per role, in role order — only one is visible at a time. */
    private static final String[] PROPS = {"prop_elder", "prop_trader", "prop_guard", "prop_worker"};

    /**
     * The baked root; children are found through it by name and it is what gets rendered.
     */
    private final ModelPart root;
    private final Tribe tribe;
    /** Every bone by name — a null lookup just means that tribe doesn't carry that limb, so each animation
     *  section guards its own parts. */
    private final java.util.Map<String, ModelPart> bones = new java.util.HashMap<>();
    /** A flat list of those same bones, so every frame can put the whole figure back to its rest pose in a
     *  single pass before the animation offsets a thing. */
    private final java.util.List<ModelPart> all = new java.util.ArrayList<>();
    private final ModelPart body, head, robe, orbit;
    private final ModelPart armL, armR, armLLow, armRLow, legL, legR;
    private final ModelPart antL, antR;          // antennae
    private final ModelPart[] props = new ModelPart[4];
    private final ModelPart[] tendrils;

    public PeopleModel(ModelPart root, Tribe tribe) {
        // Translucent tribes use the translucent render type; the rest draw cut out with no
        // backface culling.
        super(tribe.translucent ? RenderType::entityTranslucent : RenderType::entityCutoutNoCull);
        this.root = root;
        this.tribe = tribe;
        // Built from the same definition the mesh is baked from (see createLayer): each line is
        // "name,parentIndex,...", so every bone is addressed by its defined name.
        List<String> parts = FaceUvCube.text("people_" + tribe.id);
        ModelPart[] built = new ModelPart[parts.size()];
        for (int k = 0; k < built.length; k++) {
            String s = parts.get(k);
            int c1 = s.indexOf(','), c2 = s.indexOf(',', c1 + 1);
            String name = s.substring(0, c1);
            int parent = Integer.parseInt(s.substring(c1 + 1, c2));
            // A parent index must point to an earlier line; a negative one means a child of the
            // root.
            built[k] = (parent < 0 ? root : built[parent]).getChild(name);
            bones.put(name, built[k]);
            all.add(built[k]);
        }
        body = bones.get("body");
        head = bones.get("head");
        robe = bones.get("robe");
        orbit = bones.get("orbit");
        armL = bones.get("arm_l");
        armR = bones.get("arm_r");
        armLLow = bones.get("arm_l_low");
        armRLow = bones.get("arm_r_low");
        legL = bones.get("leg_l");
        legR = bones.get("leg_r");
        antL = bones.get("ant_l");
        antR = bones.get("ant_r");
        // Props are matched to roles by position, so PROPS must follow role order.
        for (int i = 0; i < props.length; i++) props[i] = bones.get(PROPS[i]);
        List<ModelPart> t = new ArrayList<>();
        // Only tendril0 to tendril7 are looked for; missing ones are just left out.
        for (int i = 0; i < 8; i++) {
            ModelPart part = bones.get("tendril" + i);
            if (part != null) t.add(part);
        }
        tendrils = t.toArray(new ModelPart[0]);
    }

    /** The mesh this tribe's model is baked from — one part tree per skin, its own texture-sized UV space. */
    public static net.minecraft.client.model.geom.ModelLayerLocation layer(Tribe t) {
        return new net.minecraft.client.model.geom.ModelLayerLocation(
                MelmeLixMod.id("people/" + t.id), "main");
    }

    public static net.minecraft.client.model.geom.builders.LayerDefinition createLayer(Tribe t) {
        var mesh = new net.minecraft.client.model.geom.builders.MeshDefinition();
        FaceUvCube.parts(mesh.getRoot(), "people_" + t.id);
        // A tribe with no listed sheet size gets a 128 by 64 texture space.
        int[] sheet = PeopleData.SHEET.getOrDefault(t.id, new int[]{128, 64});
        return net.minecraft.client.model.geom.builders.LayerDefinition.create(mesh, sheet[0], sheet[1]);
    }

    @Override
    public void setupAnim(TribefolkEntity e, float limbSwing, float limbSwingAmount,
                          float age, float netHeadYaw, float headPitch) {
        // Posing is additive over each part's rest pose, so restore every bone first — otherwise the
        // offsets below would compound across frames.
        for (ModelPart part : all) part.resetPose();

        // Show only the prop matching this figure's role.
        int role = e.role().ordinal();
        // A prop whose index doesn't match the role ordinal is hidden.
        for (int i = 0; i < props.length; i++) if (props[i] != null) props[i].visible = i == role;

        // Each figure's clock is offset by its id mod 41, up to 40 times 2.7, about 108 ticks, so
        // neighbours don't move in step.
        float partial = age - (int) age;
        age += (e.getId() % 41) * 2.7F;          // de-sync a crowd
        // Capped at 1 so fast movement never swings limbs past their full arc.
        float walk = Math.min(1.0F, limbSwingAmount);
        float ph = limbSwing * 0.7F;
        int act = e.act();
        // Act 2 or riding anything counts as sitting.
        boolean sitting = act == 2 || e.isPassenger();
        int mood = e.mood();
        // Strike pulse over the 8 ticks after a swing.
        float strike = Mth.clamp(1.0F - ((e.tickCount - e.swingAt) + partial) / 8.0F, 0.0F, 1.0F);
        // The sine turns the ramp into a rise and fall that peaks halfway through the strike.
        strike = Mth.sin(strike * Mth.PI);

        // Legs, if this figure has them.
        if (legL != null && legR != null) {
            if (sitting) {
                legL.xRot -= 1.45F;
                legR.xRot -= 1.45F;
                legL.yRot -= 0.15F;
                legR.yRot += 0.15F;
            } else {
                legL.xRot += Mth.cos(ph) * 0.8F * walk;
                legR.xRot += Mth.cos(ph + Mth.PI) * 0.8F * walk;
            }
        }
        // Seated, the hips drop so the folded legs rest on the floor.
        float sit = sitting && legL != null ? 5.5F : 0.0F;
        if (sit > 0.0F && legL != null) { legL.y += sit; legR.y += sit; }

        // Body: stride bob and strike lean; translucent tribes squash and stretch like gel, the rest keep a
        // gentle sway.
        if (body != null) {
            // The stride bob rides on top of the seated drop.
            body.y += sit + Math.abs(Mth.sin(ph)) * 0.4F * walk;
            body.xRot += strike * 0.15F;
            if (tribe.translucent) {
                // Two beats stacked: a slow heartbeat (calm/ambient) and a fast ripple riding on the step.
                float calm = Mth.sin(age * 0.09F) * 0.035F;
                float quiver = Mth.sin(ph * 2.0F) * 0.04F * walk;
                float swell = calm + quiver;
                body.xScale = 1.0F + swell;
                body.zScale = 1.0F + swell;
                // Height shrinks 1.4 times as fast as width grows, e.g. a 0.05 swell gives 1.05
                // wide, 0.93 tall.
                body.yScale = 1.0F - swell * 1.4F;   // conserve volume: swell wide, sink short
            } else {
                body.yRot += Mth.sin(age * 0.04F) * 0.02F;
            }
        }
        // Robe/skirt: forward lean with stride, a step-swing, a slow rock, and folded back when sitting.
        if (robe != null) {
            robe.xRot += walk * 0.12F + Mth.sin(age * 0.07F) * 0.015F + (sitting ? -0.5F : 0.0F);
            robe.zRot += Mth.sin(ph) * 0.05F * walk;
        }
        if (head != null) {
            // 0.017453292 converts degrees to radians; the head follows 90% of yaw and 80% of
            // pitch.
            head.yRot += netHeadYaw * Mth.DEG_TO_RAD * 0.9F;
            // Act 1 tips the head down a little.
            head.xRot += headPitch * Mth.DEG_TO_RAD * 0.8F + (act == 1 ? 0.25F : 0.0F);
        }

        if (orbit != null) {                      // halo drifts and floats
            orbit.yRot += age * 0.05F;
            orbit.y += Mth.sin(age * 0.08F) * 0.5F;
        }

        // Tendrils — ambient sway, trailing back when walking.
        for (int i = 0; i < tendrils.length; i++) {
            // Each tendril gets its own phase offset so they don't sway as one.
            tendrils[i].xRot += Mth.sin(age * 0.08F + i * 1.9F) * 0.1F + walk * 0.25F;
            tendrils[i].zRot += Mth.cos(age * 0.06F + i * 2.3F) * 0.08F;
        }
        // Antennae: idle sway
        if (antL != null && antR != null) {
            antL.xRot += Mth.sin(age * 0.1F) * 0.12F;
            antR.xRot += Mth.sin(age * 0.1F + 1.7F) * 0.12F;
            antL.zRot += Mth.cos(age * 0.07F) * 0.08F;
            antR.zRot -= Mth.cos(age * 0.07F + 0.9F) * 0.08F;
        }

        // Arms, if this figure has them.
        if (armL != null && armR != null) {
            // The arms swing opposite each other, against the legs.
            float swing = Mth.cos(ph) * 0.5F * walk;
            armR.xRot += swing;
            armL.xRot -= swing;
            armL.zRot -= Mth.sin(age * 0.05F) * 0.02F;
            armR.zRot += Mth.sin(age * 0.05F) * 0.02F;
            // Act 1 pumps the right arm with its forearm; act 3 raises and waves the left;
            // otherwise a seated pose.
            if (act == 1) {
                float ply = Mth.sin(age * 0.45F);
                armR.xRot += -1.1F + ply * 0.45F;
                if (armRLow != null) armRLow.xRot += -0.5F + ply * 0.3F;
                armL.xRot -= 0.4F;
            } else if (act == 3) {
                armL.xRot -= 2.4F;
                armL.zRot -= 0.25F + Mth.sin(age * 0.6F) * 0.25F;
            } else if (sitting) {
                armL.xRot -= 0.7F;
                armR.xRot -= 0.7F;
                if (armLLow != null && armRLow != null) { armLLow.xRot -= 0.5F + Mth.sin(age * 0.05F) * 0.10F; armRLow.xRot -= 0.5F; }
            }
            // The mood pose stacks on top of the act pose rather than replacing it.
            if (mood == 1) {      // arm held out
                armR.xRot -= 0.9F;
                armR.zRot += 0.2F;
            } else if (mood == 2) {
                // Mood 2 raises the right arm further with the strike pulse.
                armR.xRot -= 0.6F + strike * 1.4F;
                armL.xRot -= 0.3F;
            }
        }

    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer vc, int light, int overlay, int color) {
        // Everything is rendered from the root, so hidden props are skipped only by their visible
        // flag.
        root.render(pose, vc, light, overlay, color);
    }
}
