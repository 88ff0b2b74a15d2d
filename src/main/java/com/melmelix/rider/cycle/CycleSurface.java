package com.melmelix.rider.cycle;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The surface the cycle rides on and the attitude it is rendered with: conversions between a heading and an
 * angle on a face, the rotation and contact offset that seat the model on that face, the per-tick ease
 * toward them, and the packet that carries the rider's surface choice to the server.
 */
public final class CycleSurface {
    private CycleSurface() {
    }

    /** Per-tick ease fraction toward the attitude targets. */
    public static final float EASE = 0.4F;

    // ---- surface <-> heading angle ----

    /** The face's outward normal. */
    public static Vec3 normal(Direction d) {
        return Vec3.atLowerCornerOf(d.getNormal());
    }

    /** The reference axis on a face: world up for walls, +Z for floor and ceiling. */
    private static Vec3 axis1(Direction d) {
        return d.getAxis().isHorizontal() ? new Vec3(0, 1, 0) : new Vec3(0, 0, 1);
    }

    /**
     * Heading → surface angle: the heading measured in the {@link #axis1}/{@code normal × axis1} frame of the
     * face. Decoded back by {@link #fromAngle}.
     */
    public static float toAngle(Direction d, Vec3 head) {
        Vec3 a = axis1(d);
        Vec3 b = normal(d).cross(a);
        return (float) Math.atan2(head.dot(b), head.dot(a));
    }

    /** {@link #toAngle} decoded: the world heading direction for a surface angle. */
    public static Vec3 fromAngle(Direction d, float angle) {
        Vec3 a = axis1(d);
        Vec3 b = normal(d).cross(a);
        return a.scale(Mth.cos(angle)).add(b.scale(Mth.sin(angle)));
    }

    /**
     * The offset that moves the model root so the wheels rest on the face; zero when there is no surface.
     */
    public static Vector3f contact(Direction d) {
        if (d == null) return new Vector3f();
        Vec3 n = normal(d);
        // Walls push the root 0.55 off the face and the floor or ceiling 0.625; the constant Y of
        // 0.625 keeps the root at its rest height.
        double ext = d.getAxis().isHorizontal() ? 0.550000011920929 : 0.625;
        // Example: on the floor (UP) this gives (0, 0, 0); on the ceiling (DOWN) it gives (0,
        // 1.25, 0), the entity height.
        return new Vector3f((float) (-n.x * ext), (float) (0.625 - n.y * ext), (float) (-n.z * ext));
    }

    /**
     * The rotation that seats the model on a face: its basis is {@code normal × heading}, the face normal and
     * the heading.
     */
    public static Quaternionf faceRotation(Direction d, Vec3 head) {
        Vec3 n = normal(d);
        // The heading must lie in the face plane and be unit length, or the basis is not
        // orthonormal and the rotation is skewed.
        Vec3 x = n.cross(head);
        Matrix4f m = new Matrix4f(
                (float) x.x, (float) x.y, (float) x.z, 0,
                (float) n.x, (float) n.y, (float) n.z, 0,
                (float) head.x, (float) head.y, (float) head.z, 0,
                0, 0, 0, 1);
        // Normalised so small errors in the basis still yield a unit quaternion that slerp and
        // angle() accept.
        return m.getNormalizedRotation(new Quaternionf());
    }

    /** The level attitude for a yaw. */
    public static Quaternionf levelRotation(float yawDeg) {
        return new Quaternionf().rotationY(-yawDeg * Mth.DEG_TO_RAD);
    }

    // ---- the rendered attitude ----

    /**
     * Composes the rendered transform: translate by the contact offset, apply the world rotation, then turn
     * by the yaw, which cancels the body yaw applied elsewhere.
     */
    public static Matrix4f compose(Vector3f contact, Quaternionf world, float yawDeg) {
        // The order matters: the yaw is applied first to the model, then the world rotation, then
        // the translation.
        return new Matrix4f().translate(contact).rotate(world).rotateY(yawDeg * Mth.DEG_TO_RAD);
    }

    /** The un-eased transform for the cycle's current surface, or {@code null} when it has none. */
    public static Matrix4f target(HellCycleEntity e) {
        Direction d = e.surface();
        if (d == null) return null;
        return compose(contact(d), faceRotation(d, e.heading()), e.getYRot());
    }

    /**
     * Eased attitude state kept on each cycle: this tick's and last tick's rotation and contact offset, so
     * frames can interpolate between ticks.
     */
    public static final class State {
        final Quaternionf q = new Quaternionf();   // eased rotation this tick
        final Quaternionf qo = new Quaternionf();  // rotation last tick
        final Vector3f off = new Vector3f();       // eased contact offset this tick
        final Vector3f offO = new Vector3f();      // contact offset last tick
        boolean init;
    }

    public static State newState() { return new State(); }

    /**
     * Per tick: eases rotation and offset toward the current surface's targets, or the level rest when there
     * is no surface. The first call snaps straight to the target.
     */
    public static void ease(HellCycleEntity e) {
        State st = e.attitudeState;
        Direction d = e.surface();
        Quaternionf c = d == null ? levelRotation(e.getYRot()) : faceRotation(d, e.heading());
        Vector3f target = contact(d);
        // The old values are saved before any update, so the first call sets them equal and frames
        // begin with no jump.
        st.qo.set(st.q);
        st.offO.set(st.off);
        if (!st.init) {
            st.init = true;
            st.q.set(c);
            st.off.set(target);
            st.qo.set(c);
            st.offO.set(target);
            return;
        }
        // Back on level ground, snap the last small residual instead of easing forever.
        if (d == null && angle(st.q, c) < 0.035F && st.off.lengthSquared() < 0.001F) {
            st.q.set(c);
            st.off.zero();
        } else {
            st.q.slerp(c, EASE);
            st.off.lerp(target, EASE);
        }
    }

    /** Per frame: the interpolated transform for the partial tick, or {@code null} when it is the level rest. */
    public static Matrix4f attitude(HellCycleEntity e, float pt) {
        State st = e.attitudeState;
        if (!st.init) return null;
        float yaw = Mth.rotLerp(pt, e.yRotO, e.getYRot());
        Quaternionf q = new Quaternionf(st.qo).slerp(st.q, pt);
        Vector3f off = new Vector3f(st.offO).lerp(st.off, pt);
        // Returning null lets the caller skip the transform once the attitude is indistinguishable
        // from level rest.
        if (off.lengthSquared() < 1e-5F && angle(q, levelRotation(yaw)) < 0.004F) return null;
        return compose(off, q, yaw);
    }

    /** Rotation distance between two unit quaternions, in radians (sign-insensitive). */
    public static float angle(Quaternionf a, Quaternionf b) {
        // The absolute dot treats q and -q as the same rotation.
        float dot = Math.abs(a.x * b.x + a.y * b.y + a.z * b.z + a.w * b.w);
        // Clamping guards acos against a dot slightly over 1 from rounding, which would give NaN.
        return 2 * (float) Math.acos(Mth.clamp(dot, 0, 1));
    }

    // ---- network ----

    public static void send(int vehicle, int dir, float angle) {
        PacketDistributor.sendToServer(new SurfacePayload(vehicle, dir, angle));
    }

    public record SurfacePayload(int vehicle, int dir, float angle) implements CustomPacketPayload {
        public static final Type<SurfacePayload> TYPE = new Type<>(MelmeLixMod.id("rider_cycle_surface"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SurfacePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, SurfacePayload::vehicle,
                ByteBufCodecs.INT, SurfacePayload::dir,
                ByteBufCodecs.FLOAT, SurfacePayload::angle,
                SurfacePayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class Net {
        private Net() {
        }

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // Work is queued onto the server thread because entity state must not be touched from
            // the network thread.
            event.registrar("rider_cycle1").playToServer(SurfacePayload.TYPE, SurfacePayload.CODEC, (payload, context) ->
                    context.enqueueWork(() -> {
                        if (context.player() instanceof ServerPlayer p
                                && p.getVehicle() instanceof HellCycleEntity c && c.getId() == payload.vehicle()) {
                            // Only the cycle the sender is riding accepts the update.
                            c.setSurfaceFromRider(p, payload.dir(), payload.angle());
                        }
                    }));
        }

    }
}
