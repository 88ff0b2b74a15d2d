/*
 * Defines the workshop arm's model as one static BenchKit, placed by a single matrix and filled
 * with named box parts laid out as shell, frame, turret, arm and gripper, some bundled into
 * groups. The arm is a chain of matrices: the shoulder matrix is copied and extended for the
 * elbow, and the elbow's for the wrist, so the gripper inherits all three joint angles. Turret,
 * arm and gripper parts pass their matrix through flip, while shell and frame parts take null and
 * are placed by their box coordinates alone. ArmSet reuses the public placement constants to put
 * step positions on the model.
 */
package com.melmelix.ironman.workshop.arms;

import com.melmelix.ironman.workshop.cm.BenchKit;

import org.joml.Matrix4f;

public final class ArmKit {
    private ArmKit() {
    }

    // Block-space element (0..16) recentred on the kit origin.
    private static float[] element(float x0, float y0, float z0, float x1, float y1, float z1) {
        // Turns a min/max corner pair into an origin plus size, shifting x and z by 8 and y by 16;
        // for example the base element (0,0,0)-(16,2,16) becomes origin (-8,-16,-8) with size
        // (16,2,16).
        return BenchKit.box(0, 0, x0 - 8.0F, y0 - 16.0F, z0 - 8.0F, x1 - x0, y1 - y0, z1 - z0);
    }

    private static Matrix4f flip(Matrix4f m) {
        // Copies m before scaling, so the shoulder, elbow and wrist matrices kept in the static
        // block are not altered; the scale then mirrors the part's local Y axis.
        return new Matrix4f(m).scale(1.0F, -1.0F, 1.0F);
    }

    public static final float SCALE = 0.34F;

    public static final float HX = -9.1F;

    public static final float HZ = -2.2F;

    public static final float SHOULDER = 1.0472F;

    public static final float ELBOW = 1.309F;

    public static final float WRIST = 0.7854F;

    public static final float GRIP_OPEN = 1.25F;

    /**
     * JOML applies these right to left to each model point: first a quarter turn about Y, then
     * SCALE, then the move to (HX, 5.44, -HZ), so z is offset by +2.2.
     */
    public static final BenchKit KIT = new BenchKit("ra:workshop_arm", 128, 64,
            new Matrix4f().translate(HX, 5.44F, -HZ).scale(SCALE).rotateY((float) -Math.PI / 2.0F));

    static {
        // ===== shell =====
        KIT.part("base", null,
                element(0.0F, 0.0F, 0.0F, 16.0F, 2.0F, 16.0F));
        KIT.part("walls", null,
                element(1.5F, 2.0F, 1.5F, 14.5F, 14.0F, 14.5F));
        // The first shaft element is only 0.01 units tall, a flat plate at y 3.
        KIT.part("shaft", null,
                element(3.0F, 3.0F, 3.0F, 13.0F, 3.01F, 13.0F),
                element(4.5F, 3.0F, 4.5F, 11.5F, 10.0F, 11.5F));

        // ===== frame =====
        KIT.part("posts", null,
                element(0.5F, 2.0F, 0.5F, 15.5F, 17.0F, 15.5F));
        KIT.part("deck", null,
                element(1.0F, 14.0F, 1.0F, 15.0F, 16.0F, 15.0F));
        KIT.part("panel", null,
                element(3.0F, 3.0F, -0.5F, 13.0F, 12.0F, 1.5F),
                element(1.0F, 11.0F, -1.0F, 15.0F, 13.0F, 1.5F));
        KIT.part("chute", null,
                element(4.5F, 16.0F, 12.0F, 11.5F, 19.0F, 16.0F),
                element(6.5F, 2.0F, 14.5F, 9.5F, 12.0F, 16.5F),
                element(12.0F, 12.0F, 14.5F, 14.0F, 14.0F, 15.5F));

        // ===== turret =====
        Matrix4f f = new Matrix4f();
        // f stays the identity because flip copies it, so column and turret sit at the kit origin
        // with only the Y mirror.
        KIT.part("column", flip(f), BenchKit.box(0, 0, -3.5F, 0.0F, -3.5F, 7.0F, 6.0F, 7.0F));
        KIT.part("turret", flip(f), BenchKit.box(0, 0, -5.5F, -9.0F, -5.5F, 12.0F, 9.0F, 11.0F));
        KIT.part("flap", flip(new Matrix4f().translate(0.0F, 3.0F, 8.0F)),
                BenchKit.box(0, 0, -3.5F, -1.0F, -4.0F, 7.0F, 1.0F, 4.0F));

        // ===== arm =====
        float sh = SHOULDER;

        // Hydraulic ram: cylinder + piston rod, aimed along the line between
        // the base anchor (ay, az) and the upper-arm anchor (by, bz).
        float ay = 3.5F;
        float az = 3.5F;
        // (by, bz) is the upper-arm point (6, 2) in y-z, rotated by -SHOULDER about X and lifted
        // by the shoulder height 7, matching s below; with SHOULDER 1.0472 (cos ≈ 0.5, sin ≈
        // 0.866), by ≈ 7 + 3 + 1.732 = 11.732 and bz ≈ -5.196 + 1.0 = -4.196.
        float by = 7.0F + 6.0F * (float) Math.cos(sh) + 2.0F * (float) Math.sin(sh);
        float bz = -6.0F * (float) Math.sin(sh) + 2.0F * (float) Math.cos(sh);
        // Angle of the anchor-to-anchor line in the y-z plane: atan2(-4.196 - 3.5, 11.732 - 3.5) =
        // atan2(-7.696, 8.232) ≈ -0.752 rad; the rod uses this plus π so it points back toward the
        // cylinder.
        float ram = (float) Math.atan2(bz - az, by - ay);
        // Grouped so ArmSet can slot cylinder and rod together under the one name.
        KIT.group("ram",
                KIT.part("ram.cyl", flip(new Matrix4f().translate(-3.5F, ay, az).rotateX(ram)),
                        BenchKit.box(0, 0, -1.0F, -6.0F, -1.0F, 2.0F, 6.0F, 2.0F)),
                KIT.part("ram.rod", flip(new Matrix4f().translate(-3.5F, by, bz).rotateX(ram + (float) Math.PI)),
                        BenchKit.box(0, 0, -0.5F, -6.0F, -0.5F, 1.0F, 6.0F, 1.0F)));

        // Shoulder pivot at height 7, rotated by -SHOULDER about X; e and w copy it, so changing
        // SHOULDER swings everything down to the gripper, and the ram follows because its angle is
        // computed from the same value.
        Matrix4f s = new Matrix4f().translate(0.0F, 7.0F, 0.0F).rotateX(-sh);
        KIT.part("upper", flip(s),
                BenchKit.box(0, 0, -4.5F, -13.5F, -2.5F, 8.0F, 14.5F, 5.5F));

        // Copying s and then translating 12 moves along the already rotated upper arm, so the
        // elbow sits at its tip before the extra ELBOW bend.
        Matrix4f e = new Matrix4f(s).translate(0.0F, 12.0F, 0.0F).rotateX(-ELBOW);
        KIT.group("fore",
                KIT.part("fore.sleeve", flip(e), BenchKit.box(0, 0, -2.5F, -9.5F, -2.5F, 5.5F, 9.5F, 5.0F)),
                KIT.part("fore.inner", flip(e), BenchKit.box(0, 0, -1.5F, -11.0F, -1.5F, 3.0F, 10.0F, 3.0F)));

        // Same pattern 11 units along the forearm; the palm and fingers below reuse w, each finger
        // offset 2 to one side and 5 along the wrist.
        Matrix4f w = new Matrix4f(e).translate(0.0F, 11.0F, 0.0F).rotateX(-WRIST);
        KIT.part("wrist", flip(w), BenchKit.box(0, 0, -2.5F, -3.5F, -2.5F, 5.0F, 5.0F, 5.0F));

        // ===== gripper =====
        KIT.group("gripper",
                KIT.part("gripper.palm", flip(w), BenchKit.box(0, 0, -2.0F, -5.0F, -1.5F, 4.0F, 2.0F, 3.0F)),
                KIT.part("gripper.finger_l", flip(new Matrix4f(w).translate(-2.0F, 5.0F, 0.0F)),
                        BenchKit.box(0, 0, -0.5F, -3.5F, -1.0F, 1.5F, 3.5F, 2.0F)),
                KIT.part("gripper.finger_r", flip(new Matrix4f(w).translate(2.0F, 5.0F, 0.0F)),
                        BenchKit.box(0, 0, -1.0F, -3.5F, -1.0F, 1.5F, 3.5F, 2.0F)));
    }
}
