package com.melmelix.space.galaxy;

import com.melmelix.space.SpaceSystem;
import com.melmelix.space.fuel.Autopilot;
import com.melmelix.space.ship.SpaceshipEntity;
import com.melmelix.space.ship.interior.ShipFaults;
import com.melmelix.space.ship.interior.ShipStations;
import com.melmelix.space.transfer.SpaceTransfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The jump drive: a crewed, jump-capable ship entering a gate's aperture pays a charge and is
 * carried, with everyone aboard, to the receiving gate of the route. Anything else is repelled
 * and told why. Warp jumps from {@link WarpDrive} use the same transit.
 */
@EventBusSubscriber(modid = "melmelix")
public final class JumpDrive {
    private JumpDrive() {}

    /**
     * Values sent through GalaxyNetwork.sendJump to tell clients a jump's phase.
     */
    public static final int START = 0, ARRIVE = 1, ABORT = 2;
    public static final int WARP_SPOOL = 3;
    public static final int WARP_GO = 4;
    /**
     * Timeline in ticks: at age 80 the exit chunks are loaded, from age 94 riders are unseated
     * once the exit is ready, two ticks later everything moves, and two ticks after that riders
     * are reseated.
     */
    public static final int TRANSIT = 96;        // transit length in ticks
    public static final int SEAT = 2;
    /** Fraction of the tank one jump costs, before the fit's multipliers. */
    public static final float COST = 0.04F;
    private static final int COOLDOWN = 300;   // ticks a ship is ignored by the gates after a jump
    private static final int LOAD_WAIT = 600;  // extra ticks to wait for the exit to load
    /**
     * Covers a rider whose vehicle is jumping as well as the ship itself, and also warp jumps.
     */
    public static boolean jumping(Entity e) {
        return e != null && (ACTIVE.containsKey(e.getUUID())
            || ACTIVE.containsKey(e.getRootVehicle().getUUID()) || WarpDrive.warping(e));
    }

    /** Whether this ship is mid-jump. */
    static boolean inTransit(SpaceshipEntity ship) {
        return ACTIVE.containsKey(ship.getUUID());
    }

    // A warp jump: WarpDrive has spooled already; this hands the ship to the same transit.
    static void beginWarp(ServerLevel space, SpaceshipEntity ship, Galaxy from, Galaxy to, Vec3 c, Vec3 dir, int rift, WarpDrive.Exit exitAt) {
        int now = space.getServer().getTickCount();
        // route -1 is what marks a Jump as a warp jump (see warp()).
        Jump j = new Jump(ship, -1, from, to, now);
        j.departRift = rift; j.exitAt = exitAt;
        ACTIVE.put(ship.getUUID(), j);
        // Steers the ship 30 blocks ahead along dir while the transit runs.
        Autopilot.guide(ship, c.add(dir.scale(30)), 2.6, SpaceTransfer.angles(dir)[0]);
        for (ServerPlayer p : WarpDrive.aboard(ship)) {
            GalaxyNetwork.sendJump(p, START, from, to);
            p.displayClientMessage(Component.translatable("message.melmelix.galaxy.jumping",
                Component.translatable(to.langKey())).withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
        space.playSound(null, c.x, c.y, c.z, SoundEvents.PORTAL_TRIGGER, SoundSource.NEUTRAL, 4.0F, 0.55F);
    }

    /** A jump in progress, server-side. */
    private static final class Jump {
        final SpaceshipEntity ship;
        final int route;
        final Galaxy from, to;
        final int start;
        final List<Entity> riders = new ArrayList<>();
        boolean moved, unseated;
        int movedAt, unseatedAt;
        // Warp jumps: the exit point and arrival direction, resolved once.
        Vec3 exit, in;
        int departRift = -1, exitRift = -1;  // warp jumps: the rifts bracketing the transit
        WarpDrive.Exit exitAt;               // warp jumps: the destination

        Jump(SpaceshipEntity ship, int route, Galaxy from, Galaxy to, int start) {
            this.ship = ship; this.route = route; this.from = from; this.to = to; this.start = start;
        }
        /**
         * Negative routes mean warp jumps; their exit comes from exitAt rather than JumpPoints.
         */
        boolean warp() { return route < 0; }
    }
    /**
     * All three maps are keyed by UUID and cleared on server stop; ACTIVE holds ships, COOLING
     * holds ships, and TOLD holds players.
     */
    private static final Map<UUID, Jump> ACTIVE = new HashMap<>();
    private static final Map<UUID, Integer> COOLING = new HashMap<>();
    private static final Map<UUID, Integer> TOLD = new HashMap<>();

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int now = server.getTickCount();
        // Jumps in flight advance every tick; the gate scan below runs only on even ticks.
        if (!ACTIVE.isEmpty()) run(server, now);
        if (now % 2 != 0) return;
        ServerLevel space = server.getLevel(SpaceSystem.SPACE);
        if (space == null || space.players().isEmpty()) return;
        // The now < t check also drops entries if the tick counter ever runs behind a stored tick.
        COOLING.values().removeIf(t -> now - t > COOLDOWN || now < t);
        for (int r = 0; r < JumpPoints.ROUTES.length; r++)
            for (Galaxy g : new Galaxy[] {JumpPoints.ROUTES[r].a(), JumpPoints.ROUTES[r].b()}) {
                Vec3 c = JumpPoints.gate(r, g);
                if (!space.hasChunkAt(BlockPos.containing(c))) continue;      // only gates in loaded chunks
                // Only root entities are scanned, so a ship is handled once together with its
                // passengers.
                for (Entity e : space.getEntities((Entity) null, new AABB(c, c).inflate(75),
                        ent -> ent.getVehicle() == null && ent.isAlive()))
                    near(space, e, r, g, c, now);
            }
    }

    /** An entity near a gate: a capable, crewed ship inside the aperture starts a jump;
     *  anything else carrying a player is repelled and told why. */
    private static void near(ServerLevel space, Entity e, int route, Galaxy g, Vec3 c, int now) {
        double d = e.position().distanceTo(c);
        if (e instanceof SpaceshipEntity ship) {
            // Ships already jumping, cooling down or warping are ignored entirely, so they are not
            // repelled either.
            if (ACTIVE.containsKey(ship.getUUID()) || COOLING.containsKey(ship.getUUID())
                || WarpDrive.warping(ship)) return;
            boolean crewed = ship.getControllingPassenger() instanceof Player
                || ship.autopilot.engaged();                 // an autopiloted ship counts as crewed
            if (ship.fit().jumpCapable() && crewed) {
                // A jump only starts within 55 blocks; between 55 and 75 a capable ship is left
                // alone.
                if (d > 55) return;                           // act only inside the aperture
                if (ShipFaults.has(ship, ShipStations.Bay.JUMP)) {
                    repel(e, c, d, now, "message.melmelix.shipyard.jump.faulted"); return;
                }
                // A map-only destination needs someone aboard who has charted it (or is in creative).
                Galaxy dest = JumpPoints.ROUTES[route].other(g);
                if (GalaxyCharts.mapOnly(dest) && aboard(ship).stream()
                        .noneMatch(q -> GalaxyCharts.charted(q, dest) || q.getAbilities().instabuild)) {
                    repel(e, c, d, now, "message.melmelix.galaxy.uncharted_gate"); return;
                }
                // The charge scales with tank size and the fit's energy burn and jump cost;
                // a creative pilot pays nothing.
                float cost = COST * ship.tank() * ship.fit().energy().burn() * ship.fit().jumpCost();
                // Only the controlling player's creative mode waives the charge; creative
                // passengers do not.
                boolean creative = ship.getControllingPassenger() instanceof Player p && p.getAbilities().instabuild;
                if (!creative && ship.energy() < cost) {
                    repel(e, c, d, now, "message.melmelix.galaxy.no_charge");
                    return;
                }
                // The charge is paid before the jump begins and is not refunded on abort.
                if (!creative) ship.setEnergy(ship.energy() - cost);
                begin(space, ship, route, g, now);
                return;
            }
        }
        // Only entities that are or carry a player are repelled.
        if (!(e instanceof Player) && aboard(e).isEmpty()) return;
        // Riders unseated for a jump in progress are left alone.
        if (ACTIVE.values().stream().anyMatch(j -> j.riders.contains(e))) return;
        // A ship with a jump block reports its own reason.
        String why = (e instanceof SpaceshipEntity hull ? hull.fit().jumpBlock() : null);
        repel(e, c, d, now, why != null ? why
            : (e instanceof SpaceshipEntity
                ? "message.melmelix.galaxy.repel_ship" : "message.melmelix.galaxy.repel"));
    }

    /** Push an entity out of the aperture and tell its players why, at most once per 60 ticks each. */
    private static void repel(Entity e, Vec3 c, double d, int now, String key) {
            // Exactly at the centre, the push goes straight up.
            Vec3 out = d < 1e-3 ? new Vec3(0, 1, 0) : e.position().subtract(c).scale(1 / d);
            Vec3 v = e.getDeltaMovement();
            double inward = Math.min(0, v.dot(out));
            // The inward speed is reversed at 0.8 times its strength and then 0.5 is added
            // outward; an inward speed of 1 leaves 1.3 outward.
            e.setDeltaMovement(v.subtract(out.scale(inward * 1.8)).add(out.scale(0.5)));
            // Forces the new velocity to be sent to clients.
            e.hurtMarked = true;
            for (ServerPlayer p : aboard(e)) {
                Integer at = TOLD.get(p.getUUID());
                // The now >= at check resends if a stored tick lies in the future.
                if (at != null && now - at <= 60 && now >= at) continue;
                TOLD.put(p.getUUID(), now);
                p.displayClientMessage(Component.translatable(key)
                    .withStyle(ChatFormatting.LIGHT_PURPLE), true);
            }
    }

    /** The players who count as riding an entity: itself (on foot) and everyone in its
     *  passenger tree. */
    private static List<ServerPlayer> aboard(Entity root) {
        // Players may appear in both the root and its passenger tree only if they are the root;
        // otherwise each appears once.
        List<ServerPlayer> out = new ArrayList<>();
        if (root instanceof ServerPlayer sp) out.add(sp);
        for (Entity p : root.getIndirectPassengers())
            if (p instanceof ServerPlayer sp) out.add(sp);
        return out;
    }

    /** Start a jump: the ship is guided deep into the aperture and everyone aboard is notified. */
    private static void begin(ServerLevel space, SpaceshipEntity ship, int route, Galaxy from, int now) {
        Galaxy to = JumpPoints.ROUTES[route].other(from);
        Jump j = new Jump(ship, route, from, to, now);
        ACTIVE.put(ship.getUUID(), j);
        Vec3 c = JumpPoints.gate(route, from);
        // The target is 20 blocks behind the gate, along the reverse of its facing, so the ship
        // flies through the gate.
        Vec3 deep = c.subtract(JumpPoints.facing(route, from).scale(20));
        Vec3 into = deep.subtract(ship.position());
        // If the ship already sits at the target, it keeps its current yaw rather than using an
        // undefined direction.
        Autopilot.guide(ship, deep, 2.2, into.lengthSqr() > 0.0001 ? SpaceTransfer.angles(into)[0] : ship.getYRot());
        for (ServerPlayer p : aboard(ship)) {
            GalaxyNetwork.sendJump(p, START, from, to);
            p.displayClientMessage(Component.translatable("message.melmelix.galaxy.jumping",
                Component.translatable(to.langKey())).withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
        space.playSound(null, c.x, c.y, c.z, SoundEvents.PORTAL_TRIGGER, SoundSource.NEUTRAL, 4, 0.55f);
        space.playSound(null, ship.getX(), ship.getY(), ship.getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.NEUTRAL, 2, 0.5f);
    }

    private static void run(MinecraftServer server, int now) {
        ServerLevel space = server.getLevel(SpaceSystem.SPACE);
        Iterator<Jump> it = ACTIVE.values().iterator();
        // Finished or aborted jumps are removed through the iterator, so ACTIVE can be modified
        // safely during the loop.
        while (it.hasNext()) {
            Jump j = it.next();
            SpaceshipEntity ship = j.ship;
            int age = now - j.start;
            // Leaving space before the move aborts the jump; after the move the ship's level is no
            // longer checked.
            if (space == null || ship.isRemoved() || (ship.level() != space && !j.moved)) { abort(j); it.remove(); continue; }
            // Warp jumps resolve their exit point once.
            if (j.warp() && j.exit == null) { Vec3[] at = j.exitAt.place(space); j.exit = at[0];
                // If the two points coincide, the arrival direction defaults to +z instead of a
                // zero vector.
                j.in = at[1].distanceToSqr(at[0]) < 1 ? new Vec3(0,0,1) : at[1].subtract(at[0]).normalize(); }
            Vec3 exit = j.warp() ? j.exit : JumpPoints.exit(j.route, j.to);
            Vec3 in = j.warp() ? j.in : JumpPoints.facing(j.route, j.to);
            // Start loading the exit's chunks ahead of arrival.
            if (age == 80) {
                ChunkPos cp = new ChunkPos(Mth.floor(exit.x) >> 4, Mth.floor(exit.z) >> 4);
                // A radius-3 region ticket keeps the exit area loading ahead of arrival.
                space.getChunkSource().addRegionTicket(SpaceTransfer.TICKET, cp, 3, cp);
                // Warp jumps: the exit rift opens now.
                if (j.warp()) j.exitRift = WarpRifts.open(space, exit, in.scale(-1), j.from);
            }
            // Unseat once the exit is entity-ticking, or after waiting too long.
            boolean ready = space.isPositionEntityTicking(BlockPos.containing(exit)) || age > TRANSIT + LOAD_WAIT;
            // The unseated flag makes this run once; riders are snapshotted, because teleporting a
            // ship with passengers aboard is avoided.
            if (!j.unseated && age >= TRANSIT - 2 && ready) {
                j.unseated = true; j.unseatedAt = now; j.riders.clear();
                j.riders.addAll(ship.getPassengers());
                for (Entity r : j.riders) r.stopRiding();
            }
            // Two ticks later: move the ship and its riders to the exit.
            if (j.unseated && now - j.unseatedAt >= 2 && !j.moved) {
                float[] look = SpaceTransfer.angles(in);
                // The ship is moved two ticks after unseating, so the riders have fully
                // dismounted.
                ship.teleportTo(exit.x, exit.y, exit.z);
                ship.setYRot(look[0]); ship.setXRot(j.warp() ? look[1] : 0);          // warp jumps keep the pitch
                ship.setDeltaMovement(in.scale(1.5));
                Autopilot.guide(ship, exit.add(in.scale(j.warp() ? 90 : 12)), j.warp() ? 2.5 : 1.5, look[0]);
                if (j.warp()) WarpRifts.close(space, j.departRift);                    // the departure rift closes behind the ship
                double[][] seats = ship.tier().seats();
                for (int i = 0; i < j.riders.size(); i++) {
                    Entity r = j.riders.get(i);
                    // Riders are placed at their seat height, or 1 block up beyond the known seats.
                    double up = i < seats.length ? seats[i][1] : 1.0;
                    if (r instanceof ServerPlayer sp) sp.teleportTo(space, exit.x, exit.y + up, exit.z, Set.of(), look[0], 0);
                    else if (r.isAlive()) r.teleportTo(exit.x, exit.y + up, exit.z);
                    r.resetFallDistance();
                }
                j.moved = true; j.movedAt = now;
                space.playSound(null, exit.x, exit.y, exit.z, SoundEvents.PORTAL_TRAVEL, SoundSource.NEUTRAL, 3, 0.7f);
            }
            // Two more ticks: reseat the riders and finish the jump.
            if (j.moved && now - j.movedAt >= 2) {
                for (Entity r : j.riders)
                    if (r.isAlive() && !r.isRemoved() && r.level() == ship.level()) r.startRiding(ship, true);
                Autopilot.release(ship);
                ship.setDeltaMovement(in.scale(1.5));
                // Arrival charts the destination, unless it is map-only.
                for (ServerPlayer p : j.warp() ? WarpDrive.aboard(ship) : aboard(ship)) {
                    GalaxyNetwork.sendJump(p, ARRIVE, j.from, j.to);
                    if (!GalaxyCharts.mapOnly(j.to)) GalaxyCharts.chart(p, j.to, true);
                }
                if (j.warp()) WarpRifts.closeLater(j.exitRift, 50);
                // The cooldown starts now, so the exit gate does not immediately jump the ship
                // back.
                COOLING.put(ship.getUUID(), now);
                it.remove();
            }
        }
    }

    private static void abort(Jump j) {
        if (j.warp()) {   // warp jumps: close both rifts
            // The ship's server may be null once it has left the world; the rifts are then left
            // untouched.
            ServerLevel s = j.ship.getServer() == null ? null : j.ship.getServer().getLevel(SpaceSystem.SPACE);
            if (s != null) { WarpRifts.close(s, j.departRift); WarpRifts.close(s, j.exitRift); }
        }
        if (!j.ship.isRemoved()) {
            Autopilot.release(j.ship);
            for (Entity r : j.riders)
                if (r.isAlive() && r.getVehicle() == null && r.level() == j.ship.level()) r.startRiding(j.ship, true);
        }
        // Tell everyone aboard, and every unseated rider, that the jump was aborted.
        for (ServerPlayer p : aboard(j.ship)) GalaxyNetwork.sendJump(p, ABORT, j.from, j.to);
        for (Entity r : j.riders)
            if (r instanceof ServerPlayer p) GalaxyNetwork.sendJump(p, ABORT, j.from, j.to);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) { ACTIVE.clear(); COOLING.clear(); TOLD.clear(); }
}
