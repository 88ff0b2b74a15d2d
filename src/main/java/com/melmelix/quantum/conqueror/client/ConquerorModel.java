/*
 * Builds a humanoid model from a line-based text file of bones and cubes, animates it each frame,
 * and exposes its cubes as raw quads for emissive drawing. load parses the file into per-bone cube
 * lists, adds any required bones the file lacks, and assembles ModelParts children-first; the
 * constructor then caches the two tabard parts and a flat list of every part. setupAnim calls
 * pose, which resets all parts and rebuilds the base stance and gesture; for ConquerorEntity it
 * then calls fight, which layers combat poses over the values pose just wrote. faces walks the
 * posed tree, optionally keeping only cubes that load flagged as glowing, and emit turns each cube
 * into vertices.
 */
package com.melmelix.quantum.conqueror.client;

import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.quantum.conqueror.ConquerorEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class ConquerorModel<T extends LivingEntity> extends HumanoidModel<T> {
    /**
     * Gesture value that pose handles together with GESTURE_ADDRESS, but with the raise weight
     * fixed at 1 instead of eased by time.
     */
    public static final int HOLD_ADDRESS = 100;
    public static final float HEIGHT_PX = 35.85f;
    public static final float FEET_PX = 24f;

    private final ModelPart root;
    private final ModelPart tabardFront;
    private final ModelPart tabardBack;
    /**
     * Filled by load and keyed by cube instance; true means the cube's line carried glow flag "1".
     */
    private final Map<ModelPart.Cube, Boolean> glows;
    /**
     * Every part returned by getAllParts, flattened once so that pose can reset them all each
     * frame without walking the tree.
     */
    private final List<ModelPart> all = new ArrayList<>();

    private ConquerorModel(ModelPart root, Map<ModelPart.Cube, Boolean> glows) {
        super(root);
        this.root = root;
        this.glows = glows;
        // body is HumanoidModel's body part; create's always tags guarantee both tabards exist
        // under it, even when the file omits them.
        tabardFront = body.getChild("tabard_front");
        tabardBack = body.getChild("tabard_back");
        root.getAllParts().forEach(all::add);
    }

    public static <T extends LivingEntity> ConquerorModel<T> create() {
        return create("conqueror");
    }

    /**
     * The same glows map is handed to load to be filled and then to the model, so faces filters on
     * exactly the flags that were parsed. Only hat and the two tabards are backfilled; any other
     * part HumanoidModel looks up must come from the file.
     */
    static <T extends LivingEntity> ConquerorModel<T> create(String file) {
        Map<ModelPart.Cube, Boolean> glows = new IdentityHashMap<>();
        return new ConquerorModel<>(load(file, glows,
            "hat", "tabard_front@body", "tabard_back@body"), glows);
    }

    // ── Loader: text model file -> FaceUvCube parts ───────────────────────

    public static ModelPart load(String file, Map<ModelPart.Cube, Boolean> glows, String... always) {
        // Line format as parsed below: "S size" sets the texture size, "B name parent x y z"
        // declares a bone with "-" meaning top-level, and "C bone glow ..." adds a cube whose
        // tokens 3 to 8 go to FaceUvCube and whose tokens after index 9 are UVs.
        List<String> lines = FaceUvCube.text(file);
        // Read when each cube is created, so an S line affects only the C lines after it.
        float size = 256f;
        Map<String, String> parent = new LinkedHashMap<>();
        Map<String, float[]> offset = new LinkedHashMap<>();
        Map<String, List<ModelPart.Cube>> cubes = new LinkedHashMap<>();
        for (String line : lines) {
            // Splits on single spaces, so a doubled space yields an empty token and shifts every
            // later field. A line whose first token matches none of S, B or C, including an empty
            // line, is ignored.
            String[] t = line.split(" ");
            if (t[0].equals("S")) {
                size = Float.parseFloat(t[1]);
            } else if (t[0].equals("B")) {
                parent.put(t[1], t[2].equals("-") ? null : t[2]);
                offset.put(t[1], new float[]{Float.parseFloat(t[3]), Float.parseFloat(t[4]), Float.parseFloat(t[5])});
                // A repeated B line for the same name replaces its parent and offset and starts a
                // fresh cube list, dropping cubes added before it.
                cubes.put(t[1], new ArrayList<>());
            } else if (t[0].equals("C")) {
                int faces = 9;
                // With faces at 9, UVs start at token 10; for example, a 30-token line gives 20 UV
                // values.
                float[] uvs = new float[t.length - faces - 1];
                for (int i = 0; i < uvs.length; i += 1) {
                    uvs[i] = Float.parseFloat(t[i + faces + 1]);
                }
                ModelPart.Cube cube = new FaceUvCube(Float.parseFloat(t[3]), Float.parseFloat(t[4]), Float.parseFloat(t[5]),
                    Float.parseFloat(t[6]), Float.parseFloat(t[7]), Float.parseFloat(t[8]),
                    size, size, uvs);
                // A C line must follow its bone's B line, otherwise cubes.get returns null and add
                // throws.
                cubes.get(t[1]).add(cube);
                // Callers may pass null when they don't need glow flags.
                if (glows != null) {
                    glows.put(cube, t[2].equals("1"));
                }
            }
        }
        // Parts named in `always` ("name" or "name@parent") are created empty when the file lacks them,
        // so lookups by name never fail.
        for (String tag : always) {
            // For example, "tabard_front@body" gives name "tabard_front" and parent "body", while
            // "hat" has no '@' and becomes top-level.
            int at = tag.indexOf('@');
            String name = at < 0 ? tag : tag.substring(0, at);
            if (!cubes.containsKey(name)) {
                parent.put(name, at < 0 ? null : tag.substring(at + 1));
                offset.put(name, new float[3]);
                cubes.put(name, new ArrayList<>());
            }
        }
        // Assembles parts children-first, because FaceUvCube.part takes finished children. With
        // bones listed parent before child, each pass completes one more level from the leaves,
        // and the loop stops early once every name is built.
        Map<String, ModelPart> made = new LinkedHashMap<>();
        List<String> names = new ArrayList<>(cubes.keySet());
        for (int pass = 0; pass < 4 && made.size() < names.size(); pass += 1) {
            for (String name : names) {
                if (made.containsKey(name)) {
                    continue;
                }
                // Children are collected again on each attempt; a bone that still has an unbuilt
                // child is deferred to the next pass.
                Map<String, ModelPart> kids = new LinkedHashMap<>();
                boolean ready = true;
                for (String k : names) {
                    if (name.equals(parent.get(k))) {
                        if (made.containsKey(k)) {
                            kids.put(k, made.get(k));
                        } else {
                            ready = false;
                        }
                    }
                }
                if (ready) {
                    float[] at = offset.get(name);
                    made.put(name, FaceUvCube.part(PartPose.offset(at[0], at[1], at[2]), cubes.get(name), kids));
                }
            }
        }
        // Bones with no parent become children of an empty root with zero pose, which is the tree
        // handed to HumanoidModel.
        Map<String, ModelPart> top = new LinkedHashMap<>();
        for (String name : names) {
            if (parent.get(name) == null) {
                top.put(name, made.get(name));
            }
        }
        return FaceUvCube.part(PartPose.ZERO, List.of(), top);
    }

    // ── Animation ─────────────────────────────────────────────────────────

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float age, float yaw, float pitch) {
        // Defaults so that entities other than ConquerorEntity get only the base walk and idle
        // pose.
        int gesture = ConquerorEntity.GESTURE_NONE;
        float gestureTime = 0f;
        if (entity instanceof ConquerorEntity conqueror) {
            // age arrives as tickCount plus the partial tick, so for example age 100.25 with
            // tickCount 100 gives partial 0.25.
            float partial = age - entity.tickCount;
            float disc = conqueror.disc(partial);
            gesture = conqueror.gesture();
            gestureTime = conqueror.gestureTime(partial);
            // Walk swing is scaled by 1 - disc, so at disc 1 the legs stop swinging and fight's
            // flying stance replaces them.
            pose(limbSwing, limbSwingAmount * (1f - disc), age, yaw, pitch, gesture, gestureTime);
            // Aim direction from the midpoint of the shoulders, as pitch and body-relative yaw.
            Vec3 delta = conqueror.aim(partial).subtract(conqueror.shoulder(true, partial)
                .add(conqueror.shoulder(false, partial)).scale(0.5));
            // Negative when the target is above the shoulders; fight adds it to -HALF_PI, so the
            // arm raises higher toward the target.
            float aimPitch = (float) -Mth.atan2(delta.y, Math.sqrt(delta.x * delta.x + delta.z * delta.z));
            // atan2(z, x) in degrees minus 90 puts the world direction into entity-yaw degrees.
            // Subtracting the interpolated body yaw makes it body-relative, and the result is
            // wrapped to -180..180 before conversion to radians.
            float aimYaw = Mth.wrapDegrees((float) (Mth.atan2(delta.z, delta.x) * Mth.RAD_TO_DEG) - 90f
                - Mth.lerp(partial, conqueror.yBodyRotO, conqueror.yBodyRot)) * Mth.DEG_TO_RAD;
            fight(conqueror.action(), conqueror.actionTime(partial), Mth.clamp(aimPitch, -1.3f, 1.3f),
                Mth.clamp(aimYaw, -1f, 1f), disc, age);
            // pose already copied the head, but fight changes head rotations afterwards, so the
            // hat must follow again.
            hat.copyFrom(head);
        } else {
            pose(limbSwing, limbSwingAmount, age, yaw, pitch, gesture, gestureTime);
        }
    }

    /**
     * Combat poses keyed by action id, layered over the base pose(). Arm layers blend toward their
     * targets in order; leg and head layers add. The disc amount blends in the flying stance.
     */
    public void fight(int act, float t, float pitch, float yaw, float disc, float age) {
        // Flying stance: legs held apart, arms spread with a slight sway, tabards swept back.
        if (disc > 0f) {
            float bob = 0.03f * Mth.sin(age * 0.13f);
            rightLeg.xRot = Mth.lerp(disc, rightLeg.xRot, -0.13f);
            leftLeg.xRot = Mth.lerp(disc, leftLeg.xRot, 0.15f);
            rightLeg.zRot = Mth.lerp(disc, rightLeg.zRot, 0.1f);
            leftLeg.zRot = Mth.lerp(disc, leftLeg.zRot, -0.1f);
            rightArm.zRot += disc * (0.2f + bob);
            leftArm.zRot -= disc * (0.2f - bob);
            rightArm.xRot += disc * 0.24f;
            leftArm.xRot += disc * 0.24f;
            tabardBack.xRot += disc * 0.3f;
            tabardFront.xRot += disc * 0.1f;
        }
        // Arm pointing along the aim; leg bracing fades out while flying.
        float fwd = -Mth.HALF_PI + pitch;
        // Scales the leg bracing in every action, so it vanishes at full disc.
        float planted = 1f - disc;
        switch (act) {
            // Both arms drawn in, then thrust forward at the aim with a slight tremble.
            case ConquerorEntity.ACT_TWIN -> {
                float lead = 16f;
                // Fades every layer out over the last 5 ticks before tick 60: out is 1 at t=55,
                // 0.5 at 57.5 and 0 at 60. Gather is full by t=9.6, and strike rises from 8.8 to
                // 16, taking over gather because it is blended later.
                float out = 1f - smooth((t - (60f - 5f)) / 5f);
                float gather = smooth(t / (lead * 0.6f)) * out;
                float strike = smooth((t - lead * 0.55f) / (lead * 0.45f)) * out;
                float jitter = t >= lead ? 0.016f * Mth.sin(age * 2.7f) : 0f;
                arm(rightArm, gather, -0.55f, 0f, 0.8f);
                arm(leftArm, gather, -0.55f, 0f, -0.8f);
                arm(rightArm, strike, fwd + jitter, yaw - 0.1f, 0f);
                arm(leftArm, strike, fwd - jitter, yaw + 0.1f, 0f);
                rightLeg.xRot += 0.2f * strike * planted;
                leftLeg.xRot -= 0.26f * strike * planted;
                head.xRot += 0.06f * gather - 0.04f * strike;
            }
            // Right arm drawn back then thrust at the aim; left arm held in a guard.
            case ConquerorEntity.ACT_SINGLE -> {
                float lead = 10f;
                float out = 1f - smooth((t - (36f - 5f)) / 5f);
                float gather = smooth(t / (lead * 0.6f)) * out;
                float strike = smooth((t - lead * 0.5f) / (lead * 0.5f)) * out;
                float jitter = t >= lead ? 0.014f * Mth.sin(age * 2.9f) : 0f;
                arm(rightArm, gather, 0.35f, 0f, 0.32f);
                arm(rightArm, strike, fwd + jitter, yaw - 0.05f, 0f);
                // Taking the larger weight keeps the left guard held as strike takes over from
                // gather.
                arm(leftArm, Math.max(gather * 0.6f, strike), 0.42f, 0f, -0.36f);
                rightLeg.xRot -= 0.18f * strike * planted;
                leftLeg.xRot += 0.2f * strike * planted;
            }
            // Both arms loaded low and back, then hurled straight forward.
            case ConquerorEntity.ACT_BLAST -> {
                float lead = 12f;
                float out = 1f - smooth((t - (28f - 7f)) / 7f);
                float load = smooth(t / (lead * 0.7f)) * out;
                // Rises from t=11 to 14, just before lead.
                float hurl = smooth((t - lead + 1f) / 3f) * out;
                arm(rightArm, load, -1.0f, -0.78f, 0f);
                arm(leftArm, load, -1.0f, 0.78f, 0f);
                // Pulls the arms back while loading and returns them as hurl rises, since (1 -
                // hurl) reaches 0.
                rightArm.z -= 0.6f * load * (1f - hurl);
                leftArm.z -= 0.6f * load * (1f - hurl);
                arm(rightArm, hurl, -Mth.HALF_PI, 0.34f, 0f);
                arm(leftArm, hurl, -Mth.HALF_PI, -0.34f, 0f);
                head.xRot += 0.16f * load * (1f - hurl) - 0.2f * hurl;
                rightLeg.xRot += 0.22f * hurl * planted;
                leftLeg.xRot -= 0.22f * hurl * planted;
            }
            // Right arm points at the aim, then both arms spread wide while spinning.
            case ConquerorEntity.ACT_CATCH -> {
                float flare = smooth(t / 4f);
                float hold = smooth((t - 7f) / 7f);
                // The arms have no fade-out here; only the head tilt is faded, from t=28 to 34.
                float beat = 0.25f * Mth.sin(ConquerorFx.spin(t));
                arm(rightArm, flare, fwd, yaw - 0.05f, 0f);
                arm(rightArm, hold, -0.4f, beat, 1.25f);
                arm(leftArm, hold, -0.4f, beat, -1.25f);
                head.xRot -= 0.1f * hold * (1f - smooth(
                    (t - (34f - 6f)) / 6f));
            }
            // Quick wind-up across the body, then the right arm thrusts at the aim.
            case ConquerorEntity.ACT_REDIRECT -> {
                float lead = 6f;
                float out = 1f - smooth((t - (24f - 5f)) / 5f);
                // Starts at 1 at t=0 and falls from t=3 to 6 while strike rises over the same
                // span, so the wind-up crossfades into the thrust.
                float gather = 1f - smooth((t - lead * 0.5f) / (lead * 0.5f));
                float strike = smooth((t - lead * 0.5f) / (lead * 0.5f)) * out;
                arm(rightArm, gather, -0.7f, 0.95f, 0.45f);
                arm(leftArm, gather, -0.4f, 0.2f, -1.1f);
                arm(rightArm, strike, fwd, yaw - 0.05f, 0f);
                arm(leftArm, strike, 0.5f, 0f, -0.5f);
                rightLeg.xRot -= 0.2f * strike * planted;
                leftLeg.xRot += 0.22f * strike * planted;
            }
            // Right arm held pointing at the aim with a slight tremble.
            case ConquerorEntity.ACT_HALT -> {
                // Rises over 4 ticks, holds until tick 28 and falls back to 0 by tick 36.
                float climb = ease(t, 4f, 28f, 8f);
                arm(rightArm, climb, (fwd + 0.08f + 0.012f * Mth.sin(age * 1.9f)),
                    yaw - 0.08f, 0.06f);
                arm(leftArm, climb, 0.1f, 0f, -0.2f);
                head.xRot += 0.05f * climb;
            }
            // Both arms extended to one side, then swept across the body.
            case ConquerorEntity.ACT_WAVE -> {
                float wind = 24f;
                float out = 1f - smooth((t - (54f - 12f)) / 12f);
                float extend = smooth(t / (wind * 0.7f)) * out;
                float push = smooth((t - wind + 3f) / 7f);
                // As push goes from 0 to 1 between ticks 21 and 28, the yaw target swings from
                // 1.15 to -0.75, sweeping the arms across.
                float reach = Mth.lerp(push, 1.15f, -0.75f);
                arm(rightArm, extend, -1.15f - 0.3f * push, reach, 0.25f * (1f - push));
                arm(leftArm, extend, -1.2f - 0.25f * push, reach + 0.55f, -0.1f);
                head.yRot += 0.3f * extend * (1f - push);
                rightLeg.xRot += 0.24f * extend * planted;
                leftLeg.xRot -= 0.28f * extend * planted;
            }
            // Both arms slowly raised overhead, trembling, then brought down sharply.
            case ConquerorEntity.ACT_TIME -> {
                float wind = 32f;
                float out = 1f - smooth((t - (48f - 8f)) / 8f);
                float raise = smooth(t / wind) * out;
                float lower = smooth((t - wind + 1f) / 3f) * out;
                // Tremble only while raising; it stops once t reaches wind.
                float quake = t < wind ? 0.02f * raise * Mth.sin(age * 2.4f) : 0f;
                arm(rightArm, raise, -2.55f + quake, 0f, 0.55f);
                arm(leftArm, raise, -2.55f - quake, 0f, -0.55f);
                arm(rightArm, lower, -0.55f, 0f, 0.9f);
                arm(leftArm, lower, -0.55f, 0f, -0.9f);
                head.xRot += -0.3f * raise * (1f - lower) + 0.18f * lower;
            }
            // Arms raised, then up to six alternating punches at the aim, one every 5 ticks.
            case ConquerorEntity.ACT_BARRAGE -> {
                float lead = 18f;
                float out = 1f - smooth((t - (62f - 8f)) / 8f);
                float gather = smooth(t / (lead * 0.8f)) * out;
                arm(rightArm, gather, -2.2f, 0f, 0.95f);
                arm(leftArm, gather, -2.2f, 0f, -0.95f);
                float since = t - lead;
                if (since >= 0f && since < 34f) {
                    // Punches alternate right and left every 5 ticks; for example, since=12 gives
                    // punch 2 (right arm) at phase 2. From since=30 to 34 the count stays at 5 and
                    // the sixth punch retracts.
                    int punch = Math.min(5, (int) (since / 5f));
                    float phase = since - punch * 5f;
                    // Each punch extends over phase 0..2 and withdraws over 2.5..6, so it still
                    // carries some weight when the other arm starts.
                    float in = smooth(phase / 2f) * (1f - smooth((phase - 2.5f) / 3.5f)) * out;
                    arm((punch & 1) == 0 ? rightArm : leftArm, in, fwd + 0.15f, yaw, 0f);
                }
                head.xRot -= 0.08f * gather;
            }
            default -> {}
        }
    }

    /** Blends a part's rotation toward (x, y, z) by k (0 = unchanged, 1 = the target). */
    private static void arm(ModelPart part, float k, float x, float y, float z) {
        part.xRot = Mth.lerp(k, part.xRot, x);
        part.yRot = Mth.lerp(k, part.yRot, y);
        part.zRot = Mth.lerp(k, part.zRot, z);
    }

    private static float smooth(float k) {
        // Clamping first makes any phase that hasn't started (negative input) give 0 and any
        // finished phase give 1. For example, smooth(0.25) = 0.15625 and smooth(0.5) = 0.5.
        k = Mth.clamp(k, 0f, 1f);
        return k * k * (3f - 2f * k);
    }

    // ── Base stance, then gesture layers ──────────────────────────────────

    public void pose(float limbSwing, float limbSwingAmount, float age, float yaw, float pitch, int gesture, float t) {
        // Required because fight and the gestures add to rotations and offsets; without the reset
        // they would accumulate frame after frame.
        for (ModelPart part : all) {
            part.resetPose();
        }
        // Caps the walk amplitude at its full value.
        float amount = Math.min(1f, limbSwingAmount);
        float idle = Mth.sin(age * 0.055f);  // idle breathing clock
        // yaw and pitch arrive in degrees.
        head.yRot = yaw * Mth.DEG_TO_RAD;
        head.xRot = pitch * Mth.DEG_TO_RAD;
        // Arms slightly out from the sides, moving with the breathing.
        rightArm.zRot = 0.1f + 0.018f * idle;
        leftArm.zRot = -0.1f - 0.018f * idle;
        rightArm.xRot = -0.03f - 0.012f * idle;
        leftArm.xRot = -0.03f + 0.012f * idle;
        // Walk cycle: legs swing opposite each other.
        float swing = Mth.cos(limbSwing * 0.55f);
        rightLeg.xRot = swing * 0.62f * amount;
        leftLeg.xRot = -swing * 0.62f * amount;
        rightLeg.zRot = 0.015f;
        leftLeg.zRot = -0.015f;
        // Arms counter-swing against the legs.
        rightArm.xRot -= swing * 0.38f * amount;
        leftArm.xRot += swing * 0.38f * amount;
        // Front tabard follows the leading leg, back tabard the trailing one, with a slight flutter.
        float forward = Math.min(rightLeg.xRot, leftLeg.xRot);
        float trailing = Math.max(rightLeg.xRot, leftLeg.xRot);
        tabardFront.xRot = forward * 0.8f - 0.02f + 0.012f * Mth.sin(age * 0.09f);
        tabardBack.xRot = trailing * 0.8f + 0.02f + 0.012f * Mth.sin(age * 0.09f + 1.3f);
        switch (gesture) {
            case ConquerorEntity.GESTURE_NONE -> {
            }
            // Right arm raised forward and held; HOLD_ADDRESS keeps it fully raised.
            case ConquerorEntity.GESTURE_ADDRESS, HOLD_ADDRESS -> {
                // For GESTURE_ADDRESS the raise eases in over 12 ticks, holds until tick 50 and is
                // gone by tick 68.
                float hold = gesture == HOLD_ADDRESS ? 1f : ease(t, 12f, 50f, 18f);
                float quiver = 0.03f * Mth.sin(age * 0.11f);
                rightArm.xRot = Mth.lerp(hold, rightArm.xRot, -1.72f + quiver);
                rightArm.yRot = Mth.lerp(hold, 0f, -0.28f);
                rightArm.zRot = Mth.lerp(hold, rightArm.zRot, 0.12f - quiver);
                leftArm.xRot = Mth.lerp(hold, leftArm.xRot, 0.14f);
                leftArm.zRot = Mth.lerp(hold, leftArm.zRot, -0.16f);
                head.xRot -= 0.12f * hold;
            }
            // Right arm brought across the body and pulled in, head tilting down.
            case ConquerorEntity.GESTURE_FIST -> {
                // Rises over 9 ticks, holds until 40 and is gone by 54. The head tilt below also
                // waits until tick 9 and reaches full by tick 17.
                float wind = ease(t, 9f, 40f, 14f);
                rightArm.xRot = Mth.lerp(wind, rightArm.xRot, -1.05f);
                rightArm.yRot = Mth.lerp(wind, 0f, -0.95f);
                rightArm.zRot = Mth.lerp(wind, rightArm.zRot, 0f);
                rightArm.z -= 0.6f * wind;
                head.xRot += 0.2f * wind * Mth.clamp((t - 9f) / 8f, 0f, 1f);
            }
            default -> {
            }
        }
        // Hat follows the head after every head change made above.
        hat.copyFrom(head);
    }

    /** Smoothly rises to 1 by `in`, holds until `hold`, then falls to 0 over `out`. */
    private static float ease(float t, float in, float hold, float out) {
        // out is a duration, not an end time. With ease(t, 12, 50, 18), t=6 gives 0.5, any t from
        // 12 up to 50 gives 1, t=59 gives 0.5 and t≥68 gives 0.
        float k = t < in ? t / in : t < hold ? 1f : 1f - (t - hold) / out;
        k = Mth.clamp(k, 0f, 1f);
        return k * k * (3f - 2f * k);
    }

    // ── Shared model-space emitter ────────────────────────────────────────

    /** Walks every FaceUvCube (or only the glowing ones), handing the visitor its transformed pose. */
    public void faces(PoseStack pose, boolean glowOnly, FaceVisitor out) {
        // root.visit supplies each cube with the pose accumulated down its branch. Only FaceUvCube
        // instances are passed on, and a cube with no glows entry counts as non-glowing because
        // null is not Boolean.TRUE.
        root.visit(pose, (p, path, index, cube) -> {
            if (cube instanceof FaceUvCube fc && (!glowOnly || Boolean.TRUE.equals(glows.get(cube)))) {
                out.cube(p, fc);
            }
        });
    }

    /** Writes each face of a FaceUvCube as a full-bright quad in the given color. */
    public static void emit(PoseStack.Pose last, FaceUvCube cube, VertexConsumer consumer, int color) {
        // Each face takes 23 floats: a normal of 3, then 4 vertices of 5 (x, y, z, u, v).
        float[] faces = cube.faces();
        Matrix4f matrix = last.pose();
        Vector3f normal = new Vector3f();
        Vector3f pos = new Vector3f();
        for (int base = 0; base < faces.length; base += 23) {
            last.transformNormal(faces[base], faces[base + 1], faces[base + 2], normal);
            for (int i = base + 3; i < base + 23; i += 5) {
                // Positions are stored in pixels and divided by 16 to get block units before the
                // pose matrix is applied.
                matrix.transformPosition(faces[i] / 16f, faces[i + 1] / 16f, faces[i + 2] / 16f, pos);
                // Light is always FULL_BRIGHT with no overlay, so the output ignores world light
                // and hurt tint.
                consumer.addVertex(pos.x(), pos.y(), pos.z(), color, faces[i + 3], faces[i + 4],
                    OverlayTexture.NO_OVERLAY, LightTexture.FULL_BRIGHT, normal.x(), normal.y(), normal.z());
            }
        }
    }

    /**
     * Callback for faces, called once per visited cube with that cube's transformed pose.
     */
    @FunctionalInterface
    public interface FaceVisitor {
        void cube(PoseStack.Pose pose, FaceUvCube cube);
    }
}
