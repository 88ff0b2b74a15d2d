/*
 * Poses the guardian's part tree each frame by resetting every part, then stacking additive
 * offsets in a fixed order: walk cycle, breathing, head tracking, the enraged baseline, and last
 * the pose for the current action. The constructor caches each part by name from the baked root,
 * so these names must match the mesh definition or getChild throws at construction. The ramp and
 * pulse helpers turn the action clock into 0–1 weights that scale each pose, and the shared kneel
 * and claws helpers let several actions reuse the same offsets. Because every change is a += on a
 * part, the layers add together rather than replace one another.
 */
package com.melmelix.quantum.realm.chronopolis.client;

import com.melmelix.quantum.realm.chronopolis.ChronoGuardianEntity;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * Model for the ChronoGuardian: walk cycle, idle breathing, head tracking,
 * an enraged baseline, and one pose per entity action.
 */
public class GuardianModel extends HierarchicalModel<ChronoGuardianEntity> {

    /**
     * Waist carries torso, head and both arms, while the legs hang from root directly, so a waist
     * offset moves the upper body but not the legs.
     */
    private final ModelPart root, waist, torso, head;
    private final ModelPart rArm, rFore, rHand, lArm, lFore, lHand;
    /**
     * Index 3 must stay the thumb: claws() curls indices 0–2 one way and bends index 3 the other
     * way.
     */
    private final ModelPart[] rClaws, lClaws;      // claws a, b, c, then thumb
    private final ModelPart rLeg, rShin, rFoot, lLeg, lShin, lFoot;

    /**
     * Walks the hierarchy by name; a name missing from the baked mesh makes getChild throw here,
     * when the renderer is built.
     */
    public GuardianModel(ModelPart root) {
        this.root = root;
        this.waist = root.getChild("waist");
        this.torso = waist.getChild("torso");
        this.head = torso.getChild("head");
        this.rArm = torso.getChild("right_arm");
        this.rFore = rArm.getChild("right_fore");
        this.rHand = rFore.getChild("right_hand");
        this.lArm = torso.getChild("left_arm");
        this.lFore = lArm.getChild("left_fore");
        this.lHand = lFore.getChild("left_hand");
        this.rClaws = new ModelPart[] {
                rHand.getChild("right_claw_a"), rHand.getChild("right_claw_b"),
                rHand.getChild("right_claw_c"), rHand.getChild("right_thumb") };
        this.lClaws = new ModelPart[] {
                lHand.getChild("left_claw_a"), lHand.getChild("left_claw_b"),
                lHand.getChild("left_claw_c"), lHand.getChild("left_thumb") };
        this.rLeg = root.getChild("right_leg");
        this.rShin = rLeg.getChild("right_shin");
        this.rFoot = rShin.getChild("right_foot");
        this.lLeg = root.getChild("left_leg");
        this.lShin = lLeg.getChild("left_shin");
        this.lFoot = lShin.getChild("left_foot");
    }

    @Override public ModelPart root() { return root; }

    /* ═════ ANIMATION HELPERS ════════════════════════════════════ */

    /** 0→1 ease over [0,len], smooth at both ends. */
    static float ramp(float t, float len) {
        // Example: t=5, len=10 gives k=0.5 and 0.5·0.5·(3−1)=0.5; t≤0 gives 0 and t≥len gives 1,
        // so a shifted call like ramp(t - 22, 20) holds 0 until t reaches 22. len is expected
        // positive; every call here passes 3 or more.
        float k = Mth.clamp(t / len, 0f, 1f);
        return k * k * (3f - 2f * k);
    }

    /** Eases 0→1 over [a,b), holds 1 until c, eases back to 0 by d. */
    static float pulse(float t, float a, float b, float c, float d) {
        // Before a the ramp argument is negative, so the result is 0. Example pulse(t,0,8,30,40):
        // t=4 gives 0.5, t=20 gives 1, t=35 gives 1−ramp(5,10)=0.5, and t≥40 gives 0. Expects
        // a<b≤c<d.
        if (t < b) return ramp(t - a, b - a);
        if (t < c) return 1f;
        return 1f - ramp(t - c, d - c);
    }

    /**
     * Adds curl to the three claws and turns the thumb the other way at 60%; a negative curl
     * spreads the hand open. The enraged baseline and an action can both call this in one frame,
     * and their curls add.
     */
    private void claws(ModelPart[] cs, float curl) {
        for (int i = 0; i < 3; i++) cs[i].xRot += curl;
        cs[3].xRot -= curl * 0.6f; // thumb meets the fingers
    }

    /** Kneeling pose; k=1 full crouch, 0 standing. */
    private void kneel(float k) {
        // Waist and both legs drop by the same 5.5 units so the legs stay under the lowered body;
        // every term is scaled by k, so kneel(0) changes nothing and fractional k blends between
        // standing and crouched.
        waist.y += 5.5f * k;
        waist.xRot += 0.15f * k;
        rLeg.y += 5.5f * k; lLeg.y += 5.5f * k;
        rLeg.xRot -= 1.5f * k; rShin.xRot += 1.55f * k;
        lLeg.xRot -= 0.2f * k; lShin.xRot += 1.75f * k;
        lFoot.xRot -= 0.4f * k;
        torso.xRot += 0.45f * k; head.xRot += 0.5f * k;
        rArm.xRot -= 0.2f * k; lArm.xRot -= 0.5f * k;
        rFore.xRot -= 0.6f * k; lFore.xRot -= 0.9f * k;
    }

    /* ═════ THE MOTION VOCABULARY ════════════════════════════════ */

    @Override
    public void setupAnim(ChronoGuardianEntity e, float limbSwing, float limbSwingAmount,
                          float age, float netHeadYaw, float headPitch) {
        // Clears last frame's offsets first; without it the += below would pile up across frames
        // and parts would drift.
        root.getAllParts().forEach(ModelPart::resetPose);
        // age is tickCount plus the partial tick, so this difference recovers the fraction passed
        // to the action clock.
        float partial = age - e.tickCount;
        float t = e.actionTime(partial);
        int am = e.action();
        // Phase 3 and above turns on the enraged baseline below.
        boolean enraged = e.phase() >= 3;

        /* ── LOCOMOTION ─────────────────────────────────────────── */
        float amt = Math.min(limbSwingAmount * 1.3f, 1f);
        // amt caps the walk weight at 1, reached once limbSwingAmount is about 0.77. Cosine swings
        // legs and arms in opposite directions, while each shin bends only on one half of the
        // sine, right on the negative half and left on the positive, so at most one knee is bent
        // at a time.
        float c = Mth.cos(limbSwing * 0.5f), s = Mth.sin(limbSwing * 0.5f);
        rLeg.xRot += c * 0.55f * amt; lLeg.xRot -= c * 0.55f * amt;
        rShin.xRot += Math.max(0, -s) * 0.6f * amt;
        lShin.xRot += Math.max(0, s) * 0.6f * amt;
        rArm.xRot -= c * 0.35f * amt; lArm.xRot += c * 0.35f * amt;
        // The waist sits 0.6·amt lower at mid-stride (c=0) and 0.2·amt higher at the stride ends
        // (|c|=1), since positive y points down in model space.
        waist.y += Math.abs(c) * -0.8f * amt + 0.6f * amt;
        torso.zRot += s * 0.06f * amt;
        torso.yRot += c * 0.08f * amt;

        /* ── IDLE BREATH ────────────────────────────────────────── */
        float br = Mth.sin(age * 0.07f);
        // Runs on age alone, so breathing never pauses between actions; period about 90 ticks
        // (2π/0.07).
        torso.xRot += br * 0.025f;
        rArm.zRot += br * 0.03f; lArm.zRot -= br * 0.03f;

        /* ── TRACK: the head follows the look direction except in
             actions 0 and 15 ───────────────────────────────────── */
        boolean track = am != ChronoGuardianEntity.ACT_DORMANT && am != ChronoGuardianEntity.ACT_DOWN;
        // Look angles arrive in degrees, are converted to radians, then scaled to 60% of yaw and
        // 50% of pitch.
        if (track) {
            head.yRot += netHeadYaw * Mth.DEG_TO_RAD * 0.6f;
            head.xRot += headPitch * Mth.DEG_TO_RAD * 0.5f;
        }

        /* ── ENRAGED BASELINE ───────────────────────────────────── */
        if (enraged) {
            // Applied before the switch, so every action pose, dormant and down included, stacks
            // on this lean and half-curled claws.
            torso.xRot += 0.12f; head.xRot -= 0.1f;
            claws(rClaws, 0.25f); claws(lClaws, 0.25f);
        }

        // An action code with no case here keeps only the layers above.
        switch (am) {

            case ChronoGuardianEntity.ACT_DORMANT, ChronoGuardianEntity.ACT_WAIT -> {
                // 0: held in the full kneel; 16: standing.
                float k = am == ChronoGuardianEntity.ACT_DORMANT ? 1f : 0f;
                // kneel(0) adds nothing, so the waiting pose is the plain stance plus the shared
                // layers.
                kneel(k);
            }

            case ChronoGuardianEntity.ACT_WAKE -> {
                // Rising out of the kneel: head lifts, claws curl.
                float up = ramp(t - 22f, 20f);
                // Timeline in t: the head lifts over 8–18, claws curl over 14–22, and the body
                // rises over 22–42; the head lift is multiplied by (1 − up) so it fades out as the
                // guardian stands.
                kneel(1f - up);
                head.xRot -= ramp(t - 8f, 10f) * 0.45f * (1f - up);
                claws(rClaws, ramp(t - 14f, 8f) * 0.5f);
                claws(lClaws, ramp(t - 14f, 8f) * 0.5f);
            }

            case ChronoGuardianEntity.ACT_ROAR, ChronoGuardianEntity.ACT_STAGGER -> {
                // Arms thrown wide, head back; 14 adds a backward stagger.
                boolean stagger = am == ChronoGuardianEntity.ACT_STAGGER;
                // Stagger reaches full spread sooner (t=6) and releases sooner (from t=24) than
                // the roar (8 and 30); both end at t=40.
                float k = stagger
                        ? pulse(t, 0, 6, 24, 40)
                        : pulse(t, 0, 8, 30, 40);
                if (stagger) {
                    // The lurch has its own shorter pulse, full over 4–12 and gone by 22; waist.z
                    // shifts the whole upper body with it.
                    float back = pulse(t, 0, 4, 12, 22);
                    torso.xRot -= back * 0.35f; head.xRot -= back * 0.3f;
                    waist.z += back * 1.5f;
                }
                rArm.zRot += k * 0.95f; lArm.zRot -= k * 0.95f;
                rArm.xRot += k * 0.15f; lArm.xRot += k * 0.15f;
                rFore.xRot -= k * 0.9f; lFore.xRot -= k * 0.9f;
                torso.xRot += k * 0.12f; head.xRot -= k * 0.6f;
                claws(rClaws, -k * 0.6f); claws(lClaws, -k * 0.6f);
                // The shake runs on age rather than t, while its size still follows k, so it
                // vanishes as the pose releases.
                head.zRot += k * Mth.sin(age * 1.6f) * 0.04f;
            }

            case ChronoGuardianEntity.ACT_SLAM_WIND -> {
                // Both arms raised overhead, claws clenched.
                float k = ramp(t, 16f);
                // k reaches 1 at t=16 and then holds, so the raised pose stays for the rest of the
                // wind-up.
                rArm.xRot -= k * 2.7f; lArm.xRot -= k * 2.7f;
                rArm.zRot -= k * 0.25f; lArm.zRot += k * 0.25f;
                rFore.xRot -= k * 0.5f; lFore.xRot -= k * 0.5f;
                torso.xRot -= k * 0.22f; head.xRot -= k * 0.15f;
                claws(rClaws, k * 0.9f); claws(lClaws, k * 0.9f);
            }

            case ChronoGuardianEntity.ACT_SLAM -> {
                // Arms slam down from overhead, body dips with the
                // impact, then recovers.
                float k = ramp(t, 3f);
                // At t=0 swing=1 repeats the wind-up's 2.7 arm lift and 0.5 forearm bend, so the
                // slam starts from the raised arms. By t=3 the arms sit at −0.9; from t=7 to 14
                // back rises to 1, fading out the arm fold, torso dip, waist drop and knee bend.
                float back = ramp(t - 7f, 7f);
                float swing = 1f - k;
                rArm.xRot -= swing * 2.7f + k * (0.9f * (1f - back));
                lArm.xRot -= swing * 2.7f + k * (0.9f * (1f - back));
                rFore.xRot -= 0.5f * swing; lFore.xRot -= 0.5f * swing;
                torso.xRot += k * 0.55f * (1f - back);
                waist.y += k * 2f * (1f - back);
                rLeg.xRot -= k * 0.4f * (1f - back); lLeg.xRot -= k * 0.4f * (1f - back);
                rShin.xRot += k * 0.6f * (1f - back); lShin.xRot += k * 0.6f * (1f - back);
                // Held at the wind-up's 0.9 for the whole slam, so the claws keep their curl
                // across the switch of actions.
                claws(rClaws, 0.9f); claws(lClaws, 0.9f);
            }

            case ChronoGuardianEntity.ACT_SWIPE -> {
                // Two sweeping swipes: right arm, then left.
                float r1 = pulse(t, 0, 5, 7, 11);
                float r2 = pulse(t, 7, 11, 13, 18);
                float sweep1 = ramp(t - 4f, 4f), sweep2 = ramp(t - 10f, 4f);
                rArm.xRot -= r1 * 1.2f; rArm.yRot += r1 * (0.9f - sweep1 * 1.8f);
                rArm.zRot += r1 * 0.5f;
                lArm.xRot -= r2 * 1.2f; lArm.yRot -= r2 * (0.9f - sweep2 * 1.8f);
                lArm.zRot -= r2 * 0.5f;
                // Torso yaw follows the same ±0.4 sweep, added for the right swing and subtracted
                // for the left, so it twists one way then the mirrored way.
                torso.yRot += r1 * (0.4f - sweep1 * 0.8f) - r2 * (0.4f - sweep2 * 0.8f);
                claws(rClaws, -r1 * 0.5f); claws(lClaws, -r2 * 0.5f);
            }

            case ChronoGuardianEntity.ACT_CHARGE_WIND, ChronoGuardianEntity.ACT_CHARGE -> {
                // Hunched forward, arms swept back; 7 crouches into
                // it, 8 runs.
                float k = am == ChronoGuardianEntity.ACT_CHARGE ? 1f : ramp(t, 16f);
                // The charge fixes k at 1, so it picks up the wind-up's finished hunch with no
                // blend.
                torso.xRot += k * 0.6f; head.xRot -= k * 0.35f;
                rArm.xRot += k * 0.6f; lArm.xRot += k * 0.6f;
                rArm.zRot += k * 0.35f; lArm.zRot -= k * 0.35f;
                waist.y += k * 1.2f;
                if (am == ChronoGuardianEntity.ACT_CHARGE) {
                    // The stride runs on age at a fixed pace of about 4.5 ticks (2π/1.4), not on
                    // limbSwing, and adds to the walk cycle above.
                    float run = Mth.sin(age * 1.4f);
                    rLeg.xRot += run * 0.9f; lLeg.xRot -= run * 0.9f;
                    rShin.xRot += Math.max(0, -run) * 0.9f;
                    lShin.xRot += Math.max(0, run) * 0.9f;
                } else {
                    rLeg.xRot -= k * 0.5f; rShin.xRot += k * 0.7f;
                    lLeg.xRot += k * 0.35f;
                }
            }

            case ChronoGuardianEntity.ACT_STUN -> {
                // Dazed: leaning back, torso and head wobbling.
                float wob = Mth.sin(t * 0.35f);
                // The wobble uses t, so it starts from zero at the start of the stun; period about
                // 18 ticks (2π/0.35).
                torso.xRot -= 0.25f + wob * 0.08f; torso.zRot += wob * 0.15f;
                head.xRot += 0.4f; head.zRot += wob * 0.25f;
                rArm.zRot += 0.4f; lArm.zRot -= 0.3f;
                rFore.xRot -= 0.2f; waist.y += 1f;
            }

            case ChronoGuardianEntity.ACT_BLAST_WIND, ChronoGuardianEntity.ACT_BLAST -> {
                // Beam stance: arms spread, claws open; 11 holds it
                // with a slight tremor.
                float k = am == ChronoGuardianEntity.ACT_BLAST ? 1f : ramp(t, 14f);
                // The blast fixes k at 1 to continue the finished wind-up pose, then adds only the
                // tremor and the waist shift.
                rArm.xRot += k * 0.35f; lArm.xRot += k * 0.35f;
                rArm.zRot += k * 0.75f; lArm.zRot -= k * 0.75f;
                rFore.xRot -= k * 0.6f; lFore.xRot -= k * 0.6f;
                torso.xRot -= k * 0.25f; head.xRot += k * 0.15f;
                rLeg.xRot -= k * 0.25f; lLeg.xRot += k * 0.3f;
                claws(rClaws, -k * 0.4f); claws(lClaws, -k * 0.4f);
                if (am == ChronoGuardianEntity.ACT_BLAST) {
                    torso.zRot += Mth.sin(age * 2.2f) * 0.02f;
                    waist.z += 0.5f;
                }
            }

            case ChronoGuardianEntity.ACT_QUAKE_WIND -> {
                // Arms raised high, right leg stepping forward.
                float k = ramp(t, 18f);
                // k reaches 1 at t=18; the claws curl fully, which the quake then releases.
                torso.xRot -= k * 0.35f;
                rArm.xRot -= k * 2.9f; lArm.xRot -= k * 2.9f;
                rLeg.xRot -= k * 0.9f; rShin.xRot += k * 0.6f;
                head.xRot -= k * 0.3f;
                claws(rClaws, k); claws(lClaws, k);
            }

            case ChronoGuardianEntity.ACT_QUAKE -> {
                // RECOVER HUNCH
                float k = 1f - ramp(t - 8f, 16f);
                // k stays 1 until t=8 and eases to 0 by t=24, so the hunch is held at impact
                // before recovering; the claw curl eases out with it.
                torso.xRot += 0.7f * k; waist.y += 3f * k;
                rArm.xRot -= 0.3f * k; lArm.xRot -= 0.3f * k;
                rLeg.xRot -= 0.6f * k; lLeg.xRot -= 0.6f * k;
                rShin.xRot += 1f * k; lShin.xRot += 1f * k;
                claws(rClaws, k); claws(lClaws, k);
            }

            case ChronoGuardianEntity.ACT_DOWN -> {
                // Sinks into the kneel, then slumps with a fading
                // tremor.
                kneel(ramp(t, 16f));
                // The kneel completes over t 0–16, the slump runs over t 40–70, and the tremor's
                // amplitude (1 − sag) fades to nothing by t=70.
                float sag = ramp(t - 40f, 30f);
                torso.xRot += sag * 0.35f; head.xRot += sag * 0.3f;
                head.zRot += sag * 0.3f;
                rArm.zRot += sag * 0.25f; lArm.zRot -= sag * 0.2f;
                torso.zRot += Mth.sin(t * 2.1f) * 0.02f * (1f - sag);
            }
        }
    }
}
