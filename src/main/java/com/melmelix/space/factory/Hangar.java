package com.melmelix.space.factory;

import com.melmelix.space.fuel.Autopilot;
import com.melmelix.space.fuel.ShipFuel;
import com.melmelix.space.ship.ShipSounds;
import com.melmelix.space.ship.ShipTier;
import com.melmelix.space.ship.Ships;
import com.melmelix.space.ship.SpaceshipEntity;
import com.melmelix.space.station.Station;
import com.melmelix.space.station.StationLayout;
import com.melmelix.space.station.Stations;
import com.melmelix.space.station.Upgrade;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Hangar {

    private Hangar() {}

    // ==== Tuning =====================================================================

    static final double BEAM_IN = 0.50, BEAM_DOWN = 0.12, BEAM_LIFT = 0.14, BEAM_OUT = 0.60;   // speeds
    static final double HOVER = 3.5;    // minimum cruise height above the pad
    static final double OUT = 14.0;     // distance out from the exit where a launch ends
    static final double FRONT = 4.0;    // distance inside the exit for the approach point; catch zone margin
    static final int BEAM_GIVE_UP = 900;   // ticks before a beam-in is abandoned
    static final int LAUNCH_GIVE_UP = 600;
    static final double NEAR = 0.6;

    /** Ships to ignore until the given game time, by id. */
    private static final Map<UUID, Long> IGNORE = new HashMap<>();

    // ==== Ship-facing queries ========================================================

    /** Is this ship sitting on one of this station's pads? */
    public static boolean docked(SpaceshipEntity ship) {
        FactoryData.State s = stateOf(ship);
        if (s == null) return false;
        for (FactoryData.Bay b : s.bays)
            if (ship.getUUID().equals(b.docked)) return true;
        return false;
    }

    /** Starts the launch ride for a docked ship; false if it can't launch now. */
    public static boolean launch(SpaceshipEntity ship) {
        if (!(ship.level() instanceof ServerLevel level)) return false;
        Station st = stationOf(ship);
        FactoryData.State s = st == null ? null : FactoryData.get(level.getServer()).peek(st.id());
        int bay = s == null ? -1 : s.bayOf(ship.getUUID());
        // The bay must still name this ship as docked. It must not be lifting, and storage must
        // not be working the bay. Otherwise the launch would race another claim.
        if (bay < 0 || !ship.getUUID().equals(s.bay(bay).docked)
                || ship.lifting() || HangarStorage.busyBay(st.id(), bay)) return false;
        FactoryData d = FactoryData.get(level.getServer());
        FactoryData.Bay b = s.bay(bay);
        // The docked claim is swapped for a launching claim, which keeps the bay from counting as
        // free during the ride. The ticks and phase counters restart the launch state machine at
        // phase 0, the climb over the pad.
        b.docked = null;
        b.launching = ship.getUUID();
        b.ticks = 0;
        b.phase = 0;
        s.dirty = true;
        d.setDirty();
        Autopilot.guide(ship, over(st, bay), BEAM_LIFT, dockYaw(st));
        level.playSound(null, ship.getX(), ship.getY(), ship.getZ(),
                ShipSounds.DOCK_RELEASE.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
        if (ship.getControllingPassenger() instanceof ServerPlayer p)
            Factories.say(p, "message.melmelix.hangar.launching", ChatFormatting.AQUA);
        return true;
    }

    /** The ship is being beamed in or launched out. */
    public static boolean busy(SpaceshipEntity ship) {
        FactoryData.State s = stateOf(ship);
        if (s == null) return false;
        UUID id = ship.getUUID();
        for (FactoryData.Bay b : s.bays)
            if (id.equals(b.beam) || id.equals(b.launching)) return true;
        return false;
    }

    /** Launches the pilot's ship, or tells them it isn't docked. */
    static void requestLaunch(ServerPlayer player) {
        if (!(player.getVehicle() instanceof SpaceshipEntity ship) || ship.getControllingPassenger() != player) return;
        // busy() is checked after a failed launch so a ship already mid-ride gets no "not docked"
        // message.
        if (!launch(ship) && !busy(ship))
            Factories.say(player, "message.melmelix.hangar.not_docked", ChatFormatting.GRAY);
    }

    // ==== Geometry, in world space ===================================================

    private static Station stationOf(SpaceshipEntity ship) {
        return ship.level() instanceof ServerLevel sl && Stations.isStations(sl)
                ? Stations.get(sl.getServer()).atPos(ship.getX(), ship.getZ()) : null;
    }

    private static FactoryData.State stateOf(SpaceshipEntity ship) {
        Station st = stationOf(ship);
        return st == null ? null : FactoryData.get(((ServerLevel) ship.level()).getServer()).peek(st.id());
    }

    /** Yaw a docked ship faces: the hangar's facing. */
    public static float dockYaw(Station st) {
        return st.layout().hangarFacing().toYRot();
    }

    static Vec3 bay(Station st, int bay) {
        java.util.List<net.minecraft.core.BlockPos> b = HangarBays.of(st);
        // An index beyond the bay list falls back to the layout's single hangar bay. Every index
        // then yields a position instead of throwing.
        BlockPos p = st.abs(bay < b.size() ? b.get(bay) : st.layout().hangarBay());
        return new Vec3(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
    }

    /** Cruise height for this bay — above its pad by HOVER and no lower than just under its exit. */
    static double cruiseY(Station st, int bay) {
        BlockPos exit = st.abs(HangarBays.dock(st, bay).exit());
        Vec3 pad = bay(st, bay);
        // Example: with the pad at y=64 and the exit at y=70, the cruise height is max(67.5,
        // 69.25) = 69.25. The ship then clears the exit lip instead of skimming the pad.
        return Math.max(pad.y + HOVER, exit.getY() - 0.75);
    }

    /** Above this bay's pad — where the ride goes up and comes down. */
    static Vec3 over(Station st, int bay) {
        Vec3 pad = bay(st, bay);
        return new Vec3(pad.x, cruiseY(st, bay), pad.z);
    }

    /** Position across the mouth, kept 3 blocks inside its edges, and whether it is an x (1) or z (0) coordinate. */
    private static double[] lateral(Station st, int bay) {
        StationLayout lay = st.layout();
        Direction out = lay.hangarFacing();
        AABB mouth = HangarBays.dock(st, bay).mouth().move(st.plotOrigin());
        Vec3 pad = bay(st, bay);
        // A hangar facing north or south has a mouth that runs along x. The lateral coordinate is
        // then x, and the facing axis gives z.
        boolean xAxis = out.getAxis() == Direction.Axis.Z;   // mouth spans x when the hangar opens along z
        double lo = (xAxis ? mouth.minX : mouth.minZ) + 3.0;
        double hi = (xAxis ? mouth.maxX : mouth.maxZ) - 3.0;
        double along = xAxis ? pad.x : pad.z;
        // A mouth narrower than 6 blocks leaves lo > hi, so its middle is used. Otherwise the
        // pad's own coordinate is clamped into the inner span. Example: a mouth from x=10 to x=30
        // with the pad at x=12 gives x=13.
        return new double[] { lo > hi ? (lo + hi) / 2.0 : Math.max(lo, Math.min(hi, along)),
                xAxis ? 1.0 : 0.0 };
    }

    /** A point at cruise height, side blocks outward from this bay's exit (negative is inside). */
    static Vec3 mouthLine(Station st, int bay, double side) {
        StationLayout lay = st.layout();
        Direction out = lay.hangarFacing();
        BlockPos exit = st.abs(HangarBays.dock(st, bay).exit());
        double[] lat = lateral(st, bay);
        double x = exit.getX() + 0.5 + out.getStepX() * side;
        double z = exit.getZ() + 0.5 + out.getStepZ() * side;
        // Only the facing-axis coordinate moves by `side`. The crossing coordinate comes from
        // lateral(), so each bay lines up with its own pad.
        return lat[1] > 0.5 ? new Vec3(lat[0], cruiseY(st, bay), z) : new Vec3(x, cruiseY(st, bay), lat[0]);
    }

    /** How far a point lies outward from this bay's exit, along the hangar facing. */
    static double outward(Station st, int bay, Vec3 p) {
        Direction facing = st.layout().hangarFacing();
        net.minecraft.core.BlockPos exit = st.abs(HangarBays.dock(st, bay).exit());
        // This is a signed distance: positive outside the exit, negative inside. The exit block's
        // centre (+0.5) is the zero point.
        return (p.x - (exit.getX() + 0.5)) * facing.getStepX()
                + (p.z - (exit.getZ() + 0.5)) * facing.getStepZ();
    }

    /** The catch zone of the main hangar, in world space. */
    static AABB catchZone(Station st) {
        return catchZone(st, HangarBays.hangar(st));
    }

    /** The catch zone of one dock, in world space. */
    static AABB catchZone(Station st, HangarBays.Dock d) {
        StationLayout lay = st.layout();
        BlockPos origin = st.plotOrigin();
        Direction out = lay.hangarFacing();
        // The zone covers the interior and the mouth, then reaches 6 blocks outward so ships
        // approaching the opening are caught. It is built in plot space and moved to world
        // coordinates last.
        return d.interior().minmax(d.mouth())
                .expandTowards(out.getStepX() * 6.0, 0, out.getStepZ() * 6.0)
                .move(origin.getX(), origin.getY(), origin.getZ());
    }

    /** The catch zone of a bay's dock by index, in world space. */
    static AABB catchZone(Station st, int bay) {
        return catchZone(st, HangarBays.dock(st, bay));
    }

    /** Whether a ship other than except sits on this bay's pad. */
    static boolean occupied(ServerLevel level, Station st, int bay, UUID except) {
        var pad = bay(st, bay);
        HangarBays.Dock d = HangarBays.dock(st, bay);
        // The probe is half the dock's smaller half-extent wide and reaches 2.5 blocks up. That
        // covers a ship resting on the pad but not neighbouring pads.
        double reach = Math.min(d.halfW(), d.halfL()) * 0.5;
        for (SpaceshipEntity s : level.getEntitiesOfClass(SpaceshipEntity.class,
                new AABB(pad.x - reach, pad.y - 0.5, pad.z - reach,
                        pad.x + reach, pad.y + 2.5, pad.z + reach))) {
            if (!s.getUUID().equals(except) && !s.isRemoved()) return true;
        }
        return false;
    }

    /** The free, empty bay of the right kind that this ship fits, nearest the given point, or -1.
     *  Bays whose cradle is building are skipped. */
    private static int freeBay(ServerLevel level, Station st, FactoryData.State s,
                               Vec3 from, UUID except, ShipTier tier, boolean yard) {
        java.util.List<net.minecraft.core.BlockPos> bays = HangarBays.of(st);
        int best = -1;
        double bestD = Double.MAX_VALUE;
        // The scan runs from the highest index down. When distances tie, the lower index wins,
        // because only a strictly smaller distance replaces the current best.
        for (int i = bays.size() - 1; i >= 0; i--) {
            // Because the scan runs downward, bay 0 is reached last. It is skipped once any other
            // bay qualified.
            if (i == 0 && best >= 0) break;   // bay 0 is the fallback — used only when nothing else fits
            if (HangarBays.isCradle(st, i) != yard || !HangarBays.fits(st, i, tier)
                    || Factories.cradleBuilding(st, s, i)) continue;
            if (!s.bay(i).free()) continue;
            if (occupied(level, st, i, except)) continue;
            double d = bay(st, i).distanceToSqr(from);
            if (d < bestD) { bestD = d; best = i; }
        }
        return best;
    }

    // ==== Per-tick work ==============================================================

    static boolean tick(ServerLevel level, Station st, FactoryData.State s, FactoryData data) {
        // Before the loaded check, this reports whether any bay holds a beam-in or launch claim.
        // An unloaded hangar still counts as working while a ride is pending, even though nothing
        // advances.
        BlockPos hangar = st.abs(st.layout().hangarBay());
        int mainBays = HangarBays.of(st).size();
        boolean working = false;
        for (int i = 0; i < s.bays.size(); i++) {   // reported when the hangar isn't loaded
            FactoryData.Bay bb = s.bays.get(i);
            working |= bb.beam != null || bb.launching != null;
        }
        // Ships can only be looked up by id once the hangar chunk and its entities are loaded.
        // Otherwise a loaded ship would look "gone", and its claims would be dropped or time out.
        if (!level.isLoaded(hangar) || !level.areEntitiesLoaded(net.minecraft.world.level.ChunkPos.asLong(hangar)))
            return working;
        long now = level.getGameTime();
        boolean busy = false;

        // Bays past the current layout: release their ships and clear them.
        for (int i = mainBays; i < s.bays.size(); i++) {
            FactoryData.Bay bb = s.bays.get(i);
            for (UUID id : new UUID[] { bb.docked, bb.beam, bb.launching })
                if (id != null && level.getEntity(id) instanceof SpaceshipEntity ship) {
                    Autopilot.release(ship);
                    IGNORE.put(id, now + 100L);
                }
            if (!bb.free()) { bb.launching = bb.beam = bb.docked = null; s.dirty = true; data.setDirty(); }
        }

        // Bays tick before catching, so a claim that is freed this tick can be filled by a waiting
        // ship in the same pass.
        for (int i = 0; i < mainBays; i++) busy |= tickBay(level, st, s, data, i, now);

        // Catch ships entering the hangar, and the shipyard too when the station has one.
        for (boolean yard : st.has(Upgrade.SHIPYARD) ? new boolean[] { false, true } : new boolean[] { false }) {
            AABB zone = catchZone(st, yard ? HangarBays.shipyard(st) : HangarBays.hangar(st));
            for (SpaceshipEntity ship : level.getEntitiesOfClass(SpaceshipEntity.class, zone))
                busy |= catchShip(level, st, s, data, ship, mainBays, now, yard);
        }

        // Beacon hum while any bay is working.
        if (busy && now % 30L == 0) {
            Vec3 bb = bay(st, 0);
            level.playSound(null, bb.x, bb.y + 6.0, bb.z, SoundEvents.BEACON_AMBIENT,
                    SoundSource.BLOCKS, 0.9F, 1.4F);
        }
        return busy;
    }

    /** A ship in a catch zone that no bay holds yet — dock it or beam it in. */
    private static boolean catchShip(ServerLevel level, Station st, FactoryData.State s,
                                     FactoryData data, SpaceshipEntity ship, int mainBays, long now,
                                     boolean yard) {
        UUID id = ship.getUUID();
        Long skip = IGNORE.get(id);
        // A ship is skipped while its ignore entry is still in the future, when it is removed,
        // when some bay already claims it, or when it is lifting. Expired entries are removed here
        // so the map does not keep stale ids.
        if ((skip != null && skip > now) || ship.isRemoved() || s.bayOf(id) >= 0 || ship.lifting()) return false;
        IGNORE.remove(id);
        var tier = ship.tier();
        // Already resting on a free pad it fits: dock it there.
        int pad = -1;
        // The "first fitting pad within 1.5 blocks" check lets a ship that landed by hand dock
        // without a beam. This is reported as not busy, because nothing has to move.
        for (int i = 0; i < mainBays && pad < 0; i++)
            if (!s.bay(i).free() || HangarBays.isCradle(st, i) != yard || !HangarBays.fits(st, i, tier)
                    || Factories.cradleBuilding(st, s, i)) continue;
            else if (ship.position().distanceTo(bay(st, i)) < 1.5) pad = i;
        if (pad >= 0) { dock(level, st, ship, s, data, pad); return false; }
        int bay = freeBay(level, st, s, ship.position(), id, tier, yard);
        if (bay < 0) {
            // No free bay fits — tell the pilot whether it's full or the ship is too big.
            if (ship.getControllingPassenger() instanceof ServerPlayer p && now % 60L == 0) {
                boolean fitsAnywhere = false;
                for (int i = 0; i < mainBays; i++)
                    fitsAnywhere |= HangarBays.isCradle(st, i) == yard && HangarBays.fits(st, i, tier);
                Factories.say(p, fitsAnywhere ? "message.melmelix.hangar.full"
                                : st.has(Upgrade.SHIPYARD)
                                        ? "message.melmelix.hangar.too_big_shipyard"
                                        : "message.melmelix.hangar.too_big",
                        ChatFormatting.YELLOW);
            }
            return false;
        }

        FactoryData.Bay bb = s.bay(bay);
        bb.beam = id;
        bb.ticks = 0;
        // Outside or at the mouth: come in through the mouth first; already inside: straight over the pad.
        bb.phase = outward(st, bay, ship.position()) > -1.0 ? 0 : 1;
        s.dirty = true;
        Autopilot.guide(ship, bb.phase == 0 ? mouthLine(st, bay, -FRONT) : over(st, bay), BEAM_IN, dockYaw(st));
        level.playSound(null, ship.getX(), ship.getY(), ship.getZ(),
                ShipSounds.DOCK_ENGAGE.get(), SoundSource.BLOCKS, 1.0F, 0.7F);
        if (ship.getControllingPassenger() instanceof ServerPlayer p)
            Factories.say(p, "message.melmelix.hangar.beam_bay",
                    ChatFormatting.AQUA, bay + 1);
        return true;
    }

    /** One bay's tick: watch the docked ship, then run a launch and a beam-in. */
    private static boolean tickBay(ServerLevel level, Station st, FactoryData.State s,
                                   FactoryData data, int bay, long now) {
        FactoryData.Bay b = s.bay(bay);
        Vec3 pad = bay(st, bay);
        float yaw = dockYaw(st);

        if (b.docked != null) {
            Entity e = level.getEntity(b.docked);
            // While storage is working this bay, its claim is left alone.
            if (HangarStorage.busyBay(st.id(), bay)) {
            } else if (e instanceof SpaceshipEntity ship && !(ship.position().distanceTo(pad) > 3.0)) {
                // Hold a crewed ship on the pad.
                if (ship.getControllingPassenger() != null && !Autopilot.guided(ship))
                    Autopilot.guide(ship, pad, BEAM_DOWN, yaw);
            } else {                                  // left the pad by other means — drop the claim
                b.docked = null;
                s.dirty = true;
                data.setDirty();
            }
        }

        boolean busy = false;

        if (b.launching != null) {
            busy = true;
            // A launch has three phases: phase 0 climbs over the pad, phase 1 moves to the inner
            // mouth point, and phase 2 flies OUT blocks beyond the exit. The same tick counter
            // also drives the give-up timeout.
            b.ticks++;
            Entity e = level.getEntity(b.launching);
            if (e instanceof SpaceshipEntity ship) {
                Vec3 p = ship.position();
                if (b.phase == 0 && p.distanceTo(over(st, bay)) < NEAR) {
                    b.phase = 1;
                    Autopilot.guide(ship, mouthLine(st, bay, -FRONT), 0.42, yaw);
                    level.playSound(null, ship.getX(), ship.getY(), ship.getZ(),
                            SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 0.8F, 0.8F);
                } else if (b.phase == 1 && p.distanceTo(mouthLine(st, bay, -FRONT)) < NEAR) {
                    b.phase = 2;
                    Autopilot.guide(ship, mouthLine(st, bay, OUT), BEAM_OUT, yaw);
                }
                // Reaching the outer point (the tolerance is widened to 1.0) or running past
                // LAUNCH_GIVE_UP ticks both end the launch. A stuck ship cannot hold the bay
                // forever.
                if (p.distanceTo(mouthLine(st, bay, OUT)) < NEAR + 0.4 || b.ticks > LAUNCH_GIVE_UP)
                    launched(ship, s, data, b, now);
            } else if (elsewhere(level.getServer(), b.launching) instanceof SpaceshipEntity out) {
                launched(out, s, data, b, now);   // now in a non-station level — launch is done
            } else if (b.ticks > 40) {
                b.launching = null;               // gone for a while: free the bay
                s.dirty = true;
            }
        }

        if (b.beam != null) {
            busy = true;
            b.ticks++;
            Entity e = level.getEntity(b.beam);
            // The beam ends if the ship vanished, drifted outside the zone inflated by FRONT, ran
            // past BEAM_GIVE_UP ticks, or the bay got a docked ship meanwhile. A released ship is
            // ignored for 200 ticks so it is not recaught at once.
            if (!(e instanceof SpaceshipEntity ship) || !catchZone(st, bay).inflate(FRONT).contains(ship.position())
                    || b.ticks > BEAM_GIVE_UP || b.docked != null) {
                if (e instanceof SpaceshipEntity lost) {      // left the zone, timed out, or bay taken
                    Autopilot.release(lost);
                    IGNORE.put(lost.getUUID(), now + 200L);
                }
                b.beam = null;
                s.dirty = true;
            } else {
                Vec3 p = ship.position();
                // Beam-in phases: 0 goes to the inner mouth point, 1 goes over the pad, and 2
                // descends onto the pad. The mouth step uses a looser 1.2 tolerance than NEAR.
                if (b.phase == 0 && p.distanceTo(mouthLine(st, bay, -FRONT)) < 1.2) {
                    b.phase = 1;
                    Autopilot.guide(ship, over(st, bay), BEAM_IN, yaw);
                } else if (b.phase == 1 && p.distanceTo(over(st, bay)) < NEAR) {
                    b.phase = 2;
                    Autopilot.guide(ship, pad, BEAM_DOWN, yaw);
                } else if (b.phase == 2 && p.distanceTo(pad) < 0.3) {
                    dock(level, st, ship, s, data, bay);
                }
            }
        }
        return busy;
    }

    private static void dock(ServerLevel level, Station st, SpaceshipEntity ship,
                             FactoryData.State s, FactoryData data, int bay) {
        FactoryData.Bay b = s.bay(bay);
        b.beam = null;
        b.docked = ship.getUUID();
        s.dirty = true;
        data.setDirty();
        // The beam is released before onDocked and before the crewed hold is set. Otherwise the
        // hold would be overwritten by the still-active beam guidance.
        Autopilot.release(ship);
        Autopilot.onDocked(ship);
        // Refuel on docking.
        ShipFuel.fill(ship);
        ship.setDeltaMovement(Vec3.ZERO);
        // Keep a crewed ship held in place on the pad.
        if (ship.getControllingPassenger() != null)
            Autopilot.guide(ship, ship.position(), BEAM_DOWN, dockYaw(st));
        level.playSound(null, ship.getX(), ship.getY(), ship.getZ(),
                ShipSounds.DOCK_CLAMP.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
        if (ship.getControllingPassenger() instanceof ServerPlayer p)
            Factories.say(p, "message.melmelix.hangar.docked_bay", ChatFormatting.GREEN, bay + 1);
    }

    private static void launched(SpaceshipEntity ship, FactoryData.State s, FactoryData data,
                                 FactoryData.Bay b, long now) {
        Autopilot.release(ship);
        Autopilot.onLaunched(ship);
        // A just-launched ship usually still sits in the catch zone. The 200-tick ignore keeps it
        // from being beamed straight back in.
        IGNORE.put(ship.getUUID(), now + 200L);
        b.launching = null;
        s.dirty = true;
        data.setDirty();
    }

    /** A ship left the station: finish any launch it was on. */
    static void left(Entity entity, Station st) {
        if (!(entity instanceof SpaceshipEntity ship) || !(entity.level() instanceof ServerLevel level)) return;
        FactoryData d = FactoryData.get(level.getServer());
        FactoryData.State s = d.peek(st.id());
        if (s == null) return;
        for (FactoryData.Bay b : s.bays)
            if (ship.getUUID().equals(b.launching)) {
                launched(ship, s, d, b, level.getGameTime());
            }
    }

    private static SpaceshipEntity elsewhere(net.minecraft.server.MinecraftServer server, UUID id) {
        for (ServerLevel level : server.getAllLevels()) {
            // Station levels are skipped, so this only finds ships that have left for another
            // level.
            if (Stations.isStations(level)) continue;
            Entity e = level.getEntity(id);
            if (e instanceof SpaceshipEntity ship) return ship;
        }
        return null;
    }

    // ==== Delivered ships =============================================================

    /** Place a just-built T1 ship on bay 0, or spawn it above bay 0 and beam it to the nearest free bay. */
    static boolean deliver(ServerLevel level, Station st, FactoryData.State s, ShipBlueprint bp) {
        // Only T1 ships are delivered here.
        if (bp.tier() != ShipTier.T1) return false;
        BlockPos bayBlock = st.abs(st.layout().hangarBay());
        if (!level.isLoaded(bayBlock) || !level.areEntitiesLoaded(net.minecraft.world.level.ChunkPos.asLong(bayBlock)))
            return false;   // hangar not loaded

        Vec3 pad = bay(st, 0);
        // Bay 0 must be both unclaimed and physically clear. The ship is placed directly on it
        // without any beam.
        boolean padFree = s.bay(0).free() && !occupied(level, st, 0, null);
        // Bay 0 if it's free, else the nearest free bay.
        int bay = padFree ? 0 : freeBay(level, st, s, pad, null, ShipTier.T1, false);
        if (bay < 0) return false;   // no free bay fits
        SpaceshipEntity ship = Ships.STARFIGHTER.get().create(level);
        if (ship == null) return false;
        ship.setLoadout(com.melmelix.space.shipyard.ShipFrames.stock(ShipTier.T1, false));
        ship.setOwner(s.loadedBy);
        float yaw = dockYaw(st);

        if (bay == 0) {
            ship.moveTo(pad.x, pad.y, pad.z, yaw, 0);
            level.addFreshEntity(ship);
            ShipFuel.fill(ship);
            // Unlike placeStored, neither delivery path marks state dirty here. Persisting the new
            // claim relies on the caller.
            s.bay(0).docked = ship.getUUID();
            level.playSound(null, pad.x, pad.y, pad.z, ShipSounds.DOCK_CLAMP.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
            return true;
        }

        // The ship spawns 2.3 blocks above bay 0 so it clears whatever occupies that pad. It then
        // beams from phase 1 straight to the chosen bay.
        Vec3 top = new Vec3(pad.x, pad.y + 2.3, pad.z);
        ship.moveTo(top.x, top.y, top.z, yaw, 0);
        level.addFreshEntity(ship);
        ShipFuel.fill(ship);
        FactoryData.Bay bb = s.bay(bay);
        bb.beam = ship.getUUID();
        bb.ticks = 0;
        bb.phase = 1;
        Autopilot.guide(ship, over(st, bay), 0.3, yaw);
        level.playSound(null, top.x, top.y, top.z, ShipSounds.DOCK_ENGAGE.get(), SoundSource.BLOCKS, 1.0F, 0.95F);
        return true;
    }

    /** Spawn a newly built ship docked on the given bay; null if the bay isn't loaded or creation fails. */
    static SpaceshipEntity deliverAt(ServerLevel level, Station st, FactoryData.State s,
                                     ShipBlueprint bp, int bay) {
        Vec3 pad = bay(st, bay);
        net.minecraft.core.BlockPos at = net.minecraft.core.BlockPos.containing(pad);
        if (!level.isLoaded(at) || !level.areEntitiesLoaded(net.minecraft.world.level.ChunkPos.asLong(at)))
            return null;
        SpaceshipEntity ship = com.melmelix.space.ship.Ships.type(bp.tier()).create(level);
        if (ship == null) return null;
        ship.setLoadout(com.melmelix.space.shipyard.ShipFrames.stock(bp.tier(), bp.tier() == ShipTier.T6));
        ship.setOwner(s.loadedBy);
        float yaw = dockYaw(st);
        ship.moveTo(pad.x, pad.y, pad.z, yaw, 0);
        level.addFreshEntity(ship);
        ShipFuel.fill(ship);
        FactoryData.Bay b = s.bay(bay);
        b.docked = ship.getUUID();
        // Any beam or launch claim on the bay is overwritten, so the bay ends up holding only this
        // ship.
        b.beam = b.launching = null;
        level.playSound(null, pad.x, pad.y, pad.z, ShipSounds.DOCK_CLAMP.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
        return ship;
    }

    /** Place a ship made by the given factory on the first loaded, free, empty bay it fits.
     *  False if the station has no hangar, no bay takes it, or the ship can't be created or added. */
    public static boolean placeStored(ServerLevel level, Station st, ShipTier tier,
                                      java.util.function.Function<Vec3, SpaceshipEntity> made) {
        if (!st.has(Upgrade.HANGAR)) return false;
        FactoryData d = FactoryData.get(level.getServer());
        // of() is used rather than peek(), so a state exists even for a station not yet tracked.
        FactoryData.State s = d.of(st.id());
        java.util.List<BlockPos> all = HangarBays.of(st);
        for (int i = 0; i < all.size(); i++) {
            Vec3 pad = bay(st, i);
            BlockPos at = BlockPos.containing(pad);
            // Bays in unloaded chunks are skipped because occupied() could not see ships there.
            if (!level.isLoaded(at) || !level.areEntitiesLoaded(ChunkPos.asLong(at))) continue;
            if (!s.bay(i).free() || !HangarBays.fits(st, i, tier)
                    || Factories.cradleBuilding(st, s, i) || occupied(level, st, i, null)) continue;
            SpaceshipEntity ship = made.apply(pad);
            // A failed creation or add stops the search instead of trying later bays.
            if (ship == null) return false;
            ship.moveTo(pad.x, pad.y, pad.z, dockYaw(st), 0);
            if (!level.tryAddFreshEntityWithPassengers(ship)) return false;
            ShipFuel.fill(ship);
            s.bay(i).docked = ship.getUUID();
            s.dirty = true;
            d.setDirty();
            level.playSound(null, pad.x, pad.y, pad.z, ShipSounds.DOCK_CLAMP.get(),
                    SoundSource.BLOCKS, 1.0F, 1.0F);
            return true;
        }
        return false;
    }

    // ==== Console queries ============================================================

    /** A bay that is unclaimed and has no ship on its pad. */
    static boolean cradleFree(ServerLevel level, Station st, FactoryData.State s, int cradle) {
        return s.bay(cradle).free() && !occupied(level, st, cradle, null);
    }

    /** Hangar usage for the console: bays in use, total bays. */
    static int[] usage(Station st, FactoryData.State s) {
        java.util.List<BlockPos> bays = HangarBays.of(st);
        int stored = 0;
        // Only bays in the current layout are counted. Claims on indices past it are ignored.
        for (int i = 0; i < bays.size(); i++) if (!s.bay(i).free()) stored++;
        return new int[] { stored, bays.size() };
    }

    /** Does this station have a hangar? */
    static boolean has(Station st) { return st.has(Upgrade.HANGAR); }
}
