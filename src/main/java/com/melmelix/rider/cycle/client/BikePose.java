package com.melmelix.rider.cycle.client;

import com.melmelix.flashback.hellfire.HellBike;
import com.melmelix.flashback.hellfire.client.BikeDraw;
import com.melmelix.rider.cycle.CycleSurface;
import com.melmelix.rider.cycle.HellCycleEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

// Poses a rider sitting on a HellBike: head yaw relative to the bike, arms on the handlebar grips,
// legs on the bike, and the transform that places the rider on the seat.
public final class BikePose {

    // Forward lean of the torso at full hell form, in radians.
    public static final float LEAN = 0.5f;

    // Pose stacks pushed by turn, per rider id, so unturn pops only its own push.
    private static final Map<Integer, ArrayDeque<PoseStack>> TURNED = new ConcurrentHashMap<>();

    // Per-rider head yaw state while riding.
    private static final class Head {
        float side;          // side of the bike the head is turned to
        float shown;         // head yaw offset from the bike currently drawn
        float lastAge = -1.0f;
        float savedYaw;
        float savedYawO;
        boolean swapped;
    }
    private static final Map<Integer, Head> HEADS = new ConcurrentHashMap<>();
    // Angle short of straight behind within which the head keeps its current side.
    private static final float BEHIND = 40.0f;

    // Swaps the rider's head yaw for one limited to the bike's front and eased toward the target;
    // headPost restores the real values.
    public static void headPre(LivingEntity rider, float partial) {
        if (!(rider.getVehicle() instanceof HellBike bike) || bike.crashed()
                || !(rider instanceof Player)) {
            HEADS.remove(rider.getId());
            return;
        }

        Entity e = (Entity) bike;
        Head h = HEADS.computeIfAbsent(rider.getId(), k -> new Head());
        // A swap still in place from a frame without headPost is undone first, so the saved yaw is
        // always the real one.
        if (h.swapped) {
            headPost(rider);
        }

        float bikeYaw = Mth.rotLerp(partial, e.yRotO, e.getYRot());
        float off = Mth.wrapDegrees(Mth.rotLerp(partial, rider.yHeadRotO, rider.yHeadRot) - bikeYaw);
        float limit = 45.0f;
        if (Math.abs(off) <= limit) {
            h.side = Math.signum(off);
        } else if (Math.abs(off) < 180.0f - BEHIND || h.side == 0.0f) {
            h.side = Math.signum(off);
        }
        float want = Math.abs(off) <= limit ? off : h.side * limit;

        // Eased toward the target; snaps on the first frame or after a gap in time.
        float age = rider.tickCount + partial;
        // The first frame, time running backwards, or a gap of more than 10 ticks gives a dt of
        // 100, which makes the head snap to the target.
        float dt = h.lastAge < 0.0f || age < h.lastAge || age - h.lastAge > 10.0f
                ? 100.0f : age - h.lastAge;
        h.lastAge = age;
        // The easing speed is at least 8 degrees per tick, or 60% of the remaining gap per tick if
        // that is larger. The head snaps once the step would overshoot the target.
        float step = Math.max(8.0f, Math.abs(want - h.shown) * 0.6f) * dt;
        h.shown = dt >= 100.0f || Math.abs(want - h.shown) <= step
                ? want : h.shown + Math.signum(want - h.shown) * step;

        h.savedYaw = rider.yHeadRot;
        h.savedYawO = rider.yHeadRotO;
        h.swapped = true;
        // Both current and previous yaw are set so the renderer's interpolation draws exactly this
        // angle.
        rider.yHeadRot = rider.yHeadRotO = bikeYaw + h.shown;
    }

    public static void headPost(LivingEntity rider) {
        Head h = HEADS.get(rider.getId());
        if (h != null && h.swapped) {
            rider.yHeadRot = h.savedYaw;
            rider.yHeadRotO = h.savedYawO;
            h.swapped = false;
        }
    }

    // Restores any swapped head yaw and drops entries for riders no longer on a bike.
    public static void headTick(Level level) {
        HEADS.entrySet().removeIf(en -> {
            Entity r = level == null ? null : level.getEntity(en.getKey());
            if (r instanceof LivingEntity l) {
                BikePose.headPost(l);
                // Head state is restored every tick, and entries are dropped for riders who are
                // gone or no longer on a bike.
                return !(l.getVehicle() instanceof HellBike);
            }
            return true;
        });
    }

    private BikePose() {
    }

    // Sets the riding pose on the model: arms reaching the steered grips, legs astride, head leaned.
    public static void apply(HumanoidModel<?> model, LivingEntity rider, float partial) {
        if (!(rider.getVehicle() instanceof HellBike bike) || bike.crashed()) {
            return;
        }

        HellBike.Anim a = bike.anim();
        float hell = smooth(a.hell(partial));
        float steer = Mth.lerp(partial, a.steerO, a.steer) * Mth.DEG_TO_RAD;

        float lean = LEAN * hell;
        float armX = Mth.lerp(hell, -1.86f, -1.36f - lean);
        float armOut = Mth.lerp(hell, 0.06f, 0.22f);
        // Each arm is turned by how far its own grip moves with the steering.
        float[] d = ARM;
        gripDelta(hell, +1f, steer, -armOut, d);
        model.leftArm.xRot = armX + d[0];
        model.leftArm.yRot = +0.05f + d[1];
        gripDelta(hell, -1f, steer, armOut, d);
        model.rightArm.xRot = armX + d[0];
        model.rightArm.yRot = -0.05f + d[1];

        model.rightArm.zRot = armOut;
        model.leftArm.zRot = -armOut;

        float legX = Mth.lerp(hell, -0.95f, -0.82f - lean);
        float legOut = Mth.lerp(hell, 0.55f, 0.50f);
        float legRoll = Mth.lerp(hell, 0.20f, 0.30f);
        model.rightLeg.xRot = legX;
        model.leftLeg.xRot = legX;
        model.rightLeg.yRot = legOut;
        model.leftLeg.yRot = -legOut;
        model.rightLeg.zRot = legRoll;
        model.leftLeg.zRot = -legRoll;

        model.head.xRot = Mth.clamp(model.head.xRot - lean * 0.85f, -1.2f, 1.0f);
        // The drawn head yaw is limited to plus or minus 45 degrees, matching the limit used in
        // headPre.
        model.head.yRot = Mth.clamp(model.head.yRot, -0.7853982f, 0.7853982f);
        model.hat.yRot = model.head.yRot;
        model.hat.xRot = model.head.xRot;
    }

    // Steering pivot, steering axis and right-hand grip, in model units, for the normal form (C_)
    // and the hell form (H_).
    private static final Vector3f C_PIVOT = new Vector3f(0.0f, 19.0f, 12.5f);
    private static final Vector3f C_AXIS = new Vector3f(0.0f, -0.528f, 0.849f).normalize();
    private static final Vector3f C_GRIP = new Vector3f(6.6f, 27.5f, 2.5f);
    private static final Vector3f H_PIVOT = new Vector3f(0.0f, 17.6f, 13.0f);
    private static final Vector3f H_AXIS = new Vector3f(0.0f, -0.433f, 0.902f).normalize();
    private static final Vector3f H_GRIP = new Vector3f(8.1f, 20.5f, 6.9f);
    // Scratch buffers reused across calls to avoid allocation.
    private static final float[] ARM = new float[2];
    private static final float[] AIM0 = new float[2];
    private static final float[] AIM1 = new float[2];

    // Grip position for one side, rotated by the steering and blended between the two forms.
    private static Vector3f grip(float hell, float side, float steer, Vector3f out) {
        Vector3f c = new Vector3f(C_GRIP.x * side, C_GRIP.y, C_GRIP.z).sub(C_PIVOT)
                .rotateAxis(-steer, C_AXIS.x, C_AXIS.y, C_AXIS.z).add(C_PIVOT);
        Vector3f h = new Vector3f(H_GRIP.x * side, H_GRIP.y, H_GRIP.z).sub(H_PIVOT)
                .rotateAxis(-steer, H_AXIS.x, H_AXIS.y, H_AXIS.z).add(H_PIVOT);
        return out.set(c).lerp(h, hell);
    }

    // Arm angles that point the upper arm from the shoulder at the grip: out[0] is the x rotation,
    // out[1] the y rotation, in radians.
    private static void aim(float hell, float side, float steer, float zRot, float[] out) {
        Vector3f g = grip(hell, side, steer, new Vector3f());
        float seatY = (float) HellBike.seatY(hell) * 16.0f;
        float seatZ = (float) HellBike.seatZ(hell) * 16.0f;
        // Moves the grip into the torso frame: relative to the seat, undoing the forward lean,
        // then relative to the shoulder, 5 units out on that side and 10 up.
        g.sub(0.0f, seatY, seatZ).rotateX(-LEAN * hell).sub(side * 5.0f, 10.0f, 0.0f);

        Vector3f m = new Vector3f(g.x, -g.y, -g.z).normalize().rotateZ(-zRot);
        // The x rotation is the angle between the arm's hanging direction and the target. The y
        // rotation is recovered from the remaining components, and is set to 0 when the arm points
        // straight along the axis, where it is undefined.
        float a = -(float) Math.acos(Mth.clamp(m.y, -1.0f, 1.0f));
        float sa = Mth.sin(a);
        out[0] = a;
        out[1] = Math.abs(sa) < 0.0001f ? 0.0f : (float) Math.atan2(m.x / sa, m.z / sa);
    }

    // Change in arm angles between the straight and the steered grip; zero when not steering.
    private static void gripDelta(float hell, float side, float steer, float zRot, float[] out) {
        if (Math.abs(steer) < 0.0001f) {
            out[0] = out[1] = 0;
            return;
        }
        aim(hell, side, 0.0f, zRot, AIM0);
        aim(hell, side, steer, zRot, AIM1);
        out[0] = AIM1[0] - AIM0[0];
        // The y difference is wrapped through degrees into -180..180, so a jump in atan2 across pi
        // does not swing the arm around.
        out[1] = Mth.wrapDegrees((AIM1[1] - AIM0[1]) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD;
    }

    private static float smooth(float x) {
        x = Mth.clamp(x, 0.0f, 1.0f);
        return x * x * (3 - 2 * x);
    }

    // Pushes a transform that places the rider on the bike's seat, following the bike's frame and
    // yaw; returns whether it was pushed. Each push must be undone with unturn.
    public static boolean turn(PoseStack pose, LivingEntity rider, float partial) {
        if (!(rider.getVehicle() instanceof HellBike bike) || bike.crashed()) {
            return false;
        }

        Entity e = (Entity) bike;
        double dx = Mth.lerp(partial, e.xo, e.getX()) - Mth.lerp(partial, rider.xo, rider.getX());
        double dy = Mth.lerp(partial, e.yo, e.getY()) - Mth.lerp(partial, rider.yo, rider.getY());
        double dz = Mth.lerp(partial, e.zo, e.getZ()) - Mth.lerp(partial, rider.zo, rider.getZ());
        float yaw = Mth.rotLerp(partial, e.yRotO, e.getYRot()) * Mth.DEG_TO_RAD;

        Matrix4f fixed = new Matrix4f().translate((float) dx, (float) dy, (float) dz);
        float hell = smooth(bike.anim().hell(partial));

        float seatY = (float) HellBike.seatY(hell);
        float seatZ = (float) HellBike.seatZ(hell);
        // A cycle on a surface adds its attitude and uses its own seat offset.
        Matrix4f att = e instanceof HellCycleEntity hc ? CycleSurface.attitude(hc, partial) : null;
        // With no surface attitude, the offset undoes the bike-to-rider translation, so the
        // rotations pivot about the bike's origin.
        float ux = (float) -dx, uy = (float) -dy, uz = (float) -dz;
        if (att != null) {
            fixed.mul(att);
            Vec3 u = ((HellCycleEntity) e).seatOffset();
            ux = (float) u.x; uy = (float) u.y; uz = (float) u.z;
        }
        fixed.mul(BikeDraw.frame(e, bike, partial, new Matrix4f()));
        // Lean forward about the seat in hell form.
        if (hell > 0.001f) {
            fixed.translate(0.0f, seatY, seatZ)
                    .rotateX(LEAN * hell)
                    .translate(0.0f, -seatY, -seatZ);
        }
        fixed.rotateY(yaw).translate(ux, uy, uz);

        pose.pushPose();
        pose.mulPose(fixed);
        // The stack is recorded so unturn pops only its own push, even when several pose stacks
        // render the same rider.
        TURNED.computeIfAbsent(rider.getId(), k -> new ArrayDeque<>()).addLast(pose);
        return true;
    }

    // Pops the transform pushed by turn, only if this pose stack holds the rider's latest push.
    public static void unturn(PoseStack pose, LivingEntity rider) {
        ArrayDeque<PoseStack> q = TURNED.get(rider.getId());
        // A mismatched or missing entry leaves the stack alone, so the pushes and pops of other
        // renderers stay balanced.
        if (q == null || q.isEmpty() || q.peekLast() != pose) {
            return;
        }
        q.removeLast();
        if (q.isEmpty()) {
            TURNED.remove(rider.getId());
        }
        pose.popPose();
    }
}
