/*
 * Animates a free-floating cloak once per tick. tick() adopts the incoming state, saves the
 * previous pose for interpolation, and picks a target yaw, tilt, stretch and world offset for the
 * state. It then eases toward that target, rebuilds the eye frame, and feeds animation weights,
 * colliders and, while holding, wrap goals into the cloth simulation. Rendering reads frameAt()
 * and group() between ticks, and rebase() moves every stored position when the player shifts.
 */
package com.melmelix.mystic.cloak.client;

import java.util.Arrays;

/** Free-floating cloak: steers its eye frame toward the current state's target pose
 *  and drives the cloth simulation, wrapping around a held body while holding. */
final class CloakLoose {
    // states
    static final int DEPLOY = 0, SENTRY = 1, INTERCEPT = 2, WRAP = 3, UNWRAP = 4,
                     RETURN = 5, RECALL = 6, CATCH = 7, RESCUE = 8,
                     ESCAPE = 9, ESCAPE_LAND = 10;

    static boolean holding(int s) {
        return s == WRAP || s == UNWRAP || s == ESCAPE || s == ESCAPE_LAND;
    }

    static boolean flying(int s) {
        return s == INTERCEPT || s == RETURN || s == RECALL || s == CATCH || s == RESCUE;
    }

    // animation channels
    private static final int A_IDLE = 0, A_HOVER = 1, A_ASCEND = 2,
                             A_FLIGHT = 3, A_FAST = 4, A_N = 8;

    /**
     * PX is the world size of one model unit at stretch 1 (frame() returns PX·stretch); PIVOT is a
     * vertical offset in model units.
     */
    static final float PX = 0.05859375f, PIVOT = 15.36f;

    final CloakSim sim = new CloakSim();
    final CloakSim.Drive drive = new CloakSim.Drive();
    final CloakBody body = new CloakBody();
    final CloakWrap wrap = new CloakWrap();

    /**
     * 3×4 row-major matrices whose indices 3, 7 and 11 hold translation in model units; frameO is
     * last tick's copy.
     */
    final float[] frame = new float[12], frameO = new float[12];
    float s = PX, sO = PX;
    float yaw, tilt, k = 1f, ox, oy, oz;
    float yawO, tiltO, kO = 1f, oxO, oyO, ozO;
    float glow, glowO, wrapped, collar = 1f, collarO = 1f;

    /**
     * Starts at -1, so the first tick() always registers a state change.
     */
    int state = -1;
    int t;

    /** Incoming state and state tick, taken over on the next tick(). */
    int inState, inT;

    float mx, my, mz;            // movement per tick
    float wantYaw;
    float speed;                 // |velocity| blocks/tick
    float flare;
    float holdW = .3f, holdH = 1.8f, holdShoulder = 1.4f, holdLong = .3f;
    boolean holdLie, holdSet, holdHuman = true;
    /**
     * NaN means no ground; tick() tests it with ground == ground.
     */
    float ground = Float.NaN;
    boolean path;                // while flying, place the eye at px/py/pz
    float px, py, pz, pathK;
    int substeps = 5;
    float gravity = .8f, drag = .1f, life = 1f;

    /**
     * 143 particles (13 rows of 11), three floats each; goalW holds one weight per particle.
     */
    private final float[] goalT = new float[429];
    private final float[] goalS = new float[429];
    private final float[] goalW = new float[143];
    private boolean designed;
    private float reach, wrapStretch = 1f, lieLen;
    private final float[] tmp = new float[12];

    /** Eye frame into {@code out} for the given pose. Returns the unit scale. */
    static float frame(float yaw, float tilt, float stretch,
                       float ox, float oy, float oz, float[] out) {
        // Builds a base that turns by 180 − yaw about Y and flips Y, tilts it about the horizontal
        // axis across the facing, and stores the product. The translation is the tilt applied to a
        // vertical offset of len, plus PIVOT, plus the world offset divided by unit.
        float unit = PX * stretch;
        double r = Math.toRadians(180f - yaw);
        float cs = (float) Math.cos(r), sn = (float) Math.sin(r);
        float[] b = {-cs, 0, sn, 0, -1, 0, sn, 0, cs};
        double ry = Math.toRadians(yaw);
        float xx = (float) -Math.sin(ry), zz = (float) Math.cos(ry);
        double rp = Math.toRadians(tilt);
        float ux = zz, uy = 0, uz = -xx, tc = (float) Math.cos(rp), ts = (float) Math.sin(rp), oc = 1 - tc;
        float[] t = {tc + ux * ux * oc, ux * uy * oc - uz * ts, ux * uz * oc + uy * ts,
                     uy * ux * oc + uz * ts, tc + uy * uy * oc, uy * uz * oc - ux * ts,
                     uz * ux * oc - uy * ts, uz * uy * oc + ux * ts, tc + uz * uz * oc};
        for (int j = 0; j < 3; j++)
            for (int i = 0; i < 3; i++)
                out[i * 4 + j] = t[i * 3] * b[j] + t[i * 3 + 1] * b[3 + j] + t[i * 3 + 2] * b[6 + j];
        float len = 8.656001f;
        out[3] = t[1] * len + ox / unit;
        out[7] = t[4] * len + PIVOT + oy / unit;
        out[11] = t[7] * len + oz / unit;
        return unit;
    }

    /** Eye frame into {@code out} at a partial tick. */
    float frameAt(float pt, float[] out) {
        // wrapDeg makes yaw take the short way: yawO 170 and yaw -170 give a delta of 20, so pt
        // 0.5 yields 180.
        float u = yawO + wrapDeg(yaw - yawO) * pt;
        return frame(u, tiltO + (tilt - tiltO) * pt,
                kO + (k - kO) * pt,
                oxO + (ox - oxO) * pt, oyO + (oy - oyO) * pt,
                ozO + (oz - ozO) * pt, out);
    }

    /** The rigid groups a loose cloak draws: all five, collar to clasp. */
    int groups() {
        // Bits 0–4 set, one per group.
        return 0x1F;
    }

    /**
     * A rigid group's transform at a partial tick: the body's, with the collar drawn in as it
     * shrinks round a held body.
     */
    void group(int g, float pt, float[] out) {
        body.group(g, out);
        if (g == 0) {
            // Only the 3×3 part is scaled, so the collar shrinks about its own origin without
            // moving.
            float c = collarO + (collar - collarO) * pt;
            for (int row = 0; row < 3; row++)
                for (int col = 0; col < 3; col++) out[row * 4 + col] *= c;
        }
    }

    /** Anchors in world units from a frame. */
    static void anchors(CloakBody cb, float[] f, float[] a) {
        float[] loc = new float[13 * 3];
        cb.anchors(loc);
        for (int i = 0; i < 13; i++)
            CloakBody.apply(f, loc[i * 3], loc[i * 3 + 1], loc[i * 3 + 2], a, i * 3);
    }

    /** Level axes from a frame: horizontal side, world up, horizontal forward,
     *  followed by the frame's third column. */
    static float[] axes(float[] f) {
        float fx = f[0], fz = f[8];
        float l = (float) Math.sqrt(fx * fx + fz * fz);
        // A frame whose first column is near vertical falls back to the world X axis to avoid
        // dividing by almost zero.
        if (l < 1e-3f) { fx = 1; fz = 0; l = 1; }
        fx /= l; fz /= l;
        return new float[] {fx, 0, fz, 0, 1, 0, fz, 0, -fx, f[2], f[6], f[10]};
    }

    private static float wrapDeg(float d) {
        // Java's % keeps the sign, so both corrections are needed: 350 becomes -10 and -190
        // becomes 170.
        d %= 360;
        if (d >= 180) d -= 360;
        if (d < -180) d += 360;
        return d;
    }

    /** Shift everything with the player between snapshots. */
    void rebase(float dx, float dy, float dz) {
        // Offsets are in world units while frame and sim are in model units, hence the division by
        // s; previous-tick values move too, so interpolation does not smear across the jump.
        ox += dx; oy += dy; oz += dz;
        oxO += dx; oyO += dy; ozO += dz;
        if (sim.ready) shift(dx / s, dy / s, dz / s);
        frame[3] += dx / s;
        frame[7] += dy / s;
        frame[11] += dz / s;
    }

    private void shift(float dx, float dy, float dz) {
        // Shifts through a temporary copy rather than copying sim onto itself.
        CloakSim tmp = new CloakSim();
        tmp.copyFrom(sim, 0, 0, 0);
        sim.copyFrom(tmp, dx, dy, dz);
    }

    /** Adopt a worn cloak's simulation when its scale matches this one. */
    void takeOver(CloakSim from, float fromUnit) {
        if (from == null || !from.ready) return;
        // Adopts the other simulation only when the two scales are within a small tolerance;
        // otherwise this cloak keeps its own.
        if (Math.abs(fromUnit - PX) < 0.01171875f) sim.copyFrom(from, 0, 0, 0);
    }

    private static float ease(float u) {
        u = Math.max(0, Math.min(1, u));
        // Smoothstep: 0.25 maps to 0.15625 and 0.5 to 0.5.
        return u * u * (3 - 2 * u);
    }

    private void designWrap() {
        float hw = Math.max(.1f, holdW), aUp, bUp, aLow, bLow;
        if (holdHuman) {
            float sc = holdH / 1.8f;
            aUp = Math.max(hw * 1.15f, .5f * sc);
            bUp = Math.max(.12f, .17f * sc);
            aLow = Math.max(.12f, .25f * sc);
            bLow = Math.max(.1f, .13f * sc);
        } else if (holdLie) {
            aUp = aLow = hw * .95f;
            bUp = bLow = Math.max(.1f, holdH * .5f);
        } else {
            aUp = aLow = hw * .92f;
            bUp = bLow = Math.max(hw * .92f, holdLong);
        }
        double a = aUp + PX, b = bUp + PX;
        // Ramanujan's approximation of the perimeter of an ellipse whose semi-axes are padded by
        // one unit; a default human (aUp 0.5, bUp 0.17) gives about 2.58 blocks.
        double peri = Math.PI * (3 * (a + b) - Math.sqrt((3 * a + b) * (a + 3 * b)));
        float wseam = 0;
        for (int r = 0; r < 12; r++) wseam += CloakGeo.WID[r * 11 + 3];
        // Stretches the cloak so 90% of that perimeter matches the seam width summed over 12 rows,
        // clamped to 0.5–2.6.
        wrapStretch = (float) Math.max(.5, Math.min(2.6, peri * .9 / (PX * wseam)));
        // Wrap dimensions are divided by the stretched unit so they are in the same model units as
        // the frame.
        float u = PX * wrapStretch;
        wrap.humanoid = holdHuman && !holdLie;
        wrap.aUp = aUp / u;
        wrap.bUp = bUp / u;
        wrap.aLow = aLow / u;
        wrap.bLow = bLow / u;
        wrap.yHip = (holdShoulder - holdH * .52f) / u;
        wrap.yFeet = holdLie ? 400f : holdShoulder / u;
        lieLen = holdLie ? Math.max(2 * hw, 2 * holdLong) : 0;
        float[] loc = new float[13 * 3];
        body.anchors(loc);
        wrap.design(loc, 1.15f);
        reach = wrap.reach();
        designed = true;
    }

    void tick() {
        if (inState != state) {
            // Entering a holding state from a non-holding one clears designed, so the wrap is
            // refit to the current held body.
            if (holding(inState) && !holding(state)) designed = false;
            state = inState;
        }
        t = inT;
        yawO = yaw; tiltO = tilt; kO = k;
        oxO = ox; oyO = oy; ozO = oz;
        glowO = glow; collarO = collar;
        sO = s;
        System.arraycopy(frame, 0, frameO, 0, 12);

        boolean hold = holding(state);
        // The body is prepared without a body first because designWrap() reads its anchors.
        if (hold && !designed) { body.noBody = true; body.prepare(); designWrap(); }

        // where the eye wants to be
        float tYaw = wantYaw, tTilt = 0, tK, tox = 0, toy = 0, toz = 0, kRate = .3f;
        if (hold && holdLie) {
            tK = wrapStretch;
            tTilt = 90;
            tYaw = wantYaw + 180;   // turned around to lie along the body
            kRate = .4f;
            // Builds the lying frame with zero offset to find where its origin lands, then
            // subtracts that so the frame origin sits back along the facing by half the lying
            // length (capped) plus 0.1 and at half the held height.
            float u0 = frame(tYaw, tTilt, tK, 0, 0, 0, tmp);
            float La = 21.631f * u0;
            float L = 0.5f * Math.min(lieLen, La);
            float back = L + 0.1f;
            double ry = Math.toRadians(wantYaw);
            float xx = (float) -Math.sin(ry), zz = (float) Math.cos(ry);
            tox = -xx * back - tmp[3] * u0;
            toy = holdH * 0.5f - tmp[7] * u0;
            toz = -zz * back - tmp[11] * u0;
        } else if (hold) {
            tK = wrapStretch;
            tTilt = 0;
            toy = holdShoulder - 1.4071876f * wrapStretch;
            kRate = .4f;
        } else if (flying(state)) {
            tK = 1;
            // Tilt grows with speed up to 72° (about 1.03 blocks/tick) and is cut to 80% while
            // returning, catching or rescuing; near the end of a path it fades out, halving at
            // pathK 0.75 and vanishing from 0.9.
            tTilt = Math.min(72, speed * 70)
                    * (state == RECALL || state == CATCH || state == RESCUE ? .8f : 1f);
            if (path) tTilt *= 1 - ease((pathK - .6f) / .3f);
        } else {
            tK = 1;
            tTilt = 4 + Math.min(25, speed * 40);
        }
        if (state == ESCAPE_LAND && t >= 5) {
            // From five ticks into ESCAPE_LAND the eye heads back to a neutral, unstretched pose.
            tK = 1; tTilt = 0; toy = toz = tox = 0; kRate = .45f;
        }

        boolean last = path && flying(state) && pathK > .6f;
        // Each value moves a fixed fraction toward its target per tick; holding and the end of a
        // path use faster rates.
        yaw += wrapDeg(tYaw - yaw) * (hold ? .45f : last ? .5f : .25f);
        tilt += (tTilt - tilt) * (hold ? .4f : last ? .45f : .25f);
        k += (tK - k) * kRate;
        // On a path the offset snaps straight to the path point instead of easing.
        if (path && flying(state)) { ox = px; oy = py; oz = pz; }
        else {
            ox += (tox - ox) * kRate;
            oy += (toy - oy) * kRate;
            oz += (toz - oz) * kRate;
        }
        s = frame(yaw, tilt, k, ox, oy, oz, frame);

        float[] mix = new float[A_N];
        float pose = 0, settle = 0;
        if (hold) {
            mix[A_IDLE] = 1;
        } else if (flying(state)) {
            // Blends flight into fast flight with speed; 0.45 blocks/tick gives half of each.
            float f = Math.min(1, speed / .9f);
            mix[A_FLIGHT] = 1 - f;
            mix[A_FAST] = f;
        } else if (state == DEPLOY) {
            mix[A_ASCEND] = 1;
            // DEPLOY's pose weight eases from 1 at t 0 to 0 at t 10.
            pose = ease(1 - t / 10f);
        } else {
            mix[A_IDLE] = .8f;
            mix[A_HOVER] = .2f;
        }
        drive.set(mix, flare, settle, pose, 0, 0);
        // These overrides are applied after drive.set.
        drive.life *= life;
        drive.walkAmp = 0;
        Arrays.fill(drive.twitch, 0f);

        float glowTarget = flying(state) ? Math.max(.35f, path ? .75f * flare : 0) : state == SENTRY ? .12f : .2f;
        if (hold) { // calmer cloth while holding
            drive.grav = .55f;
            drive.rise = drive.lift = drive.canopy = drive.wing = 0;
            drive.flutter = .15f + Math.min(1.2f, speed * 1.4f);
            drive.life = .2f * life;
            // WRAP and ESCAPE glow brightly for the first 14 ticks, then dim.
            glowTarget = state != WRAP && state != ESCAPE ? .45f : t < 14 ? .8f : .3f;
        }
        glow += (glowTarget - glow) * .3f;
        // While holding, the collar shrinks as stretch grows: k 2 gives 0.575, and k up to 1.15
        // leaves it at 1.
        collar += ((hold ? Math.min(1f, 1.15f / Math.max(.5f, k)) : 1f) - collar) * .3f;

        body.noBody = hold;
        body.prepare();
        float[] anchors = new float[13 * 3];
        anchors(body, frame, anchors);
        body.colliders(frame);
        if (hold) // collider for the held body
            body.cylinder(frame, 0, 0, wrap.aUp, wrap.bUp, -1.5f,
                    holdLie ? lieLen / s + 2 : wrap.yFeet);
        float[] ax = axes(frame);

        if (hold) {
            float tTarget, inset, ease;
            if (state == WRAP || state == ESCAPE) {
                // Wrapping starts at t 2 and completes at t 11; at t 6.5 the target is half of
                // reach.
                float u = ease((t - 2) / 9f);
                tTarget = reach * u;
                inset = .5f * Math.min(1, t / 3f);
                ease = .35f * (1 - u);
            } else { // UNWRAP, ESCAPE_LAND
                // Unwrapping reverses over 8 ticks, with the inset held until t 6 and gone by t
                // 10.
                tTarget = reach * (1 - ease(t / 8f));
                inset = .5f * (1 - ease((t - 6) / 4f));
                ease = .4f * ease(t / 8f);
            }
            wrapped = tTarget;
            wrap.goals(tTarget, ease, state == WRAP && t > 11 ? .35f : 0, t, goalT);
            float spread = state == ESCAPE ? Math.min(.7f, speed * .6f) : 0;
            for (int i = 0; i < 143; i++) {
                // Goals come back in model space and are carried into the eye frame like the
                // anchors.
                CloakBody.apply(frame, goalT[i * 3], goalT[i * 3 + 1], goalT[i * 3 + 2], goalS, i * 3);
                float v = (i % 11) / 10f;
                // During ESCAPE, speed loosens the goals toward the far column (v up to 1); at
                // speed 1, spread 0.6 leaves that column at 40% of the inset.
                goalW[i] = inset * (1 - spread * v * v);
            }
            sim.goal = goalS;
            sim.goalW = goalW;
            sim.goalDamp = .55f;
        } else {
            sim.goal = null;
            sim.goalW = null;
        }

        // Ground is converted to model units; NaN passes through as no ground.
        float g = ground == ground ? ground / s : Float.NaN;
        // The first tick lays the cloth out from the anchors; later ticks step it with the
        // player's movement in model units.
        if (!sim.ready) sim.reset(anchors, ax, body);
        else sim.step(anchors, body, mx / s, my / s, mz / s,
                ax, g, drive, substeps, gravity, drag);
    }
}
