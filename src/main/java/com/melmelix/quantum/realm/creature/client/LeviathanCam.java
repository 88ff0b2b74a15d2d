package com.melmelix.quantum.realm.creature.client;

import com.melmelix.quantum.realm.creature.QuantumLeviathanEntity;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Third-person camera used while riding a {@link QuantumLeviathanEntity}:
 *
 * <ul>
 *   <li>While aboard, the perspective key no longer cycles vanilla's camera
 *       types; it toggles between a <b>rear</b> follow view and an
 *       over-the-<b>shoulder</b> view.</li>
 *   <li>Both views blend in from vanilla's camera when boarding and blend back
 *       out when dismounting, so the camera never snaps.</li>
 * </ul>
 *
 * <p>The camera type in use before boarding is restored when leaving the
 * vehicle or logging out.</p>
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class LeviathanCam {
    /** Distance of the camera behind the pivot point. */
    public static final double REAR_DIST = 32.0;
    /** Height of the rear view's pivot above the eye. */
    public static final double REAR_UP = 4.0;
    /** Lateral displacement of the shoulder view, to the right of the eye. */
    public static final double SIDE = 7.5;
    /** Height of the shoulder view's pivot above the eye. */
    public static final double SHOULDER_UP = 1.5;
    /** Distance ahead of the eye of the point the camera aims at. */
    public static final double CONVERGE = 80.0;

    private LeviathanCam() {}

    /** Camera type in use before boarding; non-null while the leviathan camera is active. */
    private static CameraType before;
    /** Whether the pilot has toggled to the shoulder view. */
    private static boolean shoulder;
    /** Smoothed blend factor in [0, 1] from vanilla's camera to the leviathan view. */
    private static float in;
    /**
     * Value of in on the previous tick, for partial-tick interpolation.
     */
    private static float inO;
    /** Smoothed shoulder factor in [0, 1]: rear at 0, shoulder at 1. */
    private static float side;
    /**
     * Value of side on the previous tick, for partial-tick interpolation.
     */
    private static float sideO;

    /**
     * Camera position and the yaw and pitch, in degrees, it looks along.
     */
    public record View(Vec3 pos, float yaw, float pitch) {}

    /**
     * Only the local player riding a leviathan while viewing through itself counts; spectating or
     * a dead player drops the camera.
     */
    private static boolean aboard(Minecraft mc) {
        LocalPlayer p = mc.player;
        return p != null && !p.isSpectator() && p.isAlive()
                && p.getVehicle() instanceof QuantumLeviathanEntity
                && mc.getCameraEntity() == p;
    }

    /** {@code true} while the leviathan camera is active. */
    public static boolean active() {
        return before != null;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onTickPre(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (aboard(mc)) {
            // First tick aboard: remember the current camera type and start
            // in the rear view, fully at vanilla's camera.
            if (before == null) {
                before = mc.options.getCameraType();
                shoulder = false;
                in = side = inO = sideO = 0.0F;
            }
            // Consume the perspective key so vanilla never cycles the camera;
            // an even number of presses cancels out.
            boolean toggled = false;
            // Every queued press must be consumed here, at high priority, before vanilla's tick
            // handling sees it and cycles the camera.
            while (mc.options.keyTogglePerspective.consumeClick()) {
                toggled = !toggled;
            }
            // Presses while a screen is open are still consumed but do not switch views.
            if (toggled && mc.screen == null) {
                shoulder = !shoulder;
                mc.player.displayClientMessage(Component.translatable(shoulder
                        ? "message.melmelix.leviathan_cam.shoulder"
                        : "message.melmelix.leviathan_cam.rear"), true);
            }
            hold(mc);
        } else if (before != null && in <= 0F) {
            release(mc);
        }
    }

    @SubscribeEvent
    public static void onTickPost(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (before != null) {
            // Re-asserted after the tick in case something during the tick changed the camera
            // type.
            if (aboard(mc)) {
                hold(mc);
            }
        }
        // Previous values are kept so rendering can interpolate between ticks with the partial
        // tick.
        inO = in;
        sideO = side;
        in = Mth.approach(in, before != null && aboard(mc) ? 1F : 0F, 1F / 16F);
        side = Mth.approach(side, shoulder ? 1F : 0F, 1F / 8F);
    }

    /** Restores the previous camera type when disconnecting while aboard. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        if (before != null) {
            Minecraft.getInstance().options.setCameraType(before);
            before = null;
        }
    }

    /** Keeps the camera in third-person back view while aboard. */
    private static void hold(Minecraft mc) {
        if (mc.options.getCameraType() != CameraType.THIRD_PERSON_BACK) {
            set(mc, CameraType.THIRD_PERSON_BACK);
        }
    }

    private static void release(Minecraft mc) {
        CameraType back = before;
        // Cleared before restoring so active() is already false when the camera type changes.
        before = null;
        shoulder = false;
        if (back != null && mc.options.getCameraType() != back) {
            set(mc, back);
        }
    }

    private static void set(Minecraft mc, CameraType type) {
        boolean firstWas = mc.options.getCameraType().isFirstPerson();
        mc.options.setCameraType(type);
        // Post effects tied to the camera entity only apply in first person, so they are
        // re-checked just when first-person state flips.
        if (firstWas != type.isFirstPerson() && mc.getCameraEntity() != null) {
            mc.gameRenderer.checkEntityPostEffect(
                    type.isFirstPerson() ? mc.getCameraEntity() : null);
        }
    }

    /**
     * The detached aboard camera, or {@code null} to keep vanilla's pose
     * (camera inactive, not detached, or mirrored).
     *
     * <p>The position blends from vanilla's camera to the occlusion-clipped
     * rear/shoulder pose by the smoothed open factor, and the camera always
     * aims at a point {@link #CONVERGE} blocks ahead of the eye.</p>
     */
    public static View camera(Entity entity, float partial, boolean detached,
            boolean mirrored, Vec3 vanilla) {
        Minecraft mc = Minecraft.getInstance();
        // Mirrored means the front view, which this camera does not replace.
        if (before == null || entity != mc.player || !detached || mirrored
                || (!(entity.getVehicle() instanceof QuantumLeviathanEntity) && in <= 0F && inO <= 0F)) {
            return null;
        }
        float k = smooth(Mth.lerp(partial, inO, in));
        float s = smooth(Mth.lerp(partial, sideO, side));
        Vec3 eye = entity.getEyePosition(partial);
        Vec3 forward = entity.getViewVector(partial);
        float rad = entity.getViewYRot(partial) * Mth.DEG_TO_RAD;
        // Horizontal unit vector to the rider's right for a yaw in Minecraft's convention; at yaw
        // 0 (facing +Z) it is (-1, 0, 0).
        Vec3 right = new Vec3(-Mth.cos(rad), 0.0, -Mth.sin(rad));
        double up = Mth.lerp(s, REAR_UP, SHOULDER_UP);
        // Clipping first from the eye to the pivot keeps the second ray from starting inside a
        // wall beside or above the rider.
        Vec3 origin = clip(entity, eye,
                eye.add(right.scale(SIDE * s)).add(0.0, up, 0.0));
        origin = clip(entity, origin, origin.subtract(forward.scale(REAR_DIST)));
        // k = 0 keeps vanilla's camera position and k = 1 the full clipped pose; the aim below is
        // recomputed from the blended position, so the view turns smoothly toward the convergence
        // point during the blend.
        Vec3 pos = vanilla.lerp(origin, k);
        // Aiming at a far point ahead of the eye rather than along the rider's look vector lets
        // the offset shoulder camera still centre on what the rider faces.
        Vec3 at = eye.add(forward.scale(CONVERGE)).subtract(pos);
        double hz = Math.sqrt(at.x * at.x + at.z * at.z);
        float yaw = (float) (Mth.atan2(-at.x, at.z) * Mth.RAD_TO_DEG);
        float pitch = (float) (Mth.atan2(-at.y, hz) * Mth.RAD_TO_DEG);
        return new View(pos, yaw, pitch);
    }

    /** Cubic ease-in-out over clamped {@code t}; {@code smooth(0.5) = 0.5}. */
    private static float smooth(float t) {
        t = Mth.clamp(t, 0.0F, 1.0F);
        // Smoothstep: 0 at 0, 1 at 1, zero slope at both ends; for example smooth(0.25) = 0.15625.
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Moves from {@code from} toward {@code to}, stopping half a block short of
     * the first visually blocking block.
     */
    private static Vec3 clip(Entity e, Vec3 from, Vec3 to) {
        Vec3 ray = to.subtract(from);
        double dist = ray.length();
        // A zero-length ray cannot be normalised; at s = 0 the shoulder offset is not zero, but
        // this guards degenerate input.
        if (dist < 1.0e-4) {
            return to;
        }
        Vec3 dir = ray.scale(1.0 / dist);
        // The ray runs half a block past the target so a block just behind the camera is still
        // found and the margin below applies.
        BlockHitResult hit = e.level().clip(new ClipContext(
                from, to.add(dir.scale(0.5)),
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, e));
        if (hit.getType() == HitResult.Type.MISS) {
            return to;
        }
        // Half a block short of the hit keeps the near plane out of the block; a hit closer than
        // that leaves the point at from.
        double allowed = Math.max(0.0, hit.getLocation().distanceTo(from) - 0.5);
        return from.add(dir.scale(Math.min(dist, allowed)));
    }
}
