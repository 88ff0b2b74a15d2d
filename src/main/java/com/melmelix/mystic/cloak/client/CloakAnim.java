/*
 * Holds one player's cloth animation state, which tick advances once per game tick. Each tick it
 * ages the event timers and classifies the motion into one of eight states. It then eases the
 * state weights toward that choice and feeds weights and event envelopes into drive. Each tick
 * also produces collar, wrap, glow, blended pose and fly-pose angles, copying each into an "O"
 * field first so renderers can interpolate. react and state restart event timers from outside, and
 * rest snaps everything back to idle.
 */
package com.melmelix.mystic.cloak.client;

import com.melmelix.mystic.cloak.CloakConfig;

import java.util.Arrays;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Per-player cloth animation state. */
final class CloakAnim {

    /**
     * Indices into w and rows of CloakGeo.POSE; N is the count and the length of w.
     */
    static final int IDLE = 0, HOVER = 1, ASCEND = 2, FLIGHT = 3, FAST = 4, GLIDE = 5, BRAKE = 6, LAND = 7, N = 8;

    final CloakSim sim = new CloakSim();
    final CloakSim.Drive drive = new CloakSim.Drive();
    final float[] frame = new float[12];
    float scale;
    final float[] w = new float[N];
    /**
     * pose is the average of the non-idle POSE rows weighted by w; poseK is how much of it applies
     * (1 minus the idle weight).
     */
    final float[] pose = new float[9], poseO = new float[9];
    float poseK, poseKO;
    /** Body-frame fly-pose angles in degrees, smoothed, with previous-tick copies. */
    float tilt, tiltO, roll, rollO, yaw, yawO;
    float dip, dipO;
    /** Collar drive from the idle fidgets, with previous-tick copies. */
    float collarYaw, collarYawO, collarLift, collarLiftO;
    float wrap, wrapO, glow, glowO, brake, speed;
    /** Ticks since each event; the envelopes are evaluated from these. */
    int flareT = 999, wrapT = 999, catchT = 999, takeoffT = 999, landT = 999;
    int mode, ticks;

    private int lastMode;
    private float lastLookYaw;
    private long seed;
    /**
     * idleAt is the tick count from which the next idle fidget may start.
     */
    private int idleAt = 200, idleKind, idleT = 999, idleSide;

    /** The skeleton's six part offsets, reused every frame. */
    final float[][] parts = {
            new float[6], new float[]{-5, 2, 0, 0, 0, 0}, new float[]{5, 2, 0, 0, 0, 0},
            new float[6], new float[]{-1.9f, 12, 0, 0, 0, 0}, new float[]{1.9f, 12, 0, 0, 0, 0}
    };
    final CloakBody body = new CloakBody();

    /** The velocity passed to the last tick. */
    Vec3 vel = Vec3.ZERO;

    float block, blockO, blockRamp;
    int blockSim;

    final float[] goalT = new float[429], goalS = new float[429];
    final float[] goalW = new float[143];

    CloakAnim(Player p) {
        seed = p.getId() * 0x9E3779B97F4A7C15L;
        w[IDLE] = 1;
        yaw = yawO = p.yBodyRot;
        lastLookYaw = p.getYRot();
        // The first fidget becomes possible between 120 and 319 ticks after creation.
        idleAt = 120 + (int) (rand(1) * 200);
    }

    /** Stateless hash → [0,1) from the seed, the salt and the tick count. */
    private float rand(int salt) {
        // Mixes seed, salt and tick count, then keeps the top 24 bits and divides by 2^24, giving
        // a value in [0,1).
        long n = seed + salt * 7146057691288625177L + ticks * 0x2545F4914F6CDD1DL;
        n ^= n >>> 31;
        n *= 0x9E3779B97F4A7C15L;
        n ^= n >>> 29;
        return (n >>> 40) / 16777216f;
    }

    /** Reseed and restart event envelopes: flare, wrap, catch (bitmask 1|2|4). */
    void react(int kind, long salt) {
        // XOR-ing in the salt changes every later rand result.
        seed ^= salt;
        if ((kind & 1) != 0) flareT = 0;
        if ((kind & 2) != 0) wrapT = 0;
        if ((kind & 4) != 0) catchT = 0;
    }

    void state(int mode, int flags) {
        // Flag bits 1, 2 and 4 restart the takeoff, catch and land timers; tick increments them
        // before use, so the first envelope reads t=1.
        if ((flags & 1) != 0) takeoffT = 0;
        if ((flags & 2) != 0) catchT = 0;
        if ((flags & 4) != 0) landT = 0;
    }

    /**
     * Smoothstep rise over in ticks, flat 1 for hold ticks, smoothstep fall over out ticks;
     * env(t,3,4,12) gives 0.74 at t=1, 1 for t=2..7, about 0.02 at t=18 and 0 from t=19.
     */
    private static float env(int t, int in, int hold, int out) {
        if (t < 0 || t >= in + hold + out) return 0;
        if (t < in) { float k = (t + 1) / (float) in; return k * k * (3 - 2 * k); }
        if (t < in + hold) return 1;
        float k = 1 - (t - in - hold) / (float) out;
        return k * k * (3 - 2 * k);
    }

    void tick(Player p, int mode, Vec3 v) {
        ticks++;
        // Takeoff only restarts when leaving mode 0 from the ground; min also keeps an earlier
        // restart.
        if (lastMode == 0 && mode != 0 && p.onGround()) takeoffT = Math.min(takeoffT, 0);
        if (lastMode != 0 && mode == 0) landT = 0;
        lastMode = mode;
        this.mode = mode;
        flareT++; wrapT++; catchT++; takeoffT++; landT++; idleT++;
        vel = v;
        float sp = (float) v.length();
        float decel = speed - sp;
        speed = sp;
        // Deceleration of 0.1 gives 0.9; a previous brake of 0.5 decays to 0.41, so brake becomes
        // 0.9.
        brake = Math.max(brake * 0.82f, Mth.clamp(decel * 9, 0, 1));   // the brake envelope jumps up and decays
        double hs = v.horizontalDistance();
        int st;
        if (mode != 0) {
            // First match wins: a recent takeoff beats glide, glide beats brake, brake beats fast,
            // then flight, then hover or ascent.
            if (takeoffT < 14) st = ASCEND;
            else if (mode == 3) st = GLIDE;
            else if (brake > 0.28f && sp > 0.04f) st = BRAKE;
            else if (mode == 2 && hs > (CloakConfig.fastSpeed() + CloakConfig.normalSpeed()) * 0.5) st = FAST;
            else if (hs > 0.1) st = FLIGHT;
            else st = v.y > 0.1 ? ASCEND : HOVER;
        } else st = landT < 18 ? LAND : IDLE;
        // Blend faster while braking, landing or catching.
        float rate = (st == BRAKE || st == LAND || catchT < 8) ? 0.3f : 0.16f;
        float sum = 0;
        // Each weight moves a fraction rate toward 1 for st and toward 0 otherwise, then all are
        // normalised to sum 1: idle 1 with st HOVER at rate 0.16 gives idle 0.84, hover 0.16.
        for (int i = 0; i < N; i++) { w[i] += ((i == st ? 1 : 0) - w[i]) * rate; sum += w[i]; }
        for (int i = 0; i < N; i++) w[i] /= sum;

        float flare = env(flareT, 3, 4, 12), catchE = env(catchT, 3, 10, 18), take = env(takeoffT, 4, 4, 12);
        float wrapE = env(wrapT, 4, 22, 18), landE = env(landT, 2, 4, 14);
        drive.set(w, flare, catchE, take, wrapE, landE);
        drive.life *= (float) CloakConfig.clothLife();
        boolean walking = mode == 0 && p.onGround() && !p.isPassenger();
        drive.walkPhase = p.walkAnimation.position() * 0.6662f;
        drive.walkAmp = walking ? Mth.clamp(p.walkAnimation.speed(), 0, 1) : 0;

        // Idle fidgets, hash-rolled, only while the cloak is calm.
        boolean calm = (st == IDLE || st == HOVER) && hs < 0.03 && Math.abs(v.y) < 0.08 && wrapT > 60;
        // A fidget needs idleAt reached and 80 ticks since the last; the next is then scheduled
        // 200 to 519 ticks later.
        if (calm && ticks >= idleAt && idleT > 80) {
            idleKind = (int) (rand(2) * 3);
            idleSide = rand(3) < 0.5f ? -1 : 1;
            idleT = 0;
            idleAt = ticks + 200 + (int) (rand(4) * 320);
        } else if (!calm) idleAt = Math.max(idleAt, ticks + 100);

        Arrays.fill(drive.twitch, 0f);
        float cy = 0, cl = 0;
        if (idleT < 60) {
            // Kind 0 bumps twitch with a Gaussian centred on entry 10 or 2 of 13; one step of 1.6
            // entries from the centre drops to exp(-1), about 0.37 of the peak.
            if (idleKind == 0) {
                float e = env(idleT, 10, 6, 34);
                int c = idleSide > 0 ? 10 : 2;
                for (int k = 0; k < 13; k++) {
                    float d = (k - c) / 1.6f;
                    drive.twitch[k] = 1.1f * e * drive.life * (float) Math.exp(-d * d);
                }
            } else if (idleKind == 1) {
                float e = env(idleT, 14, 18, 22);
                cy = 0.22f * idleSide * e;
                cl = 0.04f * e;
            } else {
                float e = env(idleT, 6, 4, 26);
                drive.canopy += 0.22f * e * drive.life;
            }
        }

        collarYawO = collarYaw; collarLiftO = collarLift;
        wrapO = wrap;
        glowO = glow;
        // Collar values ease a quarter of the way to their targets each tick.
        collarYaw += (cy - collarYaw) * 0.25f;
        collarLift += (cl + 0.06f * w[ASCEND] + 0.04f * catchE - collarLift) * 0.25f;
        wrap = wrapE;
        float base = mode != 0 ? 0.18f + 0.12f * w[FAST] : 0f;
        // Glow is the largest of the flight base and the scaled catch, takeoff and flare
        // envelopes.
        glow = Math.max(base, Math.max(catchE, Math.max(0.7f * take, 0.6f * flare)));

        System.arraycopy(pose, 0, poseO, 0, 9);
        poseKO = poseK;
        float k = 1 - w[IDLE];
        poseK = k;
        Arrays.fill(pose, 0f);
        // Dividing by k renormalises the non-idle weights to sum 1; skipped near k=0 to avoid
        // dividing by almost nothing.
        if (k > 0.0001f) for (int i = 1; i < N; i++) for (int j = 0; j < 9; j++) pose[j] += w[i] / k * CloakGeo.POSE[i * 9 + j];

        // Fly-pose: tilt with forward motion and descent, roll into sideways motion and turns, dip on landing.
        float lookYaw = p.getYRot();
        float yr = lookYaw * (float) (Math.PI / 180);
        // Unit forward vector from the look yaw; fwd is the velocity along it and side the signed
        // velocity across it.
        double fx = -Mth.sin(yr), fz = Mth.cos(yr);
        double fwd = v.x * fx + v.z * fz;
        double side = v.x * fz - v.z * fx;
        float flyW = w[FLIGHT] + w[FAST] + w[GLIDE];
        double ref = Math.max(0.05, 0.6 * CloakConfig.normalSpeed());
        float fwdK = (float) Mth.clamp(fwd / ref, -0.35, 1.0);
        float base0 = pose[0];
        // With flyW 1 and fwdK -0.35, the base tilt is reversed to -35 percent of pose[0].
        float tiltT = base0 * (1 - flyW) + base0 * flyW * fwdK;
        // While flying with some horizontal speed, add part of the flight path's pitch.
        if (flyW > 0 && hs > 0.05) tiltT += flyW * (float) Math.toDegrees(Math.atan2(-v.y, hs)) * 0.45f;
        tiltT = Mth.clamp(tiltT, -35, 95);
        // wrapDegrees keeps turns across the ±180 seam small: from 179 to -179 yields 2, not -358.
        float yawRate = Mth.wrapDegrees(lookYaw - lastLookYaw);
        lastLookYaw = lookYaw;
        float rollT = (float) Mth.clamp(side / ref, -1, 1) * -14 * k + Mth.clamp(-yawRate * 1.1f, -28, 28) * Mth.clamp((float) hs / 0.3f, 0, 1) * flyW;
        tiltO = tilt; rollO = roll; yawO = yaw; dipO = dip;
        // Scaling by k drives tilt back to 0 as the idle weight returns to 1.
        tilt += (tiltT * k - tilt) * 0.22f;
        roll += (rollT - roll) * 0.15f;
        yaw += Mth.wrapDegrees(lookYaw - yaw) * 0.35f;
        // A sine hump over the first 14 ticks after landing, peaking near landT 7, scaled by the
        // land envelope.
        dip = 0.12f * landE * (float) Math.sin(Math.min(1, landT / 14f) * Math.PI);
    }

    /** Reset to the idle rest pose so re-entry doesn't pop. */
    void rest(Player p) {
        // Clears blends, timers, smoothing and block values together so the next tick starts from
        // the idle pose.
        Arrays.fill(w, 0f);
        w[IDLE] = 1;
        Arrays.fill(pose, 0f);
        Arrays.fill(poseO, 0f);
        poseKO = poseK = 0f;
        dipO = dip = rollO = roll = tiltO = tilt = 0f;
        yaw = yawO = p.yBodyRot;
        lastLookYaw = p.getYRot();
        speed = brake = 0f;
        landT = takeoffT = catchT = wrapT = flareT = 999;
        lastMode = IDLE;
        mode = IDLE;
        blockRamp = 0f;
        block = blockO = 0f;
        blockSim = 0;
        wrapO = wrap = 0f;
        glowO = glow = 0f;
    }

    /** True while any fly-pose remains; tested against small thresholds since the decaying values never reach exactly zero. */
    boolean posed() {
        // Small thresholds, because the eased values only approach zero.
        return poseK > 0.01f || poseKO > 0.01f || Math.abs(tilt) > 0.2f || dip > 0.001f;
    }

    static float lerp(float a, float b, float t) { return a + (b - a) * t; }
}
