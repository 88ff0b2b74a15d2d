package com.melmelix.ironman.fab.client;

import com.melmelix.client.LowPerf;
import com.melmelix.ironman.fab.ExoWorn;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Client side of the worn exo: hover movement for the local player, the suit-up scene's pose and
 * camera lock, and the thruster particles.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ExoClient {
    private ExoClient() {}

    // ==================== Hover ====================

    /** Hover height above ground. */
    private static final double CRUISE = 2.6;
    private static final double RISE = 0.2; // max climb speed
    private static final double SINK = 0.16; // max sink speed
    private static final double TAU = 0.22; // smoothing of the climb speed

    /** Climb speed from the last tick; NaN starts from the current vertical motion. */
    private static double lastClimb = Double.NaN;

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Pre event) {
        Player p = event.getEntity();
        // Only the local player's motion is driven here; the positions of other players come from
        // the server.
        if (!p.level().isClientSide() || p != Minecraft.getInstance().player) {
            return;
        }

        if (!ExoWorn.view(p).hovering() || p.isPassenger() || p.isSpectator()
            || (p.getAbilities().flying && p.isCreative())) {
            // Resetting to NaN makes the next hover start from the player's real vertical speed
            // instead of a stale climb.
            lastClimb = Double.NaN; // next engagement is a fresh takeoff
            return;
        }
        // Hover replaces normal flight.
        if (p.getAbilities().flying) {
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
        }

        double above = heightAboveGround(p.level(), p.position(), 12);
        double target;
        if (p.isShiftKeyDown()) {
            target = 0; // sneaking sets the suit down
        } else {
            // Slow bob around the cruise height
            target = CRUISE + 0.12 * Mth.sin(p.tickCount * 0.11f);
        }
        // Proportional climb: 20% of the height error per tick, limited to 0.16 down and 0.2 up.
        // At 1.0 block with a target of 2.6, that is min(0.32, 0.2), so 0.2.
        double wantClimb = Mth.clamp((target - above) * 0.2, -SINK, RISE);
        Vec3 v = p.getDeltaMovement();
        double previous = Double.isNaN(lastClimb) ? v.y : lastClimb;
        // Eases 22% of the way toward the wanted climb each tick, so climb speed has no sudden
        // jumps.
        double climb = Mth.lerp(TAU, previous, wantClimb);
        lastClimb = climb;

        // Cap horizontal speed while hovering.
        double hx = v.x;
        double hz = v.z;
        double drift = Math.sqrt(hx * hx + hz * hz);
        double maxDrift = 0.20;
        if (drift > maxDrift) {
            // Scales both components by the same factor, so the direction is kept and only the
            // length drops to 0.2.
            hx *= maxDrift / drift;
            hz *= maxDrift / drift;
        }
        p.setDeltaMovement(hx, climb, hz);
        // Hovering keeps fall distance at zero, so landing or switching off mid-air does not deal
        // the damage built up so far.
        p.resetFallDistance();
    }

    /** Distance from the player's feet down to the first ground (solid or fluid) within `maxUp` blocks. */
    private static double heightAboveGround(Level level, Vec3 feet, int maxUp) {
        // Scans downward from the feet block. If nothing is found within maxUp blocks, maxUp
        // itself is returned, so the hover keeps climbing toward cruise height.
        var at = BlockPos.containing(feet).mutable();
        for (int up = 0; up <= maxUp; up++) {
            var collision = level.getBlockState(at).getCollisionShape(level, at);
            if (!collision.isEmpty() || !level.getFluidState(at).isEmpty()) {
                // A shape may not reach the block top, as with slabs, so the top is the block Y
                // plus the highest point of its collision shape.
                double top = at.getY() + Math.max(0, collision.max(Direction.Axis.Y));
                if (!level.getFluidState(at).isEmpty()) {
                    // a fluid counts as ground at its surface height
                    top = Math.max(top, at.getY() + level.getFluidState(at).getHeight(level, at));
                }
                // Never negative, even when the feet are inside a block.
                return Math.max(0, feet.y - top);
            }
            at.move(0, -1, 0);
        }
        return maxUp;
    }

    // ==================== Suit-up scene and thruster particles ====================

    /** Start tick of the scene that took the camera, and the camera type before it. */
    private static long cameraScene = -1;
    private static CameraType cameraBefore;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) {
            return;
        }
        long now = mc.level.getGameTime();
        boolean ownScene = false;
        for (Player p : mc.level.players()) {
            ExoWorn.View v = ExoWorn.view(p);
            if (v == ExoWorn.View.NONE) {
                continue;
            }
            // The scene runs for 92 ticks from sceneAt; a negative sceneAt means there is no
            // scene.
            boolean scene = v.sceneAt() >= 0 && now >= v.sceneAt()
                && now < v.sceneAt() + 92L;
            if (scene) {
                // Face the scene yaw with level pitch and stop the walk animation.
                float y = v.sceneYaw();
                p.setYRot(y);
                // The previous-tick values are set as well, so interpolation between frames cannot
                // swing the model back.
                p.yRotO = y;
                p.yBodyRot = y;
                p.yBodyRotO = y;
                p.setYHeadRot(y);
                p.yHeadRotO = y;
                p.setXRot(0);
                p.xRotO = 0;
                p.walkAnimation.update(0, 1);

                // Move the local player out of first person for the scene; restored after it ends.
                if (p == mc.player) {
                    ownScene = true;
                    // The camera is saved only once per scene start, so later ticks do not record
                    // the forced third-person view as the one to restore.
                    if (cameraScene != v.sceneAt()) {
                        cameraScene = v.sceneAt();
                        cameraBefore = mc.options.getCameraType();
                        if (cameraBefore.isFirstPerson()) {
                            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
                        }
                    }
                }
            }
            if (v.hovering() && (!p.isInvisible() || p == mc.player)) { // no particles for invisible other players
                wash(mc.level, p);
            }
        }
        if (!ownScene && cameraBefore != null) {
            // First person is restored only if the player has not changed the camera away from the
            // forced view during the scene.
            if (cameraBefore.isFirstPerson() && mc.options.getCameraType() == CameraType.THIRD_PERSON_FRONT) {
                mc.options.setCameraType(cameraBefore);
            }
            cameraBefore = null;
        }
    }

    /** Thruster flames under each leg, with occasional smoke. */
    private static void wash(Level level, Player p) {
        // Converts degrees to radians; (-cos, -sin) of the yaw is the body's sideways axis.
        float rad = p.yBodyRot * Mth.DEG_TO_RAD;
        // Sideways offset to each leg: ±0.12, scaled with the player
        double rx = -Mth.cos(rad);
        double rz = -Mth.sin(rad);
        double lift = p.getScale();

        // In low-performance mode particles spawn only every third tick, and the smoke is skipped
        // entirely.
        int every = LowPerf.on() ? 3 : 1;
        if (p.tickCount % every != 0) {
            return;
        }
        for (int side = -1; side <= 1; side += 2) {
            double x = p.getX() + side * rx * 0.12 * lift;
            double z = p.getZ() + side * rz * 0.12 * lift;
            level.addParticle(ParticleTypes.SOUL_FIRE_FLAME, x, p.getY() - 0.02, z,
                (p.getRandom().nextDouble() - 0.5) * 0.01,
                -0.09,
                (p.getRandom().nextDouble() - 0.5) * 0.01);
            if (p.tickCount % 4 == 0 && !LowPerf.on()) {
                level.addParticle(ParticleTypes.SMOKE, x, p.getY() - 0.20, z, 0, -0.03, 0);
            }
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // The static state would otherwise carry over into the next world or server.
        lastClimb = Double.NaN;
        cameraScene = -1;
        cameraBefore = null;
    }
}
