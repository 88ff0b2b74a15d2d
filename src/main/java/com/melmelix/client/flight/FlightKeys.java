/*
 * Samples the movement, jump and sneak keys at most once per player tick, and settles opposite
 * pairs so the more recently pressed key wins. All keys read as up while any screen is open. The
 * accessors return what the last update computed; the raw forward and backward values skip the
 * conflict rule.
 */
package com.melmelix.client.flight;

import net.minecraft.client.Minecraft;

public final class FlightKeys {
    private static boolean rawFwd, rawBack, rawLeft, rawRight;
    /**
     * Tick of the latest press edge for each direction, counted on this class's own tick.
     */
    private static int fwdAt = -1, backAt = -1, leftAt = -1, rightAt = -1;
    private static int tick;
    private static int updatedAt = -1;

    private static boolean fwd, back, left, right, up, down;

    private FlightKeys() {}

    public static void update() {
        Minecraft mc = Minecraft.getInstance();
        // Without a player, updatedAt+1 never matches, so every call updates.
        int now = mc.player == null ? updatedAt + 1 : mc.player.tickCount;
        if (updatedAt == now) return;
        updatedAt = now;
        tick++;

        boolean open = mc.screen != null;
        boolean f = !open && mc.options.keyUp.isDown();
        boolean b = !open && mc.options.keyDown.isDown();
        boolean l = !open && mc.options.keyLeft.isDown();
        boolean r = !open && mc.options.keyRight.isDown();

        if (f && !rawFwd) fwdAt = tick;
        if (b && !rawBack) backAt = tick;
        if (l && !rawLeft) leftAt = tick;
        if (r && !rawRight) rightAt = tick;
        rawFwd = f;
        rawBack = b;
        rawLeft = l;
        rawRight = r;

        // Ties go to forward and left, because they compare with >=. Example: forward pressed at 5
        // and back at 9, both held, gives back only.
        fwd = f && (!b || fwdAt >= backAt);
        back = b && (!f || backAt > fwdAt);
        left = l && (!r || leftAt >= rightAt);
        right = r && (!l || rightAt > leftAt);
        up = !open && mc.options.keyJump.isDown();
        down = !open && mc.options.keyShift.isDown();
    }

    public static boolean forward() {
        return fwd;
    }

    public static boolean backward() {
        return back;
    }

    public static boolean left() {
        return left;
    }

    public static boolean right() {
        return right;
    }

    public static boolean up() {
        return up;
    }

    public static boolean rawForward() {
        return rawFwd;
    }

    public static boolean rawBackward() {
        return rawBack;
    }

    public static boolean down() {
        return down;
    }

    /**
     * One bit per resolved direction, for example forward plus left gives 1|4=5.
     */
    public static int bits() {
        return (fwd ? 1 : 0) | (back ? 2 : 0) | (left ? 4 : 0) | (right ? 8 : 0)
                | (up ? 16 : 0) | (down ? 32 : 0);
    }
}
