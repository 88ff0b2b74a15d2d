package com.melmelix.westview;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * World position of the gauntlet's fist on the player's left arm, either hanging at rest
 * or raised in the casting pose that follows the head.
 *
 * <p>Worked in the left arm's own model space (pixels) and then carried out to the world.
 */
public final class GauntletHand {
    private static final float PIVOT_X = 5f, PIVOT_Y = 2f; // arm pivot at the shoulder
    private static final float FIST_X = 5f - 4f, FIST_Y = 2f + 8.5f; // fist centre from the pivot
    // Raised pose, in radians: xRot = CAST_X + pitch, yRot = headYaw + CAST_Y.
    public static final float CAST_X = -1.45f, CAST_Y = 0.15f;

    private GauntletHand() {}

    /**
     * The fist's world position: {@code pos} is the player's position, the yaws and
     * {@code pitch} are in degrees, {@code scale} the player's scale, and {@code raised}
     * puts the arm in the casting pose.
     */
    public static Vec3 left(Vec3 pos,
                            float bodyYaw, float headYaw, float pitch,
                            float scale, boolean raised) {
        // Arm rotation: zero at rest, following the head when raised.
        float xRot = raised ? CAST_X + pitch * Mth.DEG_TO_RAD : 0f;
        float yRot = raised ? headYaw * Mth.DEG_TO_RAD + CAST_Y : 0f;
        // The fist offset starts in arm space, x pixels across, y pixels down from the pivot, z
        // zero.
        float x = FIST_X, y = FIST_Y, z = 0f;
        float cx = Mth.cos(xRot), sx = Mth.sin(xRot);
        // Pitch first, about the x axis, then yaw about y; swapping the order moves the fist
        // elsewhere once both angles are nonzero.
        float y1 = y * cx - z * sx, z1 = y * sx + z * cx;
        float cy = Mth.cos(yRot), sy = Mth.sin(yRot);
        float x2 = x * cy + z1 * sy, z2 = -x * sy + z1 * cy;
        // Arm space to body space in blocks: x mirrors, offset by the shoulder pivot,
        // and y measured down from the shoulder height.
        double lx = -(PIVOT_X + x2) / 16.0;
        // 1.501 blocks is the shoulder height above the feet, and model y grows downward.
        double ly = 1.501 - (PIVOT_Y + y1) / 16.0;
        double lz = z2 / 16.0;
        // Body space to world: rotate by 180 minus the body yaw, scale, and add to pos.
        float a = (180f - bodyYaw) * Mth.DEG_TO_RAD;
        float ca = Mth.cos(a), sa = Mth.sin(a);
        double wx = lx * ca + lz * sa, wz = -lx * sa + lz * ca;
        return pos.add(wx * scale, ly * scale, wz * scale);
    }
}
