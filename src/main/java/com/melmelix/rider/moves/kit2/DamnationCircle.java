package com.melmelix.rider.moves.kit2;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.moves.RiderDamage;
import com.melmelix.rider.moves.RiderFx;
import com.melmelix.rider.moves.RiderMove;
import com.melmelix.rider.moves.RiderMovesConfig;
import com.melmelix.rider.moves.RiderStatus;
import com.melmelix.rider.moves.Soulfire;
import com.melmelix.rider.zarathos.ZarathosPalette;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * CIRCLE OF DAMNATION, a wall of hellfire that contains.  The rider slams the ground
 * and a circular wall rises around the cast point for a configured duration.
 *
 * <p>Targets that step inside are trapped: they take periodic damage and Soulfire
 * stacks, and grounded non-boss targets are held back from crossing the wall.
 * Targets above the wall or flying are not held, and lose the trap once outside.
 * A trapped target that gets well past the wall is released.
 * Re-casting replaces any standing wall of the same rider.
 */
@EventBusSubscriber(modid = "melmelix")
public final class DamnationCircle extends RiderMove {

    /** The hand slams the ground. */
    public static final int SLAM = 0;

    /**
     * Stage age at which the wall is placed.
     */
    public static final int IGNITE_AT = 7;
    /**
     * Ticks the rooted slam lasts.
     */
    public static final int SLAM_TICKS = 16;
    /** The run counts as recovering from this tick on. */
    public static final int RECOVER_AT = SLAM_TICKS - 5;

    /** One standing wall, checked every server tick. */
    static final class Zone {
        final ServerPlayer owner;
        final ServerLevel level;
        final Vec3 centre;
        final double radius;
        final double height;
        final long start;
        /**
         * Game time at which onServerTick removes the wall.
         */
        final long end;
        /** Entity ids trapped by the wall, and the game time they were caught. */
        final Map<Integer, Long> trapped = new HashMap<>();

        Zone(ServerPlayer owner, Vec3 centre, double radius, double height, int ticks) {
            this.owner = owner;
            this.level = owner.serverLevel();
            this.centre = centre;
            this.radius = radius;
            this.height = height;
            this.start = level.getGameTime();
            this.end = start + ticks;
        }
    }

    /**
     * One zone per rider UUID; a new wall replaces the old entry.
     */
    private static final Map<UUID, Zone> ZONES = new HashMap<>();

    public DamnationCircle() {
        super(GemAbility.CIRCLE_OF_DAMNATION);
    }

    @Override
    public int cooldown() {
        return RiderMovesConfig.cooldownScale(Kit2Config.get(Kit2Config.CIRCLE_COOLDOWN));
    }

    @Override
    public boolean usableMounted() {
        return false;
    }

    @Override
    public int idleState(ServerPlayer p) {
        // 1 while this rider's wall stands, otherwise 0.
        return ZONES.containsKey(p.getUUID()) ? 1 : 0;
    }

    /** True while this rider's wall stands. */
    public static boolean active(Player p) {
        return ZONES.containsKey(p.getUUID());
    }

    @Override
    public RiderMove.Run start(ServerPlayer p) {
        return new SlamRun(this, p);
    }

    /** Rooted slam that ignites the wall at the impact tick. */
    private static final class SlamRun extends RiderMove.Run {

        SlamRun(RiderMove move, ServerPlayer p) {
            super(move, p);
        }

        @Override
        protected boolean tick() {
            // The rider is held in place for the whole slam.
            root();
            if (stageAge == IGNITE_AT) ignite();
            return stageAge < SLAM_TICKS;
        }

        @Override
        protected boolean recovering() {
            return stageAge >= RECOVER_AT;
        }

        private void ignite() {
            ServerLevel level = level();
            // The wall is centred where the rider stands.
            Vec3 c = p.position();
            point = c;
            sync();
            double r = Kit2Config.get(Kit2Config.CIRCLE_RADIUS);
            double h = Kit2Config.get(Kit2Config.CIRCLE_HEIGHT);
            // The rider's palette may change the configured duration.
            int ticks = ZarathosPalette.duration(p, Kit2Config.get(Kit2Config.CIRCLE_TICKS));

            Zone prev = ZONES.put(p.getUUID(), new Zone(p, c, r, h, ticks));
            // One wall per rider: the previous wall's visuals end.
            if (prev != null && prev.level == level) {
                RiderFx.send(level, Kit2.FX_CIRCLE_END, p.getId(), prev.centre, Vec3.ZERO, 0.0F);
            }

            RiderFx.send(level, Kit2.FX_CIRCLE, p.getId(), c, new Vec3(r, h, ticks), 1.0F);
            Vec3 hand = at(0.7, 0.05, 0.25);
            RiderFx.send(level, 6, p.getId(), hand, new Vec3(0, 1, 0), 0.8F);
            RiderFx.send(level, 1, p.getId(), hand.add(0, 0.4, 0),
                    ZarathosPalette.rgb(p, RiderFx.AMBER), 5.0F);
            RiderFx.shake(level, c, r * 2.0, 8, 0.45F);
            RiderFx.sound(level, c, Kit2.CIRCLE_SLAM.get(), 1.6F, 1.0F);
            RiderFx.sound(level, c, Kit2.CIRCLE_LOOP.get(), 1.0F, 1.0F);
        }
    }

    // ---- Lifecycle (static: the wall outlives the run) ----------------------------------------

    /** Ticks every standing wall and removes those that expired or lost their owner. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ZONES.isEmpty()) return;
        Iterator<Map.Entry<UUID, Zone>> it = ZONES.entrySet().iterator();
        while (it.hasNext()) {
            Zone z = it.next().getValue();
            long now = z.level.getGameTime();
            ServerPlayer o = z.owner;
            boolean gone = o.isRemoved() || !o.isAlive() || o.level() != z.level
                    || o.server.getPlayerList().getPlayer(o.getUUID()) != o;
            if (gone || now >= z.end) {
                // Removed through the iterator so the map can change while it is being walked.
                it.remove();
                release(z);
                if (gone) {
                    // Expiry sends no end effect, only the sound; the remaining-ticks param on the
                    // client is assumed to cover it.
                    RiderFx.send(z.level, Kit2.FX_CIRCLE_END, o.getId(), z.centre, Vec3.ZERO, 0.0F);
                }
                RiderFx.sound(z.level, z.centre, Kit2.CIRCLE_END.get(), 1.1F, 1.0F);
                continue;
            }
            tick(z, now);
        }
    }

    private static void tick(Zone z, long now) {
        ServerLevel level = z.level;
        ServerPlayer o = z.owner;
        long age = now - z.start;
        // Intervals are clamped to 1 so the modulo never divides by zero.
        int iv = Math.max(1, Kit2Config.get(Kit2Config.CIRCLE_INTERVAL));
        int stackIv = Math.max(1, Kit2Config.get(Kit2Config.CIRCLE_STACK_INTERVAL));
        float dmg = Kit2Config.f(Kit2Config.CIRCLE_DAMAGE);
        double r = z.radius;

        // The box reaches 2.5 past the radius so targets up to the release distance of r + 2 are
        // still found.
        AABB box = new AABB(z.centre.x - r - 2.5, z.centre.y - 1.5, z.centre.z - r - 2.5,
                z.centre.x + r + 2.5, z.centre.y + z.height + 1.0, z.centre.z + r + 2.5);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                t -> RiderDamage.valid(o, t))) {
            double dx = e.getX() - z.centre.x, dz = e.getZ() - z.centre.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            boolean inside = d < r;
            boolean held = z.trapped.containsKey(e.getId());
            // Entering the circle traps a target and records the time; being outside never traps
            // it.
            if (inside && !held) {
                z.trapped.put(e.getId(), now);
                held = true;
            }
            if (!held) continue;
            // Well past the wall: released.
            if (d >= r + 2.0) {
                z.trapped.remove(e.getId());
                continue;
            }
            // Grounded targets below the top are held in; flying or above-wall ones are
            // released once outside.
            boolean over = e.getY() > z.centre.y + z.height - 0.2;
            if (!over && !free(e)) {
                // Bosses stay trapped and take damage but are never pushed back.
                if (!RiderDamage.boss(e)) hold(z, e, dx, dz, d);
            } else {
                // Flyers and targets over the wall are released only once outside; inside they
                // still take damage.
                if (!inside) z.trapped.remove(e.getId());
                if (!inside) continue;
            }
            // Stack timing counts from each target's own capture, so its first stack lands on the
            // capture tick.
            long in = now - z.trapped.getOrDefault(e.getId(), now);

            if (age % iv == 0) RiderDamage.hurt(o, e, dmg, true, GemAbility.CIRCLE_OF_DAMNATION);
            if (in % stackIv == 0) Soulfire.add(e, o, 1, false);
            // Refresh the captive status on the target.
            if (age % 5 == 0) RiderStatus.set(e, Kit2.STATUS_CAPTIVE, 8, 1.0F);
        }

        // Repeat the loop sound and resend the wall state periodically.
        if (age > 0 && age % 55L == 0) {
            RiderFx.sound(level, z.centre, Kit2.CIRCLE_LOOP.get(), 1.0F, 1.0F);
        }
        if (age > 0 && age % 40L == 0) {
            // Scale 0 marks a refresh carrying the remaining ticks, not a new cast.
            RiderFx.send(level, Kit2.FX_CIRCLE, o.getId(), z.centre,
                    new Vec3(r, z.height, z.end - now), 0.0F);
        }
    }

    /** True for targets the wall does not hold: flying players, elytra, and airborne flyers. */
    private static boolean free(LivingEntity e) {
        if (e instanceof Player pl && (pl.getAbilities().flying || pl.isFallFlying())) return true;
        if (e.isFallFlying()) return true;
        // Flyers count as free only while airborne; on the ground they are held like anyone else.
        return (e instanceof FlyingMob
                || e instanceof FlyingAnimal
                || e.isNoGravity()) && !e.onGround();
    }

    /**
     * Keeps a target inside the wall: near the edge, outward velocity is cancelled;
     * past the edge, the target is moved back inside.
     */
    private static void hold(Zone z, LivingEntity e, double dx, double dz, double d) {
        // Inner edge keeps the target's whole box 0.3 inside the wall.
        double edge = z.radius - 0.3 - e.getBbWidth() * 0.5;
        // Walls too small for the target, or targets more than 0.4 inside the edge, are left
        // alone.
        if (edge < 0.3 || d <= edge - 0.4) return;
        // At the exact centre the direction is taken as +x to avoid dividing by zero.
        double nx = d < 1.0E-4 ? 1 : dx / d, nz = d < 1.0E-4 ? 0 : dz / d;
        Vec3 v = e.getDeltaMovement();
        // Cancel the outward part of the horizontal velocity; y is left alone.
        double out = v.x * nx + v.z * nz;
        if (out > 0.0) {
            // Factor 1.6 removes the outward part and reflects 0.6 of it inward.
            v = new Vec3(v.x - nx * out * 1.6, v.y, v.z - nz * out * 1.6);
        }
        if (d > edge) {
            // Past the edge: move the target back just inside it.
            double tx = z.centre.x + nx * (edge - 0.05), tz = z.centre.z + nz * (edge - 0.05);
            if (e instanceof ServerPlayer sp) {
                // Teleport players only when clearly outside; always nudge them inward.
                if (d > edge + 0.25) sp.connection.teleport(tx, sp.getY(), tz, sp.getYRot(), sp.getXRot());
                v = v.add(-nx * 0.15, 0, -nz * 0.15);
            } else {
                e.setPos(tx, e.getY(), tz);
            }
            if (e.tickCount % 6 == 0) {
                RiderFx.send(z.level, 4, e.getId(),
                        e.position().add(nx * 0.4, 0.9, nz * 0.4), new Vec3(0, 0.1, 0), 0.5F);
            }
        }
        e.setDeltaMovement(v);
        // Marks the velocity change to be sent to clients.
        e.hurtMarked = true;   // push the correction to the client now
    }

    /** The wall fell: clear the captive status from everyone it held. */
    private static void release(Zone z) {
        for (Integer id : z.trapped.keySet()) {
            Entity e = z.level.getEntity(id);
            if (e != null) RiderStatus.set(e, Kit2.STATUS_CAPTIVE, 0, 0.0F);
        }
        z.trapped.clear();
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Static walls must not outlast the server, or the next world would hold stale players and
        // levels.
        ZONES.clear();
    }
}
