package com.melmelix.ironman.bench.client;

import com.melmelix.ironman.bench.Tool;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Poses the operator's body at the bench. BenchBody fills the inputs each frame, all in the
 * bench's work space (x across the bench, y up, z away from the bench): where the feet stand,
 * which way the body faces, where each hand and the gaze should go, the tool and how much the
 * player is working. {@link #solve} then aims the arms at their targets and sets the head, body
 * and legs, as model parts (model pixels and radians) for the player model.
 *
 * <p>Also the small solvers BenchBody uses on its own: easing rates, the step back, joint angles
 * and the hammer blow.
 */
public final class BenchBodySolver {

    /** How far the body steps back from the bench when not working, in blocks. */
    private static final float RETREAT = 0.3f;
    /** Hammer blow: the fall onto the work and the lift back, in ms. */
    private static final float FALL_MS = 70f, LIFT_MS = 250f;
    /** Model pixels from the feet up to the shoulders and to the neck. */
    private static final float SHOULDER_UP = 22f, NECK_UP = 24f;
    /** Where the hand holds, in the arm's model pixels. */
    private static final float HAND = 10f;

    // ---- inputs -----------------------------------------------------------------

    /** A wall-mounted bench (work z is then up the wall). */
    public boolean wall;
    /** The bench kind the body works at. */
    public int kind;
    /** The bench's half width and half depth, in blocks. */
    public float hx, hz;
    /** Blocks per model pixel for this player. */
    public float k;
    public boolean slim;
    /** Thickness of what covers the limbs, in model pixels. */
    public float layer;
    /** 0 works a step, 1 has no step, 2 watches an automatic craft. */
    public int mode;
    /** Breathing and idle sway, as a lean in radians. */
    public float sway;
    /** Where the feet stand. */
    public float fx, fy, fz;
    /** The legs' stepping swing, in radians. */
    public float shuffle;
    /** The body's forward direction, level. */
    public float fwX, fwZ = -1f;
    public Tool tool = Tool.HAND;
    /** Whether the right hand carries a piece, hanging {@code hang} below it. */
    public boolean carry;
    public float hang;
    /** Whether the left hand holds a spool, its spin and the tool's tilt and spin. */
    public boolean spool;
    public float spin, tilt;
    /** How far round a wrap has gone, 0..1. */
    public float wrapFrac;
    /** The hammer's swing, see {@link #blow}. */
    public float swing;
    /** Targets of the right hand, the left hand and the gaze. */
    public final float[] right = new float[3], left = new float[3], look = new float[3];
    /** How much the body works, 0..1. */
    public float work;

    // ---- outputs ----------------------------------------------------------------

    /** How far the body leans back off the bench, in blocks. */
    public float back;
    /** The arms' rotations, from hanging down to their aim. */
    public final Quaternionf rArmQ = new Quaternionf(), lArmQ = new Quaternionf();
    /** Model parts: x, y, z in model pixels, then x, y, z rotations in radians. */
    public final float[] head = new float[6], body = new float[6], rArm = new float[6], lArm = new float[6],
            rLeg = new float[6], lLeg = new float[6];
    /** The tool's tip, the flask's lip and the spool, in work space. */
    public final float[] tipW = new float[3], lipW = new float[3], spoolW = new float[3];
    /** The tool and the spool: their turn in the hand and where the hand grips, in arm pixels. */
    public final Quaternionf toolQ = new Quaternionf(), spoolQ = new Quaternionf();
    public final float[] toolGrip = {-1f, HAND, 0f}, spoolGrip = {1f, HAND, 0f};

    /** The smoothed gaze, in radians. */
    private float yawS, pitchS;
    private boolean fresh = true;

    /** Forgets the smoothed state, for a body's first frame. */
    public void reset() {
        fresh = true;
    }

    /** How far from the bench's front edge the feet stand, in blocks: more for a thicker layer. */
    public float standOff() {
        return 0.28f + layer * k;
    }

    /** The furthest right of centre the body may stand, in blocks. */
    public float standRight() {
        return Math.max(0f, hx);
    }

    /** Poses every part for this frame; {@code dt} is in seconds. */
    public void solve(float dt) {
        float fl = Math.max(1e-4f, Mth.sqrt(fwX * fwX + fwZ * fwZ));
        float fx1 = fwX / fl, fz1 = fwZ / fl;
        // Left is up × forward.
        float lx = fz1, lz = -fx1;

        float shoulderY = fy + SHOULDER_UP * k;
        float armY = slim ? 2.5f : 2f;
        // The arms reach for their targets, scaled by how much the body works.
        aim(rArmQ, right, -5f, shoulderY, fx1, fz1, lx, lz);
        aim(lArmQ, left, 5f, shoulderY, fx1, fz1, lx, lz);
        if (work < 1f) {
            rArmQ.slerp(new Quaternionf(), 1f - work);
            lArmQ.slerp(new Quaternionf(), 1f - work);
        }
        set(rArm, -5f, armY, 0f, 0f, 0f, 0f);
        set(lArm, 5f, armY, 0f, 0f, 0f, 0f);

        // The gaze: yaw and pitch from the neck to the look point, in the body's frame.
        float nx = look[0] - fx, ny = look[1] - (fy + NECK_UP * k * 0.92f), nz = look[2] - fz;
        float fwd = nx * fx1 + nz * fz1, side = nx * lx + nz * lz;
        float yaw = Mth.clamp((float) Math.atan2(side, Math.max(1e-4f, fwd)), -1.1f, 1.1f) * work;
        float pitch = Mth.clamp((float) -Math.atan2(ny, Math.max(1e-4f, Mth.sqrt(fwd * fwd + side * side))),
                -0.6f, 1.2f) * work;
        float kh = fresh ? 1f : approach(dt, 0.1f);
        yawS += (yaw - yawS) * kh;
        pitchS += (pitch - pitchS) * kh;
        set(head, 0f, 0f, 0f, pitchS, -yawS, 0f);

        // Lean over the work a little, plus the sway.
        float lean = 0.12f * work + sway;
        set(body, 0f, 0f, 0f, lean, 0f, 0f);
        set(rLeg, -1.9f, 12f, 0f, shuffle, 0f, 0f);
        set(lLeg, 1.9f, 12f, 0f, -shuffle, 0f, 0f);
        back = retreat(work);

        // The tool in the right hand: tilted and spun as the rig says; the hammer swings.
        toolQ.identity().rotateX(-Mth.HALF_PI + tilt + (tool == Tool.HAMMER ? swing : 0f)).rotateY(spin);
        spoolQ.identity().rotateX(-Mth.HALF_PI).rotateY(wrapFrac * Mth.TWO_PI);
        System.arraycopy(right, 0, tipW, 0, 3);
        lipW[0] = right[0];
        lipW[1] = right[1] + 0.08f;
        lipW[2] = right[2];
        System.arraycopy(left, 0, spoolW, 0, 3);
        fresh = false;
    }

    /** Where a carried piece hangs from: the right hand, in the solver's space. */
    public Vector3f carryPoint(Vector3f out) {
        return out.set(right[0], right[1], right[2]);
    }

    /** A point of the solver's space in work space; the solver works in work space. */
    public void toWork(Vector3f p, float[] out) {
        out[0] = p.x;
        out[1] = p.y;
        out[2] = p.z;
    }

    /** Turns an arm hanging down (model +y) to point from its shoulder at {@code target}. */
    private void aim(Quaternionf out, float[] target, float shoulderX, float shoulderY,
                     float fx1, float fz1, float lx, float lz) {
        // The shoulder: model x is the body's left.
        float sx = fx + lx * shoulderX * k, sz = fz + lz * shoulderX * k;
        float dx = target[0] - sx, dy = target[1] - shoulderY, dz = target[2] - sz;
        // Into model space: x left, y down, z back.
        float mx = dx * lx + dz * lz, my = -dy, mz = -(dx * fx1 + dz * fz1);
        float len = Mth.sqrt(mx * mx + my * my + mz * mz);
        if (len < 1e-4f) {
            out.identity();
            return;
        }
        out.rotationTo(0f, 1f, 0f, mx / len, my / len, mz / len);
    }

    private static void set(float[] p, float x, float y, float z, float rx, float ry, float rz) {
        p[0] = x;
        p[1] = y;
        p[2] = z;
        p[3] = rx;
        p[4] = ry;
        p[5] = rz;
    }

    // ---- small solvers ----------------------------------------------------------

    /** The fraction of the remaining distance covered in {@code dt} seconds with time constant {@code tau}. */
    public static float approach(float dt, float tau) {
        return BenchGeo.approach(dt, tau);
    }

    /** The step back for a body that is working {@code work} (0 idle .. 1 working). */
    public static float retreat(float work) {
        return (1f - Mth.clamp(work, 0f, 1f)) * RETREAT;
    }

    /** The rotation as the x, y, z angles that rotationZYX(z, y, x) builds back. */
    public static Vector3f euler(Quaternionf q, Vector3f out) {
        return q.getEulerAnglesZYX(out);
    }

    /**
     * The hammer's swing {@code ms} after a strike: down onto the work (1), then back up to the
     * {@code ready} pose.
     */
    public static float blow(float ms, float ready) {
        if (ms < 0f) return ready;
        if (ms < FALL_MS) return Mth.lerp(BenchGeo.easeIn(ms / FALL_MS), ready, 1f);
        if (ms < FALL_MS + LIFT_MS) return Mth.lerp(BenchGeo.smooth((ms - FALL_MS) / LIFT_MS), 1f, ready);
        return ready;
    }
}
