package com.melmelix.ironman.hulkbuster.client;

import com.melmelix.ironman.hulkbuster.HulkbusterNet;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Client side of the move set's effects (kinds 40 to 55, sent by HbMoveSet): each is drawn
 * as the built-in effect of the same shape. Also places points in a suit's own frame.
 */
public final class HbMoveSetFxClient {
    private HbMoveSetFxClient() {}

    static void register() {
        // 40: a missile burst, drawn as a spark burst.
        forward(40, 20);
        // 42: the palm charging, as the palm glow.
        forward(42, 27);
        // 43: a beam from a to b, as a trail.
        forward(43, 31);
        // 45 and 50: rings round a centre.
        forward(45, 22);
        forward(50, 22);
        // 46: a shockwave; b carries its range and ticks, as the shake does.
        forward(46, 29);
        // 52: the ground breaking, as cracks.
        forward(52, 25);
        // 53: venting from a chute, as steam.
        forward(53, 28);
        // 54: dust kicked up by a rush.
        forward(54, 21);
        // 55: a thruster plume.
        forward(55, 26);
    }

    /** Plays kind {@code from} as the built-in kind {@code to}, with the same values. */
    private static void forward(int from, int to) {
        HbFxClient.register(from, (level, a, b, size) ->
                HbFxClient.receive(new HulkbusterNet.FxPayload(to, a.x, a.y, a.z, b.x, b.y, b.z, size)));
    }

    /**
     * A point in the suit's own frame, at {@code pt} partial ticks: {@code forward} along its
     * facing, {@code up} from its feet, {@code side} to its left.
     */
    public static Vec3 suitPoint(Entity e, float pt, double forward, double up, double side) {
        float yaw = yaw(e, pt) * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        double lx = Mth.cos(yaw), lz = Mth.sin(yaw);
        Vec3 at = e.getPosition(pt);
        return new Vec3(at.x + fx * forward + lx * side, at.y + up, at.z + fz * forward + lz * side);
    }

    /** The suit's body yaw: the pilot state's when it holds one, else the body's or the view's. */
    private static float yaw(Entity e, float pt) {
        var st = HulkbusterPilotClient.state(e);
        if (st != null && !Float.isNaN(st.anim.bodyYaw)) return st.anim.bodyYaw;
        return e instanceof LivingEntity le ? Mth.rotLerp(pt, le.yBodyRotO, le.yBodyRot) : e.getViewYRot(pt);
    }
}
