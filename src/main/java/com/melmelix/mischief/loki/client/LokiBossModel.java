package com.melmelix.mischief.loki.client;

import com.melmelix.mischief.loki.LokiBossEntity;
import com.melmelix.pointbreak.jotun.client.LokiModels;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;

/**
 * Loki on the vanilla humanoid skeleton, posed per boss act. The right arm
 * holds the staff; the left arm is the free hand.
 */
public class LokiBossModel extends HumanoidModel<LokiBossEntity> {

    /** staff rotation relative to the right arm, set per act. */
    public float staffRot;
    /** cape rotation, compensated for the body's forward lean. */
    public float capeRot;

    public LokiBossModel() { super(LokiModels.loki()); }

    /** 0 -> 1 smoothstep ramp over [from, to], clamped outside the range. */
    private static float ramp(float t, float from, float to) {
        // A zero-width range (from == to) divides by zero. This gives NaN or infinity before the
        // clamp, so every caller passes from < to.
        float x = Mth.clamp((t - from) / (to - from), 0F, 1F);
        // Smoothstep gives zero slope at both ends. For example, halfway (x = 0.5) yields 0.5, and
        // x = 0.25 yields 0.15625.
        return x * x * (3F - 2F * x);
    }

    @Override
    public void setupAnim(LokiBossEntity e, float limbSwing, float limbSwingAmount,
            float ageInTicks, float netHeadYaw, float headPitch) {
        super.setupAnim(e, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // Every act pose is timed in ticks since the act began, so a fresh act restarts its ramps
        // at 0.
        float t = ageInTicks - e.actStart;

        // a main-hand swing keeps vanilla's arm swing and holds the staff tilted
        boolean mainSwing = attackTime > 0F && e.swingingArm == InteractionHand.MAIN_HAND;
        // Outside a main-hand swing, vanilla's arm angle is halved and offset so the staff stays
        // held out. During a swing, vanilla's swing motion is left untouched.
        if (!mainSwing) {
            rightArm.xRot = rightArm.xRot * 0.5F - 0.28F; // idle: held, staff out
        }
        // -rightArm.xRot cancels the arm's pitch, so the staff stays level in world space as the
        // arm moves. Many acts below reapply this after changing the arm.
        staffRot = mainSwing ? 2.4F : -rightArm.xRot;
        if (attackTime > 0F && e.swingingArm == InteractionHand.OFF_HAND) {
            // off-hand attack: throw the free arm out
            float k = Mth.sin(attackTime * Mth.PI);
            leftArm.xRot = -1.4F * k - 0.1F;
            leftArm.zRot = -0.25F * k;
            body.yRot = 0.25F * k;
        }

        // the giant illusion overrides every act pose
        if (e.giantIllusion()) {
            giant(t);
            float flutter = 0.06F + Mth.sin(ageInTicks * 0.05F) * 0.04F;
            // Taking the larger of the two keeps the cape at least 0.02 rad behind the body, so a
            // negative sine swing never folds it forward through a leaning torso. With body.xRot 0
            // the flutter runs from 0.02 to 0.10 rad.
            capeRot = Math.max(flutter - body.xRot, 0.02F - body.xRot);
            return;
        }

        switch (e.act()) {
            case LokiBossEntity.A_COMBO:
                combo(t);
                break;
            case LokiBossEntity.A_BLINK:
                // staff thrust forward, ramped in and back out
                if (t > 9F) {
                    // The first ramp times the second one, giving a plateau from tick 13 to 17
                    // that eases in over 10-13 and out over 17-23. Before tick 9 the branch is
                    // skipped and the idle pose stays.
                    float sag = ramp(t, 10F, 13F) * (1F - ramp(t, 17F, 23F));
                    rightArm.xRot = Mth.lerp(sag, -0.6F, -1.65F);
                    rightArm.yRot = -0.1F;
                    staffRot = Mth.PI;
                    body.yRot = 0.3F * sag;
                }
                break;
            case LokiBossEntity.A_BOLTS:
            case LokiBossEntity.A_FAN:
            case LokiBossEntity.A_CLONES:
            case LokiBossEntity.A_FLOOR:
                // the free hand rises into a cast
                cast(t);
                break;
            case LokiBossEntity.A_BEAM:
                // wind up, then hold the forward thrust
                {
                    float wind = 1F - ramp(t, 12F, 15F);
                    rightArm.xRot = -1.55F + 0.35F * wind;
                    rightArm.yRot = -0.15F;
                    staffRot = Mth.PI;
                    leftArm.xRot = -1.25F;
                    leftArm.yRot = 0.55F;
                    body.yRot = -0.15F;
                    rightLeg.xRot = -0.25F;
                    leftLeg.xRot = 0.3F;
                }
                break;
            case LokiBossEntity.A_MAZE:
                // reach both hands out
                {
                    float r = ramp(t, 8F, 14F);
                    rightArm.xRot = -0.2F - 0.55F * r;
                    rightArm.zRot = 0.65F * r;
                    leftArm.xRot = -0.55F * r;
                    leftArm.zRot = -0.65F * r;
                    staffRot = -rightArm.xRot;
                }
                break;
            case LokiBossEntity.A_HEX:
            case LokiBossEntity.A_RAIN:
            case LokiBossEntity.A_OVERLOAD:
                // both arms raised overhead; act 11 also shifts the legs
                {
                    float up = ramp(t, 0F, 7F);
                    // This lerps from the arm angle left by earlier code rather than from a fixed
                    // value, so the raise blends out of whatever pose preceded it.
                    rightArm.xRot = Mth.lerp(up, rightArm.xRot, -2.95F);
                    rightArm.zRot = 0.1F;
                    staffRot = -rightArm.xRot;
                    leftArm.xRot = Mth.lerp(up, leftArm.xRot, -2.4F);
                    leftArm.zRot = -0.45F * up;
                    head.xRot = -0.25F * up;
                    if (e.act() == LokiBossEntity.A_OVERLOAD) {
                        rightLeg.xRot = 0.15F * Mth.sin(ageInTicks * 0.2F);
                        leftLeg.xRot = -0.15F * Mth.sin(ageInTicks * 0.2F);
                    }
                }
                break;
            case LokiBossEntity.A_STAGGER:
                // hunched, head drooped
                head.xRot = 0.55F;
                body.xRot = 0.28F;
                rightArm.xRot = -0.35F;
                staffRot = 0.75F;
                leftArm.xRot = 0.05F;
                leftArm.zRot = -0.05F;
                break;
            case LokiBossEntity.A_DOWN:
                down(t);
                break;
            case LokiBossEntity.A_RISE:
                // recoil back, arms flung wide
                {
                    float r = ramp(t, 0F, 12F);
                    rightArm.zRot = 1.25F * r;
                    rightArm.xRot = -0.2F;
                    leftArm.zRot = -1.25F * r;
                    leftArm.xRot = -0.2F;
                    head.xRot = -0.45F * r;
                    staffRot = -rightArm.xRot;
                }
                break;
            case LokiBossEntity.A_INTRO:
                intro(t, ageInTicks);
                break;
            case LokiBossEntity.A_GIANT:
                // sink to one knee, then raise the staff overhead
                {
                    // Capping t at 10 freezes down() at its fully kneeling pose, where its ramp
                    // ends. The staff raise below then overrides the arm values that down() set.
                    down(Math.min(t, 10F));
                    float staff = ramp(t, 0F, 8F);
                    rightArm.xRot = Mth.lerp(staff, rightArm.xRot, -2.9F);
                    rightArm.zRot = 0.1F;
                    staffRot = -rightArm.xRot;
                    leftArm.xRot = Mth.lerp(staff, leftArm.xRot, -1.6F);
                    leftArm.yRot = 0.3F * staff;
                    head.xRot = -0.35F * staff;
                    body.xRot = 0.1F * staff;
                }
                break;
            case LokiBossEntity.A_CHAIN:
                // spin: staff held out while the body turns a full circle over the swing
                if (attackTime > 0F && e.swingingArm == InteractionHand.MAIN_HAND) {
                    rightArm.xRot = -1.45F;
                    rightArm.zRot = 0.3F;
                    staffRot = Mth.PI;
                    // One full turn (2 PI) is spread over the swing's attackTime; the spin runs
                    // only while a main-hand swing is active.
                    body.yRot = attackTime * Mth.TWO_PI;
                }
                break;
            case LokiBossEntity.A_STORM:
            case LokiBossEntity.A_THRALLS:
                // both arms raised overhead; act 18 also sways the legs
                {
                    float up = ramp(t, 0F, 7F);
                    rightArm.xRot = Mth.lerp(up, rightArm.xRot, -2.95F);
                    rightArm.zRot = 0.15F;
                    staffRot = -rightArm.xRot;
                    leftArm.xRot = Mth.lerp(up, leftArm.xRot, -2.6F);
                    leftArm.zRot = -0.35F * up;
                    head.xRot = -0.3F * up;
                    if (e.act() == LokiBossEntity.A_STORM) {
                        rightLeg.xRot = 0.12F + 0.06F * Mth.sin(ageInTicks * 0.15F);
                        leftLeg.xRot = 0.04F - 0.06F * Mth.sin(ageInTicks * 0.15F);
                    }
                }
                break;
            case LokiBossEntity.A_SUPERBEAM:
                superbeam(t);
                break;
            case LokiBossEntity.A_FRENZY:
                // arms flung wide, body tense and shaking
                {
                    float flare = ramp(t, 0F, 8F);
                    float tremble = 0.06F * Mth.sin(ageInTicks * 2.1F);
                    rightArm.zRot = 0.55F * flare + tremble;
                    rightArm.xRot = -0.6F;
                    leftArm.zRot = -1.35F * flare - tremble;
                    leftArm.xRot = -0.35F;
                    head.xRot = -0.6F * flare + tremble;
                    body.xRot = -0.08F * flare;
                    staffRot = -rightArm.xRot;
                }
                break;
            default:
                break;
        }

        // cape streams back with motion and never folds forward past the body lean
        float flutter = 0.06F + Mth.clamp(limbSwingAmount, 0F, 1F) * 0.75F
                + Mth.sin(ageInTicks * 0.07F) * 0.025F;
        // Same floor as the giant branch: capeRot is measured against the body, so subtracting
        // body.xRot cancels the lean. For example, a 0.35 rad kneeling lean with flutter 0.06
        // gives -0.29, and the floor of 0.02 - 0.35 = -0.33 is not reached.
        capeRot = Math.max(flutter - body.xRot, 0.02F - body.xRot);
    }

    /** drop onto one knee: torso forward, front leg forward and angled out,
     *  rear leg back; the staff eases toward its kneeling angle. */
    private void down(float t) {
        float k = ramp(t, 0F, 10F);
        body.xRot = 0.35F * k;
        head.xRot = 0.55F * k;
        rightLeg.xRot = -1.45F * k; // front leg swung forward...
        rightLeg.yRot = 0.15F * k;  // ...and angled out
        leftLeg.xRot = 1.15F * k;
        rightArm.xRot = Mth.lerp(k, rightArm.xRot, -0.95F);
        rightArm.yRot = 0;
        rightArm.zRot = 0;
        // This blends from the staffRot already set toward 0.95 instead of snapping to it, so the
        // pose that called this stays continuous.
        staffRot = 0.95F * k + (1F - k) * staffRot;
        leftArm.xRot = -0.25F * k;
        leftArm.zRot = -0.12F * k;
    }

    /** the free hand rises forward into a cast while the body turns slightly. */
    private void cast(float t) {
        float r = ramp(t, 0F, 5F);
        leftArm.xRot = Mth.lerp(r, leftArm.xRot, -1.45F);
        leftArm.yRot = 0.15F * r;
        leftArm.zRot = -0.1F * r;
        body.yRot = 0.12F * r;
    }

    /** three-part staff combo: a sideways sweep, a lunging stab, then a
     *  two-handed overhead slam. */
    private void combo(float t) {
        if (t < 10F) {
            // sweep: staff cutting across as the body turns
            float k = ramp(t, 2F, 7F);
            rightArm.xRot = -1.4F;
            rightArm.yRot = Mth.lerp(k, 0.9F, -0.9F);
            body.yRot = Mth.lerp(k, 0.45F, -0.45F);
            staffRot = Mth.PI;
        } else if (t < 20F) {
            // lunge-and-stab, ramped in and relaxed back out
            float lunge = ramp(t, 11F, 15F) * (1F - ramp(t, 17F, 20F));
            // At t = 10-11 lunge is still 0, so the arm drops from -1.4 (the sweep) to -0.9 at the
            // phase boundary.
            rightArm.xRot = Mth.lerp(lunge, -0.9F, -1.65F);
            rightArm.yRot = -0.1F;
            body.yRot = 0.35F * lunge;
            rightLeg.xRot = -0.35F * lunge;
            leftLeg.xRot = 0.3F * lunge;
            staffRot = Mth.PI;
        } else {
            // both hands carry the staff up and over into the slam
            float rise = ramp(t, 20F, 25F);
            float slam = ramp(t, 25.5F, 27.5F);
            float recover = ramp(t, 30F, 36F);
            // The arm goes through rise, slam and recover in sequence: -0.9 -> -3.0 overhead, then
            // down to -0.75, then to -0.28, which matches the idle staff-out angle set in
            // setupAnim.
            float raise = Mth.lerp(rise, -0.9F, -3.0F);
            raise = Mth.lerp(slam, raise, -0.75F);
            raise = Mth.lerp(recover, raise, -0.28F);
            rightArm.xRot = raise;
            leftArm.xRot = raise;
            rightArm.yRot = -0.25F;
            leftArm.yRot = 0.45F;
            // a small forward bow through the slam, released on recover
            body.xRot = 0.3F * slam * (1F - recover);
            staffRot = Mth.PI;
        }
    }

    /**
     * intro: an open pose until the landing tick, then a staff flourish, then
     * a settle into the idle stance.
     */
    private void intro(float t, float age) {
        final float LAND = 44F;
        if (t < LAND) {
            // arms opening out, chin lowered
            float form = ramp(t, 0F, 12F);
            rightArm.zRot = 0.18F * form;
            rightArm.xRot = -0.3F;
            leftArm.zRot = -1.05F * form;
            leftArm.xRot = -0.25F;
            head.xRot = 0.2F * form;
            rightLeg.xRot = 0.15F;
            leftLeg.xRot = -0.05F;
            staffRot = -rightArm.xRot;
            return;
        }
        float s = t - LAND;
        if (s < 36F) {
            // staff raised forward and twirled, ramped in and back out
            float k = ramp(s, 0F, 5F) * (1F - ramp(s, 30F, 36F));
            rightArm.xRot = Mth.lerp(k, -0.28F, -1.35F);
            rightArm.yRot = -0.2F * k;
            // The staff spins by 0.62 rad per tick, scaled by k, on top of the level angle. Below
            // k = 0.01 the spin term is dropped so the staff ends level.
            staffRot = k > 0.01F ? -rightArm.xRot + 0.62F * s * k : -rightArm.xRot;
            leftArm.xRot = -0.4F * k;
            leftArm.zRot = -0.5F * k;
            body.yRot = 0.15F * Mth.sin(s * 0.3F) * k;
            return;
        }
        // settle: staff arm eased down, free arm drawn in, head raised slightly
        float k = ramp(s, 36F, 42F);
        rightArm.xRot = Mth.lerp(k, -0.28F, -0.15F);
        rightArm.zRot = 0.12F * k;
        staffRot = -rightArm.xRot;
        leftArm.xRot = -0.25F * k;
        leftArm.zRot = -0.75F * k;
        leftArm.yRot = -0.6F * k;
        head.xRot = -0.1F * k;
    }

    /**
     * giant illusion: both arms hold the staff forward, and around each tick in
     * GIANT_SLAMS they wind up overhead, slam down, and recover.
     */
    private void giant(float t) {
        float swing = -0.5F;
        for (int s : LokiBossEntity.GIANT_SLAMS) {
            // The three ramps chain through swing in this order, wind-up, then slam, then recover,
            // so each stage starts from wherever the previous one left the arm. Reordering them
            // would let an earlier stage overwrite a later one.
            float windUp = ramp(t, s - 22F, s - 6F);
            float crouch = ramp(t, s - 5F, s);
            float recover = ramp(t, s + 4F, s + 16F);
            // Only the first slam whose window [s - 22, s + 16) holds t is applied, and the loop
            // then breaks. If two GIANT_SLAMS ticks sit closer than 38 apart, the later one has no
            // effect until the earlier window ends. Outside every window the arms stay at the -0.5
            // hold.
            if (t > s - 22F && t < s + 16F) {
                swing = Mth.lerp(windUp, swing, -3.05F);     // wind up overhead
                swing = Mth.lerp(crouch, swing, -0.45F);     // slam down
                swing = Mth.lerp(recover, swing, -0.5F);     // back to the hold
                // lean into the slam, released on recover
                body.xRot = 0.35F * crouch * (1F - recover);
                head.xRot = 0.2F * crouch * (1F - recover);
                break;
            }
        }
        rightArm.xRot = swing;
        leftArm.xRot = swing;
        rightArm.yRot = -0.25F;
        leftArm.yRot = 0.45F;
        rightArm.zRot = 0;
        leftArm.zRot = 0;
        staffRot = Mth.PI;
        rightLeg.xRot = 0;
        leftLeg.xRot = 0;
    }

    /**
     * superbeam: a held charge pose, then a deep forward lunge from tick 76.
     */
    private void superbeam(float t) {
        final float LOCK = 76F;
        if (t < LOCK) {
            // charge: staff held forward, steady
            float charge = 1F - ramp(t, 27F, 30F);
            rightArm.xRot = -1.55F + 0.35F * charge;
            rightArm.yRot = -0.15F;
            staffRot = Mth.PI;
            leftArm.xRot = -1.25F;
            leftArm.yRot = 0.55F;
            body.yRot = -0.15F;
            rightLeg.xRot = 0.1F;
            leftLeg.xRot = -0.1F;
            return;
        }
        // the lunge: lean forward, front leg out, staff driven down
        float plant = ramp(t, LOCK, LOCK + 8F);
        body.xRot = 0.5F * plant;
        // A negative pitch counters the 0.5 rad body lean so the head does not tip down with the
        // torso.
        head.xRot = -0.3F * plant;        // eyes kept forward during the lean
        rightLeg.xRot = -1.25F * plant;
        leftLeg.xRot = 0.6F * plant;
        leftLeg.yRot = -0.2F * plant;
        rightArm.xRot = Mth.lerp(plant, rightArm.xRot, -0.95F);
        rightArm.yRot = -0.1F * plant;
        // The staff blends from level toward 2.7915928, which is 0.35 rad short of PI, for the
        // driven-down angle.
        staffRot = Mth.lerp(plant, -rightArm.xRot, 2.7915928F);
        leftArm.xRot = -1.0F * plant;
        leftArm.yRot = 0.5F * plant;
    }
}
