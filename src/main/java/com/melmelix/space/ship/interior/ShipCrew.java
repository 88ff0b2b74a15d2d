package com.melmelix.space.ship.interior;

import com.melmelix.space.SpaceSystem;
import com.melmelix.space.ship.SpaceshipEntity;
import com.melmelix.space.transfer.SpaceTransfer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/** Who is aboard a ship, and the chunks around it.
 *
 *  <p>{@link #aboard} finds the crewman a ship answers to: a living, non-spectating player
 *  standing in the interior linked to <i>this</i> hull, preferring the ship's owner.
 *  {@link #all} lists every such crewman.
 *
 *  <p>{@link #keepLoaded} and {@link #tick} hold region tickets on the ship's chunk and on a
 *  band of chunks along its velocity, so the area the ship is flying through stays loaded.
 *  {@link #tick} also carries the ship from a body's dimension out into space once it climbs
 *  high enough, and down onto an autopilot's landing target once it is inside that body's
 *  atmosphere. */
public final class ShipCrew {
    private ShipCrew() {}

    /** The crewman aboard this ship - the owner if present, otherwise the first one found. */
    public static ServerPlayer aboard(SpaceshipEntity ship) {
        MinecraftServer server = ship.getServer();
        // Only hulls whose tier has an interior can carry crew; other ships, or an entity not yet
        // on a server, answer to nobody.
        if (server == null || !ship.tier().interior()) return null;
        ServerLevel ships = server.getLevel(ShipInteriors.LEVEL);
        // With no one in the interiors level there is nobody to match, so the lookup and the
        // saved-data fetch are skipped.
        if (ships == null || ships.players().isEmpty()) return null;
        ShipInteriors data = ShipInteriors.get(server);
        UUID owner = InteriorTransfer.owner(ship);
        ServerPlayer found = null;
        for (ServerPlayer p : ships.players()) {
            if (!p.isAlive() || p.isSpectator()) continue;
            ShipInteriors.Interior in = data.atPos(p.getX(), p.getY(), p.getZ());
            // The link is resolved per player, so the same interior space can point at different
            // ships for different players.
            ShipInteriors.Link host = in == null ? null : data.shipFor(in, p.getUUID());
            // A player in another ship's interior is skipped, so one ship never answers to another
            // hull's crew.
            if (host == null || !host.ship().equals(ship.getUUID())) continue;
            // The owner wins at once; otherwise the first match in the level's player order is
            // kept.
            if (p.getUUID().equals(owner)) return p;
            if (found == null) found = p;
        }
        return found;
    }

    /** Every crewman aboard this ship; the empty list for a ship without an interior. */
    public static List<ServerPlayer> all(SpaceshipEntity ship) {
        MinecraftServer server = ship.getServer();
        // An immutable empty list is returned here, while the normal path returns a fresh mutable
        // list.
        if (server == null || !ship.tier().interior()) return List.of();
        ServerLevel ships = server.getLevel(ShipInteriors.LEVEL);
        if (ships == null || ships.players().isEmpty()) return List.of();
        ShipInteriors data = ShipInteriors.get(server);
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : ships.players()) {
            if (!p.isAlive() || p.isSpectator()) continue;
            ShipInteriors.Interior in = data.atPos(p.getX(), p.getY(), p.getZ());
            ShipInteriors.Link host = in == null ? null : data.shipFor(in, p.getUUID());
            if (host != null && host.ship().equals(ship.getUUID())) out.add(p);
        }
        return out;
    }

    /** Keep the volume around the hull loaded. A ship that is not moving only holds its own
     *  chunk; a moving one also holds the lane ahead along its velocity. */
    public static void keepLoaded(SpaceshipEntity ship) {
        if (!(ship.level() instanceof ServerLevel level)) return;
        Vec3 pos = ship.position();
        Vec3 v = ship.getDeltaMovement();
        ticket(level, pos, 3);                      // the chunk under her
        // The negated comparison also exits on a NaN speed. The 1.0e-4 threshold on the squared
        // length is a speed of 0.01 blocks per tick.
        if (!(v.lengthSqr() > 1.0e-4)) return;
        ticket(level, pos.add(v), 3);
        ticket(level, pos.add(v.scale(2.0)), 3);
        // Far probes at 4, 8, 12 and 16 ticks ahead use radius 2. At 2 blocks per tick the last
        // one falls 32 blocks, about two chunks, ahead.
        for (int k = 4; k <= 16; k += 4) ticket(level, pos.add(v.scale(k)), 2);
    }

    /** Keep the volume around the hull and along its path loaded, then move the ship between
     *  dimensions when it leaves a body or lands on one. {@code crew} is handed to the landing
     *  placement. */
    public static void tick(SpaceshipEntity ship, ServerPlayer crew) {
        if (!(ship.level() instanceof ServerLevel level)) return;
        Vec3 pos = ship.position();
        Vec3 v = ship.getDeltaMovement();
        // Unlike keepLoaded, the lane tickets are added even when the ship is still; each probe
        // then lands on the same chunk.
        ticket(level, pos, 3);                      // the chunk under her
        ticket(level, pos.add(v), 3);               // one tick ahead
        ticket(level, pos.add(v.scale(2.0)), 3);    // two ticks ahead
        for (int k = 4; k <= 16; k += 4) ticket(level, pos.add(v.scale(k)), 2);
        // Game time is used as the orbital clock, so body positions and arrival points follow the
        // dimension's tick count.
        double t = level.getGameTime();

        SpaceSystem.Body home = SpaceSystem.bodyOf(level.dimension());
        if (home != null) {
            // Above this height she has left the body: carry her into space at the matching
            // point of the system.
            if (pos.y > 1000.0) {
                ServerLevel space = level.getServer().getLevel(SpaceSystem.SPACE);
                // Speed is carried over unchanged and face 0 is passed, so the spaceward exit does
                // not rotate the ship.
                if (space != null) SpaceTransfer.move(ship, space, SpaceTransfer.arrival(home, pos.x, pos.z, t),
                        ship.getYRot(), ship.getXRot(), v, 0);
            }
            // Inside a body's dimension nothing else applies, so landing checks never run there.
            return;
        }

        // In space, an autopilot set to land on a landable body sets her down once she is inside
        // that body's atmosphere.
        SpaceSystem.Body target = ship.autopilot.body;
        if (!SpaceTransfer.isSpace(level) || target == null || !ship.autopilot.land
                || !SpaceTransfer.landable(target)) return;
        ServerLevel dest = level.getServer().getLevel(target.dimension());
        if (dest == null) return;
        Vec3 rel = pos.subtract(SpaceSystem.position(target, t));
        // The negated comparison keeps the ship in space when the distance is NaN or exactly at
        // the atmosphere radius.
        if (!(rel.length() < SpaceSystem.atmosphere(target))) return;
        // This is a one-element out-parameter: down writes the arrival face into it, and turn uses
        // that face.
        int[] face = new int[1];
        Vec3 to = SpaceTransfer.down(crew, target, rel, dest, face);
        // Re-express her heading and velocity for the face she arrives on, with the pitch kept
        // within 30 degrees of level.
        float[] look = SpaceTransfer.angles(SpaceTransfer.turn(face[0], SpaceTransfer.look(ship.getYRot(), ship.getXRot())));
        SpaceTransfer.move(ship, dest, to, look[0], Mth.clamp(look[1], -30f, 30f),
                SpaceTransfer.turn(face[0], v), face[0]);
    }

    private static void ticket(ServerLevel level, Vec3 at, int radius) {
        // The shift by 4 turns a block coordinate into a chunk coordinate. Flooring first keeps
        // negatives right: x = -0.5 gives block -1, which is chunk -1, not 0.
        ChunkPos c = new ChunkPos(Mth.floor(at.x) >> 4, Mth.floor(at.z) >> 4);
        // The chunk position is also the ticket's key, so repeated calls on the same chunk and
        // radius add to the same ticket type.
        level.getChunkSource().addRegionTicket(SpaceTransfer.TICKET, c, radius, c);
    }
}
