package com.melmelix.ironman.workshop.arms;

import java.util.ArrayList;

/**
 * Kinematics and scripted trajectories for one workshop arm: an analytic IK solve
 * (shoulder, elbow, extending forearm, wrist), a bench-aware variant of it, pose
 * blending, and timed segment scripts built per job kind.
 */
public final class ArmRig {

    private ArmRig() {}

    // ---- link geometry ------------------------------------------------------
    /** Shoulder height above the arm root. */
    public static final float SH_Y = 7F;
    /** Upper arm (shoulder -> elbow). */
    public static final float L1 = 12F;
    /** Forearm at rest length. */
    public static final float L2 = 11F;
    /** The forearm extends at most this far to reach. */
    public static final float EXT_MAX = 7F;
    /** Lift of the whole arm while stowed. */
    public static final float LIFT_STOW = -10F;

    /** The ready center the arm idles around and returns to after a job. */
    public static final float[] READY = { 0F, 9F, -8.5F };

    /** Chute position used by TRANSFER. */
    public static final float[] CHUTE = { 0F, 3.5F, 6F };

    // ---- plan kinds ---------------------------------------------------------
    public static final int STOWED = 0, UNFOLD = 1, READY_IDLE = 2, FOLD = 3;
    public static final int PLACE = 4, HAMMER = 5, SOLDER = 6, WELD = 7, SCREW = 8, WIRE = 9,
                            WRAP = 10, POUR = 11, PRESS = 12, TRANSFER = 13, REPAIR = 14, HOLD = 15;
    public static final int KINDS = 16;

    // ---- tools --------------------------------------------------------------
    public static final int T_GRIP = 0, T_HAMMER = 1, T_IRON = 2, T_TORCH = 3,
                            T_DRIVER = 4, T_SPOOL = 5, TOOLS = 6;
    public static final float GRIP_HANG = 0.6F;
    public static final float TRANSFER_PICK = 2.4F;

    /** Tool a job kind uses; REPAIR picks by extra (1 = iron, 2 = hammer, else torch). */
    public static int toolFor(int kind, int extra) {
        switch (kind) {
            case HAMMER:   return T_HAMMER;
            case SOLDER:   return T_IRON;
            case WELD:     return T_TORCH;
            case SCREW:    return T_DRIVER;
            case WRAP:     return T_SPOOL;
            case REPAIR:   return extra == 1 ? T_IRON : extra == 2 ? T_HAMMER : T_TORCH;
            default:       return T_GRIP;
        }
    }

    /** Tool length along the wrist axis -- subtracted from the reach so the
     *  TIP, not the wrist, lands on the target. */
    public static float toolLength(int tool) {
        switch (tool) {
            case T_HAMMER: return 8.0F;
            case T_IRON:   return 9.5F;
            case T_TORCH:  return 8.5F;
            case T_DRIVER: return 8.5F;
            case T_SPOOL:  return 6.5F;
            default:       return 8.0F;
        }
    }

    /** Joint angles of the stowed pose (rad). */
    static final float FOLD_YAW = 0.785F, FOLD_SH = -2.618F, FOLD_EL = 2.967F, FOLD_WR = 2.618F;
    public static final float WRIST_Z = -2.8F;
    static final float TIP_Z = 5.2F;
    static final float LEAN_MAX = 0.9F;

    // ---- trajectory type ----------------------------------------------------
    static final int MOVE = 0;     // smootherstep from -> to
    static final int TRAVEL = 1;   // MOVE with an up-and-over arc
    static final int STRIKE = 2;   // cubic hammer blow: starts slow, arrives fast
    static final int PATH = 3;     // trapezoid speed along a point polyline
    static final int HOLD_SEG = 4; // no motion
    static final int CIRCLE = 5;   // spiral around a center (wrap coils)

    /** Fire-once segment markers. */
    public static final int EV_NONE = 0, EV_STRIKE = 1, EV_GRIP = 2, EV_RELEASE = 3,
                            EV_SERVO = 4, EV_TOOL = 5, EV_DROP = 6, EV_SPIN = 7,
                            EV_HATCH = 8;

    /** A solved sample plus the state the renderer reads. */
    public static final class Pose {
        public float lift, hatch, chute;
        public float yaw, shoulder, elbow, wrist, roll, ext, grip;
        public float toolOut;       // 0..1 tool extension along the wrist axis
        public int tool;            // tool index shown this frame
        public boolean carry;       // a part rides the tip this frame
        public float active;        // 0..1 work feedback
        /** The aim point in arm space. */
        public float tipX, tipY, tipZ;
        /** Sideways lean of the tool. */
        public float lean;

        public void set(Pose o) {
            lift = o.lift; hatch = o.hatch; chute = o.chute; yaw = o.yaw; shoulder = o.shoulder;
            elbow = o.elbow; wrist = o.wrist; roll = o.roll; ext = o.ext; grip = o.grip;
            toolOut = o.toolOut; tool = o.tool; carry = o.carry; active = o.active;
            tipX = o.tipX; tipY = o.tipY; tipZ = o.tipZ; lean = o.lean;
        }

        /** Linear blend toward another pose, shortest-path yaw. tool/carry switch from a
         *  to b at k = 0.5, with the tool retracting before and extending after. */
        public void blend(Pose a, Pose b, float k) {
            // Yaw difference is wrapped into [-pi, pi] so the blend takes the short way round.
            float dy = b.yaw - a.yaw;
            while (dy > Math.PI) dy -= 2F * (float) Math.PI;
            while (dy < -Math.PI) dy += 2F * (float) Math.PI;
            yaw = a.yaw + dy * k;
            lift = lerp(a.lift, b.lift, k); hatch = lerp(a.hatch, b.hatch, k);
            chute = lerp(a.chute, b.chute, k);
            shoulder = lerp(a.shoulder, b.shoulder, k); elbow = lerp(a.elbow, b.elbow, k);
            wrist = lerp(a.wrist, b.wrist, k); roll = lerp(a.roll, b.roll, k);
            ext = lerp(a.ext, b.ext, k); grip = lerp(a.grip, b.grip, k);
            active = lerp(a.active, b.active, k);
            tipX = lerp(a.tipX, b.tipX, k); tipY = lerp(a.tipY, b.tipY, k);
            tipZ = lerp(a.tipZ, b.tipZ, k);
            lean = lerp(a.lean, b.lean, k);
            // The tool is fully retracted at k = 0.5 exactly when the shown tool switches, so the
            // swap is hidden.
            if (k < 0.5F) {
                tool = a.tool;
                toolOut = a.toolOut * (1F - 2F * k);
                carry = a.carry;
            } else {
                tool = b.tool;
                toolOut = b.toolOut * (2F * k - 1F);
                carry = b.carry;
            }
        }
    }

    /** Solve joint angles so the tool tip reaches (x,y,z) at tilt a (0 = pointing up). */
    public static void solve(float x, float y, float z, float a, float lift, int tool, Pose out) {
        solve(x, y, z, a, lift, toolLength(tool), out);
    }

    public static void solve(float x, float y, float z, float a, float lift, float tl, Pose out) {
        float r = (float) Math.sqrt(x * x + z * z);
        // Directly above the root the yaw is undefined, so the previous yaw is kept.
        out.yaw = r < 0.001F ? out.yaw : (float) Math.atan2(-x, -z);
        // The wrist point is found by stepping back from the tip along the tool direction by the
        // tool length; a = 0 puts the wrist directly above the tip.
        links(r - tl * (float) Math.sin(a), y - tl * (float) Math.cos(a), lift, out);
        // Wrist angle is whatever makes the absolute tool angle shoulder + elbow + wrist equal a.
        out.wrist = a - out.shoulder - out.elbow;
        out.lean = 0F;
    }

    /** Two-link solve for the wrist at radial distance wr and height wy; the forearm
     *  extends when the target is out of reach. */
    private static void links(float wr, float wy, float lift, Pose out) {
        float dr = wr;
        float dy = wy - (lift + SH_Y);
        float d = (float) Math.sqrt(dr * dr + dy * dy);
        // Extension starts 3 units before full reach (L1 + L2 = 23) and is capped at EXT_MAX; e.g.
        // d = 22 gives ext = 2 and a forearm of 13.
        float ext = clamp(d - 23F + 3F, 0F, EXT_MAX);
        float l2 = 11F + ext;
        // The distance is clamped into the triangle-feasible range so both acos arguments stay
        // valid; the 0.5 and 0.02 margins keep the arm from folding flat or locking fully
        // straight.
        d = clamp(d, Math.abs(12F - l2) + 0.5F, 12F + l2 - 0.02F);
        // Angles are measured from straight up (atan2 of radial over vertical), so 0 means the
        // link points up.
        float phi = (float) Math.atan2(dr, dy);
        // Law of cosines with L1 = 12 (144 = 12 squared, 24 = 2 * 12): alpha is the shoulder's
        // offset from the line to the wrist.
        float alpha = (float) Math.acos(clamp((144F + d * d - l2 * l2) / (24F * d), -1F, 1F));
        float beta = (float) Math.acos(clamp((144F + l2 * l2 - d * d) / (24F * l2), -1F, 1F));
        out.shoulder = phi - alpha;
        // Elbow is the bend relative to the upper arm, so a straight arm (beta = pi) gives 0.
        out.elbow = (float) Math.PI - beta;
        out.ext = ext;
    }

    /** Bench frame relative to the arm: origin and the bench's x/z axes in arm space. */
    public static final class Envelope {
        public final float ox, oz, oy;
        public final float xx, xz, zx, zz;

        public Envelope(float ox, float oy, float oz, float xx, float xz, float zx, float zz) {
            this.ox = ox; this.oy = oy; this.oz = oz;
            this.xx = xx; this.xz = xz; this.zx = zx; this.zz = zz;
        }

        public float benchX(float x, float z) { return ox + xx * x + zx * z; }

        public float benchZ(float x, float z) { return oz + xz * x + zz * z; }

        public float benchY(float y) { return y - oy; }
    }

    /** Like solve, but near a bench the tip is pulled back and the tool direction bent so
     *  the wrist stays clear of the bench's edge. */
    public static void solveIn(Envelope env, float x, float y, float z, float a, float tl, Pose out) {
        // Tip fields record the requested point first, so the early returns leave them set.
        out.tipX = x; out.tipY = y; out.tipZ = z;
        if (env == null) {
            solve(x, y, z, a, 0F, tl, out);
            return;
        }
        float bx = env.benchX(x, z);
        float bz = env.benchZ(x, z);
        float by = env.benchY(y);
        // weight of the bench correction, fading out past the bench's sides and front
        float g = (1F - smooth((Math.abs(bx) - 17F) / 4F)) * (1F - smooth((-bz - 9F) / 4F));
        if (g <= 1e-4F) {
            solve(x, y, z, a, 0F, tl, out);
            return;
        }
        float zw = WRIST_Z;
        // Only for a bench that sits well off to one side of the arm and not far in front; there
        // the wrist depth is pushed further out so the wrist clears the near edge.
        if (env.oz > -1.5F && Math.abs(env.ox) > 16F) {
            float reach = Math.abs(env.ox - bx);
            float clear = lerp(2.8F, 1.5F, smooth((reach - 14F) / 8F));
            float in = clamp((Math.abs(env.ox) - 16F) / Math.max(1F, reach), 0.05F, 1F);
            zw = Math.min(zw, env.oz - (env.oz + clear) / in);
        }
        // The wrist depth limit never goes below -7 in bench space.
        zw = Math.max(zw, -7F);
        // Low tips may reach TIP_Z into the bench; above about 3.5 to 5.5 height the cap blends
        // down to the wrist line.
        float cap = lerp(TIP_Z, zw, smooth((by - 3.5F) / 2F));
        float tz = Math.min(bz, cap);
        float need = tz - zw;
        // The wrist can sit at most 0.9 of the tool length behind the tip, so the tip is pulled
        // back to keep that.
        if (need > 0.9F * tl) {
            tz -= need - 0.9F * tl;
            need = 0.9F * tl;
        }
        float r = (float) Math.sqrt(x * x + z * z);
        float fx = r < 0.001F ? 0F : x / r;
        float fz = r < 0.001F ? -1F : z / r;
        float ux = -(float) Math.sin(a) * fx;
        float uy = -(float) Math.cos(a);
        float uz = -(float) Math.sin(a) * fz;
        float u0 = ux * env.xz + uz * env.zz;
        // want is the tool direction's component along the bench z axis, limited so the tool leans
        // back at least need / tl and never beyond -0.9.
        float want = Math.max(-0.9F, Math.min(u0, -need / tl));
        float rx = ux - u0 * env.xz;
        float rz = uz - u0 * env.zz;
        float ry = uy;
        float rl = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
        // If the tool points exactly along the bench z axis the remainder is empty, so straight up
        // is used to keep a direction to rescale.
        if (rl < 1e-4F) {
            rx = 0F; ry = 1F; rz = 0F; rl = 1F;
        }
        // Rescales the remainder so the bent direction stays unit length: sqrt(1 - want^2) across
        // plus want along the bench z axis.
        float k = (float) Math.sqrt(Math.max(0F, 1F - want * want)) / rl;
        float vx = lerp(ux, rx * k + want * env.xz, g);
        float vy = lerp(uy, ry * k, g);
        float vz = lerp(uz, rz * k + want * env.zz, g);
        float vl = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
        // Blending by g shortens the vector, so it is normalised again before use.
        vx /= vl; vy /= vl; vz /= vl;
        // The tip shift along the bench z axis is also weighted by g, so the correction fades out
        // smoothly.
        float shift = (tz - bz) * g;
        float tx = x + shift * env.xz;
        float tzz = z + shift * env.zz;
        float wx = tx + tl * vx;
        float wy = y + tl * vy;
        float wz = tzz + tl * vz;
        float wr = (float) Math.sqrt(wx * wx + wz * wz);
        if (wr > 0.001F) out.yaw = (float) Math.atan2(-wx, -wz);
        links(wr, wy, 0F, out);
        float sy = (float) Math.sin(out.yaw);
        float cy = (float) Math.cos(out.yaw);
        // Tool direction projected onto the arm's forward (df) and sideways (dx) axes for the
        // current yaw; the sideways part becomes lean, the rest the wrist angle.
        float df = -vx * -sy + -vz * -cy;
        float dx = -vx * cy + -vz * -sy;
        out.wrist = (float) Math.atan2(df, -vy) - out.shoulder - out.elbow;
        out.lean = -(float) Math.asin(clamp(dx, -1F, 1F));
        // The stored tip is the shifted point the tool actually reaches, not the request.
        out.tipX = tx; out.tipY = y; out.tipZ = tzz;
    }

    /** Forward kinematics: tool tip position of a pose in arm space. */
    public static void tip(Pose p, float[] out) {
        float shY = p.lift + SH_Y;
        float a1 = p.shoulder;
        float a2 = a1 + p.elbow;
        float a3 = a2 + p.wrist;
        // Forward kinematics uses the same from-vertical angle convention and the same 12 and 11 +
        // ext link lengths as links.
        float rr = 12F * (float) Math.sin(a1) + (11F + p.ext) * (float) Math.sin(a2)
                + toolLength(p.tool) * (float) Math.sin(a3);
        float yy = shY + 12F * (float) Math.cos(a1) + (11F + p.ext) * (float) Math.cos(a2)
                + toolLength(p.tool) * (float) Math.cos(a3);
        // Inverse of the yaw convention in solve (yaw = atan2(-x, -z)), so yaw 0 faces negative z.
        out[0] = -(float) Math.sin(p.yaw) * rr;
        out[1] = yy;
        out[2] = -(float) Math.cos(p.yaw) * rr;
    }

    static float clamp(float v, float lo, float hi) { return v < lo ? lo : v > hi ? hi : v; }

    static float lerp(float a, float b, float k) { return a + (b - a) * k; }

    public static float smoother(float s) {
        s = clamp(s, 0F, 1F);
        // Quintic smootherstep: zero velocity and acceleration at both ends.
        return s * s * s * (s * (s * 6F - 15F) + 10F);
    }

    static float smooth(float s) {
        s = clamp(s, 0F, 1F);
        return s * s * (3F - 2F * s);
    }

    /** Distance fraction under a trapezoid speed profile with ramps of length acc. */
    static float trapezoid(float s, float acc) {
        s = clamp(s, 0F, 1F);
        // Peak speed 1 / (1 - acc) makes the area under the profile exactly 1; e.g. acc = 0.2
        // gives speed 1.25 and 0.1 distance at s = 0.2.
        float v = 1F / (1F - acc);
        if (s < acc) return v * s * s / (2F * acc);
        if (s > 1F - acc) {
            float q = 1F - s;
            return 1F - v * q * q / (2F * acc);
        }
        return v * (s - acc / 2F);
    }

    /** One planned segment. */
    static final class Seg {
        int type;
        float t0, t1;          // absolute times within the plan
        final float[] from = new float[3], to = new float[3];   // tip targets, arm frame
        float arc;             // TRAVEL bow height
        float[] path;          // PATH/CIRCLE: flat points; CIRCLE packs [cx,cy,cz,radius,turns,y1]
        float len;             // PATH: total polyline length (precomputed)
        // targets reached at segment end
        float tilt, roll, grip, toolOut, chute;
        boolean carry, active;
        int event;             // fired once when this segment ends
        int startEvent;        // fired once when this segment begins
    }

    /** A baked maneuver. */
    public static final class Script {
        public final int kind, tool, extra;
        /** Whether the script starts / ends with a tool swap segment pair. */
        boolean swapIn, swapOut;

        /** Tool the rig carries when this script begins. */
        public int startTool() { return (!swapIn && tool != T_GRIP) ? tool : T_GRIP; }
        /** Tool the rig carries when this script ends. */
        public int endTool() { return (!swapOut && tool != T_GRIP) ? tool : T_GRIP; }
        public final float duration;
        final Seg[] segs;
        /** Number of fire-once markers in the script. */
        public int events() {
            int n = 0;
            for (Seg s : segs) { if (s.event != EV_NONE) n++; if (s.startEvent != EV_NONE) n++; }
            return n;
        }
        /** Writes each marker's time, kind and point, up to the capacity of times. */
        public int events(float[] times, int[] kinds, float[] points) {
            int n = 0;
            for (Seg s : segs) {
                if (s.startEvent != EV_NONE && n < times.length) {
                    times[n] = s.t0; kinds[n] = s.startEvent;
                    points[n * 3] = s.from[0]; points[n * 3 + 1] = s.from[1]; points[n * 3 + 2] = s.from[2];
                    n++;
                }
                if (s.event != EV_NONE && n < times.length) {
                    times[n] = s.t1; kinds[n] = s.event;
                    points[n * 3] = s.to[0]; points[n * 3 + 1] = s.to[1]; points[n * 3 + 2] = s.to[2];
                    n++;
                }
            }
            return n;
        }
        /** Final tip target in arm space. */
        public final float[] end = new float[3];

        Script(int kind, int tool, int extra, float duration, Seg[] segs) {
            this.kind = kind; this.tool = tool; this.extra = extra;
            this.duration = duration; this.segs = segs;
        }

        /** Solve the pose for plan time t, no look target, no bench. */
        public void eval(float t, Pose out) { eval(t, Float.NaN, 0F, 0F, out); }

        /** Solve the pose for plan time t, looking at (lookX/Y/Z) while idle. */
        public void eval(float t, float lookX, float lookY, float lookZ, Pose out) {
            eval(t, lookX, lookY, lookZ, out, null);
        }

        /** Solve the pose for plan time t; NaN lookX = no look target, env null = no bench. */
        public void eval(float t, float lookX, float lookY, float lookZ, Pose out, Envelope env) {
            out.tool = tool;
            switch (kind) {
                case STOWED: stowed(out); return;
                case UNFOLD: case FOLD:
                    // Fold is played as unfold in reverse, so both share one path.
                    unfold(kind == UNFOLD ? t / duration : 1F - t / duration, out, env);
                    return;
                case READY_IDLE: idle(t, lookX, lookY, lookZ, out, env); return;
                default: break;
            }
            t = clamp(t, 0F, duration);
            int i = 0;
            while (i < segs.length - 1 && t > segs[i].t1) i++;
            Seg s = segs[i];
            Seg prev = (i > 0) ? segs[i - 1] : null;
            float span = Math.max(1e-4F, s.t1 - s.t0);
            float k = clamp((t - s.t0) / span, 0F, 1F);

            float[] p = POS.get();
            position(s, k, p);
            // damped wobble along the most recent landed MOVE/TRAVEL
            int j = i - (k >= 1F ? 0 : 1);
            while (j >= 0 && j >= i - 2) {
                Seg m = segs[j];
                if (m.type != MOVE && m.type != TRAVEL) { j--; continue; }
                float tau = t - m.t1; // time since that move landed
                if (tau > 0F && tau < 14F) {
                    float dx = m.to[0] - m.from[0], dy = m.to[1] - m.from[1], dz = m.to[2] - m.from[2];
                    float dl = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                    if (dl > 0.5F) {
                        // Amplitude is 3.5% of the move length, at most 0.45, decaying with time
                        // constant 3.2 and ended after 14 time units.
                        float amp = Math.min(0.45F, dl * 0.035F)
                                * (float) Math.exp(-tau / 3.2F) * (float) Math.sin(tau * 1.7F);
                        p[0] += dx / dl * amp; p[1] += dy / dl * amp; p[2] += dz / dl * amp;
                    }
                }
                break;
            }
            float kin = smoother(k);
            float tilt0 = (prev != null) ? prev.tilt : 0F;
            float roll0 = (prev != null) ? prev.roll : 0F;
            // The first segment starts from the builder's defaults: no tilt or roll, grip 0.15
            // only for the gripper, tool fully out.
            float grip0 = (prev != null) ? prev.grip : (tool == T_GRIP ? 0.15F : 0F);
            float out0 = (prev != null) ? prev.toolOut : 1F;
            float chute0 = (prev != null) ? prev.chute : 0F;
            float tilt = lerp(tilt0, s.tilt, kin);
            // spins (CIRCLE, or roll changes of about a turn) run on a trapezoid profile
            float roll;
            // A roll change above 6 rad (about one turn) counts as a spin; only increases are
            // checked, so unwinding uses smootherstep.
            if (s.type == CIRCLE || (s.roll - roll0) > 6F) {
                roll = lerp(roll0, s.roll, trapezoid(k, 0.20F));
            } else {
                roll = lerp(roll0, s.roll, kin);
            }
            out.roll = roll;
            out.grip = lerp(grip0, s.grip, kin);
            out.toolOut = lerp(out0, s.toolOut, kin);
            out.chute = lerp(chute0, s.chute, kin);
            // a released part stays on the tip for the first half of the release segment
            out.carry = s.carry || (prev != null && prev.carry
                && (s.event == EV_RELEASE || s.event == EV_DROP) && k < 0.5F);
            // With a swap the first two and last two segments are the swap holds; the outermost
            // one shows the gripper.
            boolean in = swapIn && i <= 1, outEnd = swapOut && i >= segs.length - 2;
            if ((swapIn && i == 0) || (swapOut && i == segs.length - 1)) out.tool = T_GRIP;
            // Work feedback ramps over 2 time units at each end of the segment, starting from
            // 0.35.
            float act = s.active ? Math.min(1F, Math.min((t - s.t0) / 2F, (s.t1 - t) / 2F) + 0.35F) : 0F;
            out.active = clamp(act, 0F, 1F);
            out.lift = 0F;
            out.hatch = 1F;
            // during the swap segments the tool length blends between grip and tool
            float tl = toolLength(tool);
            if (in || outEnd) {
                float g = toolLength(T_GRIP);
                tl = in ? (i == 0 ? g : lerp(g, tl, kin))
                        : (i == segs.length - 1 ? g : lerp(tl, g, kin));
            }
            // Tilt is measured from pointing down, so pi - tilt converts to the solver's from-up
            // angle.
            solveIn(env, p[0], p[1], p[2], (float) Math.PI - tilt, tl, out);
        }

        /** Tip position of segment s at progress k. */
        private static void position(Seg s, float k, float[] out) {
            switch (s.type) {
                case STRIKE: {
                    float e = k * k * k; // slow start, fast arrival -- the hammer blow
                    for (int c = 0; c < 3; c++) out[c] = lerp(s.from[c], s.to[c], e);
                    break;
                }
                case HOLD_SEG:
                    out[0] = s.from[0]; out[1] = s.from[1]; out[2] = s.from[2];
                    break;
                case PATH: {
                    // arc length walked along the polyline
                    float d = trapezoid(k, 0.18F) * s.len, q[] = s.path;
                    int n = q.length / 3;
                    for (int j = 0; j < n - 1; j++) {
                        float dx = q[j * 3 + 3] - q[j * 3], dy = q[j * 3 + 4] - q[j * 3 + 1],
                              dz = q[j * 3 + 5] - q[j * 3 + 2];
                        float l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                        if (d <= l || j == n - 2) {
                            float u = l < 1e-4F ? 1F : clamp(d / l, 0F, 1F);
                            out[0] = q[j * 3] + dx * u;
                            out[1] = q[j * 3 + 1] + dy * u;
                            out[2] = q[j * 3 + 2] + dz * u;
                            return;
                        }
                        d -= l;
                    }
                    // Only reached for a path of fewer than two points.
                    out[0] = q[0]; out[1] = q[1]; out[2] = q[2];
                    break;
                }
                case CIRCLE: {
                    float[] q = s.path; // cx,cy,cz,radius,turns,y1
                    float u = trapezoid(k, 0.15F);
                    // turns full revolutions; the endpoint here matches the one circle()
                    // precomputes so the next segment starts where this ends.
                    double a = u * q[4] * Math.PI * 2.0;
                    // The radius grows from 0 over the first sixth of the segment, so the coil
                    // starts on the center point.
                    float rad = q[3] * smooth(Math.min(1F, k * 6F)); // spiral in from a point
                    out[0] = q[0] + (float) Math.sin(a) * rad;
                    out[1] = lerp(q[1], q[5], u);
                    out[2] = q[2] - (float) Math.cos(a) * rad;
                    break;
                }
                default: {
                    float e = smoother(k);
                    for (int c = 0; c < 3; c++) out[c] = lerp(s.from[c], s.to[c], e);
                    if (s.type == TRAVEL) out[1] += s.arc * (float) Math.sin(Math.PI * e);   // up-and-over arc
                }
            }
        }
    }

    /** Scratch buffer, thread-local. */
    private static final ThreadLocal<float[]> POS = ThreadLocal.withInitial(() -> new float[3]);

    static void stowed(Pose out) {
        out.lift = LIFT_STOW;
        out.hatch = 0F;
        out.chute = 0F;
        out.yaw = FOLD_YAW;
        out.shoulder = FOLD_SH;
        out.elbow = FOLD_EL;
        out.wrist = FOLD_WR;
        out.roll = 0F;
        out.ext = 0F;
        out.grip = 0F;
        out.toolOut = 1F;
        out.carry = false;
        out.lean = 0F;
        out.active = 0F;
        fillTip(out);
    }

    static void unfold(float k, Pose out) {
        unfold(k, out, null);
    }

    /** Stowed -> READY at k = 0..1: hatch opens, arm lifts, then the joints swing out. */
    static void unfold(float k, Pose out, Envelope env) {
        k = clamp(k, 0F, 1F);
        // Uses a per-thread pose so the ready target is solved without allocating or touching out.
        Pose r = READY_POSE.get();
        r.tool = out.tool;
        solveIn(env, READY[0], READY[1], READY[2], (float) Math.PI, toolLength(out.tool), r);
        // Staged: hatch over the first 26%, lift from 8% to 50%, joints from 44% to the end.
        float h = smoother(k / 0.26F);
        float l = smoother((k - 0.08F) / 0.42F);
        float j = smoother((k - 0.44F) / 0.56F);
        out.hatch = h;
        out.lift = lerp(LIFT_STOW, 0F, l);
        out.yaw = lerp(FOLD_YAW, r.yaw, j);
        out.shoulder = lerp(FOLD_SH, r.shoulder, j);
        out.elbow = lerp(FOLD_EL, r.elbow, j);
        out.wrist = lerp(FOLD_WR, r.wrist, j);
        out.ext = lerp(0F, r.ext, j);
        out.lean = lerp(0F, r.lean, j);
        out.roll = 0F;
        out.chute = 0F;
        out.carry = false;
        out.active = 0F;
        out.toolOut = 1F;
        out.grip = out.tool == T_GRIP ? 0.15F * j : 0F;
        fillTip(out);
    }

    private static final ThreadLocal<Pose> READY_POSE = ThreadLocal.withInitial(Pose::new);

    /** build flags: skip the tool swap at the start / at the end (and the return to READY). */
    public static final int KEEP_IN = 1, KEEP_OUT = 2;

    static void idle(float t, float lx, float ly, float lz, Pose out) {
        idle(t, lx, ly, lz, out, null);
    }

    /** Drift around READY, leaning toward the look target when one is given. */
    static void idle(float t, float lx, float ly, float lz, Pose out, Envelope env) {
        float x = READY[0] + 0.7F * (float) Math.sin(t * 0.043F);
        float y = READY[1] + 0.55F * (float) Math.sin(t * 0.061F + 1F);
        float z = READY[2] + 0.4F * (float) Math.sin(t * 0.029F + 2F);
        float tilt = 0.05F * (float) Math.sin(t * 0.05F);
        float roll = 0.12F * (float) Math.sin(t * 0.021F);
        if (!Float.isNaN(lx)) {
            float dx = lx - x;
            float dy = ly - y;
            float dz = lz - z;
            float h = (float) Math.sqrt(dx * dx + dz * dz);
            if (h > 0.001F) {
                // Leans toward the look target by 15% of the horizontal distance, at most 3.5.
                float lean = Math.min(3.5F, h * 0.15F);
                x += dx / h * lean;
                z += dz / h * lean;
                // Tilt follows the look elevation scaled by 0.6 with a 0.35 bias, limited to
                // [-0.2, 1.1].
                tilt = clamp((float) Math.atan2(dy, h) * 0.6F + 0.35F, -0.2F, 1.1F);
            }
        }
        out.lift = 0F;
        out.hatch = 1F;
        out.chute = 0F;
        out.carry = false;
        out.active = 0F;
        out.toolOut = 1F;
        // Grip twitches only when the slow sine exceeds 0.85, so it stays at 0.15 most of the
        // time.
        out.grip = 0.15F + 0.1F * (float) Math.max(0.0, Math.sin(t * 0.017F) - 0.85F) * 6F;
        out.roll = roll;
        solveIn(env, x, y, z, (float) Math.PI - tilt, toolLength(out.tool), out);
    }

    private static void fillTip(Pose out) {
        float[] t = POS.get();
        tip(out, t);
        out.tipX = t[0];
        out.tipY = t[1];
        out.tipZ = t[2];
    }

    // ---- plan builders ------------------------------------------------------

    /** Assemble a maneuver for (kind, extra, targets). Unless KEEP_OUT is set the plan ends
     *  back at READY.
     *  @param targets tip points in arm space (x,y,z triples)
     *  @param source  pick-up point for kinds that fetch a part */
    public static Script build(int kind, int extra, float[] targets, float[] source, float duration, long seed) {
        return build(kind, extra, targets, source, duration, seed, 0);
    }

    public static Script build(int kind, int extra, float[] targets, float[] source, float duration, long seed,
                               int keep) {
        return build(kind, extra, targets, source, duration, seed, keep, null);
    }

    /** @param from start tip position, or null to start at READY */
    public static Script build(int kind, int extra, float[] targets, float[] source, float duration, long seed,
                               int keep, float[] from) {
        int tool = toolFor(kind, extra);
        // Stowed, unfold, idle and fold are evaluated directly, so they carry no segments;
        // duration is at least 1.
        if (kind <= FOLD) return new Script(kind, tool, extra, Math.max(1F, duration), new Seg[0]);

        ScriptBuilder b = new ScriptBuilder(tool);
        if (from != null && from.length >= 3) { b.x = from[0]; b.y = from[1]; b.z = from[2]; }
        // Missing or short targets fall back to one default point; a trailing partial triple is
        // ignored.
        if (targets == null || targets.length < 3) targets = new float[] { 0F, 1F, -11F };
        int n = targets.length / 3;
        float comfort = READY[1];
        float[] src = source != null && source.length >= 3 ? source : new float[] { 0F, 1.5F, -9.5F };
        // The gripper never swaps; other tools swap unless the caller keeps them.
        boolean swapIn = tool != T_GRIP && (keep & KEEP_IN) == 0;
        boolean swapOut = tool != T_GRIP && (keep & KEEP_OUT) == 0;

        // Tool swap: retract while showing the gripper, then extend the new tool.
        if (swapIn) { b.hold(2.0F, EV_TOOL).out(0F); b.hold(3.0F, EV_NONE).out(1F); }
        switch (kind) {
            case PLACE: {
                for (int i = 0; i < n; i++) {
                    float[] p = at(targets, i);
                    b.travel(src[0], src[1] + 5, src[2], 7F, 3F).grip(0F);
                    b.move(src[0], src[1], src[2], 3F);
                    b.hold(2.0F, EV_GRIP).grip(1F).carry(true);
                    b.move(src[0], src[1] + 5, src[2], 3F);
                    b.travel(p[0], p[1] + 5, p[2], 7F, 3F);
                    b.move(p[0], p[1] + 0.8F, p[2], 3F);
                    b.hold(2.0F, EV_RELEASE).grip(0F).carry(false);
                    b.move(p[0], p[1] + 5, p[2], 3F);
                }
                break;
            }
            case SOLDER: {
                if (n >= 2) {
                    // one continuous run through all points
                    float[] p0 = at(targets, 0);
                    b.travel(p0[0], p0[1] + 5, p0[2], 6F, 2.5F).tilt(0.45F);
                    b.move(p0[0], p0[1] + 0.5F, p0[2], 3F);
                    float[] path = new float[n * 3];
                    for (int i = 0; i < n; i++) {
                        path[i * 3] = targets[i * 3]; path[i * 3 + 1] = targets[i * 3 + 1] + 0.5F; path[i * 3 + 2] = targets[i * 3 + 2];
                    }
                    b.path(path, Math.max(8, n * 5)).active(true);
                    b.hold(2.0F, EV_NONE);
                    b.move(path[path.length - 3], path[path.length - 2] + 5, path[path.length - 1], 3F).tilt(0F);
                    break;
                }
                for (int i = 0; i < n; i++) {      // single point: dwell on it
                    float[] p = at(targets, i);
                    b.travel(p[0], p[1] + 5, p[2], 6F, 2.5F).tilt(0.45F);
                    b.move(p[0], p[1] + 0.5F, p[2], 3F);
                    b.hold(4.0F, EV_NONE).active(true);
                    b.hold(2.0F, EV_NONE);
                    b.move(p[0], p[1] + 5, p[2], 3F);
                }
                break;
            }
            case HAMMER: case REPAIR: {
                // Hammer strikes per point are 3 or 4 from the lowest seed bit; repair always does
                // 2.
                int strikes = kind == REPAIR ? 2 : 3 + (int) (seed & 1L);
                // Repair with iron or torch sweeps across the point instead of striking.
                boolean hammer = tool == T_HAMMER;
                for (int i = 0; i < n; i++) {
                    float[] p=at(targets,i);
                    b.travel(p[0], p[1]+6, p[2], 6F, 2.5F);
                    if (hammer) {
                        for (int s=0;s<strikes;s++){
                            b.move(p[0],p[1]+7,p[2]+0.6F,2.6F).tilt(-0.65F);
                            b.strike(p[0],p[1]+0.6F,p[2],1.0F).tilt(0.12F).event(EV_STRIKE);
                            b.move(p[0],p[1]+1.8F,p[2],1.2F).tilt(0F);
                        }
                    } else {
                        b.move(p[0]-1.6F,p[1]+1.2F,p[2],2.5F).tilt(0.35F);
                        b.path(new float[]{p[0]-1.6F,p[1]+1.2F,p[2],p[0]+1.6F,p[1]+1.2F,p[2]},5F).active(true);
                        b.move(p[0],p[1]+5,p[2],2.5F).tilt(0F);
                    }
                    b.move(p[0],p[1]+6,p[2],2.0F);
                }
                break;
            }
            case SCREW: {
                // each screw adds three full turns of roll
                float roll = 0F;
                for (int i = 0; i < n; i++) {
                    float[]p=at(targets,i);
                    b.travel(p[0],p[1]+5,p[2],6F,2.5F);
                    b.move(p[0],p[1]+1.5F,p[2],3F);
                    // 18.849556 is 6 pi, three full turns; roll accumulates so each screw spins
                    // forward.
                    roll += 18.849556F;
                    b.move(p[0],p[1]+0.6F,p[2],7F).roll(roll).active(true).startEvent(EV_SPIN);
                    b.move(p[0],p[1]+5,p[2],3F);
                }
                break;
            }
            case WELD: {
                // one seam through all points; a single point gets a short line across it
                float[]s0=at(targets,0);
                b.travel(s0[0],s0[1]+5,s0[2],7F,3F).tilt(0.38F);
                b.move(s0[0],s0[1]+1.4F,s0[2],3F);
                float[] path = new float[n*3];
                for(int i=0;i<n;i++){ path[i*3]=targets[i*3]; path[i*3+1]=targets[i*3+1]+1.4F; path[i*3+2]=targets[i*3+2]; }
                if (n==1) {
                    path = new float[]{s0[0]-2.5F,s0[1]+1.4F,s0[2],s0[0]+2.5F,s0[1]+1.4F,s0[2]};
                    b.move(path[0],path[1],path[2],2);
                }
                b.path(path,Math.max(10,n*7)).active(true);
                float[]e=new float[]{path[path.length-3],path[path.length-2],path[path.length-1]};
                b.hold(3.0F,EV_NONE);
                b.move(e[0],e[1]+5,e[2],3F).tilt(0F);
                break;
            }
            case WIRE: {
                // consecutive target pairs = one wire (first = start, second = end)
                for (int i = 0; i < n; i += 2){
                    float[] a = at(targets, i);
                    float[] c = i + 1 < n ? at(targets, i + 1) : new float[] { a[0] + 4F, a[1], a[2] };
                    b.travel(a[0], a[1] + 4, a[2], 6F, 2.5F).grip(0F);
                    b.move(a[0], a[1] + 0.8F, a[2], 3F);
                    b.hold(2.0F, EV_GRIP).grip(1F).carry(true);
                    float mx = (a[0] + c[0]) / 2F, mz = (a[2] + c[2]) / 2F;
                    b.path(new float[] { a[0], a[1] + 0.8F, a[2], a[0], a[1] + 3.5F, a[2],
                        mx, Math.max(a[1], c[1]) + 4.5F, mz, c[0], c[1] + 3.5F, c[2], c[0], c[1] + 0.8F, c[2] }, 9F).active(true);
                    b.hold(2.0F, EV_RELEASE).grip(0F).carry(false).active(false);
                    b.move(c[0], c[1] + 4, c[2], 3F);
                }
                break;
            }
            case WRAP: {
                // coil around the point; extra sets the radius
                float[]p=at(targets,0);
                b.travel(p[0],p[1]+5,p[2],6F,2.5F);
                b.move(p[0],p[1]+2.5F,p[2]-0F,3F);
                // extra is in tenths, clamped to a 1.5 to 6 radius; 0 or less uses 3.2.
                float rad=extra>0?clamp(extra/10f,1.5f,6f):3.2F;
                b.circle(p[0],p[1]+2.5F,p[2],rad,3F,p[1]+1,18F).active(true).roll((float)Math.PI*6F);
                b.move(p[0],p[1]+5,p[2],3F);
                break;
            }
            case POUR: case PRESS: {
                float[]p=at(targets,0);
                b.travel(src[0],src[1]+5,src[2],7F,3F).grip(0F);
                b.move(src[0],src[1],src[2],3F);
                b.hold(2.0F,EV_GRIP).grip(1F).carry(true);
                b.move(src[0],src[1]+5,src[2],3F);
                if(kind==POUR){
                    // tip over the target, pour, bring the vessel back to the source
                    b.travel(p[0]+1.5F,p[1]+5.5F,p[2],7F,3F);
                    b.move(p[0]+1.5F,p[1]+5.5F,p[2],5F).roll(1.75F).active(true);
                    b.hold(7.0F,EV_NONE);
                    b.move(p[0]+1.5F,p[1]+5.5F,p[2],4F).roll(0F).active(false);
                    b.travel(src[0],src[1]+5,src[2],6F,2.5F);
                    b.move(src[0],src[1],src[2],3F);
                    b.hold(2.0F,EV_RELEASE).grip(0F).carry(false);
                    b.move(src[0],src[1]+5,src[2],3F);
                } else {
                    // press the part down onto the target and release it there
                    b.travel(p[0],p[1]+5,p[2],7F,3F);
                    b.move(p[0],p[1]+1.6F,p[2],5F);
                    b.move(p[0],p[1]+0.7F,p[2],4F).active(true).event(EV_STRIKE);
                    b.hold(3.0F,EV_RELEASE).grip(0F).carry(false).active(false);
                    b.move(p[0],p[1]+5,p[2],3F);
                }
                break;
            }
            case TRANSFER: {
                // pick the part up and drop it through the chute, going round one side
                float[]p=at(targets,0);
                b.travel(p[0],p[1]+5,p[2],6F,2.5F).grip(0F);
                b.move(p[0],p[1]+2.4F,p[2],3F);
                b.hold(2.0F,EV_GRIP).grip(1F).carry(true);
                b.move(p[0],p[1]+6,p[2],3F);
                // Seed bit 1 picks which side the part is carried round to the chute.
                float side = (seed & 2L) == 0L ? 9.5F : -9.5F;
                b.travel(side,comfort+1F,0F,7F,1.5F);
                b.move(CHUTE[0],CHUTE[1]+4.5F,CHUTE[2],5F).chute(1F);
                b.move(CHUTE[0],CHUTE[1]+1.0F,CHUTE[2],3F);
                b.hold(2.0F,EV_DROP).grip(0F).carry(false);
                b.move(CHUTE[0],CHUTE[1]+5,CHUTE[2],3F).chute(0F);
                b.travel(side,comfort+1F,0F,5F,1F);
                break;
            }
            case HOLD: {
                // grip the part and hold it for the rest of the duration
                float[]p=at(targets,0);
                b.travel(p[0],p[1]+4,p[2],6F,2.5F).grip(0F);
                b.move(p[0],p[1]+0.9F,p[2],3F);
                b.hold(2.0F,EV_GRIP).grip(0.75F);
                // The long hold takes the requested duration minus 26, but at least 4 units.
                b.hold(Math.max(4F, duration - 26F),EV_NONE);
                b.hold(2.0F,EV_RELEASE).grip(0F);
                b.move(p[0],p[1]+4,p[2],3F);
                break;
            }
            default:
                b.hold(4.0F,EV_NONE);
        }
        if ((keep & KEEP_OUT) == 0) {
            // back to READY; roll unwinds to the nearest full turn
            b.travel(READY[0], READY[1], READY[2], 6F, 1.5F).tilt(0F).roll(rollHome(b)).grip(tool == T_GRIP ? 0.15F : 0F).carry(false).active(false).chute(0F);
        } else {
            // With KEEP_OUT the plan still gets a closing segment that clears carry and work
            // state.
            b.hold(1.0F,EV_NONE).carry(false).active(false);
        }
        if (swapOut) { b.hold(3.0F, EV_TOOL).out(0F); b.hold(2.0F, EV_NONE).out(1F); }
        Script s = b.done(kind, tool, extra, duration);
        // end records the builder's final tip target, for chaining into the next build's from.
        s.end[0] = b.x; s.end[1] = b.y; s.end[2] = b.z;
        s.swapIn = swapIn; s.swapOut = swapOut;
        return s;
    }

    /** Full turns only: the roll unwinds to the nearest multiple of 2pi. */
    private static float rollHome(ScriptBuilder b) {
        double tau = 2 * Math.PI;
        return (float) (Math.round(b.roll / tau) * tau);
    }

    /** Point i of a flat triple array, index clamped to the valid range. */
    private static float[] at(float[] pts, int i) {
        // Out-of-range indices clamp to the first or last point; an empty array would fail.
        int n = pts.length / 3; i = Math.max(0, Math.min(n - 1, i));
        return new float[] { pts[i * 3], pts[i * 3 + 1], pts[i * 3 + 2] };
    }

    /** Appends segments; each setter applies to the last segment and to those after it. */
    static final class ScriptBuilder {
        final ArrayList<Seg> list = new ArrayList<>();
        final int tool;
        float x = READY[0], y = READY[1], z = READY[2];
        float tilt, roll, grip, toolOut = 1F, chute;
        boolean carry, active;
        Seg cur;

        ScriptBuilder(int tool) {
            this.tool = tool;
            grip = tool == T_GRIP ? 0.15F : 0F;
        }

        /** Segment durations are relative units until done() scales them. */
        private ScriptBuilder add(int type, float tx, float ty, float tz, float units) {
            Seg s = new Seg();
            s.type = type;
            s.from[0] = x; s.from[1] = y; s.from[2] = z;
            s.to[0] = tx; s.to[1] = ty; s.to[2] = tz;
            s.t1 = units;
            s.tilt = tilt;
            s.roll = roll;
            s.grip = grip;
            s.toolOut = toolOut;
            s.chute = chute;
            s.carry = carry;
            // active does not carry into new segments even though the builder remembers it.
            s.active = false;
            list.add(s);
            cur = s;
            x = tx; y = ty; z = tz;
            return this;
        }

        ScriptBuilder move(float tx, float ty, float tz, float units) {
            return add(MOVE, tx, ty, tz, units);
        }

        ScriptBuilder travel(float tx, float ty, float tz, float units, float arc) {
            add(TRAVEL, tx, ty, tz, units);
            cur.arc = arc;
            cur.startEvent = EV_SERVO;
            return this;
        }

        ScriptBuilder strike(float tx, float ty, float tz, float units) {
            return add(STRIKE, tx, ty, tz, units);
        }

        ScriptBuilder hold(float units, int event) {
            add(HOLD_SEG, x, y, z, units);
            cur.event = event;
            return this;
        }

        ScriptBuilder path(float[] pts, float units) {
            add(PATH, pts[pts.length - 3], pts[pts.length - 2], pts[pts.length - 1], units);
            cur.path = pts;
            float l = 0F;
            // Sums the lengths between consecutive points; one point gives 0.
            for (int j = 0; j + 5 < pts.length; j += 3) {
                float dx = pts[j + 3] - pts[j];
                float dy = pts[j + 4] - pts[j + 1];
                float dz = pts[j + 5] - pts[j + 2];
                l += (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            }
            cur.len = l;
            return this;
        }

        ScriptBuilder circle(float cx, float cy, float cz, float radius, float turns, float y1, float units) {
            double ang = turns * Math.PI * 2.0;
            float ex = cx + (float) Math.sin(ang) * radius;
            float ez = cz - (float) Math.cos(ang) * radius;
            add(CIRCLE, ex, y1, ez, units);
            cur.path = new float[] { cx, cy, cz, radius, turns, y1 };
            return this;
        }

        ScriptBuilder tilt(float v) { tilt = v; cur.tilt = v; return this; }

        ScriptBuilder roll(float v) { roll = v; cur.roll = v; return this; }

        ScriptBuilder grip(float v) { grip = v; cur.grip = v; return this; }

        ScriptBuilder out(float v) { toolOut = v; cur.toolOut = v; return this; }

        ScriptBuilder chute(float v) { chute = v; cur.chute = v; return this; }

        ScriptBuilder carry(boolean v) { carry = v; cur.carry = v; return this; }

        ScriptBuilder active(boolean v) { active = v; cur.active = v; return this; }

        ScriptBuilder event(int e) { cur.event = e; return this; }

        ScriptBuilder startEvent(int e) { cur.startEvent = e; return this; }

        /** Scales the relative durations to the total duration and builds the script. */
        Script done(int kind, int tool, int extra, float duration) {
            float total = 0F;
            for (Seg s : list) total += s.t1;
            // Relative units are scaled so all segments fill duration exactly; e.g. units
            // totalling 50 with duration 100 double each one.
            float scale = duration / Math.max(0.001F, total);
            float t = 0F;
            for (Seg s : list) {
                float len = s.t1 * scale;
                s.t0 = t;
                s.t1 = t + len;
                t += len;
            }
            return new Script(kind, tool, extra, duration, list.toArray(new Seg[0]));
        }
    }

    /** Default duration of a job kind for the given number of targets. */
    public static int naturalDuration(int kind, int targets) {
        int n = Math.max(1, targets);
        switch (kind) {
            case UNFOLD: case FOLD: return 26;
            case PLACE:    return 26 * n + 8;
            case HAMMER:   return 22 * n + 8;
            case SOLDER:   return 18 * n + 8;
            // Weld fixed lead-in and lead-out of 14 and 10 with 7 per point.
            case WELD:     return 14 + 7 * n + 10;
            case SCREW:    return 20 * n + 8;
            // Wire time is per pair of targets, rounding an odd count up.
            case WIRE:     return 26 * ((n + 1) / 2) + 8;
            case WRAP:     return 44;
            case POUR:     return 70;
            case PRESS:    return 50;
            case TRANSFER: return 56;
            case REPAIR:   return 24 * n;
            default:       return 40;
        }
    }
}
