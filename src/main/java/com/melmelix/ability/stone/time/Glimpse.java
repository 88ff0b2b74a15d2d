/*
 * Lets a caster lock onto a living entity and keeps sending that entity's navigation path to the
 * caster's client. A press either cancels the current watch or picks a target, by aim first and
 * then by the last mob the caster hurt. The WATCH map is shared by the press handler and the
 * server tick handler. Every EVERY ticks, each watch is checked and either ended, which sends an
 * empty payload and syncs state 0, or refreshed with a new path packet. Logout and server stop
 * drop entries.
 */
package com.melmelix.ability.stone.time;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.bossfight.CrowdControl;
import com.melmelix.earth10005.DoomEntity;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;
import com.melmelix.power.Aim;
import com.melmelix.power.Stones;
import com.melmelix.ronan.CosmiRodItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Locks onto a living entity and keeps sending its current navigation path to the caster's client.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Glimpse {
    public static final double RANGE = 32.0;
    /** Watching ends once the target is this far away. */
    public static final double LOSE = 40.0;
    /** Path re-send interval, in server ticks. */
    public static final int EVERY = 4;
    /** Caps the waypoints per broadcast. */
    public static final int NODES = 8;
    /** Ticks after the last hit during which that mob can still be auto-targeted. */
    private static final int LAST_HIT = 200;

    /**
     * Keyed by caster UUID, so each caster holds at most one watch. The target UUID is looked up
     * each tick in the caster's own level, so a target in another level resolves to null and the
     * watch ends.
     */
    private static final Map<UUID, UUID> WATCH = new HashMap<>(); // watcher → mob

    private Glimpse() {}

    public static void register() {
        ServerAbilities.register(GemAbility.GLIMPSE, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                // A second press cancels the watch. The removal both tests and clears the entry,
                // so the tick loop stops sending at once.
                if (WATCH.remove(player.getUUID()) != null) {
                    off(player);
                    TimeFx.tell(player, "glimpse.off");
                    return true;
                }
                LivingEntity target = pick(player);
                if (target == null) {
                    TimeFx.tell(player, "glimpse.none");
                    return false;
                }
                WATCH.put(player.getUUID(), target.getUUID());
                TimeFx.tell(player, "glimpse.locked", target.getDisplayName());
                player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.8F, 1.6F);
                // Sends the first path now instead of waiting up to EVERY ticks for the tick
                // handler.
                send(player, target);
                return true;
            }

            @Override
            public int state(ServerPlayer player) {
                // Reports 1 while an entry exists; off() syncs 0 when the tick loop ends a watch.
                return WATCH.containsKey(player.getUUID()) ? 1 : 0;
            }
        });
    }

    private static boolean watchable(ServerPlayer player, Entity e) {
        // The same test is used when locking on and on every check, so a target that turns
        // invisible or becomes a spectator ends the watch.
        return e instanceof LivingEntity && e != player && e.isAlive() && !e.isInvisible()
                && !(e instanceof Player p && p.isSpectator())
                && !DoomEntity.absorbs(e);
    }

    /** Aim first, then the mob last hit — only if recent, in the same level and in range. */
    private static LivingEntity pick(ServerPlayer player) {
        // The filter tests the CrowdControl root of each candidate, and the root, not the entity
        // hit, is returned as the target.
        EntityHitResult hit = Aim.entity(player, RANGE,
                e -> watchable(player, CrowdControl.root(e)), 0.4);
        if (hit != null && CrowdControl.root(hit.getEntity()) instanceof LivingEntity l) return l;
        LivingEntity last = player.getLastHurtMob();
        // The fallback mob qualifies only briefly. For example, hit at tick 1000, it still counts
        // at tick 1199 but not at 1200.
        if (last != null && player.tickCount - player.getLastHurtMobTimestamp() < LAST_HIT
                && last.level() == player.level() && watchable(player, last)
                && last.distanceToSqr(player) <= RANGE * RANGE) {
            return last;
        }
        return null;
    }

    private static void off(ServerPlayer player) {
        // Carries 0 in the second slot, where send uses 1, with empty id and data arrays, in place
        // of a path.
        PacketDistributor.sendToPlayer(player, new TimeFxPayload(0, 0, new int[0], new float[0]));
        ServerAbilities.sync(player, GemAbility.GLIMPSE, 0);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Checks run only when the server tick count is a multiple of 4, so losing the target is
        // noticed up to 3 ticks late.
        if (WATCH.isEmpty() || event.getServer().getTickCount() % EVERY != 0) return;
        // Iterates a copy because entries are removed inside the loop.
        for (var e : new ArrayList<>(WATCH.entrySet())) {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(e.getKey());
            if (player == null) { WATCH.remove(e.getKey()); continue; }
            // The watch needs the Time stone, by Stones.has, or a rod set to Time in either hand.
            if (!Stones.has(player, GemType.TIME) && !rodTime(player)) {
                WATCH.remove(e.getKey());
                off(player);
                continue;
            }
            Entity target = player.serverLevel().getEntity(e.getValue());
            // LOSE (40) is larger than RANGE (32), so a target locked near the edge is not dropped
            // at once. It is compared squared, against 1600.
            if (target == null || target.isRemoved() || !watchable(player, target)
                    || target.distanceToSqr(player) > LOSE * LOSE) {
                WATCH.remove(e.getKey());
                off(player);
                if (target != null) {
                    // A living target that fails the checks is reported lost, and a dead one
                    // ended. A null target gets only the plain off message.
                    TimeFx.tell(player, target.isAlive() ? "glimpse.lost" : "glimpse.ended",
                            target.getDisplayName());
                } else {
                    TimeFx.tell(player, "glimpse.off");
                }
            } else {
                send(player, target);
            }
        }
    }

    private static boolean rodTime(ServerPlayer p) {
        return CosmiRodItem.stone(p.getMainHandItem()) == GemType.TIME
                || CosmiRodItem.stone(p.getOffhandItem()) == GemType.TIME;
    }

    private static void send(ServerPlayer player, Entity target) {
        List<Vec3> points = target instanceof Mob mob ? path(mob) : List.of();
        // Layout is the point count, then x, y, z per point. For example, 3 points make 10 floats.
        // A non-Mob target sends count 0.
        float[] data = new float[1 + points.size() * 3];
        data[0] = points.size();
        int k = 1;
        for (Vec3 p : points) { data[k++] = (float) p.x; data[k++] = (float) p.y; data[k++] = (float) p.z; }
        PacketDistributor.sendToPlayer(player, new TimeFxPayload(0, 1, new int[]{target.getId()}, data));
    }

    /** Current position plus its path waypoints (nodes to block centres). */
    static List<Vec3> path(Mob mob) {
        List<Vec3> out = new ArrayList<>();
        // The current position comes first, so the sent line starts at the mob.
        out.add(mob.position());
        Path path = mob.getNavigation().getPath();
        if (path != null && !path.isDone()) {
            // The size <= NODES test lets out reach NODES + 1 entries: the position plus up to 8
            // waypoints.
            for (int i = path.getNextNodeIndex(); i < path.getNodeCount() && out.size() <= NODES; i++) {
                Node n = path.getNode(i);
                // Node x and z are block coordinates; adding 0.5 centres them, while y stays at
                // the block floor.
                Vec3 p = new Vec3(n.x + 0.5, n.y, n.z + 0.5);
                // Skips a point within 0.2 blocks (0.04 squared) of the last kept point, so the
                // node under the mob does not repeat its position.
                if (p.distanceToSqr(out.get(out.size() - 1)) > 0.04) out.add(p);
            }
        }
        // No path or no movement along it: nothing to send.
        return out.size() >= 2 ? out : List.of();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the leaver's own watch is dropped. Watches that target the leaver end at the next
        // tick check.
        WATCH.remove(event.getEntity().getUUID());
    }

    /** Forget every watch when the server stops. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        WATCH.clear();
    }
}
