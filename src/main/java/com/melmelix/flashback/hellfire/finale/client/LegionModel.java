/*
 * Builds the Legion model's part tree from the "legionmodel" face-UV definition and poses it each
 * frame. The constructor caches handles to named parts. The legs hang off the root rather than the
 * body, so tilting the body leans the torso without swinging the legs. setupAnim first resets
 * every part, then lays a shared base pose: head look, breathing, strip sway, resting wings and
 * tail lash. The current act then picks one switch branch, which overwrites only the angles and
 * offsets it names; every other part keeps the base pose.
 */
package com.melmelix.flashback.hellfire.finale.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.flashback.hellfire.finale.BlackheartEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * Model for the Legion form: winged body with a crown of strips, a
 * three-segment tail and per-act poses driven by {@link BlackheartEntity#act()}.
 */
public class LegionModel extends BhModel {

    /**
     * Layer id for this model, namespaced through MelmeLixMod.id with the "main" layer name.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            MelmeLixMod.id("hf_legion"), "main");

    /**
     * Handles are looked up once by name in the constructor, so each getChild name must exist in
     * the baked tree built by createLayer.
     */
    private final ModelPart body, chest, head, jaw, armL, armR, foreL, foreR;
    private final ModelPart wingL, wingR, legL, legR, shinL, shinR;
    /**
     * Four crown strips, each a direct child of body.
     */
    private final ModelPart[] strips = new ModelPart[4];
    /**
     * Tail segments are nested, each inside the previous one, so their rotations add up along the
     * chain.
     */
    private final ModelPart[] tail = new ModelPart[3];

    public LegionModel(ModelPart root) {
        super(root);
        body = root.getChild("body");
        chest = body.getChild("chest");
        head = chest.getChild("head");
        jaw = head.getChild("jaw");
        armL = chest.getChild("arm_l");
        armR = chest.getChild("arm_r");
        foreL = armL.getChild("fore_l");
        foreR = armR.getChild("fore_r");
        wingL = chest.getChild("wing_l");
        wingR = chest.getChild("wing_r");
        legL = root.getChild("leg_l");
        legR = root.getChild("leg_r");
        shinL = legL.getChild("shin_l");
        shinR = legR.getChild("shin_r");
        // Expects children named strip0 through strip3.
        for (int i = 0; i < 4; i++) strips[i] = body.getChild("strip" + i);
        tail[0] = body.getChild("tail1");
        tail[1] = tail[0].getChild("tail2");
        tail[2] = tail[1].getChild("tail3");
    }

    /** Parts are built from the "legionmodel" face-UV cube definition. */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        FaceUvCube.parts(r, "legionmodel");
        // The 256x256 size is the texture size, and the UVs in the cube definition are read
        // against it.
        return LayerDefinition.create(mesh, 256, 256);
    }

    /**
     * open spreads the wings and beat flaps them; the left and right values are mirrored in sign
     * so the pose stays symmetric. For example, open 1 and beat 0 give yRot -1.05 and 1.05, zRot
     * 0.37 and -0.37, and xRot 0.15. A negative open, as in the dash, folds the wings inward of
     * the resting angle: open -0.4 gives wingL.yRot -0.28.
     */
    private void wings(float open, float beat) {
        wingL.yRot = -0.5f - 0.55f * open + beat;
        wingR.yRot = 0.5f + 0.55f * open - beat;
        wingL.zRot = 0.12f + 0.25f * open;
        wingR.zRot = -0.12f - 0.25f * open;
        wingL.xRot = 0.15f * open;
        wingR.xRot = 0.15f * open;
    }

    @Override
    public void setupAnim(BlackheartEntity e, float limbSwing, float limbSwingAmount,
                          float age, float netHeadYaw, float headPitch) {
        // Must run first because several lines below add to a part's current value (body.xRot,
        // root.y, tail xRot, chest.xRot, head.xRot). Without the reset those values would keep
        // growing from frame to frame.
        FAnim.reset(root);
        // The fractional part of age (for example 0.4 from 123.4) goes to poseAge, and the result
        // t drives every ramp, snap and bump below.
        float t = e.poseAge(age - (int) age);
        float breath = Mth.sin(age * 0.06f);
        float slow = Mth.sin(age * 0.035f + 0.7f);
        // Cleared every frame, so only the dash branch leaves it nonzero.
        lean = 0;

        // look + breath base pose
        head.yRot = Mth.clamp(netHeadYaw, -40, 40) * Mth.DEG_TO_RAD;
        // Clamps the look angles in degrees before converting to radians; the extra 0.12 tips the
        // head slightly down at rest.
        head.xRot = Mth.clamp(headPitch, -20, 30) * Mth.DEG_TO_RAD + 0.12f;
        jaw.xRot = 0.30f + 0.12f * Mth.sin(age * 0.13f);
        chest.xRot = 0.08f + breath * 0.02f;
        armL.zRot = -0.20f - slow * 0.03f;
        armR.zRot = 0.20f + slow * 0.03f;
        armL.xRot = -0.12f + breath * 0.03f;
        armR.xRot = -0.12f - breath * 0.03f;
        foreL.xRot = -0.35f;
        foreR.xRot = -0.35f;
        for (int i = 0; i < 4; i++) {
            // Even strips tilt one way and odd strips the other. Their magnitudes swing between
            // 0.04 and 0.24, and the i*1.9 phase keeps the strips from moving in unison.
            strips[i].xRot = (i % 2 == 0 ? -1 : 1) * (0.14f + 0.1f
                    * Mth.sin(age * 0.09f + i * 1.9f));
            strips[i].zRot = 0.06f * Mth.sin(age * 0.07f + i);
        }
        wings(0.25f + 0.1f * breath, 0.05f * Mth.sin(age * 0.1f));
        // tail lashes faster and wider during acts 7, 8, 13 and 16
        int actNow = e.act();
        // The factor scales both how far and how fast the tail swings.
        float lash = actNow == BlackheartEntity.ACT_ROAR || actNow == BlackheartEntity.ACT_STARED
                || actNow == BlackheartEntity.ACT_DASH || actNow == BlackheartEntity.ACT_SLAM ? 2.4f : 1.0f;
        for (int i = 0; i < 3; i++) {
            // Base amplitude grows toward the tip (0.16, 0.24, 0.32); with lash 2.4 it becomes
            // 0.384, 0.576 and 0.768. The i*0.9 phase lag makes the swing travel down the tail.
            tail[i].yRot = (0.16f + 0.08f * i) * lash
                    * Mth.sin(age * 0.11f * lash - i * 0.9f);
            // Adds to the angle the reset restored, so the tail's default droop is kept.
            tail[i].xRot = tail[i].xRot + 0.05f * Mth.sin(age * 0.07f + i);
        }

        // Arrow cases do not fall through, so exactly one branch runs and anything it leaves alone
        // keeps the base pose.
        switch (e.act()) {
            // Idle adds nothing to the base pose; only the float act overrides legs, wings and
            // arms.
            case BlackheartEntity.ACT_IDLE, BlackheartEntity.ACT_FLOAT -> {
                // act 11 hovers: legs dangle, wings beat
                boolean fl = e.act() == BlackheartEntity.ACT_FLOAT;
                if (fl) {
                    legL.xRot = 0.2f + breath * 0.04f;
                    legR.xRot = 0.05f - breath * 0.04f;
                    shinL.xRot = 0.5f;
                    shinR.xRot = 0.3f;
                    wings(0.75f, 0.16f * Mth.sin(age * 0.16f));
                    armL.zRot = -0.5f;
                    armR.zRot = 0.5f;
                }
            }
            case BlackheartEntity.ACT_STALK -> {
                // Legs swing in opposite directions, and each shin bends only during half of the
                // cycle because of max(0, ...). At w = π, cos is -1, giving shinL 0.7 and shinR 0.
                float w = age * 0.17f;
                float sw = Mth.sin(w) * 0.5f;
                legL.xRot = sw;
                legR.xRot = -sw;
                shinL.xRot = Math.max(0f, -Mth.cos(w)) * 0.7f;
                shinR.xRot = Math.max(0f, Mth.cos(w)) * 0.7f;
                armL.xRot = -sw * 0.4f;
                armR.xRot = sw * 0.4f;
                body.xRot += 0.08f;
                // The absolute cosine peaks twice per stride, so the body bobs up to 0.8 units on
                // each step.
                root.y += Math.abs(Mth.cos(w)) * 0.8f;
            }
            case BlackheartEntity.ACT_DASH_WIND -> {
                // crouch with wings spread
                float k = FAnim.ramp(t, 0, 9);
                root.y += 5f * k;
                legL.xRot = -0.9f * k;
                legR.xRot = -0.3f * k;
                shinL.xRot = 1.3f * k;
                shinR.xRot = 1.1f * k;
                body.xRot += 0.4f * k;
                chest.xRot = 0.3f * k;
                armL.xRot = 0.7f * k;
                armR.xRot = 0.7f * k;
                wings(1.0f * k, 0);
                head.xRot = -0.3f * k;
            }
            case BlackheartEntity.ACT_DASH -> {
                // forward lean, arms raised, jaw open, strips aimed
                lean = 0.95f;
                legL.xRot = 0.6f;
                legR.xRot = 0.9f;
                shinL.xRot = 0.4f;
                shinR.xRot = 0.2f;
                armL.xRot = -2.4f;
                armR.xRot = -2.4f;
                armL.zRot = -0.4f;
                armR.zRot = 0.4f;
                head.xRot = -0.8f;
                wings(-0.4f, 0);
                jaw.xRot = 1.1f;
                // Points all strips forward, replacing the alternating sway.
                for (ModelPart s : strips) s.xRot = 1.2f;
            }
            case BlackheartEntity.ACT_SLAM -> {
                // raise arms over ticks 0-12, slam down from tick 15
                float up = FAnim.ramp(t, 0, 12);
                float down = FAnim.snap(t - 15, 3, 9);
                // Raising and slamming combine into one arm angle. Fully raised (up 1, down 0)
                // gives -2.9; after the slam (up 1, down 1) it gives -0.8.
                float amt = -2.9f * up + 2.1f * down;
                armL.xRot = amt;
                armR.xRot = amt;
                armL.zRot = 0.2f;
                armR.zRot = -0.2f;
                foreL.xRot = -0.2f;
                foreR.xRot = -0.2f;
                chest.xRot = -0.35f * up + 1.0f * down;
                head.xRot = -0.3f * up + 0.3f * down;
                legL.xRot = -0.7f * down;
                legR.xRot = -0.7f * down;
                shinL.xRot = 1.2f * down;
                shinR.xRot = 1.2f * down;
                root.y += 6f * down;
                // After the slam the wings sit at open 0.2 (1 - 0.8).
                wings(up - 0.8f * down, 0);
                jaw.xRot = 0.3f + 0.8f * up;
            }
            case BlackheartEntity.ACT_STAGGER, BlackheartEntity.ACT_KNEEL -> {
                // kneel and tremble
                float k = FAnim.ramp(t, 0, 9);
                float shake = Mth.sin(age * 1.3f) * 0.03f;
                root.y += 9f * k;
                legL.xRot = -1.35f * k;
                shinL.xRot = 1.5f * k;
                legR.xRot = 0.15f * k;
                shinR.xRot = 1.45f * k;
                body.xRot += 0.35f * k + shake;
                chest.xRot = 0.55f * k;
                head.xRot = 0.5f * k;
                armL.xRot = -0.75f * k;
                foreL.xRot = -0.25f;
                armR.xRot = -0.2f * k;
                armR.zRot = 0.35f;
                jaw.xRot = 0.8f;
                wings(-0.3f * k, 0);
                wingL.xRot = 0.5f * k;
                wingR.xRot = 0.5f * k;
            }
            case BlackheartEntity.ACT_CAST -> {
                // right arm punches up
                float k = FAnim.snap(t, 8, 10);
                armR.xRot = -2.5f * k;
                armR.zRot = 0.35f;
                foreR.xRot = -0.2f;
                armL.zRot = -0.6f * k;
                chest.xRot = -0.1f * k;
                head.xRot -= 0.15f * k;
                wings(0.6f + 0.3f * k, 0);
                legL.xRot = 0.2f;
                shinL.xRot = 0.5f;
                shinR.xRot = 0.3f;
            }
            case BlackheartEntity.ACT_BEAM -> {
                float k = FAnim.ramp(t, 0, 10);
                float shake = Mth.sin(age * 2.4f) * 0.02f * k;
                // The tremble is scaled by k, so it starts at zero and grows as the arm comes up.
                armR.xRot = -1.55f * k + shake;
                armR.zRot = 0.1f;
                foreR.xRot = -0.05f;
                armL.xRot = -1.30f * k;
                armL.yRot = -0.5f * k;
                foreL.xRot = -0.3f;
                chest.xRot = 0.16f * k;
                // braced stance
                legL.xRot = -0.35f * k;
                legR.xRot = 0.40f * k;
                shinR.xRot = 0.25f * k;
                jaw.xRot = 0.30f + 0.6f * k;
                wings(0.9f * k, 0);
            }
            case BlackheartEntity.ACT_ROAR, BlackheartEntity.ACT_CHANNEL, BlackheartEntity.ACT_GLOAT -> {
                // claws up, head back
                float k = FAnim.ramp(t, 0, 12);
                // Gloat holds the same pose without any tremble.
                float shake = e.act() == BlackheartEntity.ACT_GLOAT
                        ? 0 : Mth.sin(age * 2.2f) * 0.03f * k;
                armL.zRot = -1.30f * k + shake;
                armR.zRot = 1.30f * k - shake;
                armL.xRot = -0.35f * k;
                armR.xRot = -0.35f * k;
                foreL.xRot = -0.6f * k;
                foreR.xRot = -0.6f * k;
                chest.xRot = -0.30f * k + shake;
                head.xRot = -0.55f * k;
                jaw.xRot = 0.30f + 0.95f * k;
                wings(1.0f * k, 0.08f * Mth.sin(age * 0.5f) * k);
                // Only the channel act also plants the legs.
                if (e.act() == BlackheartEntity.ACT_CHANNEL) {
                    legL.xRot = 0.2f;
                    shinL.xRot = 0.5f;
                    shinR.xRot = 0.3f;
                }
            }
            case BlackheartEntity.ACT_STARED -> {
                // kneeling scream pose with heavy shake
                float k = FAnim.ramp(t, 0, 10);
                float shake = Mth.sin(age * 2.9f) * 0.06f * k;
                // Unlike the kneel branch, the root drop and leg angles apply at full strength at
                // once; only the upper body eases in with k.
                root.y += 9f;
                legL.xRot = -1.35f;
                shinL.xRot = 1.5f;
                legR.xRot = 0.15f;
                shinR.xRot = 1.45f;
                body.xRot += -0.25f * k + shake;
                chest.xRot = -0.45f * k;
                head.xRot = -0.7f * k + shake;
                jaw.xRot = 1.3f;
                armL.zRot = -0.90f * k + shake * 2f;
                armR.zRot = 0.90f * k - shake * 2f;
                armL.xRot = 0.3f * k;
                armR.xRot = 0.3f * k;
                foreL.xRot = -1.1f * k;
                foreR.xRot = -1.1f * k;
                wings(1.0f * k, shake * 3f);
            }
            case BlackheartEntity.ACT_DIE -> {
                float k = FAnim.ramp(t, 0, 50);
                float shake = Mth.sin(age * 3.3f) * 0.08f;
                // The root offset is 9 when k is 0 and -5 when k is 1, and the kneeling legs
                // straighten as k grows.
                root.y += 9f - 14f * k;          // sink to the floor
                legL.xRot = -1.35f * (1f - k);
                shinL.xRot = 1.5f * (1f - k);
                shinR.xRot = 1.45f * (1f - k);
                chest.xRot = -0.6f + shake;
                head.xRot = -0.9f + shake;
                jaw.xRot = 1.4f;
                armL.zRot = -1.5f + shake * 2f;
                armR.zRot = 1.5f - shake * 2f;
                foreL.xRot = -0.5f;
                foreR.xRot = -0.5f;
                wings(1.0f, shake * 4f);
                for (int i = 0; i < 4; i++) {
                    // A fixed, wide splay that shakes, replacing the base sway.
                    strips[i].xRot = (i % 2 == 0 ? -1 : 1) * (0.6f + shake * 3f);
                }
            }
            case BlackheartEntity.ACT_CLAW -> {
                // wind back, then swing the right arm across
                float back = FAnim.ramp(t, 0, 6);
                float k = FAnim.snap(t - 7, 3, 8);
                // Scaling by 1-k fades the wind-up as the swing takes over. At k 1, back is 0, so
                // armR.xRot is -1.4 and armR.yRot is -1.2.
                back *= 1f - k;
                armR.xRot = -1.4f * k - 0.3f * back;
                armR.yRot = -1.2f * k + 1.0f * back;
                armR.zRot = 0.5f;
                foreR.xRot = -0.2f - 0.4f * back;
                chest.yRot = -0.7f * k + 0.55f * back;
                chest.xRot = 0.35f * k;
                legL.xRot = -0.5f * k;
                shinL.xRot = 0.3f * k;
                legR.xRot = 0.4f * k;
            }
            case BlackheartEntity.ACT_RISE -> {
                // rise from a crouch, then spread wings
                float k = FAnim.ramp(t, 0, 36);
                // c is the amount of crouch left: full at the start of the rise and gone when k
                // reaches 1.
                float c = 1f - k;
                root.y += 16f * c;
                legL.xRot = -1.2f * c;
                legR.xRot = -1.2f * c;
                shinL.xRot = 1.9f * c;
                shinR.xRot = 1.9f * c;
                body.xRot += 0.7f * c;
                chest.xRot += 0.5f * c;
                // The same bump(t - 30, 26) drives the head tilt, the arm spread and the jaw, so
                // all three move together.
                head.xRot = 0.6f * c - 0.5f * FAnim.bump(t - 30, 26);
                armL.xRot = -0.9f * c;
                armR.xRot = -0.9f * c;
                // The wing spread ramps over its own window (22 to 40), so it starts partway
                // through the rise.
                float sp = FAnim.ramp(t, 22, 40);
                wings(sp * 1.0f, 0);
                // arms spread and jaw opens around tick 30
                armL.zRot = -0.2f - 1f * FAnim.bump(t - 30, 26);
                armR.zRot = 0.2f + 1f * FAnim.bump(t - 30, 26);
                jaw.xRot = 0.3f + 0.9f * FAnim.bump(t - 30, 26);
            }
            // Any act not listed keeps the base pose.
            default -> {}
        }
    }
}
