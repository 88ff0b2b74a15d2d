package com.melmelix.space.ship.interior;

import com.melmelix.space.combat.HostileShipEntity;
import com.melmelix.space.factory.StoredShips;
import com.melmelix.space.ship.ShipTier;
import com.melmelix.space.ship.SpaceshipEntity;
import com.melmelix.space.ship.interior.gen.InteriorPlan;
import com.melmelix.space.station.Station;
import com.melmelix.space.station.StationTransfer;
import com.melmelix.space.station.Stations;
import com.melmelix.space.transfer.SpaceTransfer;
import com.melmelix.world.RealmGuard;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Crossing the hull: walking up the boarding ramp into your interior, the
 * hatch block inside taking you back out, and the drop you take when your
 * ship finally dies around you.
 *
 * Every hop records the tick it happened on; for {@link #COOLDOWN} ticks
 * afterwards the transfer triggers are ignored.
 */
@EventBusSubscriber(modid = "melmelix")
public final class InteriorTransfer {

    private InteriorTransfer() {}

    /** Ticks after a hop during which the transfer triggers are ignored. */
    public static final int COOLDOWN = 30;

    /** Half-width of the boarding zone behind large hulls. */
    public static final double RAMP_HALF_WIDTH = 1.8;
    /** Reach of the boarding zone in front of the back plane on large hulls. */
    public static final double RAMP_IN = 3.0;
    /** Reach of the boarding zone behind the back plane on large hulls. */
    public static final double RAMP_OUT = 1.2;
    /** How far behind the back plane a large hull sets a player stepping out. */
    public static final double STEP_OUT = 2.2;
    /** Ground speed above which the ramp stays up. */
    public static final double RAMP_UP_SPEED = 0.35;

    // ---- timers ----------------------------------------------------------

    private static final Map<UUID, Integer> LAST = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> TOLD = new ConcurrentHashMap<>();
    private record Return(UUID ship, int turret) {}
    private static final Map<UUID, Return> RETURN = new ConcurrentHashMap<>();
    private static final Map<UUID, int[]> HELM_WAIT = new ConcurrentHashMap<>();
    /** Players holding the trigger: {@link ShipStations#fire} runs every tick
     *  for as long as the bit is set. */
    private static final Set<UUID> TRIGGER = ConcurrentHashMap.newKeySet();
    /** Player -> [ticks left aboard before the wreck drops them, interior id]. */
    private static final Map<UUID, int[]> ABANDON = new ConcurrentHashMap<>();
    public static final int ABANDON_TICKS = 60;

    // ---- geometry --------------------------------------------------------

    /** How far behind the ship centre the back plane of a small hull sits,
     *  and how wide the boarding zone there is. */
    public static final double SMALL_DOOR_BACK = 5.25;
    public static final double SMALL_DOOR_HALF_WIDTH = 1.2;
    /** How far the boarding zone of a small hull reaches behind its back plane. */
    public static final double SMALL_RAMP_REACH = 2.9;
    /** Distance from the door at which the ramp opens, and the wider distance
     *  at which an open ramp stays open. */
    public static final double RAMP_NEAR = 6.0;
    public static final double RAMP_FAR = 7.5;

    public static boolean hasInterior(Entity e) {
        return e instanceof SpaceshipEntity s && s.tier().interior();
    }

    public static UUID owner(Entity ship) {
        CompoundTag t = ship.getPersistentData();
        return t.hasUUID("melmelix_interior_owner") ? t.getUUID("melmelix_interior_owner") : null;
    }

    /**
     * Bond a ship to someone the first time anyone touches it; until then
     * anyone may board it.
     */
    static UUID claim(SpaceshipEntity ship, ServerPlayer p) {
        UUID o = owner(ship);
        if (o == null) {
            ship.setOwner(p.getUUID());
            o = p.getUUID();
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.ship_interior.claimed",
                    Component.translatable(ship.tier().langKey())).withStyle(ChatFormatting.AQUA), false);
        }
        return o;
    }

    private static int interiorTier(SpaceshipEntity s) {
        return ShipInteriors.cls(s.tier().level());
    }

    /** Ship-local offset to world offset, for the ship's current yaw. */
    static net.minecraft.world.phys.Vec3 toWorld(float yaw, double x, double y, double z) {
        // Floats are enough here because the offsets are local and small.
        org.joml.Vector3f v = new org.joml.Vector3f((float) x, (float) y, (float) z);
        SpaceshipEntity.rotation(yaw, 0, 0).transform(v);
        return new net.minecraft.world.phys.Vec3(v.x, v.y, v.z);
    }

    /** World offset to ship-local, same convention as {@link #toWorld}. */
    static net.minecraft.world.phys.Vec3 toLocal(float yaw, net.minecraft.world.phys.Vec3 w) {
        org.joml.Vector3f v = new org.joml.Vector3f((float) w.x, (float) w.y, (float) w.z);
        // The conjugate of the unit rotation is its inverse, so toLocal undoes toWorld.
        new org.joml.Quaternionf(SpaceshipEntity.rotation(yaw, 0, 0)).conjugate().transform(v);
        return new net.minecraft.world.phys.Vec3(v.x, v.y, v.z);
    }

    /** Small hulls have their back plane at a fixed distance instead of at
     *  half their length. */
    public static boolean small(ShipTier t) {
        return t == ShipTier.T2 || t == ShipTier.T3;
    }

    public static double doorBack(ShipTier t) {
        // Large hulls put the back plane at half their length. For example, a hull of length 12
        // has its door 6 behind centre.
        return small(t) ? SMALL_DOOR_BACK : t.size().length() / 2.0;
    }

    private static double length(int tier) {
        // Tiers here are one-based, while ShipTier ordinals start at zero; tier 1 maps to ordinal
        // 0.
        return ShipTier.byOrdinal(tier - 1).size().length();
    }

    /** A hop with phase 0. */
    static void hop(ServerPlayer p, ServerLevel to, net.minecraft.world.phys.Vec3 pos,
                    float yaw, float pitch) { hop(p, to, pos, yaw, pitch, 0); }

    /**
     * Move the player, unmounted, to {@code pos} in {@code to}; {@code phase}
     * is sent to the client with the hop.
     */
    static void hop(ServerPlayer p, ServerLevel to, net.minecraft.world.phys.Vec3 pos,
                    float yaw, float pitch, int phase) {
        int now = p.server.getTickCount();
        TRIGGER.remove(p.getUUID());  // a hop always releases the trigger
        // The client is told about the hop before the move. Dismounting first lets the teleport or
        // dimension change act on the player alone.
        PacketDistributor.sendToPlayer(p, new InteriorNetwork.Hop(phase));
        p.stopRiding();
        if (to == p.serverLevel()) {
            // Same dimension: a plain teleport.
            p.teleportTo(to, pos.x(), pos.y(), pos.z(), yaw, pitch);
        } else {
            DimensionTransition tr = new DimensionTransition(to, pos, Vec3.ZERO,
                    yaw, pitch, DimensionTransition.DO_NOTHING);
            RealmGuard.authorized(() -> p.changeDimension(tr));
        }
        p.resetFallDistance();
        // The stamp is taken after the move, so COOLDOWN counts from the hop and keeps the arrival
        // spot from firing another transfer.
        LAST.put(p.getUUID(), now);
    }

    private static boolean cooling(ServerPlayer p) {
        Integer at = LAST.get(p.getUUID());
        int now = p.server.getTickCount();
        // The lower bound drops a stamp that lies in the future, which happens after the tick
        // counter restarts, so a stale stamp cannot lock a player out.
        return at != null && now - at < COOLDOWN && now - at >= 0;
    }

    // ---- boarding --------------------------------------------------------

    /** The interior of {@code ship}'s owner, built if needed. Returns
     *  {@code null} when the interior could not be built. */
    static ShipInteriors.Interior interiorOf(MinecraftServer server, SpaceshipEntity ship,
                                             ServerPlayer p) {
        // Claiming happens here, so merely boarding an unowned ship makes the boarding player its
        // owner.
        UUID owner = claim(ship, p);                 // salvage bonds to whoever touches first
        ShipInteriors data = ShipInteriors.get(server);
        // Only pass a name when it is the owner's own.
        String name = owner.equals(p.getUUID()) ? p.getGameProfile().getName() : null;
        ShipInteriors.Interior in = data.getOrCreate(owner, name, interiorTier(ship));
        // A failed build returns null, and callers then do nothing, so nobody is hopped into an
        // unbuilt interior.
        if (!InteriorBuilder.ensure(server, data, in)) return null;
        data.setVia(p.getUUID(), ship.getUUID());
        see(data, ship);                    // be seen before the first tick, not on it
        ShipStations.refresh(ship);
        return in;
    }

    /**
     * Up the ramp. Lands you on the arrival spot of the interior, facing the
     * way you faced relative to the ship.
     */
    static void board(ServerPlayer p, SpaceshipEntity ship) {
        MinecraftServer server = p.server;
        ServerLevel to = server.getLevel(ShipInteriors.LEVEL);
        ShipInteriors.Interior in = to == null ? null : interiorOf(server, ship, p);
        if (in == null) return;
        double[] a = in.plan().arrival();
        // The player keeps their heading relative to the ship, turned 180 degrees. For example,
        // facing the ship's yaw exactly lands you at yaw 180 inside. stepOut applies the inverse.
        float yaw = p.getYRot() - ship.getYRot() + 180f;
        hop(p, to, in.world(a[0], a[1], a[2]), yaw, p.getXRot());
        p.playNotifySound(SoundEvents.IRON_DOOR_CLOSE, SoundSource.PLAYERS, 0.6f, 0.8f);
        p.playNotifySound(SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.4f, 1.7f);
        p.displayClientMessage(Component.translatable("message.melmelix.ship_interior.aboard",
                Component.translatable(ship.tier().langKey()), in.ownerName())
                .withStyle(ChatFormatting.AQUA), true);
    }

    /**
     * Out the ramp. Counterpart of {@link #board}: sets the player down behind
     * the linked ship, or where it was last seen; without a ship to go to the
     * player is sent home.
     */
    static void stepOut(ServerPlayer p, ShipInteriors.Interior in) {
        MinecraftServer server = p.server;
        ShipInteriors data = ShipInteriors.get(server);
        ShipInteriors.Link link = data.shipFor(in, p.getUUID());
        ServerLevel lvl = link == null ? null : server.getLevel(link.dim());
        if (lvl == null) {
            home(p, "message.melmelix.ship_interior.no_ship");
            return;
        }

        Entity live = link.alive() ? lvl.getEntity(link.ship()) : null;
        net.minecraft.world.phys.Vec3 pos = link.pos();
        float shipYaw = link.yaw();
        if (!link.alive() && StoredShips.get(server).isStored(link.ship())) {
            // The ship is stored: say so, and step out where it was last seen.
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.ship_interior.stored")
                    .withStyle(ChatFormatting.GRAY), false);
            live = null;
        } else if (live instanceof SpaceshipEntity s && s.isAlive()) {
            // A ship moving on the ground keeps its ramp up: send the player
            // back from the exit.
            if (!s.inSpace() && s.velocity().length() > RAMP_UP_SPEED) {
                double[] a = in.plan().arrival();
                net.minecraft.world.phys.Vec3 back = in.world(a[0], a[1], a[2] - 1.5);
                // This path teleports directly rather than through hop, so the cooldown stamp is
                // set by hand to stop the exit zone firing again at once.
                p.teleportTo(back.x, back.y, back.z);
                LAST.put(p.getUUID(), server.getTickCount());
                p.displayClientMessage(Component.translatable(
                        "message.melmelix.ship_interior.ramp_up")
                        .withStyle(ChatFormatting.GOLD), true);
                return;
            }
            pos = s.position();
            shipYaw = s.getYRot();
        }
        if (!(live instanceof SpaceshipEntity) && !link.alive()
                && !StoredShips.get(server).isStored(link.ship())) {
            // The ship is gone. In space the player is sent home; anywhere
            // else they step out where it was last seen.
            if (SpaceTransfer.isSpace(lvl)) {
                home(p, "message.melmelix.ship_interior.lost_space");
                return;
            }
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.ship_interior.lost").withStyle(ChatFormatting.GRAY), false);
        }

        // Out the back, just behind the hull, lifted until clear of blocks.
        ShipTier hull = ShipTier.byOrdinal(link.tier() - 1);
        // Offset is along the ship's local z at the back. Large hulls use half their length plus
        // 2.2, the same distance as STEP_OUT.
        net.minecraft.world.phys.Vec3 target = pos.add(toWorld(shipYaw, 0, 0.05,
                small(hull) ? 8.950000000000001 : length(link.tier()) / 2.0 + 2.2));
        AABB box = p.getDimensions(net.minecraft.world.entity.Pose.STANDING)
                .makeBoundingBox(target);
        // Lifts at most six blocks. If the box is still blocked after that, the hop goes to the
        // last tried spot anyway.
        for (int i = 0; i < 6 && !lvl.noCollision(p, box); i++) {
            target = target.add(0, 1, 0);
            box = box.move(0, 1, 0);
        }
        // Inverse of the yaw in board: interior yaw plus ship yaw minus 180 gives back the world
        // heading the player had on boarding.
        float yaw = p.getYRot() + shipYaw - 180f;
        hop(p, lvl, target, yaw, p.getXRot());
        p.playNotifySound(SoundEvents.IRON_DOOR_OPEN, SoundSource.PLAYERS, 0.6f, 0.9f);
    }

    /** No ship to step out to: tell the player why and shuttle them home. */
    private static void home(ServerPlayer p, String key) {
        p.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.GOLD), false);
        PacketDistributor.sendToPlayer(p, new InteriorNetwork.Hop(0));
        StationTransfer.shuttleHome(p);
        // Stamped like a hop, so the transfer triggers stay quiet while the shuttle runs.
        LAST.put(p.getUUID(), p.server.getTickCount());
    }

    /**
     * Take the helm of the ship linked to the interior the helm block stands
     * in. If that ship is not loaded, its chunk is loaded and the seat waits.
     */
    public static void takeHelm(ServerPlayer p, net.minecraft.core.BlockPos helm) {
        ShipInteriors data = ShipInteriors.get(p.server);
        ShipInteriors.Interior in = data.atPos(helm.getX() + 0.5, helm.getY(), helm.getZ() + 0.5);
        if (in == null) return;
        ShipInteriors.Link link = data.shipFor(in, p.getUUID());
        // Only a link to a ship last known alive can be flown; a dead link gets the no-ship
        // message.
        if (link == null || !link.alive()) {
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.ship_interior.no_ship").withStyle(ChatFormatting.GRAY), true);
            return;
        }

        ServerLevel lvl = p.server.getLevel(link.dim());
        Entity live = lvl == null ? null : lvl.getEntity(link.ship());
        if (live instanceof SpaceshipEntity s && s.isAlive()) {
            pilot(p, s);
            return;
        }

        // The ship is not loaded: load its chunk and wait for it.
        if (lvl != null) {
            ticket(lvl, link.pos());
            // Layout is {interior id, ticks left, seat}; -1 in the seat slot makes the server tick
            // call pilot rather than gunner.
            HELM_WAIT.put(p.getUUID(), new int[] {in.id(), 60, -1});
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.ship_interior.linking").withStyle(ChatFormatting.GRAY), true);
        }
    }

    /** Seat {@code p} at {@code s}'s own helm, wherever that ship is. */
    private static void pilot(ServerPlayer p, SpaceshipEntity s) {
        // A ship already controlled by someone keeps its pilot; the newcomer stays inside.
        if (s.getControllingPassenger() != null) {
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.ship_interior.helm_taken").withStyle(ChatFormatting.GRAY), true);
            return;
        }
        ShipInteriors.get(p.server).setVia(p.getUUID(), s.getUUID());
        // Hop to the middle of the ship, then mount it.
        hop(p, (ServerLevel) s.level(), s.position().add(0, s.getBbHeight() * 0.5, 0),
                s.getYRot(), s.getXRot(), 1);
        // The hop has already happened at this point, so a failed mount must send the player back
        // inside rather than leave them beside the hull.
        if (!p.startRiding(s)) {
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.ship_interior.helm_taken").withStyle(ChatFormatting.GRAY), true);
            // Riding failed: back to the helm stand inside.
            toCockpit(p, s, -1);
            return;
        }
        p.playNotifySound(InteriorSounds.STRAP_IN.get(), SoundSource.PLAYERS, 0.7f, 1.0f);
        p.displayClientMessage(Component.translatable("message.melmelix.ship_interior.at_helm")
                .withStyle(ChatFormatting.AQUA), true);
    }

    /**
     * Take a turret seat of the ship linked to the interior the station block
     * stands in, waiting for the ship to load like {@link #takeHelm}.
     */
    public static void takeTurret(ServerPlayer p, net.minecraft.core.BlockPos station, int turret) {
        ShipInteriors data = ShipInteriors.get(p.server);
        ShipInteriors.Interior in = data.atPos(station.getX() + 0.5, station.getY(), station.getZ() + 0.5);
        if (in == null || cooling(p)) return;
        ShipInteriors.Link link = data.shipFor(in, p.getUUID());
        if (link == null || !link.alive()) {
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.ship_interior.no_ship").withStyle(ChatFormatting.GRAY), true);
            return;
        }
        ServerLevel lvl = p.server.getLevel(link.dim());
        Entity live = lvl == null ? null : lvl.getEntity(link.ship());
        if (live instanceof SpaceshipEntity s && s.isAlive()) {
            gunner(p, s, turret);
            return;
        }
        if (lvl != null) {
            ticket(lvl, link.pos());
            // Same layout as the helm wait, with the turret index as the seat, so the server tick
            // calls gunner once the ship loads.
            HELM_WAIT.put(p.getUUID(), new int[] {in.id(), 60, turret});
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.ship_interior.linking").withStyle(ChatFormatting.GRAY), true);
        }
    }

    private static void gunner(ServerPlayer p, SpaceshipEntity s, int turret) {
        ShipStations.Turret t = ShipStations.turret(s.tier(), turret);
        if (t == null) {
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.ship_turret.none").withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // A non-negative gunner id means the seat is taken.
        if (s.gunnerId(turret) >= 0) {
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.ship_turret.manned").withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // A ventral turret is stowed while the ship is grounded.
        if (t.ventral() && grounded(s)) {
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.ship_turret.stowed").withStyle(ChatFormatting.GRAY), true);
            return;
        }
        ShipInteriors.get(p.server).setVia(p.getUUID(), s.getUUID());
        Vec3 at = ShipStations.pivot(s, turret, 1);
        // Ventral turrets start looking 20 degrees down, the others 10 degrees up.
        hop(p, (ServerLevel) s.level(), at, s.getYRot(), t.ventral() ? 20 : -10, 1);
        if (!s.mountTurret(p, turret)) {
            // Someone else took the seat first: back to the turret's stand.
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.ship_turret.manned").withStyle(ChatFormatting.GRAY), true);
            toCockpit(p, s, turret);
            return;
        }
        p.playNotifySound(InteriorSounds.STRAP_IN.get(), SoundSource.PLAYERS, 0.7f, 1.1f);
        p.displayClientMessage(Component.translatable("message.melmelix.ship_turret.at_" + t.id())
                .withStyle(ChatFormatting.AQUA), true);
    }

    // ---- the ramp answers -------------------------------------------------

    /** Lower the ramp while a player who may board stands near the door of a
     *  steady ship, raise it again otherwise. */
    private static void rampTick(SpaceshipEntity s) {
        boolean open = false;
        boolean steady = !s.lifting() && Math.abs(s.getXRot()) <= 30
                && (s.inSpace() ? s.velocity().length() < 0.6 : s.velocity().length() < RAMP_UP_SPEED);
        if (steady) {
            // The door point is one block up and one block further back than the back plane.
            Vec3 door = s.position().add(toWorld(s.getYRot(), 0, 1, doorBack(s.tier()) + 1));
            // Once open, the ramp stays open a little further out.
            double reach = s.rampOpen() ? RAMP_FAR : RAMP_NEAR;
            for (Player pl : s.level().players()) {
                if (pl instanceof ServerPlayer p && p.isAlive() && !p.isSpectator() && !p.isPassenger()
                        && p.distanceToSqr(door) < reach * reach && mayBoard(p, s)) {
                    open = true;
                    break;
                }
            }
        }
        if (open != s.rampOpen()) {
            s.setRampOpen(open);
            s.level().playSound(null, s.getX(), s.getY(), s.getZ(),
                    open ? SoundEvents.PISTON_EXTEND : SoundEvents.PISTON_CONTRACT, SoundSource.NEUTRAL, 0.7f, 0.55f);
            s.level().playSound(null, s.getX(), s.getY(), s.getZ(),
                    open ? SoundEvents.IRON_DOOR_OPEN : SoundEvents.IRON_DOOR_CLOSE, SoundSource.NEUTRAL, 0.5f, 0.7f);
        }
    }

    /** The hatch block inside: step out of the interior it belongs to. */
    public static void useHatch(ServerPlayer p, BlockPos hatch) {
        if (cooling(p)) return;
        ShipInteriors.Interior in = ShipInteriors.get(p.server)
                .atPos(hatch.getX() + 0.5, hatch.getY(), hatch.getZ() + 0.5);
        if (in != null) stepOut(p, in);
    }

    /** On the ground or parked, and not in space. */
    private static boolean grounded(SpaceshipEntity s) {
        return !s.inSpace() && (s.onGround() || s.parked());
    }

    /** Move a gunner out of a turret that is stowed or buried in a wall. */
    private static void stowIfBlocked(SpaceshipEntity ship, ServerPlayer g, int turret) {
        ShipStations.Turret t = ShipStations.turret(ship.tier(), turret);
        if (t == null) return;
        if ((t.ventral() && grounded(ship)) || g.isInWall()) {
            TRIGGER.remove(g.getUUID());
            ship.forgetGunner(g.getUUID());
            g.stopRiding();
            // Only if the dismount really happened.
            if (!g.isPassenger()) {
                toCockpit(g, ship, turret);
                g.displayClientMessage(Component.translatable(
                        "message.melmelix.ship_turret.stowed").withStyle(ChatFormatting.GRAY), true);
            }
        }
    }

    /** Trigger input from the client: set or clear the trigger bit. */
    static void trigger(ServerPlayer p, boolean down) {
        // The bit is only set for a player bound to a turret, so a stray trigger packet from
        // anyone else just clears it.
        if (down && ShipStations.turretOf(p) >= 0) {
            TRIGGER.add(p.getUUID());
        } else {
            TRIGGER.remove(p.getUUID());
        }
    }

    /** Bring a crew member back to {@code turret}'s stand inside, or to the
     *  helm stand for -1 or a turret the plan does not have. */
    private static void toCockpit(ServerPlayer p, SpaceshipEntity s, int turret) {
        ServerLevel to = p.server.getLevel(ShipInteriors.LEVEL);
        ShipInteriors.Interior in = to == null ? null : interiorOf(p.server, s, p);
        if (in == null) return;
        InteriorPlan.Station station = turret < 0 ? null : in.plan().turret(turret);
        if (station != null) {
            double[] st = station.stand();
            hop(p, to, in.world(st[0], st[1], st[2]), station.yaw(), 0, 1);
        } else {
            double[] st = in.plan().helmStand();
            hop(p, to, in.world(st[0], st[1], st[2]), 180, 10, 1);
        }
        p.playNotifySound(SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.4f, 1.6f);
    }

    /**
     * The hull is destroyed: warn everyone still inside once, and start the
     * countdown after which they are dropped out of the wreck.
     */
    static void abandon(SpaceshipEntity ship) {
        for (ServerPlayer p : ShipCrew.all(ship)) {
            ShipInteriors.Interior in = ShipInteriors.get(p.server).atPos(p.getX(), p.getY(), p.getZ());
            if (in == null) continue;
            // putIfAbsent makes the warning go out once and keeps a second abandon from restarting
            // a countdown already running.
            if (ABANDON.putIfAbsent(p.getUUID(), new int[] {ABANDON_TICKS, in.id()}) == null) {
                PacketDistributor.sendToPlayer(p, new InteriorNetwork.Alert(1, false));
                p.displayClientMessage(Component.translatable(
                        "message.melmelix.ship_interior.hull_lost")
                        .withStyle(ChatFormatting.RED), false);
            }
        }
    }

    /**
     * Let go: onto the ground where the wreck was, with slow falling, when it
     * was on a planet; otherwise shuttle the player home.
     */
    private static void leaveWreck(ServerPlayer p, ShipInteriors.Interior in) {
        ShipInteriors.Link link = ShipInteriors.get(p.server).shipFor(in, p.getUUID());
        ServerLevel lvl = link == null ? null : p.server.getLevel(link.dim());
        if (lvl == null || SpaceTransfer.isSpace(lvl) || Stations.isStations(lvl)) {
            // No ground under the wreck: send the player home.
            PacketDistributor.sendToPlayer(p, new InteriorNetwork.Hop(2));
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.ship_interior.lost_space")
                    .withStyle(ChatFormatting.GOLD), false);
            StationTransfer.shuttleHome(p);
            // Stamped like a hop so the player is not bounced again during the shuttle.
            LAST.put(p.getUUID(), p.server.getTickCount());
            return;
        }

        net.minecraft.world.phys.Vec3 target = link.pos().add(0, 0.2, 0);
        AABB box = p.getDimensions(net.minecraft.world.entity.Pose.STANDING)
                .makeBoundingBox(target);
        // Up to eight one-block lifts; past that the player is placed at the last tried spot even
        // if it still collides.
        for (int i = 0; i < 8 && !lvl.noCollision(p, box); i++) {
            target = target.add(0, 1, 0);
            box = box.move(0, 1, 0);
        }
        hop(p, lvl, target, p.getYRot(), p.getXRot(), 2);
        // Slow falling for 200 ticks, ten seconds, without particles or icon.
        p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 200, 0, false, false));
        p.displayClientMessage(Component.translatable(
                "message.melmelix.ship_interior.lost").withStyle(ChatFormatting.GOLD), false);
    }

    private static void ticket(ServerLevel level, net.minecraft.world.phys.Vec3 pos) {
        net.minecraft.world.level.ChunkPos c = new net.minecraft.world.level.ChunkPos(BlockPos.containing(pos));
        // Radius 2 around the chunk the ship is in.
        level.getChunkSource().addRegionTicket(SpaceTransfer.TICKET, c, 2, c);
    }

    /** Record where an owned ship is, with the game time it was seen at. */
    private static void see(ShipInteriors data, SpaceshipEntity s) {
        UUID o = owner(s);
        if (o != null) {
            data.see(s.getUUID(), o, s.tier().level(), s.level().dimension(),
                    s.position(), s.getYRot(), s.getXRot(), s.level().getGameTime());
        }
    }

    // ---- per-ship work ---------------------------------------------------

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        Entity e = event.getEntity();
        // Only server-side, live ships with an interior are handled.
        if (e.level().isClientSide || !hasInterior(e) || e.getServer() == null || e.isRemoved()) return;
        SpaceshipEntity ship = (SpaceshipEntity) e;

        // Before anything below can return.
        InteriorAlerts.watch(ship);

        // The watch may have removed the ship this tick.
        if (ship.isRemoved()) return;

        // Fire held triggers, and move gunners out of seats that became unusable.
        for (int i = 0; i < 2; i++) {
            // Ships have two turret slots, 0 and 1; a gunnerId of -1 or less means the slot is
            // empty.
            if (ship.gunnerId(i) >= 0 && ShipStations.gunner(ship, i) instanceof ServerPlayer g) {
                if (TRIGGER.contains(g.getUUID())) ShipStations.fire(ship, g, i);
                // Seats are checked every five ticks rather than every tick; firing still runs
                // every tick.
                if (e.tickCount % 5 == 0) stowIfBlocked(ship, g, i);
            }
        }

        // While anyone is inside an interior, keep an unpiloted ship with crew
        // aboard loaded: every tick while it moves, once a second otherwise.
        ServerLevel ships = e.getServer().getLevel(ShipInteriors.LEVEL);
        boolean anyInside = ships != null && !ships.players().isEmpty();
        if (anyInside && ship.getControllingPassenger() == null && !ship.autopilot.engaged()) {
            // A squared speed of 1.0E-4 is 0.01 blocks per tick. Slower ships are only kept loaded
            // once every 20 ticks.
            if (e.getDeltaMovement().lengthSqr() > 1.0E-4 || e.tickCount % 20 == 0) {
                if (ShipCrew.aboard(ship) != null) ShipCrew.keepLoaded(ship);
            }
        }

        // Record the ship's position for its interior.
        if (e.tickCount % 5 == 0 && !ship.lifting()) {
            see(ShipInteriors.get(e.getServer()), ship);
        }

        // The ramp answers you: down when someone approaches a ship that is
        // standing still, up again when you walk away or it starts moving.
        if (e.tickCount % 4 == 2) rampTick(ship);

        // Refresh the stations every two seconds while anyone is aboard.
        if (anyInside && e.tickCount % 40 == 7) ShipStations.refresh(ship);
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        Entity e = event.getEntity();
        if (event.getLevel().isClientSide() || !hasInterior(e) || e.getServer() == null) return;
        // Only a killed or discarded ship drops its link; unloading keeps it.
        Entity.RemovalReason r = e.getRemovalReason();
        // Only these two reasons drop the link; unloading and dimension changes leave it so the
        // crew can still step out where it was last seen.
        if (r == Entity.RemovalReason.KILLED || r == Entity.RemovalReason.DISCARDED) {
            SpaceshipEntity ship = (SpaceshipEntity) e;
            // A destroyed hull starts the countdown for its crew.
            if (ship.damage() >= ship.maxDamage()) abandon(ship);
            ShipInteriors.get(e.getServer()).gone(e.getUUID());
            InteriorAlerts.forget(e.getUUID());
        }
    }

    // ---- boarding proximity & the hatch ----------------------------------

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // The cooldown gates both sides, so after a hop neither the exit test nor the boarding
        // test runs for COOLDOWN ticks.
        if (!(event.getEntity() instanceof ServerPlayer p) || !p.isAlive() || p.isSpectator() || cooling(p)) return;

        if (ShipInteriors.isShips(p.level())) {
            inside(p);
        } else if (!p.isPassenger() && (p.tickCount & 1) == 0) {
            // Checked on even ticks only; a player standing in a ramp zone is caught within two
            // ticks.
            outside(p);   // every other tick is enough to catch a ramp
        }
    }

    private static void inside(ServerPlayer p) {
        ShipInteriors data = ShipInteriors.get(p.server);
        ShipInteriors.Interior in = data.atPos(p.getX(), p.getY(), p.getZ());

        // Countdown after the hull was lost.
        int[] wreck = ABANDON.get(p.getUUID());
        if (wreck != null) {
            // The countdown is bound to the interior id it started in. Moving to any other
            // interior, or out of all of them, cancels it.
            if (in == null || in.id() != wreck[1]) {
                // Left that interior: the countdown no longer applies.
                ABANDON.remove(p.getUUID());
            } else if (--wreck[0] <= 0) {
                ABANDON.remove(p.getUUID());
                leaveWreck(p, in);
                return;
            } else if (wreck[0] % 20 == 0) {
                // Repeat the alert once a second.
                PacketDistributor.sendToPlayer(p, new InteriorNetwork.Alert(0.7f, false));
            }
        }

        // Survival players outside every interior are sent home at most once a second. Creative
        // players may roam the level freely.
        if (in == null) {
            // Not inside any interior: send survival players home.
            if (!p.isCreative() && p.tickCount % 20 == 0) {
                home(p, "message.melmelix.ship_interior.no_ship");
            }
            return;
        }
        // Interiors stamped with any version other than 2 are rebuilt when someone stands in them.
        if (in.builtVersion != 2) {
            // Built from an older plan: bring it up to date.
            InteriorBuilder.ensure(p.server, data, in);
        }
        InteriorPlan.Plan plan = in.plan();

        // Near the hatch: show how to use it.
        net.minecraft.world.phys.Vec3 l = in.local(p.position());
        // Hint box in plan-local coordinates around the hatch, slightly larger than the hatch
        // itself.
        if (l.z > plan.hatchZ() - 1.3 && l.z < plan.hatchZ() + 0.5
                && l.x > plan.hatchX0() - 0.3 && l.x < plan.hatchX1() + 1.3
                && l.y > plan.hatchY0() - 0.6 && l.y < plan.hatchY1() + 1.0) {
            tell(p, "message.melmelix.ship_interior.hatch_hint");
        }

        // Walking past exitZ within the hatch span, or leaving the plan's volume altogether, both
        // count as stepping out.
        boolean out = l.z > plan.exitZ() && l.x > plan.hatchX0() - 0.6 && l.x < plan.hatchX1() + 1.6;
        if (out || !plan.inside(l.x, l.y, l.z)) {
            stepOut(p, in);
        }
    }

    private static void outside(ServerPlayer p) {
        // Inflate: hulls dwarf the box you stand next to them in.
        ServerLevel level = p.serverLevel();
        // Only ships within 20 blocks of the player's box are tested, so a hull whose centre is
        // further away cannot be boarded.
        List<SpaceshipEntity> ships = level.getEntitiesOfClass(SpaceshipEntity.class,
                p.getBoundingBox().inflate(20),
                s -> s.isAlive() && s.tier().interior());

        for (SpaceshipEntity s : ships) {
            // A ship pitched beyond 30 degrees or lifting cannot be boarded; rampTick keeps its
            // ramp shut under the same rule.
            if (Math.abs(s.getXRot()) > 30 || s.lifting()) continue; // deck not level yet

            boolean small = small(s.tier());
            double half = doorBack(s.tier());
            net.minecraft.world.phys.Vec3 l = toLocal(s.getYRot(), p.position().subtract(s.position()));

            // Boarding only happens while the ship is nearly still.
            boolean steady = s.inSpace() ? s.velocity().length() < 0.6 : s.velocity().length() < 0.35;

            // Aboard: a box around the back plane, reaching a little further
            // out behind small hulls.
            if (Math.abs(l.x) <= (small ? SMALL_DOOR_HALF_WIDTH : RAMP_HALF_WIDTH)
                    && l.y >= -1.5 && l.y <= 3.0 && l.z >= half - (small ? 0.2 : 3.0)
                    && l.z <= half + (small ? SMALL_RAMP_REACH : RAMP_OUT)) {
                if (!mayBoard(p, s)) {
                    tell(p, "message.melmelix.ship_interior.locked");
                } else if (steady) {
                    board(p, s);
                } else {
                    tell(p, "message.melmelix.ship_interior.ramp_up");
                }
                // Only the first ship whose zone holds the player is handled, so overlapping ramps
                // never board twice in one tick.
                return;
            }

            // Approaching from behind: say something instead of doing nothing.
            if (Math.abs(l.x) <= (small ? 2.5 : 4.0)
                    && l.y >= -2.0 && l.y <= 4.0 && l.z > half - (small ? 0.2 : 3.0) && l.z < half + 7.0) {
                tell(p, "message.melmelix.ship_interior.hint");
            }
        }
    }

    static boolean mayBoard(ServerPlayer p, SpaceshipEntity s) {
        // Rules in order: an unowned ship or its owner; a creative operator; otherwise the owner
        // must be online and either riding this ship or standing in their own interior of this
        // ship's class.
        UUID owner = owner(s);
        // No owner yet means salvage: anyone may climb in.
        if (owner == null || owner.equals(p.getUUID())) return true;
        // Creative operators can walk into anything.
        if (p.isCreative() && p.hasPermissions(2)) return true;
        // Others only while the owner is online and at the helm or inside.
        ServerPlayer o = p.server.getPlayerList().getPlayer(owner);
        if (o == null) return false;
        if (o.getVehicle() == s) return true;            // the owner is at the helm right now
        if (!ShipInteriors.isShips(o.level())) return false;   // owner stepped off
        // The owner must be in their own interior of this ship's class.
        ShipInteriors.Interior in = ShipInteriors.get(p.server).atPos(o.getX(), o.getY(), o.getZ());
        // The class test stops an owner in a different class of interior from opening this hull to
        // others.
        return in != null && in.owner().equals(owner) && in.tier() == interiorTier(s);
    }

    /** Action-bar hint, at most one every 100 ticks per player. */
    static void tell(ServerPlayer p, String key) {
        int now = p.server.getTickCount();
        Integer at = TOLD.get(p.getUUID());
        // At most one hint per 100 ticks per player. A stamp in the future, after a counter
        // restart, also lets the hint through.
        if (at == null || now - at > 100 || now < at) {   // also after the tick counter restarts
            TOLD.put(p.getUUID(), now);
            p.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.GRAY), true);
        }
    }

    /**
     * Mounting a ship with an interior queues a seat prompt for a few ticks
     * later. Dismounting it by sneaking queues a return to the seat's stand
     * inside, which the server tick carries out.
     */
    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntityMounting() instanceof ServerPlayer p)) return;
        if (!(event.getEntityBeingMounted() instanceof SpaceshipEntity s) || !s.tier().interior()) return;

        if (event.isMounting()) {
            // Shown a few ticks later by the server tick.
            PROMPT.put(p.getUUID(), p.server.getTickCount() + 3);
            return;
        }

        // Remember the seat now: the turret binding is cleared right below.
        if (p.isAlive() && s.isAlive() && !s.isRemoved() && p.isShiftKeyDown()
                && !SpaceTransfer.carrying(p) && !SpaceTransfer.carrying(s)) {
            // Read the turret index before forgetGunner, because turretOf no longer reports the
            // seat once the binding is cleared.
            RETURN.put(p.getUUID(), new Return(s.getUUID(), s.turretOf(p)));
            s.forgetGunner(p.getUUID());
            TRIGGER.remove(p.getUUID());
        }
    }

    private static final Map<UUID, Integer> PROMPT = new ConcurrentHashMap<>();

    private static void seatPrompt(ServerPlayer p) {
        if (!(p.getVehicle() instanceof SpaceshipEntity s) || !s.tier().interior()) return;
        int turret = s.turretOf(p);
        ShipStations.Turret t = turret < 0 ? null : ShipStations.turret(s.tier(), turret);
        String key = t != null ? "message.melmelix.ship_turret.at_" + t.id()
                : s.getControllingPassenger() == p
                ? "message.melmelix.ship_interior.at_helm"
                : "message.melmelix.ship_interior.seated";
        p.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.AQUA), true);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (!PROMPT.isEmpty()) {
            int now = server.getTickCount();
            Iterator<Map.Entry<UUID, Integer>> it = PROMPT.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Integer> e = it.next();
                // An entry waits only while it is due within the next 40 ticks. Once due, or when
                // the due tick is more than 40 ahead (a stale stamp after the counter restarted),
                // it is removed and the prompt shown.
                if (now - e.getValue() < 0 && now - e.getValue() >= -40) continue;
                it.remove();
                ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
                if (p != null) seatPrompt(p);
            }
        }

        if (!RETURN.isEmpty()) {
            // Bring every player who stepped off back to their stand inside.
            Iterator<Map.Entry<UUID, Return>> it = RETURN.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Return> e = it.next();
                // Removed before the checks, so each return gets exactly one attempt; a player who
                // is still riding or whose ship is gone is not retried.
                it.remove();
                ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
                if (p == null || !p.isAlive() || p.isPassenger()) continue;
                // The ship is looked up in the player's current level, so a return only happens
                // while player and ship share a dimension.
                if (!(p.serverLevel().getEntity(e.getValue().ship()) instanceof SpaceshipEntity s) || !s.isAlive()) continue;
                toCockpit(p, s, e.getValue().turret());
            }
        }

        if (!HELM_WAIT.isEmpty()) {
            Iterator<Map.Entry<UUID, int[]>> it = HELM_WAIT.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, int[]> e = it.next();
                ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
                // The countdown is decremented before the ship lookup, so a wait lasts at most 59
                // server ticks from the 60 stored. The wait is also dropped as soon as the player
                // leaves the interiors level.
                if (p == null || !ShipInteriors.isShips(p.level()) || --e.getValue()[1] <= 0) {
                    it.remove();
                    continue;
                }

                ShipInteriors data = ShipInteriors.get(server);
                ShipInteriors.Interior in = data.byId(e.getValue()[0]);
                ShipInteriors.Link link = in == null ? null : data.shipFor(in, p.getUUID());
                ServerLevel lvl = link == null ? null : server.getLevel(link.dim());
                if (lvl == null || !(lvl.getEntity(link.ship()) instanceof SpaceshipEntity s) || !s.isAlive()) continue;

                it.remove();
                // Both producers store three slots, {interior id, ticks left, seat}; a seat of -1
                // means the helm.
                int seat = e.getValue().length > 2 ? e.getValue()[2] : -1;
                if (seat < 0) pilot(p, s);
                else gunner(p, s, seat);
            }
        }

        int t = server.getTickCount();
        ServerLevel ships = server.getLevel(ShipInteriors.LEVEL);
        // Everything below runs only while at least one player is in the interiors level.
        if (ships == null || ships.players().isEmpty()) return;   // nobody aboard anywhere

        ShipInteriors data = ShipInteriors.get(server);

        // Keep each linked ship's chunks loaded while its crew is inside.
        if (t % 20 == 0) {
            for (ServerPlayer p : ships.players()) {
                ShipInteriors.Interior in = data.atPos(p.getX(), p.getY(), p.getZ());
                ShipInteriors.Link link = in == null ? null : data.shipFor(in, p.getUUID());
                ServerLevel lvl = link != null && link.alive() ? server.getLevel(link.dim()) : null;
                if (lvl != null) ticket(lvl, link.pos());
            }
        }

        // The outside view, every other tick.
        if (t % 2 == 0) {
            for (ServerPlayer p : ships.players()) {
                PacketDistributor.sendToPlayer(p, view(server, data, p));
            }
        }
        // Radar contacts every fourth tick; an empty list is sent once after
        // the last contact disappears.
        if (t % 4 == 1) {
            for (ServerPlayer p : ships.players()) {
                InteriorNetwork.Contacts c = contacts(server, data, p);
                boolean had = SAW.contains(p.getUUID());
                // An empty list goes out only to a player who saw contacts last time, then they
                // are dropped from SAW so no further empty lists are sent.
                if (c.count() > 0 || had) {
                    PacketDistributor.sendToPlayer(p, c);
                    if (c.count() > 0) SAW.add(p.getUUID());
                    else SAW.remove(p.getUUID());
                }
            }
        }
        // Every five minutes, forget ships not seen for a long time.
        if (t % 6000 == 0) data.prune(server.overworld().getGameTime(), 720_000L);
    }

    private static final Set<UUID> SAW = ConcurrentHashMap.newKeySet();
    /** Radar range around the ship. */
    public static final double CONTACT_RANGE = 288;

    static InteriorNetwork.Contacts contacts(MinecraftServer server, ShipInteriors data, ServerPlayer p) {
        ShipInteriors.Interior in = data.atPos(p.getX(), p.getY(), p.getZ());
        ShipInteriors.Link link = in == null ? null : data.shipFor(in, p.getUUID());
        ServerLevel lvl = link != null && link.alive() ? server.getLevel(link.dim()) : null;
        if (!(lvl != null && lvl.getEntity(link.ship()) instanceof SpaceshipEntity ship)) {
            return new InteriorNetwork.Contacts(new float[0], new byte[0]);
        }

        Vec3 at = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
        Vec3 sv = ship.getDeltaMovement();
        List<Entity> near = lvl.getEntities(ship, new net.minecraft.world.phys.AABB(at, at).inflate(CONTACT_RANGE),
                e -> e.isAlive()
                        && (e instanceof SpaceshipEntity
                        || (e instanceof HostileShipEntity h && !h.dying())));
        // Nearest first: the cap below must keep whatever is closest, not
        // whatever the entity list happened to hand over in slot order.
        near.sort(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(at)));

        // At most 12 contacts, 7 floats each: offset xyz, relative velocity xyz, size. Twelve
        // contacts take 84 floats.
        int n = Math.min(12, near.size());
        float[] d = new float[n * 7];
        byte[] k = new byte[n];
        for (int i = 0; i < n; i++) {
            Entity e = near.get(i);
            Vec3 off = e.getBoundingBox().getCenter().subtract(at);
            Vec3 v = e.getDeltaMovement().subtract(sv);   // closure, not world motion
            float size = Math.max(e.getBbWidth(), e.getBbHeight());
            d[i * 7]     = (float) off.x;
            d[i * 7 + 1] = (float) off.y;
            d[i * 7 + 2] = (float) off.z;
            d[i * 7 + 3] = (float) v.x;
            d[i * 7 + 4] = (float) v.y;
            d[i * 7 + 5] = (float) v.z;
            d[i * 7 + 6] = size;
            // Kind 0 is any spaceship, 2 is a hostile of size 9 or more, and 1 is a smaller
            // hostile.
            k[i] = (byte) (e instanceof SpaceshipEntity ? 0 : size >= 9 ? 2 : 1);
        }
        return new InteriorNetwork.Contacts(d, k);
    }

    static InteriorNetwork.View view(MinecraftServer server, ShipInteriors data, ServerPlayer p) {
        ShipInteriors.Interior in = data.atPos(p.getX(), p.getY(), p.getZ());
        ShipInteriors.Link link = in == null ? null : data.shipFor(in, p.getUUID());
        ServerLevel lvl = link != null && link.alive() ? server.getLevel(link.dim()) : null;
        if (lvl == null) return InteriorNetwork.View.none();

        // Where the ship was last seen, replaced by the live ship when it is loaded.
        net.minecraft.world.phys.Vec3 pos = link.pos();
        float yaw = link.yaw(), pitch = link.pitch();
        Vec3 v = Vec3.ZERO;
        float hull = 1, shield = -1;
        int faults = 0, flags = 0;
        if (lvl.getEntity(link.ship()) instanceof SpaceshipEntity s) {
            pos = s.position();
            yaw = s.getYRot();
            pitch = s.getXRot();
            v = s.getDeltaMovement();
            // Max with 1 keeps a zero maximum from dividing by zero. For example, damage 30 of 120
            // gives hull 0.75.
            hull = net.minecraft.util.Mth.clamp(1 - s.damage() / Math.max(1, s.maxDamage()), 0, 1);
            // A shield value of -1 tells the view the ship has no shield.
            shield = s.maxShield() > 0 ? net.minecraft.util.Mth.clamp(s.shield() / s.maxShield(), 0, 1) : -1f;
            // Only the low seven fault bits are sent.
            faults = ShipFaults.bits(s) & 0x7F;
            flags = InteriorAlerts.status(s);
        }
        float vx = (float) v.x, vy = (float) v.y, vz = (float) v.z;

        // In space, and at a station, the view is space; elsewhere the sky of the biome.
        if (SpaceTransfer.isSpace(lvl)) {
            return new InteriorNetwork.View(0, pos.x, pos.y, pos.z, yaw, pitch, 0, 0, 1, vx, vy, vz, hull, shield, faults, flags);
        }
        if (Stations.isStations(lvl)) {
            Station st = Stations.get(server).atPos(pos.x, pos.z);
            if (st != null) {
                net.minecraft.world.phys.Vec3 sp = st.toSpace(pos, lvl.getGameTime());
                return new InteriorNetwork.View(0, sp.x, sp.y, sp.z, yaw, pitch, 0, 0, 1, 0, 0, 0, hull, shield, faults, flags);
            }
        }

        net.minecraft.world.level.biome.Biome biome = lvl.getBiome(BlockPos.containing(pos)).value();
        // Full light is 1; with a sky darkening of 11 it falls to 0. Dimensions without sky light
        // use a fixed 0.25.
        float light = lvl.dimensionType().hasSkyLight() ? 1 - lvl.getSkyDarken() / 11f : 0.25f;
        return new InteriorNetwork.View(1, pos.x, pos.y, pos.z, yaw, pitch,
                biome.getSkyColor(), biome.getFogColor(), light, vx, vy, vz, hull, shield, faults, flags);
    }

    // ---- building: owners only, inside their own grid ---------------------

    private static boolean mayBuild(Player p, BlockPos pos) {
        if (p.getAbilities().instabuild && p.hasPermissions(2)) return true;
        if (p.getServer() == null) return false;
        ShipInteriors.Interior in = ShipInteriors.get(p.getServer())
                .atPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        if (in == null || !in.owner().equals(p.getUUID())) return false;
        // Only strictly inside the plan's grid, not on its boundary.
        InteriorPlan.Grid g = in.plan().grid();
        net.minecraft.core.BlockPos o = in.origin();
        int x = pos.getX() - o.getX(), y = pos.getY() - o.getY(), z = pos.getZ() - o.getZ();
        // Bounds are exclusive, so the grid's outer shell can never be broken or built on, even by
        // the owner.
        return x > g.minX && x < g.maxX && y > g.minY && y < g.maxY && z > g.minZ && z < g.maxZ;
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !ShipInteriors.isShips(level)) return;
        net.minecraft.world.level.block.state.BlockState s = event.getState();
        Player p = event.getPlayer();
        // Guarded blocks are refused even to the owner; only an admin gets through.
        if (InteriorGuard.guarded(level, event.getPos(), s) && !InteriorGuard.admin(p)) {
            event.setCanceled(true);
            InteriorGuard.refuse(p);
        } else if (!mayBuild(p, event.getPos())) {
            event.setCanceled(true);
            if (event.getPlayer() instanceof ServerPlayer sp) tell(sp, "message.melmelix.ship_interior.not_yours");
        }
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !ShipInteriors.isShips(level)) return;
        // Placement by anything other than a player is always cancelled inside the interiors
        // level.
        if (!(event.getEntity() instanceof Player p) || !mayBuild(p, event.getPos())) {
            event.setCanceled(true);
            if (event.getEntity() instanceof ServerPlayer sp) tell(sp, "message.melmelix.ship_interior.not_yours");
        }
    }

    // ---- cargo: contents are yours ---------------------------------------
    //
    // You may walk into anyone's interior, but their containers are only
    // opened by the owner. Creative operators pass, as everywhere else in
    // this class.

    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer p && ShipInteriors.isShips(p.level())
                && !(p.getAbilities().instabuild && p.hasPermissions(2))) {
            BlockPos pos = event.getPos();
            // Only containers are locked.
            if (!(p.level().getBlockEntity(pos) instanceof net.minecraft.world.Container)) return;
            ShipInteriors.Interior in = ShipInteriors.get(p.server)
                    .atPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
            if (in != null && !in.owner().equals(p.getUUID())) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
                tell(p, "message.melmelix.ship_interior.cargo_locked");
            }
        }
    }

    // ---- commands: operators only ------------------------------------------

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.literal("melmelix").then(
                        Commands.literal("shipinterior").requires(s -> s.hasPermission(2))
                                .then(Commands.literal("enter")
                                        .then(Commands.argument("tier", StringArgumentType.word())
                                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(List.of("vanguard", "zenith"), b))
                                                .executes(ctx -> enter(ctx.getSource(), StringArgumentType.getString(ctx, "tier")))))
                                .then(Commands.literal("leave").executes(ctx -> leave(ctx.getSource())))));
    }

    private static int enter(CommandSourceStack src, String tier) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        // "zenith" or "5" picks the tier 5 interior, anything else tier 4.
        int t = "zenith".equalsIgnoreCase(tier) || "5".equals(tier) ? 5 : 4;
        ServerLevel to = p.server.getLevel(ShipInteriors.LEVEL);
        if (to == null) return 0;
        ShipInteriors data = ShipInteriors.get(p.server);
        ShipInteriors.Interior in = data.getOrCreate(p.getUUID(), p.getGameProfile().getName(), t);
        // The result is not checked, so the command hops even if the build did not complete.
        InteriorBuilder.ensure(p.server, data, in);
        double[] a = in.plan().arrival();
        hop(p, to, in.world(a[0], a[1], a[2]), 180f, 0);
        return 1;
    }

    private static int leave(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        if (!ShipInteriors.isShips(p.level())) return 0;
        ShipInteriors.Interior in = ShipInteriors.get(p.server).atPos(p.getX(), p.getY(), p.getZ());
        if (in == null) home(p, "message.melmelix.ship_interior.no_ship"); else stepOut(p, in);
        return 1;
    }

    // ---- housekeeping ----------------------------------------------------

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // LAST is kept on logout, so a cooldown survives a quick relog; it is cleared only when
        // the server stops.
        UUID id = event.getEntity().getUUID();
        TOLD.remove(id);
        HELM_WAIT.remove(id);
        RETURN.remove(id);
        PROMPT.remove(id);
        TRIGGER.remove(id);
        ABANDON.remove(id);
        SAW.remove(id);
        ShipStations.forget(id);
        ShipFaults.forget(id);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The maps are static and outlive a server in the same process, so they are emptied here
        // to keep stale ids and tick stamps out of the next run.
        LAST.clear();
        TOLD.clear();
        RETURN.clear();
        PROMPT.clear();
        HELM_WAIT.clear();
        TRIGGER.clear();
        ABANDON.clear();
        SAW.clear();
        InteriorAlerts.clear();
    }
}
