package com.melmelix.space.galaxy;

import com.melmelix.space.SpaceSystem;
import com.melmelix.space.fuel.Autopilot;
import com.melmelix.space.fuel.NavStations;
import com.melmelix.space.ship.SpaceshipEntity;
import com.melmelix.space.ship.interior.ShipCrew;
import com.melmelix.space.ship.interior.ShipFaults;
import com.melmelix.space.ship.interior.ShipStations;
import com.melmelix.space.transfer.SpaceTransfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Inter-galactic passage: a ship aligns to a clear heading, spools the drive,
 * opens a rift ahead of itself and flies into it, and is then handed to
 * {@link JumpDrive} to come out in the far galaxy.
 *
 * <p>It burns energy rather than fuel.
 */
@EventBusSubscriber(modid = "melmelix")
public final class WarpDrive {
    /** Most ticks spent turning onto the heading before spooling regardless. */
    static final int ALIGN_MAX = 80;
    static final int SPOOL_TICKS = 44;
    /** Most ticks spent flying at the rift before crossing regardless. */
    static final int GO_MAX = 240;
    /** How far ahead of the ship the rift opens. */
    static final double RIFT_AHEAD = 230;

    private WarpDrive() {}

    enum Stage { ALIGN, SPOOL, GO }

    /** Picks the arrival point in the far galaxy: {exit position, body centre}. */
    public interface Exit {
        Vec3[] place(ServerLevel space);
    }

    private static final class Warp {
        final SpaceshipEntity ship;
        final Galaxy from, to;
        final Vec3 dir;
        final float cost;
        Stage stage = Stage.ALIGN;
        int stageAt;
        int rift = -1;
        Vec3 riftPos;

        Warp(SpaceshipEntity ship, Galaxy from, Galaxy to, Vec3 dir, float cost, int now) {
            this.ship = ship;
            this.from = from;
            this.to = to;
            this.dir = dir;
            this.cost = cost;
            this.stageAt = now;
        }
    }

    private static final Map<UUID, Warp> ACTIVE = new HashMap<>();

    /** Is this entity in an active warp, either as the ship itself or by riding
     *  one (matched by root vehicle). */
    public static boolean warping(Entity e) {
        // Riders are matched through the root vehicle, so a player on anything seated on the ship
        // also counts.
        return e != null && !ACTIVE.isEmpty()
                && (ACTIVE.containsKey(e.getUUID()) || ACTIVE.containsKey(e.getRootVehicle().getUUID()));
    }

    /** Every player aboard: passengers plus the crew member inside. */
    static List<ServerPlayer> aboard(SpaceshipEntity ship) {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity p : ship.getIndirectPassengers()) if (p instanceof ServerPlayer sp) out.add(sp);
        ServerPlayer crew = ShipCrew.aboard(ship);
        // The crew member may already ride as a passenger; the contains check keeps them from
        // being told twice.
        if (crew != null && !out.contains(crew)) out.add(crew);
        return out;
    }

    private static void tell(SpaceshipEntity ship, Component msg) {
        for (ServerPlayer p : aboard(ship)) p.displayClientMessage(msg, true);
    }

    /**
     * Start a warp carrying this ship to another galaxy. Returns false if the
     * ship can't go; true if it started or is already under way.
     */
    static boolean request(SpaceshipEntity ship, ServerLevel space, Vec3 pos,
                           ServerPlayer pilot, Galaxy goal) {
        // A repeat request while a warp or jump is under way counts as success and changes
        // nothing.
        if (ACTIVE.containsKey(ship.getUUID()) || JumpDrive.inTransit(ship)) return true;
        if (!ship.fit().jumpCapable()) {
            Autopilot.disengage(ship);
            tell(ship, Component.translatable(ship.fit().jumpBlock()).withStyle(ChatFormatting.RED));
            return false;
        }
        if (ShipFaults.has(ship, ShipStations.Bay.JUMP)) {
            Autopilot.disengage(ship);
            tell(ship, Component.translatable("message.melmelix.shipyard.jump.faulted")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        Galaxy here = Galaxy.at(pos);
        int hops = JumpPoints.path(here, goal).size();
        // An empty path means no route to goal.
        if (hops == 0) { Autopilot.disengage(ship); return false; }

        // Energy, scaled by tank, engine burn, jump cost and the number of hops.
        float cost = ship.tank() * 0.04f * ship.fit().energy().burn()
                * ship.fit().jumpCost() * hops;
        boolean creative = pilot != null && pilot.getAbilities().instabuild;
        if (!creative && ship.energy() < cost) {
            Autopilot.disengage(ship);
            tell(ship, Component.translatable("message.melmelix.galaxy.no_charge")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        Vec3 dir = heading(space, pos, here, goal, ship);
        int now = space.getServer().getTickCount();
        // In creative the stored cost is 0, which skips both the recheck and the charge at the end
        // of the spool.
        ACTIVE.put(ship.getUUID(), new Warp(ship, here, goal, dir, creative ? 0 : cost, now));
        // Turn onto the heading.
        Autopilot.guide(ship, pos.add(dir.scale(40)), 0.3, Float.NaN);
        tell(ship, Component.translatable("message.melmelix.galaxy.warp_align",
                Component.translatable(goal.langKey())).withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /** A heading for the rift: along the bearing to the goal galaxy, swung in 45°
     *  steps to the first clear line if a body is in the way. */
    private static Vec3 heading(ServerLevel space, Vec3 pos, Galaxy here, Galaxy goal,
                                SpaceshipEntity ship) {
        double t = space.getGameTime();
        Vec3 d = new Vec3(goal.x - here.x, 0, goal.z - here.z);
        // No usable bearing: go the way the ship is facing.
        d = d.lengthSqr() < 1 ? SpaceTransfer.look(ship.getYRot(), 0) : d.normalize();
        // Eight rotations of 45° about the vertical axis, starting with the direct bearing, so the
        // first clear one nearest k = 0 wins.
        for (int k = 0; k < 8; k++) {
            double a = Math.toRadians(k * 45.0);
            Vec3 aD = new Vec3(d.x * Math.cos(a) - d.z * Math.sin(a), 0,
                    d.x * Math.sin(a) + d.z * Math.cos(a));
            if (clear(pos, aD, t)) return aD;
        }
        // Boxed in: head away from the nearest body.
        SpaceSystem.Body near = SpaceSystem.nearest(pos, t);
        // A vertical fallback covers no nearby body and a ship sitting at a body's centre.
        Vec3 away = near == null ? new Vec3(0, 1, 0) : pos.subtract(SpaceSystem.position(near, t));
        return away.lengthSqr() < 1 ? new Vec3(0, 1, 0) : away.normalize();
    }

    /** Is the line 322 blocks ahead along dir clear of every body, atmosphere plus margin? */
    private static boolean clear(Vec3 pos, Vec3 dir, double t) {
        for (int i = 1; i <= 6; i++) {
            // Six samples at 53.67-block spacing out to 322 blocks; a body between samples can be
            // missed.
            Vec3 p = pos.add(dir.scale(322.0 * i / 6.0));
            for (SpaceSystem.Body b : SpaceSystem.bodies(Galaxy.at(pos))) {
                // Each body's keep-out radius is its atmosphere plus 110 blocks.
                double r = SpaceSystem.atmosphere(b) + 70 + 40;
                if (p.distanceToSqr(SpaceSystem.position(b, t)) < r * r) return false;
            }
        }
        return true;
    }

    // -----------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) return;
        MinecraftServer server = event.getServer();
        ServerLevel space = server.getLevel(SpaceSystem.SPACE);
        int now = server.getTickCount();
        Iterator<Warp> it = ACTIVE.values().iterator();
        while (it.hasNext()) {
            Warp w = it.next();
            SpaceshipEntity ship = w.ship;
            // Ship gone, out of space, or no longer under autopilot: abandon the warp.
            if (space == null || ship.isRemoved() || ship.level() != space
                    || !Autopilot.guided(ship)) {
                abort(space, w);
                it.remove();
                continue;
            }
            Vec3 pos = ship.position();
            int age = now - w.stageAt;

            switch (w.stage) {
                case ALIGN -> {
                    Autopilot.guide(ship, pos.add(w.dir.scale(40)), 0.3, Float.NaN);
                    Vec3 look = SpaceTransfer.look(ship.getYRot(), ship.getXRot());
                    // Spool once facing the heading, or once aligning has taken too long.
                    if (look.dot(w.dir) <= 0.985 && age <= ALIGN_MAX) continue;
                    w.stage = Stage.SPOOL;
                    w.stageAt = now;
                    for (ServerPlayer p : aboard(ship))
                        GalaxyNetwork.sendJump(p, 3, w.from, w.to);
                    tell(ship, Component.translatable("message.melmelix.galaxy.warp_spool")
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                    space.playSound(null, pos.x, pos.y, pos.z, SoundEvents.BEACON_POWER_SELECT,
                            SoundSource.NEUTRAL, 3.0f, 0.5f);
                }

                case SPOOL -> {
                    Autopilot.guide(ship, pos.add(w.dir.scale(40)), 0.15, Float.NaN);
                    if (age < SPOOL_TICKS) continue;
                    // The cost is paid at the end of the spool, not the start.
                    if (w.cost > 0) {
                        // Energy is checked again here because it may have dropped since request;
                        // if short, the warp aborts with the drive spooled.
                        if (ship.energy() < w.cost) {
                            tell(ship, Component.translatable("message.melmelix.galaxy.no_charge")
                                    .withStyle(ChatFormatting.RED));
                            abort(space, w);
                            Autopilot.disengage(ship);
                            it.remove();
                            continue;
                        }
                        ship.setEnergy(ship.energy() - w.cost);
                    }
                    w.stage = Stage.GO;
                    w.stageAt = now;
                    // The rift opens 230 blocks ahead and the ship is steered 300 past it, so it
                    // keeps flying straight through.
                    w.riftPos = pos.add(w.dir.scale(RIFT_AHEAD));
                    w.rift = WarpRifts.open(space, w.riftPos, w.dir, w.to);
                    for (ServerPlayer p : aboard(ship))
                        GalaxyNetwork.sendJump(p, 4, w.from, w.to);
                    space.playSound(null, pos.x, pos.y, pos.z,
                            SoundEvents.FIREWORK_ROCKET_LARGE_BLAST_FAR, SoundSource.NEUTRAL, 4.0f, 0.5f);
                    // Fly at full speed to a point past the rift.
                    Autopilot.guide(ship, w.riftPos.add(w.dir.scale(300)), 14.0, Float.NaN);
                }

                case GO -> {
                    Autopilot.guide(ship, w.riftPos.add(w.dir.scale(300)), 14.0, Float.NaN);
                    // Cross once at or past the rift, or once this has taken too long.
                    boolean in = pos.distanceTo(w.riftPos) < 36
                            || pos.subtract(w.riftPos).dot(w.dir) > -6;
                    if (!in && age <= GO_MAX) continue;
                    // Removed from ACTIVE before the handoff, so warping() turns false once
                    // JumpDrive takes over.
                    it.remove();
                    Exit exit = exitFor(ship, w.to, w.from);
                    JumpDrive.beginWarp(space, ship, w.from, w.to, w.riftPos, w.dir, w.rift, exit);
                }
            }
        }
    }

    private static void abort(ServerLevel space, Warp w) {
        // close is called even when no rift opened and rift is still -1.
        if (space != null) WarpRifts.close(space, w.rift);
        if (!w.ship.isRemoved() && Autopilot.guided(w.ship)) Autopilot.release(w.ship);
        for (ServerPlayer p : aboard(w.ship))
            GalaxyNetwork.sendJump(p, 2, w.from, w.to);
    }

    /**
     * Where the ship comes out in the far galaxy: beside the autopilot's target
     * body or station if it lies there, otherwise beside the galaxy's home body,
     * outside its sphere of influence and clear of other bodies.
     */
    static Exit exitFor(SpaceshipEntity ship, Galaxy to, Galaxy from) {
        return space -> {
            SpaceSystem.Body b = null;
            Autopilot.State s = ship.autopilot;
            // The autopilot's body target wins over its station target; either is used only if it
            // lies in the destination galaxy.
            if (s.body != null && s.body.galaxy() == to) b = s.body;
            else if (s.station >= 0) {
                SpaceSystem.Body sb = NavStations.body(space, s.station);
                if (sb != null && sb.galaxy() == to) b = sb;
            }
            // No target in this galaxy, or a star: use the home body.
            if (b == null || b.isSun()) b = to.home();
            // Positions are taken 96 ticks ahead to allow for motion during the jump.
            double t = space.getGameTime() + 96L;
            Vec3 c = SpaceSystem.position(b, t);
            Vec3 towards = to.hasStar() ? to.origin().subtract(c) : from.origin().subtract(c);
            // At KNOWHERE, come in on the side of the landing deck.
            if (b == SpaceSystem.Body.KNOWHERE)
                towards = new Vec3(74.5 - SpaceSystem.KNOWHERE_CENTRE[0], 0,
                                   -108.5 - SpaceSystem.KNOWHERE_CENTRE[2]);
            Vec3 d0 = new Vec3(towards.x, 0, towards.z);
            d0 = d0.lengthSqr() < 1 ? new Vec3(1, 0, 0) : d0.normalize();
            // Try bearings alternating either side of d0 in 30° steps until one
            // is clear of the other bodies.
            double r = SpaceSystem.soi(b) + 900;
            for (int k = 0; k < 12; k++) {
                // k = 0..11 gives 0, -30, 30, -60, 60, ... up to 180, trying bearings nearest d0
                // first.
                double a = Math.toRadians(((k % 2 == 0) ? 1 : -1) * ((k + 1) / 2) * 30.0);
                Vec3 d = new Vec3(d0.x * Math.cos(a) - d0.z * Math.sin(a), 0,
                                  d0.x * Math.sin(a) + d0.z * Math.cos(a));
                // Every exit sits 180 blocks above the body centre's level and 900 beyond its
                // sphere of influence.
                Vec3 e = c.add(d.scale(r)).add(0, 180, 0);
                if (roomAt(e, b, t)) return new Vec3[]{e, c};
            }
            // If no bearing is clear, d0 is used anyway.
            return new Vec3[]{c.add(d0.scale(r)).add(0, 180, 0), c};
        };
    }

    /** Clear of every other body at this arrival time. */
    private static boolean roomAt(Vec3 e, SpaceSystem.Body target, double t) {
        for (SpaceSystem.Body o : SpaceSystem.bodies(Galaxy.at(e))) {
            if (o == target) continue;
            // Other bodies keep a margin of the larger of their sphere of influence and atmosphere
            // plus 600.
            double r = Math.max(SpaceSystem.soi(o), SpaceSystem.atmosphere(o) + 600);
            if (e.distanceToSqr(SpaceSystem.position(o, t)) < r * r) return false;
        }
        return true;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Warps don't survive a stop; ACTIVE holds ship references that would otherwise leak into
        // the next server.
        ACTIVE.clear();
    }
}
