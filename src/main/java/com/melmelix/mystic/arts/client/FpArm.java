package com.melmelix.mystic.arts.client;

import com.melmelix.mystic.MysticConfig;
import com.mojang.math.Axis;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * First-person arm rig: matrices for the vanilla arm, the cast stance, the
 * sword grip, and blending between them. {@link FirstPersonArms} owns the rendering.
 */
final class FpArm {
    private FpArm() {}

    /** Uniform arm scale (config). */
    static float sigma() {
        return (float) MysticConfig.get(MysticConfig.FP_ARM_SCALE);
    }

    /** Horizontal shoulder offset, mirrored by sign for the left arm. */
    static final float SHOULDER_X = 0.44f;
    /** Shoulder height. */
    static final float SHOULDER_Y = -0.45f;
    /** Shoulder depth. */
    static final float SHOULDER_Z = -0.42f;
    /** Direction the cast stance's arm is aimed along. Normalized. */
    private static final Vector3f AIM = new Vector3f(-0.42f, 0.60f, -0.68f).normalize();
    /** Roll about the aim axis, radians. */
    private static final float TWIST = 0.25f;
    /** Target direction of the guard's blade axis. */
    private static final Vector3f BLADE_AIM = new Vector3f(-0.30f, 0.86f, -0.42f).normalize();
    /** Target direction of the guard's edge. */
    private static final Vector3f EDGE_AIM = new Vector3f(-0.72f, -0.05f, -0.69f).normalize();

    /** Stance rotation for the right arm and its mirror for the left. */
    private static final Quaternionf Q_RIGHT;
    private static final Quaternionf Q_LEFT;
    /** Construct scale (config). */
    static float constructScale() {
        return (float) MysticConfig.get(MysticConfig.FP_CONSTRUCT_SCALE);
    }
    static {
        float[] pose = CastAnim.STANCE;
        // The stance Y rotation is negated, and X and Y of the arm direction are flipped, to match
        // the half turn about Z applied in cast.
        Vector3f ariLocal = modelTurn(pose[0], -pose[1], pose[2])
            .transform(new Vector3f(0f, 1f, 0f));
        ariLocal.set(-ariLocal.x, -ariLocal.y, ariLocal.z);
        // Rotates the stance arm direction onto AIM, then rolls it by TWIST about AIM.
        Quaternionf shaft = new Quaternionf().rotationTo(ariLocal.normalize(), AIM);
        Q_RIGHT = new Quaternionf().rotationAxis(FpArm.TWIST, AIM).mul(shaft);
        // Negating the Y and Z parts mirrors the rotation across the YZ plane for the left arm.
        Q_LEFT = new Quaternionf(Q_RIGHT.x, -Q_RIGHT.y, -Q_RIGHT.z, Q_RIGHT.w);
    }
    /** BLADE_AIM and EDGE_AIM expressed in the local frame of the guard pose's arm. */
    static final Vector3f BLADE_LOCAL;
    static final Vector3f EDGE_LOCAL;
    static {
        float[] d = CastAnim.GUARD;
        // Built with the guard pose after the static block above, because cast reads Q_RIGHT.
        Matrix4f dm = cast(d[0], -d[1], d[2], true);
        Quaternionf inv = dm.getNormalizedRotation(new Quaternionf());
        inv.conjugate();
        BLADE_LOCAL = inv.transform(new Vector3f(BLADE_AIM)).normalize();
        // Edge made orthogonal to the blade axis before mapping.
        Vector3f d2 = new Vector3f(EDGE_AIM).sub(new Vector3f(BLADE_AIM).mul(EDGE_AIM.dot(BLADE_AIM))).normalize();
        EDGE_LOCAL = inv.transform(d2).normalize();
    }

    /** Grip point of the held item in item space. */
    static final Vector3f ITEM_GRIP = new Vector3f(-0.25f, -0.25f, 0f);
    /** Blade axis of the held item in item space. */
    static final Vector3f ITEM_AXIS = new Vector3f(1f, 1f, 0f).normalize();
    /** Blade edge direction of the held item in item space. */
    static final Vector3f ITEM_EDGE = new Vector3f(-1f, 1f, 0f).normalize();

    /** Shoulder position used when fitting the arm to a sword grip. */
    static final float SWORD_SHOULDER_X = 0.92f;
    static final float SWORD_SHOULDER_Y = -1.05f;
    static final float SWORD_SHOULDER_Z = -0.32f;
    static final float SWORD_FIT = 0.82f;
    /** Vanilla-style held-item swing transform, with per-variant scaling of the swing rotations. */
    static Matrix4f vanillaSword(float equip, float swing, int swingVariant) {
        // Negative swing is clamped so the square root stays defined.
        float f = Mth.sqrt(Math.max(0f, swing));
        float tx = -0.4f * Mth.sin(f * Mth.PI);
        float ty = 0.2f * Mth.sin(f * (Mth.PI * 2f));
        float tz = -0.2f * Mth.sin(swing * Mth.PI);
        float s2 = Mth.sin(swing * swing * Mth.PI);
        float s1h = Mth.sin(f * Mth.PI);
        // floorMod keeps negative variants in the range 0 to 2; variant 0 has every factor at 1,
        // which gives the unscaled swing.
        int v = Math.floorMod(swingVariant, 3);
        float phi = v == 1 ? 2.2f : 1.0f;
        float psi = v == 1 ? 2.4f : v == 2 ? 0.4f : 1.0f;
        float rho = v == 1 ? 0.55f : v == 2 ? 1.3f : 1.0f;
        return new Matrix4f()
            .translate(tx, ty, tz)
            .translate(0.56f, -0.52f + equip * -0.6f, -0.72f)
            .rotate(Axis.YP.rotationDegrees(45.0f + s2 * -20.0f * phi))
            .rotate(Axis.ZP.rotationDegrees(s1h * -20.0f * psi))
            .rotate(Axis.XP.rotationDegrees(s1h * -80.0f * rho))
            .rotate(Axis.YP.rotationDegrees(-45.0f))
            .translate(0.070625f, 0.2f, 0.070625f)
            .rotate(new Quaternionf().rotationXYZ(0.0f, -Mth.HALF_PI, 0.43633232f))
            .scale(0.68f);
    }

    /** Arm matrix pointing from the sword shoulder to the fist, rolled by the blade axis,
     *  and translated so the hand lands on {@code wrist}. */
    static Matrix4f gripArm(Vector3f wrist, Vector3f axis, Vector3f edge, boolean right) {
        final float sgn = right ? 1f : -1f;
        // Y runs from the mirrored sword shoulder toward the wrist.
        Vector3f y = new Vector3f(wrist).sub(sgn * SWORD_SHOULDER_X, SWORD_SHOULDER_Y, SWORD_SHOULDER_Z).normalize();
        Vector3f z = new Vector3f(axis).negate();
        z.sub(new Vector3f(y).mul(z.dot(y)));
        // When the blade lies along the arm, the edge supplies the roll instead.
        if (z.lengthSquared() < 1e-6f) {
            z.set(edge).negate().sub(new Vector3f(y).mul(-edge.dot(y)));
        }
        z.normalize();
        Vector3f x = new Vector3f(y).cross(z).normalize();
        float k = sigma();
        Matrix4f arm = new Matrix4f(
            x.x * k, x.y * k, x.z * k, 0f,
            y.x * k, y.y * k, y.z * k, 0f,
            z.x * k, z.y * k, z.z * k, 0f,
            0f, 0f, 0f, 1f);
        // The hand point sits at 0.625 along the arm and one pixel sideways; the translation moves
        // that point onto wrist.
        Vector3f h = arm.transformPosition(new Vector3f(-sgn / 16f, 0.625f, 0f));
        arm.m30(wrist.x - h.x).m31(wrist.y - h.y).m32(wrist.z - h.z);
        return arm;
    }

    /** Model part rotation in ZYX order. */
    private static Quaternionf modelTurn(float x, float y, float z) {
        return new Quaternionf().rotationZYX(z, y, x);
    }

    /** Cast-stance arm matrix: shoulder offset, stance rotation, a half turn about Z,
     *  the pose's own rotation, then the arm scale. */
    static Matrix4f cast(float stanceX, float stanceY, float stanceZ, boolean right) {
        Quaternionf handed = right ? Q_RIGHT : Q_LEFT;
        return new Matrix4f()
            .translate(right ? SHOULDER_X : -SHOULDER_X, SHOULDER_Y, SHOULDER_Z)
            .rotate(handed)
            .rotateZ((float) Math.PI)
            .rotate(modelTurn(stanceX, stanceY, stanceZ))
            .scale(sigma());
    }

    /** Vanilla-style empty-hand arm transform, followed by {@code leafTransform}. */
    static Matrix4f vanilla(boolean right, float equipProgress, Matrix4f leafTransform) {
        float side = right ? 1.0f : -1.0f;
        Matrix4f m = new Matrix4f()
            .translate(side * 0.64000005f, -0.6f + equipProgress * -0.6f, -0.71999997f)
            .rotate(Axis.YP.rotationDegrees(side * 45.0f))
            .translate(side * -1.0f, 3.6f, 3.5f)
            .rotate(Axis.ZP.rotationDegrees(side * 120.0f))
            .rotate(Axis.XP.rotationDegrees(200.0f))
            .rotate(Axis.YP.rotationDegrees(side * -135.0f))
            .translate(side * 5.6f, 0.0f, 0.0f);
        // leafTransform is applied last, which is the arm part's own pivot in FirstPersonArms.
        return m.mul(leafTransform);
    }

    /**
     * Blend two arm matrices by {@code weight}: translation lerped, rotation slerped,
     * uniform scale (taken from x) lerped.
     */
    static Matrix4f blend(Matrix4f base, Matrix4f anim, float weight) {
        // Out-of-range weights return a copy of one end, so callers can change the result without
        // touching the inputs.
        if (weight <= 0.0f) return new Matrix4f(base);
        if (weight >= 1.0f) return new Matrix4f(anim);
        Vector3f tb = base.getTranslation(new Vector3f());
        Vector3f ta = anim.getTranslation(new Vector3f());
        Quaternionf rb = base.getNormalizedRotation(new Quaternionf());
        Quaternionf ra = anim.getNormalizedRotation(new Quaternionf());
        // Only the x scale is read, so any non-uniform scale is lost when blending.
        float sb = base.getScale(new Vector3f()).x();
        float sa = anim.getScale(new Vector3f()).x();
        return new Matrix4f()
            .translate(tb.lerp(ta, weight, new Vector3f()))
            .rotate(rb.slerp(ra, weight, new Quaternionf()))
            .scale(Mth.lerp(weight, sb, sa));
    }
}
