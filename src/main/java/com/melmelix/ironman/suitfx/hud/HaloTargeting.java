package com.melmelix.ironman.suitfx.hud;

import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side target locks and the aim and collision helpers that use them.
 *
 * <p>A lock survives while its target stays valid and is seen again within
 * {@link HaloHud#LOCK_BLIND_TICKS}; otherwise it is dropped and the client is told.
 */
@EventBusSubscriber(modid = "melmelix")
public final class HaloTargeting {

    /**
     * lastSeen is the game time the target was last in line of sight.
     */
    private record Lock(int entityId, long lastSeen) {
    }

    private static final Map<UUID, Lock> LOCKS = new ConcurrentHashMap<>();

    /**
     * Ticks per aim-error seed: the random error changes only this often.
     */
    private static final int ERROR_DRIFT = 8;

    /**
     * Server lead: ticks of target motion added to the aim point.
     */
    public static final int LEAD_TICKS = 1;
    /**
     * Client lead: ticks of target motion added to the aim point on the client.
     */
    public static final int CLIENT_LEAD_TICKS = 2;
    /**
     * Base inflation of the lock box.
     */
    public static final double LOCK_BOX = 1.0;

    private HaloTargeting() {
    }

    static void handle(ServerPlayer player, HaloPayloads.Lock payload) {
        // Release needs no halo check, so a player can always drop a lock.
        if (payload.entityId() < 0) {
            LOCKS.remove(player.getUUID());
            return;
        }
        LivingEntity target = valid(player, payload.entityId());
        // A refused lock is answered with LockBroken so the client clears any lock it assumed.
        if (target == null || !inSight(player, target) || !HaloHud.canAssist(player)) {
            PacketDistributor.sendToPlayer(player, new HaloPayloads.LockBroken());
            return;
        }
        LOCKS.put(player.getUUID(),
                new Lock(target.getId(), player.level().getGameTime()));
    }

    /**
     * The entity as a lock target, or {@code null}: the halo must be active and the entity
     * living, scannable and within {@link HaloHud#LOCK_RANGE}.
     */
    private static LivingEntity valid(ServerPlayer player, int entityId) {
        if (!HaloHud.active(player)) {
            return null;
        }
        Entity entity = player.serverLevel().getEntity(entityId);
        if (!(entity instanceof LivingEntity target)
                || !HaloHud.scannable(player, target)
                || target.distanceToSqr(player) > HaloHud.LOCK_RANGE * HaloHud.LOCK_RANGE) {
            return null;
        }
        return target;
    }

    /**
     * Whether no block lies between the player's eye and the target's centre or eyes.
     */
    public static boolean inSight(Player player, LivingEntity target) {
        Vec3 eye = player.getEyePosition();
        return clear(player, eye, target.getBoundingBox().getCenter())
                || clear(player, eye, target.getEyePosition());
    }

    private static boolean clear(Player player, Vec3 from, Vec3 to) {
        // Only block colliders stop sight; fluids and entities do not.
        return player.level().clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType()
                == HitResult.Type.MISS;
    }

    /**
     * The player's locked target if it is still valid, or {@code null}.
     */
    public static LivingEntity lockedTarget(ServerPlayer player) {
        Lock lock = LOCKS.get(player.getUUID());
        if (lock == null) {
            return null;
        }
        // Rechecks validity on every read, so a lock to an entity that died, left or got too far
        // returns null without waiting for the tick.
        return valid(player, lock.entityId);
    }

    public static boolean locked(ServerPlayer player) {
        return lockedTarget(player) != null;
    }

    /**
     * The aim point at the locked target, or {@code null} without a valid lock.
     */
    public static Vec3 aimPoint(ServerPlayer player, double range) {
        LivingEntity target = lockedTarget(player);
        return target == null ? null : aimPoint(player, target, 1.0F, range);
    }

    /**
     * The point along the eye-to-lead line, cut to {@code range} beyond 136 blocks, plus a random
     * offset of up to the tier's aim error.
     */
    public static Vec3 aimPoint(Player player, LivingEntity target, float partial, double range) {
        Vec3 eye = player.getEyePosition(partial);
        Vec3 centre = leadCentre(target, partial,
                player.level().isClientSide ? CLIENT_LEAD_TICKS : LEAD_TICKS);
        Vec3 to = centre.subtract(eye);
        double dist = to.length();
        // When the eye is inside the lead point there is no direction, so the point itself is
        // returned.
        if (dist < 1.0E-3) {
            return centre;
        }
        Vec3 dir = to.scale(1.0 / dist);
        // Tier 0 is clamped to 1, so the error table is indexed only at 1 to 3.
        int tier = Mth.clamp(HaloHud.tier(player), 1, 3);
        double maxDeg = HaloHud.AIM_ERROR_DEGREES[tier];
        // Within 136 blocks the full distance is kept; beyond it the point is cut to range, if
        // that is shorter.
        double reach = dist <= 136.0 ? dist : Math.min(dist, range);
        if (maxDeg <= 0.0) {
            return eye.add(dir.scale(reach));
        }
        // The seed changes only every ERROR_DRIFT ticks, so the error holds steady in between.
        long seed = player.getUUID().getLeastSignificantBits()
                ^ (player.level().getGameTime() / ERROR_DRIFT) * 0x9E3779B97F4A7C15L;
        Random r = new Random(seed);
        // Taking the square root spreads the offsets evenly over the error disc instead of
        // bunching them at the centre.
        double angle = Math.toRadians(maxDeg) * Math.sqrt(r.nextDouble());
        double roll = r.nextDouble() * Math.PI * 2.0;
        // Switches the reference axis when aiming nearly straight up or down, where a cross
        // product with the vertical would be near zero.
        Vec3 up = Math.abs(dir.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 side = dir.cross(up).normalize();
        Vec3 side2 = dir.cross(side).normalize();
        // Offset perpendicular to the aim line at the reach distance.
        Vec3 off = side.scale(Math.cos(roll)).add(side2.scale(Math.sin(roll)))
                .scale(reach * Math.tan(angle));
        return eye.add(dir.scale(reach)).add(off);
    }

    /**
     * The target's mid-height point at {@code partial}, advanced by {@code ticks} of its motion.
     */
    public static Vec3 leadCentre(LivingEntity target, float partial, double ticks) {
        Vec3 point = target.getPosition(partial).add(0.0, target.getBbHeight() * 0.5, 0.0);
        return point.add(motion(target).scale(ticks));
    }

    /**
     * The target's travel over the last tick, capped at 5 blocks.
     */
    public static Vec3 motion(Entity target) {
        // Current position minus last tick's position, i.e. the travel over the last tick.
        Vec3 v = target.position().subtract(target.getPosition(0.0F));
        double l = v.length();
        // Example: a 10-block jump in a tick is cut to 5 blocks in the same direction.
        return l > 5.0 ? v.scale(5.0 / l) : v;
    }

    /**
     * Where a shot at {@code speed} from {@code from} meets the target at its current velocity:
     * three fixed-point iterations, with the lead capped at 40 ticks.
     */
    public static Vec3 intercept(Vec3 from, double speed, LivingEntity target) {
        Vec3 centre = target.getBoundingBox().getCenter();
        Vec3 velocity = motion(target);
        Vec3 at = centre;
        for (int i = 0; i < 3; i++) {
            // The minimum speed of 0.1 stops a zero speed from dividing by zero; 40 ticks caps the
            // lead for slow shots.
            double t = Math.min(40.0, at.distanceTo(from) / Math.max(0.1, speed));
            at = centre.add(velocity.scale(t));
        }
        return at;
    }

    /**
     * The body box inflated by {@link #LOCK_BOX} plus {@code radius}, stretched two ticks ahead
     * and one tick behind along the target's motion.
     */
    public static AABB lockBox(LivingEntity target, double radius) {
        Vec3 v = motion(target);
        // Growing both ways lets a shot from either side of a moving target still hit.
        return bodyBox(target).inflate(LOCK_BOX + radius)
                .expandTowards(v.scale(2.0))
                .expandTowards(v.scale(-1.0));
    }

    /**
     * The body box inflated by {@code margin}, stretched one tick each way along the motion.
     */
    public static AABB sweptBox(LivingEntity target, double margin) {
        Vec3 v = motion(target);
        return bodyBox(target).inflate(margin).expandTowards(v).expandTowards(v.scale(-1.0));
    }

    /**
     * The entity's box, grown to cover its multipart members.
     */
    public static AABB bodyBox(Entity entity) {
        AABB box = entity.getBoundingBox();
        // Parts are checked for null as well as for the multipart flag.
        if (entity.isMultipartEntity() && entity.getParts() != null) {
            for (PartEntity<?> part : entity.getParts()) {
                box = box.minmax(part.getBoundingBox());
            }
        }
        return box;
    }

    /**
     * The nearest hit of the segment on the entity's box or any of its parts, each inflated.
     */
    public static Optional<Vec3> clipBody(Entity entity, double inflate, Vec3 from, Vec3 to) {
        Vec3 best = clipOne(entity.getBoundingBox().inflate(inflate), from, to);
        if (entity.isMultipartEntity() && entity.getParts() != null) {
            for (PartEntity<?> part : entity.getParts()) {
                Vec3 hit = clipOne(part.getBoundingBox().inflate(inflate), from, to);
                if (hit != null && (best == null
                        || hit.distanceToSqr(from) < best.distanceToSqr(from))) {
                    best = hit;
                }
            }
        }
        return Optional.ofNullable(best);
    }

    private static Vec3 clipOne(AABB box, Vec3 from, Vec3 to) {
        // A segment starting inside a box counts as hitting at its start.
        return box.contains(from) ? from : box.clip(from, to).orElse(null);
    }

    /**
     * Whether the segment touches the box, including either end lying inside it.
     */
    public static boolean crosses(AABB box, Vec3 from, Vec3 to) {
        return box.contains(from) || box.contains(to) || box.clip(from, to).isPresent();
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Lock lock = LOCKS.get(player.getUUID());
        if (lock == null) {
            return;
        }
        LivingEntity target = valid(player, lock.entityId);
        long now = player.level().getGameTime();
        // Any tick with sight refreshes the lock, so LOCK_BLIND_TICKS counts consecutive blind
        // ticks.
        if (target != null && inSight(player, target)) {
            // Refresh the last-seen time while the target is in sight.
            if (now != lock.lastSeen) {
                LOCKS.put(player.getUUID(), new Lock(lock.entityId, now));
            }
            return;
        }
        // Drop the lock once the target is invalid or has been out of sight too long.
        if (target == null || now - lock.lastSeen > HaloHud.LOCK_BLIND_TICKS) {
            LOCKS.remove(player.getUUID());
            PacketDistributor.sendToPlayer(player, new HaloPayloads.LockBroken());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Without this a lock would persist in the map after the player leaves.
        LOCKS.remove(event.getEntity().getUUID());
    }
}
