package com.melmelix.space.factory;

import com.melmelix.space.ship.ShipSounds;
import com.melmelix.space.ship.ShipTier;
import com.melmelix.space.ship.SpaceshipEntity;
import com.melmelix.space.ship.interior.ShipCrew;
import com.melmelix.space.ship.interior.ShipInteriors;
import com.melmelix.space.station.Station;
import com.melmelix.space.station.Stations;
import com.melmelix.space.station.Upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Stores docked ships away below the hangar deck and fetches them back.
 *
 * <p>Storing lowers the ship through a hatch in its bay and, once it is
 * below the deck, saves it into {@link StoredShips} and removes it from the
 * world. Retrieving loads the saved ship below the hatch and lifts it back
 * up onto the bay pad.
 *
 * <p>A ship can only be stored when it is neither lifting nor busy in the
 * hangar and nobody is aboard. Each owner may keep at most
 * {@link #MAX_STORED} ships.
 */
@EventBusSubscriber(modid = "melmelix")
public final class HangarStorage {
    private HangarStorage() {}

    /** Lift directions. */
    public static final int DOWN = 1;
    public static final int UP = 2;

    /** Lift timings in ticks: hatch opening, ship slide, whole lift. */
    public static final int OPEN = 24;
    public static final int SLIDE = 80;
    public static final int TOTAL = 128;

    /** Stored ships per owner. */
    public static final int MAX_STORED = 16;

    /** Hint range around a bay pad. */
    public static final double REACH = 24.0;

    /** One ship mid-lift. */
    private static final class Lift {
        final int station;
        final int bay;
        final UUID ship;
        final UUID owner;
        /** Who receives the progress messages. */
        final UUID by;
        /** DOWN stores, UP fetches; flips DOWN to UP if storing is aborted. */
        int mode;
        long start;
        final Vec3 at;
        final float across;
        final float along;
        final float yaw;
        final float depth;
        /** False once the ship is stored or back on the pad; the entry then
         * only drives the hatch closing. */
        boolean onLift = true;
        /** Entity id sent to clients while the ship rides the lift. */
        int shipId;
        String name;

        Lift(int station, int bay, UUID ship, UUID owner, UUID by, int mode, long start,
             Vec3 at, float across, float along, float yaw, float depth, int shipId, String name) {
            this.station = station; this.bay = bay;
            this.ship = ship; this.owner = owner; this.by = by; this.mode = mode; this.start = start;
            this.at = at; this.across = across; this.along = along;
            this.yaw = yaw; this.depth = depth;
            this.shipId = shipId; this.name = name;
        }

        /**
         * Mode 0 tells clients the hatch is closed. A ship id of -1 means the client should show
         * no lifting ship and use the real entity instead.
         */
        HangarStorageNetwork.Lift sync(boolean opened) {
            return new HangarStorageNetwork.Lift(
                    station, bay, opened ? mode : 0, start, across, along, yaw,
                    onLift ? shipId : -1);
        }
    }

    /**
     * Copy-on-write so the tick loop can remove finished lifts while iterating, and other threads
     * can read it in busyBay.
     */
    private static final List<Lift> LIFTS = new CopyOnWriteArrayList<>();
    /** Ships currently riding a lift; see {@link #manages}. */
    private static final Set<UUID> RIDING = ConcurrentHashMap.newKeySet();
    /** Per player: server tick of the last hint shown. */
    private static final Map<UUID, Integer> TOLD = new ConcurrentHashMap<>();

    /**
     * Vertical offset of a lifting ship: eased over the slide after the hatch
     * has opened, downwards when storing, upwards when fetching.
     */
    public static double offset(int mode, long age, double depth) {
        // Progress u runs 0..1 over the slide only: before age OPEN it stays 0, after OPEN + SLIDE
        // it stays 1. With OPEN 24 and SLIDE 80, age 64 gives u = 0.5.
        double u = Mth.clamp((age - OPEN) / (double) SLIDE, 0.0, 1.0);
        // Smootherstep 6u^5 - 15u^4 + 10u^3: starts and ends with zero speed and acceleration, so
        // the ship neither jerks off the pad nor bumps at the bottom. At u = 0.5, e = 0.5.
        double e = u * u * u * (u * (u * 6 - 15) + 10);
        // Storing goes from 0 down to -depth; fetching starts at -depth and rises to 0. An aborted
        // store that flips to UP therefore starts from the bottom.
        return mode == DOWN ? -depth * e : -depth * (1.0 - e);
    }

    /** The hatch's opening: opens, holds during the slide, closes again. */
    public static float hatch(long age) {
        // Three phases: opening over ages 0..OPEN, fully open for SLIDE ticks, closing over the
        // next OPEN ticks. At TOTAL (128 = 24 + 80 + 24) it is shut again.
        float t = age < OPEN ? (float) age / OPEN
                : age < OPEN + SLIDE ? 1F : 1F - (float) (age - OPEN - SLIDE) / OPEN;
        // Clamping keeps negative ages and ages past TOTAL in range, since the closing term goes
        // below zero.
        t = Mth.clamp(t, 0F, 1F);
        // Smoothstep easing of the hatch, 3t^2 - 2t^3; t = 0.5 gives 0.5.
        return t * t * (3 - 2 * t);
    }

    // ---- shared queries ----------------------------------------------------

    public static boolean manages(UUID ship) {
        return RIDING.contains(ship);
    }

    /** Whether a lift is running on this bay. */
    public static boolean busyBay(int station, int bay) {
        for (Lift l : LIFTS) {
            if (l.station == station && l.bay == bay) return true;
        }
        return false;
    }

    /** The station the ship is at, if it is in the stations level. */
    private static Station stationOf(SpaceshipEntity ship) {
        if (ship.level() instanceof ServerLevel l && Stations.isStations(l)) {
            return Stations.get(l.getServer()).atPos(ship.getX(), ship.getZ());
        }
        return null;
    }

    /** The bay the ship is recorded as docked in, or -1. */
    public static int dockedBay(SpaceshipEntity ship) {
        Station s = stationOf(ship);
        FactoryData.State st = s == null || !s.has(Upgrade.HANGAR)
                ? null : FactoryData.get(ship.getServer()).peek(s.id());
        if (st == null) return -1;
        // Only bays present in both the saved state and the station layout are checked, so a
        // mismatch in size never indexes past either list.
        int n = Math.min(st.bays.size(), HangarBays.of(s).size());
        for (int i = 0; i < n; i++) {
            if (ship.getUUID().equals(st.bay(i).docked)) return i;
        }
        return -1;
    }

    /** Hatch extent: the ship's footprint plus a margin, capped to the
     * dock's. Returns {@code {across, along, depth}}. */
    private static float[] hatchSize(Station s, int bay, ShipTier tier) {
        HangarBays.Dock dk = HangarBays.dock(s, bay);
        ShipTier.Size sz = tier.size();
        // Each extent is the ship size plus one block, but never wider than the dock opening: a
        // dock halfW of 3 caps across at 7.
        float across = Math.min(sz.span() + 1F, 2 * dk.halfW() + 1F);
        float along = Math.min(sz.length() + 1F, 2 * dk.halfL() + 1F);
        // Depth uses the larger of the model height and hit height, plus two blocks, so the whole
        // hull ends up below the deck.
        return new float[] {across, along, Math.max(sz.height(), sz.hitHeight()) + 2F};
    }

    // ---- the console ---------------------------------------------------

    /** Opens the terminal for the bay the ship is docked in. */
    public static void openFor(ServerPlayer p, SpaceshipEntity ship) {
        Station s = stationOf(ship);
        int bay = dockedBay(ship);
        if (s != null && bay >= 0) openBay(p, (ServerLevel) ship.level(), s, bay);
    }

    /** Opens the terminal for the bay whose clamp was clicked; false if the
     * position is no bay clamp of a hangar station. */
    public static boolean openAtClamp(ServerLevel level, BlockPos clickedClamp, ServerPlayer player) {
        Station station = Factories.stationAt(level, clickedClamp);
        if (station == null || !station.has(Upgrade.HANGAR)) return false;
        int bay = HangarBays.index(station, clickedClamp.subtract(station.plotOrigin()));
        if (bay < 0) return false;
        openBay(player, level, station, bay);
        return true;
    }

    static void openBay(ServerPlayer p, ServerLevel level, Station s, int bayIdx) {
        MinecraftServer server = level.getServer();
        FactoryData.State st = FactoryData.get(server).of(s.id());
        FactoryData.Bay b = st.bay(bayIdx);
        boolean busy = busyBay(s.id(), bayIdx);

        int shipId = -1, tier = 0;
        String shipName = "", owner = "", said = "";
        boolean yours = false, crates = false;
        Entity e = b.docked == null ? null : level.getEntity(b.docked);
        if (e instanceof SpaceshipEntity ship && !ship.lifting()) {
            shipId = ship.getId();
            tier = ship.tier().ordinal();
            shipName = ship.hasCustomName() ? ship.getCustomName().getString() : "";
            owner = ship.ownerName(server);
            // A ship with no owner counts as the player's own.
            yours = ship.owner() == null || ship.mayCommand(p);
            crates = yours && ship.fit().cargoSlots() > 0;
            said = yours ? storeBlock(server, ship) : "message.melmelix.hangar_store.not_yours";
        }

        UUID id = p.getUUID();
        StoredShips stored = StoredShips.get(server);
        List<HangarStorageNetwork.Row> rows = new ArrayList<>();
        for (StoredShips.Entry en : stored.of(id)) {
            ShipTier t = ShipTier.byOrdinal(en.tier);
            boolean fits = t != null && HangarBays.fits(s, bayIdx, t);
            rows.add(new HangarStorageNetwork.Row(en.ship, en.tier, en.name, en.hull, en.fuel, fits));
        }

        // The bay is offered for retrieval only if no ship is recorded there, no lift runs, no
        // entity blocks the pad and no cradle is building in it.
        boolean free = b.free() && !busy
                && !Hangar.occupied(level, s, bayIdx, null)
                && !Factories.cradleBuilding(s, st, bayIdx);
        PacketDistributor.sendToPlayer(p, new HangarStorageNetwork.Bay(
                s.id(), bayIdx, s.abs(HangarBays.of(s).get(bayIdx)),
                HangarBays.isCradle(s, bayIdx), shipId, tier, shipName, owner,
                yours, crates, said, free, busy,
                rows, MAX_STORED), new CustomPacketPayload[0]);
    }

    /** What (if anything) stops storing this hull, as a lang key. */
    private static String storeBlock(MinecraftServer server, SpaceshipEntity ship) {
        // An empty string means nothing blocks storing. Any other value is a lang key that is
        // shown to the player.
        if (ship.lifting() || Hangar.busy(ship)) {
            return "message.melmelix.hangar_store.busy";
        }
        if (occupied(server, ship)) return "message.melmelix.hangar_store.occupied";
        UUID owner = ship.owner();
        // Ownerless ships are not held to the per-owner limit here.
        if (owner != null && StoredShips.get(server).count(owner) >= MAX_STORED) {
            return "message.melmelix.hangar_store.full";
        }
        return "";
    }

    /**
     * Whether anyone is aboard: riding passengers, recorded crew, or players
     * standing in the owner's interior of this ship's class.
     */
    static boolean occupied(MinecraftServer server, SpaceshipEntity ship) {
        if (!ship.getPassengers().isEmpty()) return true;
        // Ships without an interior have nowhere else for anyone to be, so passengers alone
        // decide.
        if (!ship.tier().interior()) return false;
        if (!ShipCrew.all(ship).isEmpty()) return true;
        ServerLevel level = server.getLevel(ShipInteriors.LEVEL);
        UUID owner = ship.owner();
        if (level == null || owner == null) return false;
        ShipInteriors data = ShipInteriors.get(server);
        int cls = ShipInteriors.cls(ship.tier().level());
        for (ServerPlayer p : level.players()) {
            ShipInteriors.Interior in = data.atPos(p.getX(), p.getY(), p.getZ());
            // Interiors are matched by owner and ship class, not by the ship itself, so any player
            // in the owner's interior of that class counts as aboard.
            if (in != null && in.owner().equals(owner) && in.tier() == cls) return true;
        }
        return false;
    }

    static void handle(ServerPlayer p, HangarStorageNetwork.Action msg) {
        ServerLevel level = p.server.getLevel(Stations.LEVEL);
        Station s = level == null ? null : Stations.get(p.server).byId(msg.station());
        // Actions from clients are checked before use: wrong level, a missing station or hangar,
        // or a bay index out of range drops the packet silently.
        if (s == null || p.level() != level || !s.has(Upgrade.HANGAR)
                || msg.bay() < 0 || msg.bay() >= HangarBays.of(s).size()) return;
        // Only within 32 blocks of the bay clamp.
        BlockPos clamp = s.abs(HangarBays.of(s).get(msg.bay()));
        // 1024 is 32 squared, so the distance check needs no square root.
        if (p.distanceToSqr(clamp.getCenter()) > 1024.0) return;
        switch (msg.action()) {
            case 0 -> store(p, level, s, msg.bay());
            case 1 -> retrieve(p, level, s, msg.bay(), msg.ship());
            case 2 -> {
                // Open the cargo hold of the ship docked in this bay.
                FactoryData.State st = FactoryData.get(p.server).of(s.id());
                UUID dockedId = st.bay(msg.bay()).docked;
                if (dockedId != null
                        && level.getEntity(dockedId) instanceof SpaceshipEntity ship
                        && !ship.lifting() && ship.fit().cargoSlots() > 0
                        && ship.ownerOnly(p, "message.melmelix.ship.hold_locked")) {
                    ship.openHold(p);
                }
            }
            default -> { }
        }
    }

    private static void say(ServerPlayer p, String key, ChatFormatting c, Object... args) {
        p.displayClientMessage(Component.translatable(key, args).withStyle(c), true);
    }

    private static Component shipName(SpaceshipEntity ship) {
        return ship.hasCustomName() ? ship.getCustomName()
                : Component.translatable(ship.tier().langKey());
    }

    private static Component shipName(int tier, String custom) {
        ShipTier t = ShipTier.byOrdinal(tier);
        return !custom.isEmpty() ? Component.literal(custom)
                : Component.translatable(t == null
                        ? "gui.melmelix.hangar_bay.ship" : t.langKey());
    }

    // ---- store ----------------------------------------------------------

    static void store(ServerPlayer p, ServerLevel level, Station s, int bayIdx) {
        MinecraftServer server = p.server;
        FactoryData.State st = FactoryData.get(server).of(s.id());
        FactoryData.Bay b = st.bay(bayIdx);
        if (busyBay(s.id(), bayIdx)) {
            say(p, "message.melmelix.hangar_store.busy", ChatFormatting.GOLD);
            return;
        }
        Vec3 pad = Hangar.bay(s, bayIdx);
        Entity e = b.docked == null ? null : level.getEntity(b.docked);
        // The ship has to sit within 1.5 blocks of the pad, so a ship recorded as docked but
        // drifted away cannot be pulled down.
        if (!(e instanceof SpaceshipEntity ship) || !ship.isAlive()
                || ship.position().distanceTo(pad) > 1.5) {
            say(p, "message.melmelix.hangar_store.not_docked", ChatFormatting.GRAY);
            return;
        }
        if (!ship.ownerOnly(p, "message.melmelix.hangar_store.not_yours")) return;
        String why = storeBlock(server, ship);
        // An ownerless ship is filed under the storing player, so that player's roster limit applies.
        if (why.isEmpty() && ship.owner() == null
                && StoredShips.get(server).count(p.getUUID()) >= MAX_STORED) {
            why = "message.melmelix.hangar_store.full";
        }
        if (!why.isEmpty()) {
            // MAX_STORED is passed for the "full" message. Other keys ignore it.
            say(p, why, ChatFormatting.GOLD, MAX_STORED);
            return;
        }

        float[] sz = hatchSize(s, bayIdx, ship.tier());
        long now = level.getGameTime();
        // The ship is snapped onto the pad first, so the lift animates from the spot the clients
        // are shown.
        ship.moveTo(pad.x, pad.y, pad.z, Hangar.dockYaw(s), 0F);
        Lift l = new Lift(s.id(), bayIdx, ship.getUUID(), ship.owner(), p.getUUID(),
                DOWN, now, pad, sz[0], sz[1], Hangar.dockYaw(s), sz[2],
                ship.getId(), shipName(ship).getString());
        LIFTS.add(l);
        // The ship is marked riding together with adding the lift, so manages() is true from the
        // first tick of the lift.
        RIDING.add(ship.getUUID());
        ship.startLift(DOWN, now, pad.y, sz[2]);
        broadcast(level, l, true);
        // The dock's release sound pitched down, plus the hatch piston.
        sound(level, pad, ShipSounds.DOCK_RELEASE.get(), 1F, 0.85F);
        sound(level, pad, SoundEvents.PISTON_EXTEND, 0.9F, 0.5F);
        say(p, "message.melmelix.hangar_store.storing",
                ChatFormatting.AQUA, bayIdx + 1, shipName(ship));
    }

    // ---- retrieve ---------------------------------------------------------

    static void retrieve(ServerPlayer p, ServerLevel level, Station s, int bayIdx, UUID shipId) {
        MinecraftServer server = p.server;
        StoredShips data = StoredShips.get(server);
        StoredShips.Entry en = shipId == null ? null : data.find(p.getUUID(), shipId);
        if (en == null) {
            say(p, "message.melmelix.hangar_store.missing", ChatFormatting.GRAY);
            return;
        }
        ShipTier tier = ShipTier.byOrdinal(en.tier);
        FactoryData.State st = FactoryData.get(server).of(s.id());
        if (busyBay(s.id(), bayIdx)) {
            say(p, "message.melmelix.hangar_store.busy", ChatFormatting.GOLD);
            return;
        }
        // An unknown tier ordinal is reported as too big rather than loaded.
        if (tier == null || !HangarBays.fits(s, bayIdx, tier)) {
            say(p, "message.melmelix.hangar_store.too_big", ChatFormatting.GOLD,
                    shipName(en.tier, en.name));
            return;
        }
        Vec3 pad = Hangar.bay(s, bayIdx);
        BlockPos bp = BlockPos.containing(pad);
        // The pad chunk and its entities must be loaded. Otherwise the tick loop would drop the
        // lift at once, and the occupancy check would not see the entities.
        if (!st.bay(bayIdx).free() || Hangar.occupied(level, s, bayIdx, null)
                || Factories.cradleBuilding(s, st, bayIdx)
                || !level.isLoaded(bp) || !level.areEntitiesLoaded(ChunkPos.asLong(bp))) {
            say(p, "message.melmelix.hangar_store.bay_taken", ChatFormatting.GOLD);
            return;
        }
        // A ship with the same UUID already in any level would clash with the loaded copy, so
        // retrieval is refused.
        for (ServerLevel l : server.getAllLevels()) {
            if (l.getEntity(en.ship) != null) {
                say(p, "message.melmelix.hangar_store.duplicate", ChatFormatting.RED);
                return;
            }
        }
        // if the saved entity cannot be loaded, the entry stays in the roster
        CompoundTag tag = StoredShips.upgraded(server, en);
        // The identity function adds no passengers or extra handling. The entity is added to the
        // level further down.
        Entity e = EntityType.loadEntityRecursive(tag, level, x -> x);
        if (!(e instanceof SpaceshipEntity ship)) {
            say(p, "message.melmelix.hangar_store.missing", ChatFormatting.RED);
            return;
        }

        float[] sz = hatchSize(s, bayIdx, ship.tier());
        long now = level.getGameTime();
        float yaw = Hangar.dockYaw(s);
        // The fetched ship starts a full depth below the pad, matching offset() for UP at age 0.
        ship.moveTo(pad.x, pad.y - sz[2], pad.z, yaw, 0F);
        ship.setYHeadRot(yaw);
        // The fetching player becomes the owner recorded on the lift, not the stored owner.
        Lift l = new Lift(s.id(), bayIdx, ship.getUUID(), p.getUUID(), p.getUUID(),
                UP, now, pad, sz[0], sz[1], yaw, sz[2], -1, shipName(ship).getString());
        // marked as riding before the entity joins the level
        RIDING.add(ship.getUUID());
        ship.startLift(UP, now, pad.y, sz[2]);
        if (!level.tryAddFreshEntityWithPassengers(ship)) {
            // If the level refuses the entity, the riding mark is undone and the stored entry
            // stays, so nothing is lost.
            RIDING.remove(ship.getUUID());
            say(p, "message.melmelix.hangar_store.duplicate", ChatFormatting.RED);
            return;
        }
        // The roster entry is removed only after the entity is in the world.
        data.remove(p.getUUID(), en.ship);
        l.shipId = ship.getId();
        LIFTS.add(l);
        // dock now, not at settle: a second retrieve on the same pad must
        // already fail the bay-free check above
        st.bay(bayIdx).docked = ship.getUUID();
        st.dirty = true;
        FactoryData.get(server).setDirty();
        broadcast(level, l, true);
        sound(level, pad, ShipSounds.DOCK_RELEASE.get(), 1F, 0.85F);
        sound(level, pad, SoundEvents.PISTON_EXTEND, 0.9F, 0.5F);
        say(p, "message.melmelix.hangar_store.retrieving",
                ChatFormatting.AQUA, bayIdx + 1, shipName(ship));
    }

    // ---- the lift -----------------------------------------------------------

    private static void sound(ServerLevel level, Vec3 at, SoundEvent ev, float vol, float pitch) {
        level.playSound(null, at.x, at.y + 0.5, at.z, ev, SoundSource.BLOCKS, vol, pitch);
    }

    private static void broadcast(ServerLevel level, Lift l, boolean opened) {
        PacketDistributor.sendToPlayersInDimension(level, l.sync(opened), new CustomPacketPayload[0]);
    }

    /** Messages the player who started the lift, if online. */
    private static void tellBy(MinecraftServer server, Lift l, String key, ChatFormatting c, Object... args) {
        ServerPlayer p = server.getPlayerList().getPlayer(l.by);
        if (p != null) say(p, key, c, args);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (LIFTS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        ServerLevel level = server.getLevel(Stations.LEVEL);
        for (Lift l : LIFTS) {
            // A missing stations level retires every lift without ticking it.
            if (level != null && tick(server, level, l)) continue;
            // finished (or abandoned by a vanished level/station/entity)
            LIFTS.remove(l);
            RIDING.remove(l.ship);
            // A final closed-hatch sync, so clients drop the animation.
            if (level != null) broadcast(level, l, false);
        }
    }

    /** One tick of one lift; false retires it. */
    private static boolean tick(MinecraftServer server, ServerLevel level, Lift l) {
        BlockPos bp = BlockPos.containing(l.at);
        Station s = Stations.get(server).byId(l.station);
        // An unloaded pad retires the lift. The ship then stays wherever its own lift state left
        // it.
        if (s == null || !level.isLoaded(bp) || !level.areEntitiesLoaded(ChunkPos.asLong(bp))) {
            return false;
        }
        FactoryData fd = FactoryData.get(server);
        FactoryData.State st = fd.of(l.station);
        FactoryData.Bay b = st.bay(l.bay);
        long now = level.getGameTime();
        long age = now - l.start;

        // A periodic resync once a second, at age 10, 30, 50 and so on, for clients that missed
        // the start.
        if (age % 20 == 10) broadcast(level, l, true);

        if (age == OPEN) { // hatch fully open, the slide begins
            sound(level, l.at, ShipSounds.TRACTOR_HUM.get(), 0.9F, l.mode == DOWN ? 0.7F : 0.8F);
            sound(level, l.at, SoundEvents.BEACON_POWER_SELECT, 0.6F, l.mode == DOWN ? 0.6F : 0.9F);
        }
        if (age == OPEN + SLIDE) {
            sound(level, l.at, SoundEvents.PISTON_CONTRACT, 0.9F, 0.5F);
        }

        if (l.onLift) {
            Entity e = level.getEntity(l.ship);
            // If the ship was killed, unloaded or had its lift ended elsewhere, the lift is
            // retired.
            if (!(e instanceof SpaceshipEntity ship) || !ship.isAlive() || !ship.lifting()) {
                return false; // ship gone or no longer lifting
            }
            if (age >= OPEN + SLIDE) {
                if (l.mode == DOWN) {
                    // Occupancy is checked again at the bottom, because someone may have boarded
                    // during the slide.
                    if (occupied(server, ship)) {
                        // someone is aboard: send the ship back up
                        l.mode = UP;
                        // Backdating start by OPEN makes the age equal OPEN at once: the hatch
                        // stays open and the climb starts now, without reopening.
                        l.start = level.getGameTime() - OPEN;
                        ship.startLift(UP, l.start, l.at.y, l.depth);
                        broadcast(level, l, true);
                        tellBy(server, l, "message.melmelix.hangar_store.occupied",
                                ChatFormatting.GOLD);
                        return true;
                    }
                    commit(server, level, l, ship);
                } else {
                    ship.endLift();
                    ship.moveTo(l.at.x, l.at.y, l.at.z, l.yaw, 0F);
                    // With onLift false, the entry is only kept to close the hatch over the next
                    // OPEN ticks.
                    l.onLift = false; // the client swaps to the real entity now
                    RIDING.remove(l.ship);
                    sound(level, l.at, ShipSounds.DOCK_CLAMP.get(), 1F, 1F);
                    tellBy(server, l, "message.melmelix.hangar_store.retrieved",
                            ChatFormatting.GREEN, Component.literal(l.name), l.bay + 1);
                }
            }
            return true;
        }

        // The bay is cleared only once the hatch has closed, and only for a store, so the pad
        // cannot be reused while it is still open.
        if (age >= OPEN + SLIDE + OPEN) { // hatch closed
            // The bay is cleared only if it still names this ship.
            if (l.mode == DOWN && l.ship.equals(b.docked)) {
                b.docked = null;
                st.dirty = true;
                fd.setDirty();
            }
            sound(level, l.at, ShipSounds.DOCK_CLAMP.get(), 0.8F, 0.8F);
            return false;
        }
        return true;
    }

    /** The hull is below the deck: pack it away and free the bay. */
    private static void commit(MinecraftServer server, ServerLevel level,
                               Lift l, SpaceshipEntity ship) {
        // settle the ship on the pad before saving it
        ship.endLift();
        ship.moveTo(l.at.x, l.at.y, l.at.z, l.yaw, 0F);
        // The ship is saved settled on the pad with no motion, so a retrieved copy starts at rest.
        ship.setDeltaMovement(Vec3.ZERO);

        CompoundTag tag = new CompoundTag();
        // An ownerless ship is filed under the player who stored it.
        UUID owner = ship.owner() != null ? ship.owner() : l.by;
        if (!ship.save(tag)) { // save refused: send it back up
            l.mode = UP;
            // Same backdating as the occupancy abort, so the ship rises at once with the hatch
            // open.
            l.start = level.getGameTime() - OPEN;
            ship.startLift(UP, l.start, l.at.y, l.depth);
            broadcast(level, l, true);
            return;
        }
        StoredShips data = StoredShips.get(server);
        // Fractions are kept in 0..1. The divisor of at least 1 avoids dividing by zero: damage 30
        // of max 120 gives hull 0.75.
        float hull = Mth.clamp(1F - ship.damage()
                / Math.max(1F, ship.maxDamage()), 0F, 1F);
        float fuel = Mth.clamp(ship.energy()
                / Math.max(1F, ship.tank()), 0F, 1F);
        data.add(owner, ship.getUUID(), ship.tier().ordinal(),
                ship.hasCustomName() ? ship.getCustomName().getString() : "",
                hull, fuel, level.getGameTime(), tag);
        // The entity is removed only after the entry is added, so the ship exists in one place or
        // the other.
        ship.discard();
        l.onLift = false;
        RIDING.remove(l.ship);
        sound(level, l.at, ShipSounds.DOCK_CLAMP.get(), 0.7F, 0.6F);
        tellBy(server, l, "message.melmelix.hangar_store.stored",
                ChatFormatting.GREEN, Component.literal(l.name),
                data.count(owner), MAX_STORED);
    }

    // ---- hints ----------------------------------------------------------------

    /**
     * Action-bar hints near a bay: looking at your own docked ship offers
     * storing it, looking at a free bay clamp while you have stored ships
     * offers retrieving one. At most one hint every 200 ticks.
     */
    @SubscribeEvent
    public static void hints(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)
                || p.tickCount % 10 != 3 || p.isPassenger() || p.isSpectator()
                || !Stations.isStations(p.level())) return;
        int now = p.server.getTickCount();
        Integer told = TOLD.get(p.getUUID());
        // now >= told resets the cooldown if the tick counter went backwards, for example after a
        // restart with the map still holding an entry.
        if (told != null && now - told < 200 && now >= told) return;
        Station s = Stations.get(p.server).atPos(p.getX(), p.getZ());
        FactoryData.State st = s == null || !s.has(Upgrade.HANGAR)
                ? null : FactoryData.get(p.server).peek(s.id());
        if (st == null) return;

        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getViewVector(1F);
        // Rays run REACH/2 = 12 blocks from the eye.
        Vec3 view = eye.add(look.scale(REACH / 2));
        List<BlockPos> bays = HangarBays.of(s);
        int stored = StoredShips.get(p.server).count(p.getUUID());
        for (int i = 0; i < Math.min(bays.size(), st.bays.size()); i++) {
            Vec3 pad = Hangar.bay(s, i);
            // Bays more than 24 blocks away, or with a lift running, are skipped.
            if (pad.distanceToSqr(p.position()) > 24 * 24 || busyBay(s.id(), i)) continue;
            FactoryData.Bay b = st.bay(i);
            if (b.docked != null) {
                // only for the player's own ship in view
                Entity e = p.serverLevel().getEntity(b.docked);
                if (e instanceof SpaceshipEntity ship && !ship.lifting()
                        && ship.owner() != null && ship.owner().equals(p.getUUID())
                        && ship.getBoundingBox().inflate(0.5).clip(eye, view).isPresent()) {
                    TOLD.put(p.getUUID(), now);
                    p.displayClientMessage(Component.translatable(
                            "message.melmelix.hangar_store.hint_ship", i + 1)
                            .withStyle(ChatFormatting.GRAY), true);
                    return;
                }
            } else if (stored > 0 && b.free()) {
                // The clamp block is widened by one block sideways only, to make it easier to hit
                // with a look.
                AABB bounds = new AABB(s.abs(bays.get(i))).inflate(1, 0, 1);
                if (bounds.clip(eye, view).isPresent()) {
                    TOLD.put(p.getUUID(), now);
                    p.displayClientMessage(Component.translatable(
                            "message.melmelix.hangar_store.hint_bay", i + 1, stored)
                            .withStyle(ChatFormatting.GRAY), true);
                    return;
                }
            }
        }
    }

    /** A player arriving in the stations level gets the lifts already running. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && Stations.isStations(p.level())) {
            // Sent as opened even for lifts already closing. The next periodic or final sync
            // corrects this.
            for (Lift l : LIFTS) {
                PacketDistributor.sendToPlayer(p, l.sync(true), new CustomPacketPayload[0]);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        TOLD.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static state outlives a single server run in the same process, so it is cleared here, or
        // stale lifts would carry into the next world.
        LIFTS.clear();
        RIDING.clear();
        TOLD.clear();
    }
}
