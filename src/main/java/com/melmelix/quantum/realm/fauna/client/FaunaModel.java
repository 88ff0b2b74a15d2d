package com.melmelix.quantum.realm.fauna.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.quantum.realm.fauna.FaunaSpecies;
import com.melmelix.quantum.realm.fauna.RealmFaunaEntity;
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
 * One model for every fauna species.
 *
 * <p>The part hierarchy is resolved from the species' bone list once, at construction, and the
 * parts are posed by name and role, so whatever a particular beast carries gets animated. The pose
 * reads the resting, grazing and alert states from {@code RealmFaunaEntity}, then layers
 * locomotion on top.
 */
public class FaunaModel extends EntityModel<RealmFaunaEntity> {

    /** The baked hierarchy root. */
    private final ModelPart root;
    private final FaunaSpecies species;

    private final Map<String, ModelPart> bones = new HashMap<>();
    private final List<ModelPart> all = new ArrayList<>();

    // parts by role, looked up by bone name
    private final ModelPart body, neck, head, jaw, orbit, abdomen, lure;
    private final ModelPart[] walkLegs, walkKnees;
    private final float[] walkPhase;
    private final ModelPart[] bugLegs, bugKnees;
    private final boolean[] bugLeft, bugGroupA;
    private final ModelPart[] tails, segs, tendrils, tendrilsB, spins;
    private final ModelPart wheel;

    private final ModelPart[] wings = new ModelPart[4];
    private final ModelPart[] wingTips = new ModelPart[2];
    private final ModelPart[] arms = new ModelPart[2];
    private final ModelPart[] armsLow = new ModelPart[2];
    private final ModelPart[] claws = new ModelPart[2];
    private final ModelPart[] pincers = new ModelPart[2];
    private final ModelPart[] antennae = new ModelPart[2];
    private final ModelPart[] mandibles = new ModelPart[2];
    private final ModelPart[] fins = new ModelPart[2];

    public FaunaModel(ModelPart root, FaunaSpecies species) {
        super(RenderType::entityCutoutNoCull);
        this.root = root;
        this.species = species;

        // each bone line starts "name,parentIndex,"; parents come before their children
        java.util.List<String> ml = FaceUvCube.text("fauna_" + species.id());
        ModelPart[] built = new ModelPart[ml.size()];
        for (int bi = 0; bi < built.length; bi++) {
            String ms = ml.get(bi);
            int a = ms.indexOf(',');
            int b = ms.indexOf(',', a + 1);
            String mname = ms.substring(0, a);
            int mparent = Integer.parseInt(ms.substring(a + 1, b));
            // A negative parent index hangs the bone off the root. getChild looks up by name, so a
            // bone missing from the baked layer fails here rather than later.
            built[bi] = (mparent < 0 ? root : built[mparent]).getChild(mname);
            // Bone names act as role keys; a duplicate name overwrites the map entry, but both
            // parts stay in all and are still reset each frame.
            bones.put(mname, built[bi]);
            all.add(built[bi]);
        }

        body = bones.get("body");
        neck = bones.get("neck");
        head = bones.get("head");
        jaw = bones.get("jaw");
        orbit = bones.get("orbit");
        abdomen = bones.get("abdomen");
        lure = bones.get("lure");

        // walking legs — diagonal trot; a phase offset per side reads as a real gait
        String[] walk = {"leg_fl", "leg_br", "leg_fr", "leg_bl", "leg_l", "leg_r"};
        // Phase 0 or PI per entry: front-left with back-right and front-right with back-left form
        // diagonal pairs, and for bipeds left and right are half a cycle apart.
        float[] wph = {0f, 0f, (float) Math.PI, (float) Math.PI, 0f, (float) Math.PI};
        var wl = new ArrayList<ModelPart>();
        var wk = new ArrayList<ModelPart>();
        var wp = new ArrayList<Float>();
        for (int i = 0; i < walk.length; i++) {
            ModelPart p = bones.get(walk[i]);
            // Only the legs this beast has are kept, so walkLegs, walkKnees and walkPhase stay the
            // same length and aligned by index. A knee entry may be null.
            if (p == null) continue;
            wl.add(p);
            wk.add(bones.get(walk[i] + "_low"));
            wp.add(wph[i]);
        }
        walkLegs = wl.toArray(new ModelPart[0]);
        walkKnees = wk.toArray(new ModelPart[0]);
        walkPhase = new float[wp.size()];
        for (int i = 0; i < walkPhase.length; i++) walkPhase[i] = wp.get(i);

        // many-legged beasts. They move in two groups out of phase with each other, the
        // alternating tripod that stops a multi-legged animal tipping over.
        var bl = new ArrayList<ModelPart>();
        var bk = new ArrayList<ModelPart>();
        var bSide = new ArrayList<Boolean>();
        var bGroup = new ArrayList<Boolean>();
        // Segments 0 to 7 on each side give at most 16 legs. Gaps are skipped, so numbering need
        // not be contiguous.
        for (int i = 0; i < 8; i++) {
            for (int side = 0; side < 2; side++) {
                String pfx = "leg" + i + (side == 0 ? "_l" : "_r");
                ModelPart p = bones.get(pfx);
                if (p == null) continue;
                bl.add(p);
                bk.add(bones.get(pfx + "_low"));
                bSide.add(side == 0);
                // alternate by segment and side so diagonal pairs always move together
                bGroup.add(((i + side) & 1) == 0);
            }
        }
        bugLegs = bl.toArray(new ModelPart[0]);
        bugKnees = bk.toArray(new ModelPart[0]);
        bugLeft = new boolean[bSide.size()];
        bugGroupA = new boolean[bSide.size()];
        for (int i = 0; i < bugLeft.length; i++) {
            bugLeft[i] = bSide.get(i);
            bugGroupA[i] = bGroup.get(i);
        }

        // Chains are numbered from 1 and stop at the first missing index, so tail1, tail2, tail4
        // yields only two parts.
        tails = chain("tail");
        segs = chain("seg");
        spins = chain("spin");
        wheel = bones.get("wheel");

        var td = new ArrayList<ModelPart>();
        var tbs = new ArrayList<ModelPart>();
        for (int i = 0; i < 8; i++) {
            ModelPart p = bones.get("tendril" + i);
            if (p == null) continue;
            td.add(p);
            // tendrilsB stays aligned with tendrils and may hold null where a tendril has no
            // second segment.
            tbs.add(bones.get("tendril" + i + "_b"));
        }
        tendrils = td.toArray(new ModelPart[0]);
        tendrilsB = tbs.toArray(new ModelPart[0]);

        for (int side = 0; side < 2; side++) {
            String s = side == 0 ? "_l" : "_r";
            wings[side] = bones.get("wing" + s);
            wings[2 + side] = bones.get("wing2" + s);
            wingTips[side] = bones.get("wing" + s + "_tip");
            arms[side] = bones.get("arm" + s);
            armsLow[side] = bones.get("arm" + s + "_low");
            claws[side] = bones.get("claw" + s);
            pincers[side] = bones.get("claw" + s + "_pincer");
            antennae[side] = bones.get("ant" + s);
            mandibles[side] = bones.get("mand" + s);
            fins[side] = bones.get("fin" + s);
        }
    }

    /** Collect an ordered chain of bones {@code name1, name2, ...} until a gap. */
    private ModelPart[] chain(String prefix) {
        var out = new ArrayList<ModelPart>();
        // Chains are capped at 15 links, indices 1 to 15.
        for (int i = 1; i < 16; i++) {
            ModelPart p = bones.get(prefix + i);
            if (p == null) break;
            out.add(p);
        }
        return out.toArray(new ModelPart[0]);
    }

    /**
     * FaunaClient registers and FaunaRenderer bakes under this location, so the two must produce
     * the same value for a given species.
     */
    public static ModelLayerLocation layer(FaunaSpecies species) {
        return new ModelLayerLocation(
                MelmeLixMod.id("fauna/" + species.id()), "main");
    }

    public static LayerDefinition createLayer(FaunaSpecies species) {
        MeshDefinition mesh = new MeshDefinition();
        FaceUvCube.parts(mesh.getRoot(), "fauna_" + species.id());
        // Texture size comes from the species and must match the skin images, or the UVs will be
        // scaled wrongly.
        return LayerDefinition.create(mesh, species.texW(), species.texH());
    }

    @Override
    public void setupAnim(RealmFaunaEntity entity, float limbSwing, float limbSwingAmount,
                          float age, float headYaw, float headPitch) {
        int nAll = all.size();
        // Every animated part is reset first, because all poses below add to the rest pose with +=
        // and would otherwise accumulate across frames.
        for (int i = 0; i < nAll; i++) all.get(i).resetPose();

        // each beast gets its own clock so a field of them never moves in unison
        age += (entity.getId() % 37) * 3.1f;

        // limbSwingAmount is clamped to 1, so fast movement cannot overdrive the amplitudes.
        float walk = Math.min(1f, limbSwingAmount);
        boolean drifts = species.airborne(), swims = species.swims();
        boolean wroth = entity.isAggressive();
        // attack swing: rises from 0 to 1 and back over the attack
        float strike = Mth.sin(attackTime * (float) Math.PI);

        // ---- locomotion ----
        // taller beasts take slower, longer strides
        float swing = limbSwing * (species.height() > 1.6f ? 0.5f : 0.8f);
        if (drifts || swims) {
            // bob in place — no ground to plant on
            for (int i = 0; i < walkLegs.length; i++)
                walkLegs[i].xRot += Mth.sin(age * 0.2f + i) * 0.15f;
        } else {
            for (int i = 0; i < walkLegs.length; i++) {
                float ph = swing + walkPhase[i];
                walkLegs[i].xRot += Mth.cos(ph) * 0.85f * walk;
                if (walkKnees[i] != null)
                    walkKnees[i].xRot += Math.max(0, Mth.sin(ph)) * 0.7f * walk; // knees close on the recovery
            }
        }

        // many-legged beasts — two opposing groups stepping in turn
        float bAmt = Math.min(1f, limbSwingAmount * 2f);
        float bugStep = limbSwing * 1.1f;
        for (int i = 0; i < bugLegs.length; i++) {
            float side = bugLeft[i] ? 1f : -1f;
            float ph = bugStep + (bugGroupA[i] ? 0f : (float) Math.PI);
            // swing the leg forward, and lift it off the ground on the forward half only
            float lift = Math.max(0f, Mth.cos(ph)) * 0.35f * bAmt;
            bugLegs[i].yRot += Mth.sin(ph) * 0.4f * bAmt * side;
            bugLegs[i].xRot -= lift;
            if (bugKnees[i] != null) bugKnees[i].xRot += lift * 0.6f;
        }

        // body bob / dive / swim sway
        if (body != null) {
            if (drifts) {
                body.y += Mth.sin(age * 0.13f) * (species.move() == 'V' ? 1.2f : 0.5f);
                body.xRot += walk * 0.12f - strike * 0.35f;   // a dive that actually reads as a swoop
            } else if (swims) {
                body.yRot += Mth.sin(age * 0.25f + swing) * 0.06f;   // gentle sway while swimming
            } else {
                // Bug-legged beasts bob to the bug step rather than the walking stride, keeping
                // the bob in time with their legs.
                body.y += Math.abs(Mth.sin(bugLegs.length > 0 ? bugStep : swing)) * 0.5f * walk;
                body.xRot += strike * 0.12f;                  // dipping in for the bite
            }
        }

        // wings — full beat in flight, a strong one when aggressive, a faint twitch otherwise
        float flap = species.flap();
        if (flap > 0) {
            // Wings flap fully only while airborne. The amount is 0.6 when aggressive and 0.06
            // otherwise.
            float amt = drifts ? 1f : (wroth ? 0.6f : 0.06f);
            float a1 = Mth.sin(age * flap) * 0.6f * amt;
            float a2 = Mth.sin(age * flap - 0.9f) * 0.5f * amt;
            for (int side = 0; side < 2; side++) {
                float s = side == 0 ? 1f : -1f;
                // The side sign mirrors the rotation so both wings lift together instead of
                // rolling the body.
                if (wings[side] != null) wings[side].zRot -= a1 * s;
                if (wingTips[side] != null) wingTips[side].zRot -= a2 * s;
                if (wings[2 + side] != null)
                    wings[2 + side].zRot -= Mth.sin(age * flap - 0.5f) * 0.5f * amt * s;
            }
        }

        // tail — a living segmented curve
        for (int i = 0; i < tails.length; i++) {
            // Subtracting i times the phase makes each segment lag the one before it, so a wave
            // travels down the tail.
            tails[i].yRot += Mth.sin(age * 0.11f - i * 0.6f) * 0.09f
                           + Mth.sin(swing - i * 0.5f) * 0.14f * walk
                           + (swims ? Mth.sin(age * 0.35f - i * 0.7f) * (0.12f + 0.3f * walk) : 0f);
            if (drifts) tails[i].xRot += Mth.sin(age * 0.13f - i * 0.5f) * 0.06f;
        }
        for (int i = 0; i < segs.length; i++) {
            float w = Mth.sin(age * 0.14f + limbSwing * 0.55f - i * 0.9f);
            segs[i].yRot += w * (0.10f + 0.20f * walk);
            if (drifts) segs[i].xRot += Mth.sin(age * 0.11f - i * 0.7f) * 0.08f;
        }

        // tendrils / limp limbs / jellyfish swaying
        for (int i = 0; i < tendrils.length; i++) {
            float a = Mth.sin(age * 0.09f + i * 1.7f);
            float b = Mth.cos(age * 0.07f + i * 2.3f);
            tendrils[i].xRot += a * 0.16f + walk * 0.3f;
            tendrils[i].zRot += b * 0.12f;
            if (tendrilsB[i] != null) { tendrilsB[i].xRot += b * 0.2f + walk * 0.3f; tendrilsB[i].zRot += a * 0.14f; }
        }
        if (orbit != null) orbit.yRot += age * 0.07f;
        if (wheel != null) wheel.xRot += limbSwing * 1.3f;
        // spins stay at their reset pose while the entity is frozen.
        if (!entity.frozen())
            for (int i = 0; i < spins.length; i++)
                spins[i].yRot += Mth.sin(age * (0.021f + 0.013f * i) + i * 2.1f) * 1.3f;

        // ---- small animal expressions, read from the entity's state ----
        boolean rest = entity.resting(), graze = entity.grazing(), alert = entity.alert();

        // resting — curl the legs in and settle low, the way an animal puts itself down to sleep.
        // the leg bones are a pivot above the foot, so turning them under pulls the feet up under
        // the body rather than sinking the hips into the floor.
        if (body != null && rest && !drifts) {
            // This applies in model units with positive y pointing down, so the body settles
            // lower: 3 for tall beasts, 1.5 otherwise.
            body.y += species.height() > 1.2f ? 3 : 1.5f;
            for (int i = 0; i < walkLegs.length; i++) {
                // Front legs tuck one way and back or two-legged legs the other, so front and back
                // pairs fold toward each other.
                walkLegs[i].xRot += (walkLegs[i] == bones.get("leg_fl")
                        || walkLegs[i] == bones.get("leg_fr") ? 0.5f : -0.5f);
                if (walkKnees[i] != null) walkKnees[i].xRot += 0.6f;
            }
        }
        // grazing — a low steady nod of the head, as if cropping the ground
        if (graze) {
            float peck = 0.55f + Mth.sin(age * 0.5f) * 0.12f;
            // Only one part nods, the first present of neck, head and body, so the nod is never
            // applied twice.
            if      (neck != null) neck.xRot += peck;
            else if (head != null) head.xRot += peck;
            else if (body != null) body.xRot += peck * 0.4f;
        }
        // alert — head up and looking, body braced and a touch tense
        if (alert) {
            if (neck != null) neck.xRot -= 0.3f;
            if (body != null) body.zRot += Mth.sin(age * 1.6f) * 0.04f;   // a tense shiver
            if (jaw != null) jaw.xRot += 0.4f;                            // mouth open, scenting
        }
        // small life animations — a shell shifting, a lure swaying
        if (abdomen != null) abdomen.xRot += Mth.sin(age * 0.08f) * 0.04f;   // breathing swell
        if (lure != null) {
            lure.xRot += Mth.sin(age * 0.1f) * 0.15f;
            lure.zRot += Mth.cos(age * 0.07f) * 0.1f;
        }
        // head look; strike drives the head down as well as the jaw open, so the maw reaches the prey.
        float hy = headYaw * Mth.DEG_TO_RAD, hp = headPitch * Mth.DEG_TO_RAD;
        if (head != null) {
            float track = neck != null ? 0.55f : 0.8f; // without a neck the head takes more of the turn
            head.yRot += hy * track;
            head.xRot += hp * track + strike * 0.25f;
            // the neck follows the look and lunges forward on a strike; positive xRot dips it forward.
            if (neck != null) {
                neck.yRot += hy * 0.3f;
                neck.xRot += hp * 0.25f + strike * 0.3f + Mth.sin(age * 0.06f) * 0.03f; // slight idle sway
            }
        }
        if (jaw != null)
            jaw.xRot += 0.04f + Mth.sin(age * 0.09f) * 0.04f + (wroth ? 0.18f : 0f) + strike * 0.55f;

        // per-species parts, present only where this beast has them
        for (int i = 0; i < 2; i++) {
            float s = i == 0 ? 1f : -1f;
            if (antennae[i] != null) {
                antennae[i].xRot += Mth.sin(age * 0.11f + i * 1.7f) * 0.16f;
                antennae[i].zRot += Mth.cos(age * 0.13f + i) * 0.1f * s;
            }
            if (mandibles[i] != null)
                mandibles[i].yRot += (0.1f * Mth.sin(age * 0.2f) - 0.5f * strike
                                      - (wroth ? 0.2f : 0f)) * s;   // open wide under attack
            if (fins[i] != null) fins[i].zRot += Mth.sin(age * 0.2f + i) * 0.25f * s;
            if (claws[i] != null) {
                claws[i].yRot += (Mth.sin(age * 0.07f + i * 2f) * 0.06f
                                  + (wroth ? 0.2f : 0f)) * s;
                claws[i].xRot -= strike * 0.5f;                      // raised and brought down
            }
            if (pincers[i] != null)
                pincers[i].xRot -= Math.max(0, Mth.sin(age * 0.15f + i * 1.3f)) * 0.2f
                                   + (wroth ? 0.25f : 0f) - strike * 0.3f;   // snap shut
            if (arms[i] != null) {
                // two-legged walkers swing their arms with the stride; the rest just strike
                if (walkLegs.length == 2 && !drifts) {
                    arms[i].xRot += Mth.cos(swing + (i == 0 ? (float) Math.PI : 0f)) * 0.5f * walk
                                    - strike * 1.5f;
                    if (armsLow[i] != null) armsLow[i].xRot -= strike * 0.4f;
                } else {
                    arms[i].xRot += strike * 0.9f + (wroth ? 0.2f : 0f);
                    if (armsLow[i] != null) armsLow[i].xRot -= strike * 1.4f;
                }
            }
        }
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int ov, int color) {
        root.render(pose, consumer, light, ov, color);
    }
}
