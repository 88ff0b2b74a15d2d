/*
 * Builds the manta's bone tree from a text listing, keeping each bone by name and in a flat list.
 * On each frame every bone is reset and procedural offsets are added on top. A shared phase from
 * age and horizontal speed drives the wings, wing tips, body bob and tail pitch, which keeps them
 * in step. Horns, tail yaw and tendrils run on their own age-based sines. Each named bone is
 * null-checked, so a listing without a saddle, horns, tendrils or tails still animates.
 * createLayer and the constructor both read the "sky_manta" key, and the getChild lookups only
 * work when both describe the same parts.
 */
package com.melmelix.quantum.realm.peoples.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.quantum.realm.fauna.SkyMantaEntity;
import com.melmelix.quantum.realm.peoples.PeopleData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;

/**
 * The sky manta: flapping wings with lagging tips, swaying horns, a
 * bobbing body, a swaying tail chain and trailing tendrils.
 */
public class SkyMantaModel extends EntityModel<SkyMantaEntity> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            MelmeLixMod.id("sky_manta"), "main");

    private final ModelPart root;
    /**
     * When two lines share a name, the later one replaces the earlier here, but both stay in all.
     */
    private final Map<String, ModelPart> bones = new HashMap<>();
    /**
     * Holds the parts in listing order so setupAnim can reset every one of them.
     */
    private final List<ModelPart> all = new ArrayList<>();
    private final ModelPart body, saddle;
    /**
     * Holds tail1 upward, contiguous, in chain order from the body out.
     */
    private final ModelPart[] tails;

    public SkyMantaModel(ModelPart root) {
        super(RenderType::entityCutoutNoCull);
        this.root = root;
        // Each line is "name,parentIndex,..."; a negative parent means the root.
        List<String> lines = FaceUvCube.text("sky_manta");
        // A parent index points to an earlier line, so a parent must be listed before its
        // children. A forward index reads null and throws.
        ModelPart[] made = new ModelPart[lines.size()];
        for (int k = 0; k < made.length; k++) {
            String line = lines.get(k);
            // Only the first two fields are read. A line without a second comma gives c2 = -1, and
            // substring throws.
            int c1 = line.indexOf(','), c2 = line.indexOf(',', c1 + 1);
            String name = line.substring(0, c1);
            int parent = Integer.parseInt(line.substring(c1 + 1, c2));
            made[k] = (parent < 0 ? root : made[parent]).getChild(name);
            bones.put(name, made[k]);
            all.add(made[k]);
        }
        body = bones.get("body");
        saddle = bones.get("saddle");
        List<ModelPart> t = new ArrayList<>();
        // Stops at the first missing number, for example tail1, tail2 and tail4 yield only two
        // segments.
        for (int i = 1; i < 12 && bones.get("tail" + i) != null; i++) {
            t.add(bones.get("tail" + i));
        }
        tails = t.toArray(new ModelPart[0]);
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        FaceUvCube.parts(mesh.getRoot(), "sky_manta");
        // Falls back to a 128 by 128 texture sheet when PeopleData has no entry.
        int[] sheet = PeopleData.SHEET.getOrDefault("sky_manta",
                new int[]{128, 128});
        return LayerDefinition.create(mesh, sheet[0], sheet[1]);
    }

    @Override
    public void setupAnim(SkyMantaEntity e, float limbSwing,
                          float limbSwingAmount, float age, float netHeadYaw,
                          float headPitch) {
        // Restoring the initial pose first makes each += and -= below an offset from the base
        // pose. Without it, the rotations would pile up frame after frame.
        for (int i = 0, n = all.size(); i < n; i++) all.get(i)
                .resetPose();
        if (saddle != null) saddle.visible = e.saddled();

        double vy = e.getDeltaMovement().y;
        // Horizontal speed is scaled by 3 and capped at 1: 0.2 gives 0.6, and 0.5 or more gives 1.
        float speed = (float) Math.min(1.0, e.getDeltaMovement()
                .horizontalDistance() * 3.0);

        // Flapping parts follow a sine driven from age, each a little
        // behind the last; faster flight beats quicker and shallower.
        float f = age * (0.11f + 0.05f * speed);
        // At rest the phase rate is 0.11 and the amplitude 0.48. At full speed they are 0.16 and
        // 0.28.
        float beat = 0.28f + 0.2f * (1.0f - speed);

        float w = Mth.sin(f) * beat;
        // The tip trails the wing by 0.9 rad with 1.3 times the swing, so it keeps bending after
        // the wing turns.
        float lag = Mth.sin(f - 0.9f) * beat * 1.3f;
        for (int side = 0; side < 2; side++) {
            // The sign mirrors the zRot so both wings rise and fall together instead of rolling
            // the same way.
            float sx = side == 0 ? 1f : -1f;
            ModelPart wing = bones.get(side == 0 ? "wing_l" : "wing_r");
            ModelPart tip = bones.get(side == 0 ? "wing_l_tip" : "wing_r_tip");
            if (wing != null) wing.zRot -= w * sx;
            if (tip != null) tip.zRot -= lag * sx;
            // The horns sway, mirrored per side.
            ModelPart horn = bones.get(side == 0 ? "horn_l" : "horn_r");
            // Adding side shifts the right horn's phase by 1 rad so the two horns don't sway in
            // lockstep.
            if (horn != null) horn.yRot += Mth.sin(
                    age * 0.07f + side) * 0.08f * sx;
        }
        // The body bobs with the beat and pitches with vertical speed.
        if (body != null) {
            // The bob trails the wing beat by 1.2 rad, with an amplitude of 1.2 model units.
            body.y += Mth.sin(f - 1.2f) * 1.2f;
            // Falling at 0.2 per tick gives +0.32 rad nose pitch. Any vertical speed above 0.3125
            // either way hits the 0.5 rad clamp.
            body.xRot += (float) Mth.clamp(-vy * 1.6, -0.5, 0.5);
        }
        for (int i = 0; i < tails.length; i++) {
            // Each segment runs 0.7 rad further behind in yaw and 0.5 rad in the beat-driven
            // pitch, so the sway travels down the chain.
            tails[i].yRot += Mth.sin(age * 0.09f - i * 0.7f) * 0.12f;
            tails[i].xRot += Mth.sin(f - 1.5f - i * 0.5f) * 0.06f;
        }
        // Tendrils swirl and trail back further the faster she flies.
        for (int i = 0; i < 2; i++) {
            ModelPart t = bones.get("tendril" + i);
            ModelPart t2 = bones.get("tendril" + i + "_b");
            if (t != null) {
                // The speed term adds up to 0.25 rad of steady backward pitch at full speed.
                t.xRot += Mth.sin(age * 0.1f + i * 1.3f) * 0.12f
                        + speed * 0.25f;
                t.zRot += Mth.cos(age * 0.08f + i) * 0.1f;
            }
            if (t2 != null) {
                // The second segment trails the first by 0.8 rad with a larger swing, which gives
                // a whip at the end.
                t2.xRot += Mth.sin(age * 0.1f + i * 1.3f - 0.8f) * 0.2f;
            }
        }
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer,
                               int light, int overlay, int color) {
        // Rendering from the root draws every bone with its setupAnim pose. A saddle hidden
        // through visible is skipped.
        root.render(pose, buffer, light, overlay, color);
    }
}
