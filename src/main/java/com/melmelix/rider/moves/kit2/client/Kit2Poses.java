package com.melmelix.rider.moves.kit2.client;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.client.RiderPose;
import com.melmelix.rider.moves.kit2.HellShotgun;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

/** Full-body pose clips for the Kit II abilities. */
public final class Kit2Poses {

    private Kit2Poses() {}

    public static void register() {
        RiderPose.clip(GemAbility.HELLFIRE_SHOTGUN, new RiderPose.Clip() {
            @Override public void pose(float[] b, RiderPose.Ctx c) {
                shotgun(b, c);
            }

            @Override public float weight(RiderPose.Ctx c) {
                // Full weight only while the gun is armed. The clip turns off as soon as it is
                // unarmed or ended.
                return c.ended ? 0f : (HellShotgun.armed(c.player) ? 1f : 0f);
            }

            @Override public float fadeIn() { return 0.06f; }

            @Override public float fadeOut() { return 0.20f; }
        });
        RiderPose.clip(GemAbility.DAMNATION_BREAKER, new RiderPose.Clip() {
            @Override public void pose(float[] b, RiderPose.Ctx c) {
                breaker(b, c);
            }

            @Override public boolean roots(RiderPose.Ctx c) { return false; }

            @Override public float fadeOut() { return 0.22f; }
        });
        RiderPose.clip(GemAbility.VENGEANCE_RUSH, new RiderPose.Clip() {
            @Override public void pose(float[] b, RiderPose.Ctx c) {
                rush(b, c);
            }

            // Rooted only during the dash stage. The windup and release can move freely.
            @Override public boolean roots(RiderPose.Ctx c) { return !c.ended && c.stage == 1; }

            @Override public float fadeIn() { return 0.04f; }
        });
        RiderPose.clip(GemAbility.CIRCLE_OF_DAMNATION, new RiderPose.Clip() {
            @Override public void pose(float[] b, RiderPose.Ctx c) {
                circle(b, c);
            }

            // The clip stays rooted for its whole run and lets go once it ends.
            @Override public boolean roots(RiderPose.Ctx c) { return !c.ended; }

            @Override public float weight(RiderPose.Ctx c) {
                if (c.ended) {
                    return 0f;
                }
                // Full strength until tick 11, then fade down to a fifth
                // over the next six ticks.
                float t = c.ticks;
                // Weight falls linearly after tick 11 and the clamp stops it at 0.2. Tick 14 gives
                // 1 - 0.5 = 0.5, and from tick 15.8 on it stays at 0.2 until the clip ends.
                return t < 11f ? 1f : 1f - Mth.clamp((t - 11f) / 6f, 0f, 0.8f);
            }

            @Override public float fadeOut() { return 0.20f; }
        });
    }

    // ------------------------------------------------------------- kinematics

    private static float smooth(float x) {
        // The input is clamped first, so out-of-range progress (negative ticks before a phase
        // starts, or overshoot after) saturates at 0 or 1.
        x = Mth.clamp(x, 0f, 1f);
        // This is smoothstep: zero slope at both ends. For example, 0.5 maps to 0.5 and 0.25 maps
        // to 0.15625.
        return x * x * (3f - 2f * x);
    }

    /** Whole-body crouch: sink the pelvis and bend every leg segment. */
    private static void crouch(float[] b, float drop, float bend) {
        // The 12 and 10 factors are the segment lengths. 1 - cos gives the height lost to the bend
        // and sin gives the forward shift. For bend 0.5 that is about 1.46 down and 5.75 forward
        // for the 12-unit segment.
        float s = Mth.sin(bend), c = Mth.cos(bend);
        b[2] += bend;
        b[26] += drop + 12f * (1 - c);
        b[27] += -12f * s;
        b[28] += drop + 12f * (1 - c);
        b[29] += -12f * s;
        b[0] -= bend * 0.8f;          // chest drops under
        b[17] += drop + 10f * (1 - c);
        b[20] += drop + 10f * (1 - c);
        b[18] += -10f * s;
        b[21] += -10f * s;
        b[23] += 0.6f * drop;
        b[25] += 0.6f * drop;
    }

    /** Raise both arms to point at the crosshair (child-local aim). */
    private static void aimArms(float[] b, float pitch, float amount) {
        // A pitch of 0 puts the arm at -π/2, pointing straight ahead. Looking up or down adds to
        // that.
        float pitched = -Mth.HALF_PI + pitch;
        b[4] = Mth.lerp(amount, b[4], pitched);
        b[5] = Mth.lerp(amount, b[5], -0.12f);
        b[6] = Mth.lerp(amount, b[6], 0f);
        // The left arm sits 0.12 rad off the right, so the hands hold the gun one behind the
        // other.
        b[7] = Mth.lerp(amount, b[7], pitched - 0.12f);   // braced, not twin
        b[8] = Mth.lerp(amount, b[8], 0.62f);
        b[9] = Mth.lerp(amount, b[9], 0f);
    }

    // ----------------------------------------------------------------- gunner

    /**
     * Single-arm gun pose for an off-hand shotgun; {@code lefty} picks the
     * arm and mirrors the sideways angles via the sign.
     */
    static void shotgunOff(float[] b, RiderPose.Ctx c, boolean lefty) {
        // The shoulder, middle and roll channels for the chosen arm are 4–6 for the right arm and
        // 7–9 for the left.
        int s = lefty ? 7 : 4, m = lefty ? 8 : 5, r = lefty ? 9 : 6;
        float k = lefty ? 1f : -1f;
        float t = c.stageTicks;
        // The pitch is clamped to ±1.2 rad so that steep look angles cannot fold the arm past the
        // shoulder.
        float pitch = Mth.clamp(c.pitch, -1.2f, 1.2f);
        float aim = -Mth.HALF_PI + pitch;
        // Stages 0 and 4 ease the aim in and out over 6 ticks. Every other stage holds it fully.
        float blend = switch (c.stage) {
            case 0 -> smooth(t / 6f);
            case 4 -> 1f - smooth(t / 6f);
            default -> 1f;
        };
        b[s] = Mth.lerp(blend, b[s], aim);
        b[m] = Mth.lerp(blend, b[m], 0.10f * k);
        b[r] = Mth.lerp(blend, b[r], 0f);

        switch (c.stage) {
            case 1 -> {
                // Hold the aim, then lower the gun after a while.
                float p = smooth((t - 30f) / 12f);
                if (p > 0f) {
                    b[s] = Mth.lerp(p, b[s], -0.55f);
                    b[m] = Mth.lerp(p, b[m], 0.20f * k);
                }
            }
            case 2 -> {
                // This uses the same 0–7 kick clock as the two-handed pose, so both arms recoil in
                // step.
                float st = t * 7f / ShotgunClient.fireTicks(c.player);
                float kick = ShotgunClient.kick(st);
                b[s] -= 0.42f * kick;
                b[r] += 0.06f * k * kick;
            }
            case 3 -> {
                // Reload: drop the arm, flick it near the end, bring it back up.
                float p = Mth.clamp(t / ShotgunClient.reloadTicks(c.player), 0f, 1f);
                // The arm drops over the first 16% and holds until 80%. It then returns over
                // 80–96%, and the last 4% stays at home.
                float out = p < 0.16f ? smooth(p / 0.16f)
                        : p < 0.80f ? 1f
                        : 1f - smooth((p - 0.80f) / 0.16f);
                b[s] = Mth.lerp(out, b[s], -0.95f);
                b[m] = Mth.lerp(out, b[m], 0.35f * k);
                // The flick is a half sine over p 0.80–0.95. It is zero at both ends, so it joins
                // the return motion without a jump.
                if (p > 0.80f && p < 0.95f) {
                    b[s] -= 0.45f * Mth.sin((p - 0.80f) / 0.15f * Mth.PI);
                }
            }
            default -> { }
        }
    }

    static void shotgun(float[] b, RiderPose.Ctx c) {
        if (HellShotgun.offhand(c.player)) {
            shotgunOff(b, c, HellShotgun.gunArm(c.player) == HumanoidArm.LEFT);
            return;
        }
        float t = c.stageTicks;
        float pitch = Mth.clamp(c.pitch, -1.2f, 1.2f);

        // Upper-body base: lean the torso toward the aim pitch.
        b[0] = Mth.lerp(0.60f, b[0], pitch + 0.05f);
        // This damps the existing value to 40% and offsets it, so the base pose is kept but
        // weakened.
        b[1] = b[1] * 0.4f - 0.1f;
        b[3] += -0.18f;

        switch (c.stage) {
            case 0 -> {
                float e = smooth(t / 6f);
                aimArms(b, pitch, e);
            }
            case 2 -> {
                aimArms(b, pitch, 1f);
                // This rescales the stage ticks to a 0–7 kick clock whatever the fire duration.
                // With 14 fire ticks, tick 7 maps to st 3.5.
                float st = t * 7f / ShotgunClient.fireTicks(c.player);
                float kick = ShotgunClient.kick(st);
                // The whole body takes the kick, not just the arms.
                b[4] -= 0.34f * kick;
                b[7] -= 0.30f * kick;
                b[8] -= 0.10f * kick;
                b[2] -= 0.10f * kick;
                b[0] -= 0.20f * kick;
                b[3] -= 0.10f * kick;
                if (!c.mounted) {
                    // Recoil step back right at the shot, easing out after.
                    float step = kick * (st < 4f ? 1f : Math.max(0f, 1f - (st - 4f) / 3f));
                    b[10] += 0.26f * step;
                    b[13] -= 0.12f * step;
                    b[23] += 1.5f * step;
                }
            }
            case 3 -> {
                // The signature motion: draw the fore-end back, send it
                // forward, return. Aim-first — the aim holds underneath.
                float p = Mth.clamp(t / ShotgunClient.reloadTicks(c.player), 0f, 1f);
                // The arm goes out over the first 18% and holds to 86%. It then comes back over
                // the remaining 14%, reaching home exactly at p = 1.
                float out = p < 0.18f ? smooth(p / 0.18f)
                        : p < 0.86f ? 1f
                        : 1f - smooth((p - 0.86f) / 0.14f);
                aimArms(b, pitch, 1f);
                b[4] = Mth.lerp(out, b[4], -1.02f);      // fore-hand racks down-back
                b[5] = Mth.lerp(out, b[5], 0.28f);
                b[0] = Mth.lerp(out, b[0], 0.32f);
                // Pump x: 0 → back (phase a) → forward (phase b) → home (phase c)
                float a = p < 0.18f ? 0f : p < 0.34f ? smooth((p - 0.18f) / 0.16f)
                        : p < 0.52f ? 1f - smooth((p - 0.34f) / 0.18f) : 0f;
                // Phase b only starts once phase a has closed at p 0.52. It reaches 1 at p 0.72
                // and holds there to the end of the reload.
                float bb = p >= 0.52f && p < 0.78f ? smooth((p - 0.52f) / 0.20f)
                        : p >= 0.78f ? 1f : 0f;
                float stroke = Mth.lerp(out, b[7], -0.85f);          // down
                stroke = Mth.lerp(a, stroke, -0.05f);                // back
                // Scaling by (1 - a) keeps the forward stroke from fighting the back stroke. The
                // forward phase starts at p 0.52, exactly where a returns to 0.
                stroke = Mth.lerp(bb * (1 - a), stroke, -1.05f);     // forward
                b[7] = stroke;
                b[8] = Mth.lerp(a, Mth.lerp(out, b[8], 0.75f), 0.15f);
                b[9] = Mth.lerp(a, 0f, -0.22f);
                // A half sine over p 0.82–0.95 adds the final snap. It starts and ends at zero, so
                // nothing jumps.
                if (p > 0.82f && p < 0.95f) {
                    b[4] -= 0.30f * Mth.sin((p - 0.82f) / 0.13f * Mth.PI);
                }
            }
            case 4 -> aimArms(b, pitch, 1f - smooth(t / 6f));
            default -> {
                // Idle: hold the aim, then lower the gun after 30 ticks.
                aimArms(b, pitch, 1f);
                float low = smooth((c.stageTicks - 30f) / 12f);
                if (low > 0f) {
                    b[4] = Mth.lerp(low, b[4], -0.75f);
                    b[5] = Mth.lerp(low, b[5], 0.12f);
                    b[7] = Mth.lerp(low, b[7], -0.95f);
                    b[8] = Mth.lerp(low, b[8], 0.70f);
                    // This pulls the torso halfway toward the raw, unclamped view pitch, not the
                    // clamped aim pitch.
                    b[0] = Mth.lerp(low * 0.5f, b[0], c.pitch);
                }
            }
        }
    }

    /** Sinks the leg and foot channels by {@code d}. */
    private static void sink(float[] b, float d) {
        b[26] += d; b[28] += d;
        b[17] += d; b[20] += d;
        b[22] += d; b[24] += d;
    }

    /** Knee angle for a drop of {@code d}, assuming a 12-unit leg. */
    private static float bend(float d) {
        // Solves cos(θ) = 1 - d/12. The clamp keeps acos defined for drops outside 0–24. For
        // example, d 6 gives π/3.
        return (float) Math.acos(Mth.clamp(1f - d / 12f, -1f, 1f));
    }

    /** Damnation Breaker — anticipation, a huge vertical leap, and the crash. */
    static void breaker(float[] b, RiderPose.Ctx c) {
        float t = c.stageTicks;
        switch (c.stage) {
            case 0 -> {
                // Huge anticipation: deep crouch, ground bunch, arms loading.
                float e = smooth(t / 2f);
                float d = 3.6f * e;
                float a = bend(d);
                sink(b, d);
                crouch(b, 0f, 0.5f * e);
                // The forward lean fades out over ticks 5–8, while the crouch is still held.
                b[0] += 0.45f * e * (1 - smooth((t - 5f) / 3f));
                b[4] = Mth.lerp(e, b[4], 1.05f);
                b[7] = Mth.lerp(e, b[7], 1.05f);
                b[6] = Mth.lerp(e, b[6], 0.42f);
                b[9] = Mth.lerp(e, b[9], -0.42f);
                b[5] = Mth.lerp(e, b[5], 0f);
                b[8] = Mth.lerp(e, b[8], 0f);
                b[10] = Mth.lerp(e, b[10], -a * 0.8f);  // tuck the legs up
                b[13] = Mth.lerp(e, b[13], a * 0.8f);
                b[12] += a * 0.55f;
                b[15] -= a * 0.55f;
                b[3] += 0.03f * e * Mth.sin(t * 2.6f);  // coiled tremble
            }
            case 1 -> {
                // The leap: arms swing overhead, legs tuck, then open for the fall.
                float up = smooth(t / 2.5f);
                float tuck = smooth((t - 1.5f) / 3f);
                float hang = smooth((t - 6.5f) / 3f);
                // Tucked rises from tick 1.5 and is cancelled again as the hang blends in from
                // tick 6.5.
                float tucked = tuck * (1 - hang);
                float arms = Mth.lerp(up, 1.05f, -2.7f);
                arms = Mth.lerp(tucked, arms, -3.45f);          // overhead
                arms = Mth.lerp(hang, arms, -2.2f);             // ballast
                b[4] = arms;
                b[7] = arms - 0.08f;
                b[6] = Mth.lerp(up, 0.42f, -0.2f);
                b[9] = Mth.lerp(up, -0.42f, 0.2f);
                b[5] = 0f;
                b[8] = 0f;
                crouch(b, 0f, -0.30f * tucked + 0.60f * hang);  // ease into the fall
                b[0] += -0.30f * tucked + 0.35f * hang;
                // Tuck the legs tight at the apex; stay steady in the hang.
                float tuckLegs = up * (1 - tuck);
                b[10] = 0.30f * tuckLegs - 1.55f * tucked + 0.55f * hang;
                b[13] = 0.12f * tuckLegs - 0.95f * tucked + 0.95f * hang;
                b[22] -= 2.6f * tucked;       // knees kick up in the tuck
                b[24] -= 1.4f * tucked;
                b[12] = 0.1f + 0.1f * tucked;
                b[15] = -0.1f - 0.1f * tucked;
                b[3] += 0.12f * tucked;       // chin up
            }
            default -> {
                // STRIKE impact + the RECOVER pose that blends into idle.
                float hit = smooth(t / 1.5f);
                // Rise starts at tick 9 and completes at tick 21. Grounded reaches 0 there and the
                // recover pose has fully handed back to the base channels.
                float rise = smooth((t - 9f) / 12f);
                float grounded = hit * (1 - rise);
                // Landing shudder: one shock through the legs, decaying
                // over the first 6 ticks.
                float shock = t < 6f ? 0.6f * Mth.sin(t * 3f) * (float) Math.exp(-t / 2f) : 0f;
                float d = (6f + shock) * grounded;                    // the big landing drop
                float a = bend(d);
                sink(b, d);
                crouch(b, 0f, 0.85f * grounded);
                b[0] += 0.5f * grounded * (1 - smooth((t - 3f) / 4f)); // hard forward lean
                // The lerp targets are reversed here: as rise goes to 1, the channel returns to
                // its incoming value.
                b[4] = Mth.lerp(rise, Mth.lerp(hit, -2.2f, -0.3f), b[4]);
                b[6] = Mth.lerp(rise, -0.12f * hit, b[6]);
                b[5] = Mth.lerp(rise, 0f, b[5]);
                b[7] = Mth.lerp(rise, Mth.lerp(hit, -2.2f, 1.25f), b[7]);
                b[9] = Mth.lerp(rise, -0.6f * hit, b[9]);
                b[8] = Mth.lerp(rise, 0f, b[8]);
                // Legs brace/spring instead of the in-air tuck.
                b[13] = Mth.lerp(grounded, b[13], -a);
                b[10] = Mth.lerp(grounded, b[10], a);
                b[15] -= 0.25f * grounded;
                b[12] += 0.2f * grounded;
                b[3] -= 0.22f * grounded;     // head snaps down at impact
            }
        }
    }

    /** Vengeance Rush — windup, the dash, release. */
    static void rush(float[] b, RiderPose.Ctx c) {
        float t = c.stageTicks;
        switch (c.stage) {
            case 0 -> {
                float e = smooth(t / 3f);
                crouch(b, 1.5f * e, 0.35f * e);
                // One arm cocked back, the other drawing — the runner's set.
                b[4] = Mth.lerp(e, b[4], 0.85f);
                b[6] = Mth.lerp(e, b[6], 0.35f);
                b[7] = Mth.lerp(e, b[7], -1.1f);
                b[8] = Mth.lerp(e, b[8], 0.35f);
                b[3] -= 0.30f * e;
                b[10] = Mth.lerp(e, b[10], 0.35f);   // one knee coming up
                b[13] = Mth.lerp(e, b[13], -0.5f);
            }
            case 1 -> {
                // The charge: low and tight, arms driving, legs churning.
                crouch(b, 1.0f, 0.6f);
                // Uses the entity age instead of the stage ticks, so the arm and leg cycle stays
                // continuous across frames.
                float run = c.age * 1.5f;
                b[4] = 0.95f + 0.1f * Mth.sin(run);
                b[6] = 0.35f;
                b[5] = 0f;
                b[7] = -1.0f + 0.15f * Mth.sin(run + 1.0f);
                b[8] = 0.3f;
                b[9] = -0.1f;
                b[3] -= 0.30f;
                if (!c.mounted) {
                    b[10] = 0.95f * Mth.sin(run);
                    b[13] = -0.95f * Mth.sin(run);
                }
            }
            default -> {
                // Release: the strike arm swings through and recovers; a hit
                // (stage 2) drives the body a little further forward.
                boolean hit = c.stage == 2;
                float extend = smooth(t / 2.5f);
                float recover = smooth((t - 7f) / 7f);
                // k peaks after the extend and returns to zero once recover finishes at tick 14.
                float k = extend * (1 - recover);
                b[4] = Mth.lerp(extend, 0.95f, -2.75f);   // thrust arm forward
                b[4] = Mth.lerp(recover, b[4], -0.4f);
                b[5] = Mth.lerp(extend, 0f, 0.25f);
                b[6] = Mth.lerp(extend, 0.35f, -0.15f) * (1 - recover);
                b[3] += Mth.lerp(extend, -0.35f, 0.30f) * (1 - recover);
                b[2] -= (hit ? 0.28f : 0.20f) * k;       // driven forward
                b[0] -= 0.35f * k;
                b[7] = Mth.lerp(k, b[7], 0.55f);
                b[9] = Mth.lerp(k, b[9], -0.35f);
                if (!c.mounted) {
                    b[10] += 0.3f * k;
                    b[13] -= 0.45f * k;
                    b[22] -= 0.8f * k;   // back leg drives
                    b[24] -= 0.8f * k;
                    b[26] -= 0.8f * k;   // front knee plants
                    b[28] -= 0.8f * k;
                    b[17] -= 0.8f * k;
                    b[20] -= 0.8f * k;
                }
            }
        }
    }

    /**
     * Circle of Damnation — the right arm drives up with the left meeting it,
     * then a deep crouch and a strike-jolt with the left arm sweeping across.
     */
    static void circle(float[] b, RiderPose.Ctx c) {
        float t = c.ticks;
        float tMake = 7f;
        // Raise peaks by tick 3 and hands over to deep between ticks 3.5 and 6.5. The two cross
        // near 5.
        float raise = smooth(t / 3f) * (1 - smooth((t - 3.5f) / (tMake - 4f)));
        float deep = smooth((t - 3.5f) / (tMake - 4f));   // crouch after the make
        // The jolt lasts 5 ticks from tick 7. It is a decaying sine that reaches zero at tick 12.
        float jolt = t >= tMake && t < tMake + 5f ? Mth.sin((t - tMake) * 3.2f) * (1 - (t - tMake) / 5f) : 0f;

        float d = (5.6f + 0.5f * jolt) * deep;              // ride high over a hard crouch
        float a = bend(d);
        sink(b, d);
        crouch(b, 0f, 0.9f * deep - 0.18f * raise);
        // Deep is applied after raise on the same channels, so the crouch pose wins once deep
        // reaches 1.
        b[4] = Mth.lerp(raise, b[4], -3.05f);          // right arm drives up…
        b[6] = Mth.lerp(raise, b[6], 0.3f);
        b[3] += -0.3f * raise + 0.12f * deep;          // eyes on the circle
        b[4] = Mth.lerp(deep, b[4], -0.42f + 0.08f * jolt);        // right arm
        b[6] = Mth.lerp(deep, b[6], -0.08f);           // from above to fully in front:
        b[5] = Mth.lerp(deep, b[5], 0.0f);             // a hard thrust strike
        // The left-arm sweep runs ticks 7–12, in step with the jolt.
        float s = smooth((t - tMake) / 5f);
        b[7] = Mth.lerp(raise, b[7], -0.9f);           // left meets it
        b[8] = Mth.lerp(raise, b[8], 0.6f);
        b[7] = Mth.lerp(deep, b[7], Mth.lerp(s, 0.75f, -1.35f));
        b[8] = Mth.lerp(deep, b[8], 0f);
        b[9] = Mth.lerp(deep, b[9], Mth.lerp(s, -0.4f, -1.2f));
        b[13] = Mth.lerp(deep, b[13], -a);
        b[10] = Mth.lerp(deep, b[10], a);
        b[15] -= 0.2f * deep;
        b[12] += 0.16f * deep;
        b[0] += 0.4f * deep * (1 - s) - 0.35f * deep * s;      // strike: hard lean after
    }
}
