package com.melmelix.space.station.shuttle;

import com.melmelix.space.station.Mega;
import com.melmelix.space.station.Station;
import com.melmelix.space.station.StationNames;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Flight choreography around a {@link LaunchShuttleEntity}: the ascent from a
 * surface pad to the station, the docking and undocking shots at the station,
 * and the landing back on the surface. This decides when each flight beat
 * plays; the entity moves and renders it.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ShuttleFlights {
    private ShuttleFlights() {
    }

    /** A one-shot fired some server ticks from now. */
    private record Task(int at, Runnable run) {
    }

    private static final List<Task> TASKS = new ArrayList<>();

    /** A landing destination: where the shuttle comes down. */
    record Target(ResourceKey<Level> dim, Vec3 at) {
    }

    // Kept-tag key marking a player who was mid-flight, so login can settle them.
    static final String RIDE = "melmelix_shuttle_ride";
    /** A player mid-ASCENT to the station. */
    private static final int RIDE_UP = 1;
    /** A player mid-DROP home. */
    private static final int RIDE_DOWN = 2;

    /** Blocks above the build ceiling at which an ascent hands over to the station. */
    private static final int ABOVE_LIMIT = 90;

    /** The drop from a station landing, as blocks above the build ceiling. */
    private static final int HOME_ABOVE = 40;

    /** Approach distance handed to the docking and undocking flights. */
    private static final int DOCK_DIST = 70;

    /** Landing targets waiting for a recalled shuttle to reach the station. */
    private static final Map<java.util.UUID, Target> PENDING = new HashMap<>();

    /** Set while {@link #letOff} dismounts a rider, so {@link #onMount} lets it through. */
    private static boolean letOff;

    private static final double SEAT_HEIGHT = 3.0;

    private static void later(MinecraftServer server, int ticks, Runnable r) {
        // The delay is clamped to at least one tick, so a task never runs on the tick that
        // scheduled it.
        TASKS.add(new Task(server.getTickCount() + Math.max(1, ticks), r));
    }

    static void say(ServerPlayer p, String key, ChatFormatting colour, Object... args) {
        p.displayClientMessage(Component.translatable(key, args).withStyle(colour), true);
    }

    private static void sound(ServerLevel level, Vec3 at, SoundEvent s, float vol, float pitch) {
        level.playSound(null, at.x, at.y, at.z, s, SoundSource.NEUTRAL, vol, pitch);
    }

    private static void ride(ServerPlayer p, int kind) {
        net.minecraft.nbt.CompoundTag t = StationAccess.kept(p);
        if (kind == 0) {
            t.remove(RIDE);
        } else {
            t.putInt(RIDE, kind);
        }
    }

    /**
     * Take the rider off at the end of a flight. A moving shuttle refuses
     * {@link #onMount dismounts}, so the removal goes through this bypass.
     */
    static void letOff(Entity rider) {
        // The flag only covers this synchronous stopRiding call. The finally block clears it even
        // if dismounting throws, so the seat lock cannot stay open.
        letOff = true;
        try {
            rider.stopRiding();
        } finally {
            letOff = false;
        }
    }

    /** The live station, or {@code null} while it is still building. */
    static Station station(MinecraftServer server) {
        Station s = Mega.get(server);
        return s != null && s.builtMask() >= 0 ? s : null;
    }

    /** A surface world: the overworld or a known planet body. */
    static boolean launchable(Level level) {
        if (com.melmelix.space.transfer.SpaceTransfer.isSpace(level)
                || com.melmelix.space.station.Stations.isStations(level)) {
            return false;
        }
        return level.dimension() == Level.OVERWORLD
                || com.melmelix.space.SpaceSystem.bodyOf(level.dimension()) != null;
    }

    /** Nothing solid more than five blocks overhead, across a 3x3 column. */
    static boolean openSky(net.minecraft.server.level.ServerLevel level, Vec3 at) {
        int x = net.minecraft.util.Mth.floor(at.x);
        int z = net.minecraft.util.Mth.floor(at.z);
        int top = net.minecraft.util.Mth.floor(at.y) + 5;
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                // Any column of the 3x3 around the pad whose highest motion-blocking block is more
                // than 5 blocks above the pad blocks the launch.
                if (level.getHeight(Heightmap.Types.MOTION_BLOCKING, x + ox, z + oz) > top) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Right-click: the owner (or a creative player) boards the shuttle, or
     * folds it away when sneaking.
     */
    static void interact(ServerPlayer p, LaunchShuttleEntity e) {
        java.util.UUID owner = e.owner();
        // Only the owner or a player in creative mode can use an owned shuttle. An unowned one is
        // open to everyone.
        if (owner != null && !owner.equals(p.getUUID()) && !p.getAbilities().instabuild) {
            say(p, "message.melmelix.shuttle.not_yours", ChatFormatting.RED);
            return;
        }
        if (p.isShiftKeyDown()) {
            fold(p, e);
            return;
        }
        board(p, e);
    }

    /**
     * Fold the shuttle back into a blueprint, dropped at his feet if his
     * inventory is full.
     */
    private static void fold(ServerPlayer p, LaunchShuttleEntity e) {
        net.minecraft.server.level.ServerLevel level = p.serverLevel();
        e.ejectPassengers();
        // The hangar entry is forgotten under the player's UUID when the shuttle has no owner.
        ShuttleHangar.forget(p.server, e.owner() == null ? p.getUUID() : e.owner());
        e.discard();
        net.minecraft.world.item.ItemStack sheet = new net.minecraft.world.item.ItemStack(ShuttleRegistry.BLUEPRINT.get());
        if (!p.getInventory().add(sheet)) {
            p.drop(sheet, false);
        }
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                e.getX(), e.getY() + 2.0, e.getZ(), 30, 0.8, 1.6, 0.8, 0.04);
        sound(level, e.position(), net.minecraft.sounds.SoundEvents.ANVIL_USE, 0.6F, 1.5F);
        say(p, "message.melmelix.shuttle.folded", ChatFormatting.AQUA);
        ShuttleNet.send(p);
    }

    /**
     * Board and ascend: seat him, start the launch and play the launch camera.
     */
    static void board(ServerPlayer p, LaunchShuttleEntity e) {
        net.minecraft.server.level.ServerLevel level = p.serverLevel();
        if (!StationAccess.has(p)) {
            say(p, "message.melmelix.shuttle.no_access", ChatFormatting.RED);
            return;
        }
        if (station(p.server) == null) {
            say(p, "message.melmelix.station.still_building", ChatFormatting.RED);
            return;
        }
        if (!launchable(level)) {
            say(p, "message.melmelix.shuttle.cannot_here", ChatFormatting.RED);
            return;
        }
        if (!openSky(level, e.position())) {
            say(p, "message.melmelix.shuttle.no_sky", ChatFormatting.RED);
            return;
        }
        if (p.isPassenger() || com.melmelix.bossfight.Cutscenes.isHeld(p)
                || com.melmelix.cinema.SceneCam.playing(p)) {
            say(p, "message.melmelix.shuttle.busy", ChatFormatting.RED);
            return;
        }
        // The shuttle is claimed and launched only if he is actually seated.
        if (!p.startRiding(e, true)) {
            return;
        }
        // An unowned shuttle belongs to whoever first boards it.
        if (e.owner() == null) {
            e.setOwner(p.getUUID());
        }
        e.begin((byte) 1, e.position(), 0);
        ShuttleHangar.tookOff(e, true);
        ride(p, RIDE_UP);

        net.minecraft.server.level.ServerLevel space = level;
        // The handover height; the camera length is planned for the climb to this height.
        int top = space.getMaxBuildHeight() + ABOVE_LIMIT;
        // Plan for at least 40 blocks of climb, even from a pad already near the ceiling.
        double h = Math.max(40, top - e.getY());
        // Frames of constant acceleration 0.012 per tick needed to climb h blocks: t = sqrt(2h/a).
        // The extra factor of 2 in the divisor doubles the count. For h = 200 that gives
        // ceil(sqrt(400 / 0.024)) = 130 ticks.
        int climb = (int) Math.ceil(Math.sqrt(2 * h / (0.012F * 2)));
        // Camera length is the 70-tick countdown and spool-up, then the climb, then 20 ticks of
        // slack. For the 130-tick climb above this is 220.
        int length = 70 + climb + 20;

        // Camera keys around the shuttle, relative to its heading.
        net.minecraft.world.phys.Vec3 f = LaunchShuttleEntity.heading(e.getYRot());
        // Unit vector to the shuttle's right in the horizontal plane: the heading rotated a
        // quarter turn about the vertical axis.
        net.minecraft.world.phys.Vec3 s = new net.minecraft.world.phys.Vec3(f.z, 0, -f.x);
        java.util.List<com.melmelix.cinema.SceneCam.Key> keys = new java.util.ArrayList<>();
        keys.add(key(f.scale(7.5).add(s.scale(4)).add(0, 2.2, 0), 0));
        keys.add(key(f.scale(6.0).add(s.scale(2.5)).add(0, 0.6, 0), 60));
        keys.add(key(f.scale(4.5).add(s.scale(3.0)).add(0, -3.0, 0), 50));
        keys.add(key(f.scale(3.0).add(s.scale(2.2)).add(0, -9.0, 0), 60));
        // The last key takes whatever time the earlier keys (170 ticks) leave, but never less than
        // 20 ticks. For a length of 220 that is 50.
        keys.add(key(f.scale(1.8).add(s.scale(1.2)).add(0, -7.0, 0), Math.max(20, length - 170)));
        com.melmelix.cinema.SceneCam.play(java.util.List.of(p),
                new com.melmelix.cinema.SceneCam.Path(keys, e.getId(), true, false));

        say(p, "message.melmelix.shuttle.boarded", ChatFormatting.AQUA);
        sound(level, e.position(), net.minecraft.sounds.SoundEvents.IRON_DOOR_CLOSE, 0.8F, 0.7F);
        ShuttleNet.send(p);
    }

    private static com.melmelix.cinema.SceneCam.Key key(Vec3 rel, int ticks) {
        return new com.melmelix.cinema.SceneCam.Key(rel, 0, 0, ticks);
    }

    /**
     * Per-tick sounds and effects for each flight mode: 1 ascent, 2 leaving the
     * pad unmanned, 3 landing, 4 docking, 5 undocking.
     */
    static void tick(net.minecraft.server.level.ServerLevel level, LaunchShuttleEntity e, byte mode, int t) {
        Vec3 at = e.position();
        switch (mode) {
            case 1 -> launchTick(level, e, t, at);
            case 2 -> {
                if (t == 30) {
                    ignition(level, e, at, 0.7F);
                } else if (t > 30 && t % 10 == 0) {
                    sound(level, at, com.melmelix.registry.ModSounds.SUIT_BOOST_LOOP.get(), 1.4F, 0.6F);
                }
                // The unmanned climb counts as arrived once the shuttle is 40 blocks above the
                // build ceiling (HOME_ABOVE), or after 400 ticks if it never gets that high.
                // arrived then brings it down at any pending target.
                if (e.getY() > level.getMaxBuildHeight() + 40 || t > 400) {
                    e.discard();
                    ShuttleHangar.flightOver(e.owner(), e.getUUID());
                    arrived(level.getServer(), e.owner());
                }
            }
            case 3 -> landTick(level, e, t, at);
            // Docking only plays sounds; the camera flies the approach.
            case 4 -> {
                if (t % 12 == 0 && t < 150) {
                    sound(level, at, com.melmelix.registry.ModSounds.SUIT_BOOST_LOOP.get(), 0.9F, 0.8F);
                }
                if (t == 130) {
                    sound(level, at, com.melmelix.space.ship.ShipSounds.DOCK_ENGAGE.get(), 1.0F, 0.95F);
                }
                if (t == 150) {
                    sound(level, at, com.melmelix.space.ship.ShipSounds.DOCK_CLAMP.get(), 1.2F, 0.9F);
                }
                // The docking shuttle exists only for the camera and is removed at tick 180, after
                // the clamp sound.
                if (t >= 180) {
                    e.discard();
                }
            }
            case 5 -> {
                if (t == 2) {
                    sound(level, at, com.melmelix.space.ship.ShipSounds.DOCK_RELEASE.get(), 1.2F, 0.9F);
                } else if (t == 18) {
                    sound(level, at, com.melmelix.registry.ModSounds.SUIT_BOOST_START.get(), 1.4F, 0.7F);
                } else if (t > 18 && t % 12 == 0) {
                    sound(level, at, com.melmelix.registry.ModSounds.SUIT_BOOST_LOOP.get(), 1.2F, 0.7F);
                }
                // At tick 70 the undocking shot hands the owner to the fade home. The undock
                // entity stays until tick 120 so the camera keeps its target while the screen goes
                // black.
                if (t == 70) {
                    // Fade him out at the station and fly him home.
                    homeAtBlack(level.getServer(), e.owner());
                }
                if (t >= 120) {
                    e.discard();
                }
            }
            default -> {
            }
        }
    }

    /** The player on this shuttle, if any. */
    private static ServerPlayer rider(LaunchShuttleEntity e) {
        for (net.minecraft.world.entity.Entity p : e.getPassengers()) {
            if (p instanceof net.minecraft.server.level.ServerPlayer sp) {
                return sp;
            }
        }
        return null;
    }

    /**
     * The ignition burst: explosion, cloud and smoke particles with the
     * take-off sounds, scaled by {@code size}.
     */
    private static void ignition(net.minecraft.server.level.ServerLevel level, LaunchShuttleEntity e, Vec3 at, float size) {
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                at.x, at.y + 0.4, at.z, 2, 0.6, 0.1, 0.6, 0.0);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                at.x, at.y + 0.3, at.z, (int) (40 * size), 2.0, 0.2, 2.0, 0.14);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.CAMPFIRE_SIGNAL_SMOKE,
                at.x, at.y + 0.3, at.z, (int) (14 * size), 1.6, 0.2, 1.6, 0.02);
        sound(level, at, com.melmelix.registry.ModSounds.FLIGHT_TAKEOFF.get(), 2.0F, 0.6F);
        sound(level, at, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 0.8F * size, 0.5F);
        sound(level, at, net.minecraft.sounds.SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 1.6F, 0.5F);
    }

    /**
     * The ascent: countdown, engine spool-up, lift-off, then a fade to the
     * station once the shuttle is high enough.
     */
    private static void launchTick(net.minecraft.server.level.ServerLevel level, LaunchShuttleEntity e, int t, Vec3 at) {
        ServerPlayer p = rider(e);
        int ig = 70;

        // Countdown: 3, 2, 1.
        if (t == 1 || t == 21 || t == 41) {
            // Countdown number from t: 1 gives 3, 21 gives 2, 41 gives 1.
            int n = 3 - ((t - 1) / 20);
            if (p != null) {
                say(p, "message.melmelix.shuttle.countdown", ChatFormatting.GOLD, n);
            }
            sound(level, at.add(0, 3, 0), SoundEvents.NOTE_BLOCK_BIT.value(), 1.0F, 1.2F);
        }

        // ── Spool-up before ignition, then IGNITION (t == ig) ──────────────
        if (t == ig - 20) {
            sound(level, at, net.minecraft.sounds.SoundEvents.FIRECHARGE_USE, 1.4F, 0.5F);
            sound(level, at, com.melmelix.registry.ModSounds.SUIT_BOOST_START.get(), 1.6F, 0.5F);
            if (p != null) {
                com.melmelix.cinema.ScreenFx.shake(p, 30, 0.25F);
            }
        }
        if (t > ig - 20 && t < ig && t % 3 == 0) {
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                    at.x, at.y + 0.2, at.z, 4, 1.2, 0.1, 1.2, 0.05);
        }
        if (t == ig) {
            ignition(level, e, at, 1.0F);
            if (p != null) {
                say(p, "message.melmelix.shuttle.liftoff", ChatFormatting.GOLD);
                com.melmelix.cinema.ScreenFx.shake(p, 60, 0.5F);
            }
        }

        if (t > ig && (t - ig) % 10 == 0) {
            sound(level, at, com.melmelix.registry.ModSounds.SUIT_BOOST_LOOP.get(),
                    2.0F, 0.55F + Math.min(0.4F, (t - ig) / 400F));
            if (p != null && (t - ig) % 40 == 0) {
                // The shake fades with time after ignition but never drops below 0.1.
                com.melmelix.cinema.ScreenFx.shake(p, 45, Math.max(0.1F, 0.35F - (t - ig) / 600F));
            }
            if (t - ig == 60) {
                sound(level, at, com.melmelix.registry.ModSounds.FLIGHT_BOOM.get(), 2.0F, 0.6F);
            }
        }

        // The handover fires only after ignition, at ABOVE_LIMIT. The ib_fading
        // flag in the entity's persistent data makes sure the fade starts once, not again on every
        // tick while the shuttle keeps climbing during the fade.
        if (e.getY() >= level.getMaxBuildHeight() + ABOVE_LIMIT && t > ig) {
            // High enough: fade to black and move him to the station.
            if (p == null) {
                e.discard();
                ShuttleHangar.flightOver(e.owner(), e.getUUID());
            } else if (!e.getPersistentData().getBoolean("ib_fading")) {
                e.getPersistentData().putBoolean("ib_fading", true);
                java.util.UUID id = p.getUUID();
                java.util.UUID ship = e.getUUID();
                net.minecraft.server.MinecraftServer server = level.getServer();
                // Only UUIDs are captured, not entities. When the fade finishes, the callback
                // looks the player and shuttle up again, since either may have gone in the
                // meantime.
                com.melmelix.cinema.Fade.fade(java.util.List.of(p), 15, 40, 25, 0, () -> toStation(server, id, ship));
            }
        } else if (t > 1200) {
            e.discard();
            ShuttleHangar.flightOver(e.owner(), e.getUUID());
            if (p != null) {
                toStation(level.getServer(), p.getUUID(), null);
            }
        }
    }

    /** Move him to the station spawn behind the fade, then play the docking shot. */
    private static void toStation(net.minecraft.server.MinecraftServer server, java.util.UUID id, java.util.UUID ship) {
        // p may be null here if he logged out during the fade. The shuttle is still removed below,
        // so the flight is closed either way.
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        if (ship != null) {
            // Remove this flight's shuttle by its id, dismounting him first.
            for (net.minecraft.server.level.ServerLevel l : server.getAllLevels()) {
                net.minecraft.world.entity.Entity e = l.getEntity(ship);
                if (e instanceof LaunchShuttleEntity s) {
                    if (p != null && p.getVehicle() == s) {
                        letOff(p);
                    }
                    s.discard();
                    ShuttleHangar.flightOver(s.owner(), s.getUUID());
                }
            }
        }
        if (p == null) {
            return;
        }
        Station st = station(server);
        if (st == null) {
            // With no live station the ride marker is still cleared, so the next login does not
            // try to finish this ascent again.
            ride(p, 0);
            return;
        }
        if (p.isPassenger()) {
            letOff(p);
        }
        ride(p, 0);
        com.melmelix.space.station.StationLayout l = st.layout();
        BlockPos spawn = l.spawn();
        p.resetFallDistance();
        com.melmelix.space.station.StationTransfer.toStationAt(p, st,
                new Vec3(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5), Vec3.ZERO);
        // Look the player up again after the dimension change.
        ServerPlayer moved = server.getPlayerList().getPlayer(id);
        if (moved != null && com.melmelix.space.station.Stations.isStations(moved.level())) {
            // Keep the screen black while the docking shot starts.
            com.melmelix.cinema.Fade.holdThrough(java.util.List.of(moved), 70);
            // Then the approach into the bay.
            dockPicture(moved, st, true);
            moved.displayClientMessage(Component.translatable("message.melmelix.shuttle.docked",
                    StationNames.name(st)).withStyle(ChatFormatting.AQUA), true);
            ShuttleNet.send(moved);
        }
    }

    /**
     * Spawn a shuttle just outside the station's airlock and play the docking
     * ({@code in}) or undocking camera around it.
     */
    private static LaunchShuttleEntity dockPicture(ServerPlayer p, Station st, boolean in) {
        net.minecraft.server.level.ServerLevel level = p.serverLevel();
        com.melmelix.space.station.StationLayout l = st.layout();
        Direction out = l.airlockFacing();
        Vec3 dir = new Vec3(out.getStepX(), 0, out.getStepZ());
        BlockPos outside = st.abs(l.airlockOutside());
        // Rest point out from the airlock, a little below it.
        Vec3 dock = Vec3.atBottomCenterOf(outside).add(dir.scale(5.5)).add(0, -1.5, 0);
        LaunchShuttleEntity e = ShuttleRegistry.SHUTTLE.get().create(level);
        if (e == null) {
            return null;
        }
        // Face the shuttle along the airlock's outward direction.
        float yaw = (float) (net.minecraft.util.Mth.atan2(-dir.x, dir.z) * (180F / (float) Math.PI));
        e.setYRot(yaw);
        e.setOwner(p.getUUID());
        e.begin(in ? (byte) 4 : (byte) 5, dock, DOCK_DIST);
        level.addFreshEntity(e);

        Vec3 f = dir;
        Vec3 s = new Vec3(dir.z, 0, -dir.x);
        java.util.List<com.melmelix.cinema.SceneCam.Key> keys = new java.util.ArrayList<>();
        if (in) {
            // Docking shot: sweep in from far out and settle beside the bay.
            keys.add(key(f.scale(11.0).add(s.scale(5.0)).add(0, 3.0, 0), 0));    // deep start
            keys.add(key(f.scale(8.0).add(s.scale(7.0)).add(0, 2.0, 0), 100));   // ease in
            keys.add(key(f.scale(3.0).add(s.scale(10.0)).add(0, 1.5, 0), 80));   // pulling in
            keys.add(key(f.scale(2.5).add(s.scale(10.5)).add(0, 1.5, 0), 40));   // arrive
        } else {
            // Undocking shot: from the side, then out ahead along the heading.
            keys.add(key(s.scale(9.0).add(f.scale(1.0)).add(0, 1.5, 0), 0));
            keys.add(key(s.scale(8.0).add(f.scale(5.0)).add(0, 2.0, 0), 30));
            keys.add(key(f.scale(12.0).add(s.scale(4.0)).add(0, 3.0, 0), 60));
        }
        com.melmelix.cinema.SceneCam.play(java.util.List.of(p),
                new com.melmelix.cinema.SceneCam.Path(keys, e.getId(), true, false));
        return e;
    }

    // ─── Return to the planet ───────────────────────────────────────────────

    /**
     * Undock from the station and fly home. A shuttle that is still parked on
     * the surface is recalled instead.
     */
    public static void departStation(ServerPlayer p) {
        if (!com.melmelix.space.station.Stations.isStations(p.level())) {
            return;
        }
        Station st = station(p.server);
        if (st == null) {
            return;
        }
        int state = ShuttleHangar.state(p);
        // State codes as used here: 0 none, 1 parked on the surface, 2 docked, 3 in flight.
        if (state == 3) {
            say(p, "message.melmelix.shuttle.busy", ChatFormatting.RED);
            return;
        }
        if (state == 0) {
            say(p, "message.melmelix.shuttle.none_docked", ChatFormatting.RED);
            return;
        }
        if (state == 1) {
            // Parked on the surface: recall it instead.
            recall(p, null);
            return;
        }
        // Not while riding, held by a cutscene or watching a camera path.
        if (p.isPassenger() || com.melmelix.bossfight.Cutscenes.isHeld(p)
                || com.melmelix.cinema.SceneCam.playing(p)) {
            say(p, "message.melmelix.shuttle.busy", ChatFormatting.RED);
            return;
        }
        LaunchShuttleEntity e = dockPicture(p, st, false);
        if (e == null) {
            return;
        }
        ShuttleHangar.flying(p.getUUID(), e.getUUID());
        say(p, "message.melmelix.shuttle.undocking", ChatFormatting.AQUA);
        ShuttleNet.send(p);
    }

    private static Target homeTarget(ServerPlayer p) {
        // Prefer his pad when the shuttle can still land on or near it; else
        // his overworld respawn point, or the world spawn.
        ShuttleHangar.Spot pad = ShuttleHangar.pad(p.server, p.getUUID());
        if (pad != null && pad.key() != null && p.server.getLevel(pad.key()) != null) {
            net.minecraft.server.level.ServerLevel level = p.server.getLevel(pad.key());
            Vec3 at = pad.pos();
            // Loads the pad's chunk so the heightmap read below sees real terrain.
            level.getChunk(net.minecraft.util.Mth.floor(at.x) >> 4, net.minecraft.util.Mth.floor(at.z) >> 4);
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                    net.minecraft.util.Mth.floor(at.x), net.minecraft.util.Mth.floor(at.z));
            // Lands on the pad column itself when the shuttle's footprint fits there at the
            // surface height. Otherwise a nearby spot is searched for.
            if (ShuttleHangar.footprint(level, net.minecraft.util.Mth.floor(at.x), y, net.minecraft.util.Mth.floor(at.z))) {
                return new Target(pad.key(), new Vec3(at.x, y, at.z));
            }
            net.minecraft.world.phys.Vec3 near = ShuttleHangar.landingSpot(level, at);
            if (near != null) {
                return new Target(pad.key(), near);
            }
        }
        net.minecraft.server.level.ServerLevel ow = p.server.overworld();
        // The respawn point is used only when it is in the overworld; anything else falls back to
        // the world spawn.
        BlockPos home = p.getRespawnPosition() != null
                && net.minecraft.world.level.Level.OVERWORLD.equals(p.getRespawnDimension())
                ? p.getRespawnPosition() : ow.getSharedSpawnPos();
        ow.getChunk(home);
        net.minecraft.world.phys.Vec3 near = ShuttleHangar.landingSpot(ow, Vec3.atBottomCenterOf(home));
        // If no clear landing spot is found, it comes down on the surface at the home column,
        // centred on that block.
        if (near == null) {
            int y = ow.getHeight(Heightmap.Types.MOTION_BLOCKING, home.getX(), home.getZ());
            near = new Vec3(home.getX() + 0.5, y, home.getZ() + 0.5);
        }
        return new Target(net.minecraft.world.level.Level.OVERWORLD, near);
    }

    /**
     * Fade him out at the station, then move him above his home target and
     * ride him down in a landing shuttle.
     */
    private static void homeAtBlack(net.minecraft.server.MinecraftServer server, java.util.UUID id) {
        // A null id (unowned shuttle) or a player no longer on the station still closes the open
        // flight, so the hangar does not stay in its flying state.
        ServerPlayer p = id == null ? null : server.getPlayerList().getPlayer(id);
        if (p == null || !com.melmelix.space.station.Stations.isStations(p.level())) {
            ShuttleHangar.flightOver(id, null);
            return;
        }
        com.melmelix.cinema.Fade.fade(java.util.List.of(p), 20, 30, 25, 0, () -> {
            // Checked again inside the callback: the player may have left the station or logged
            // out while the screen faded.
            ServerPlayer q = server.getPlayerList().getPlayer(id);
            if (q == null || !com.melmelix.space.station.Stations.isStations(q.level())) {
                ShuttleHangar.flightOver(id, null);
                return;
            }
            Target home = homeTarget(q);
            net.minecraft.server.level.ServerLevel to = server.getLevel(home.dim());
            if (to == null) {
                ShuttleHangar.flightOver(id, null);
                return;
            }
            double top = to.getMaxBuildHeight() + 40;
            // Drop from 40 blocks above the build ceiling (HOME_ABOVE), but at least 30 blocks.
            // For a ceiling at 320 and a target at y = 64 the drop is 296.
            float drop = (float) Math.max(30, top - home.at().y);
            ShuttleHangar.Spot pad = ShuttleHangar.pad(server, id);
            float yaw = pad == null ? q.getYRot() : pad.yaw();
            // The player is placed 3 blocks above the shuttle's start height so he is over the
            // seat when he mounts it.
            Vec3 high = home.at().add(0, drop + 3.0, 0);
            q.resetFallDistance();
            com.melmelix.space.transfer.SpaceTransfer.move(q, to, high, yaw, 20, Vec3.ZERO, 0);
            ServerPlayer moved = server.getPlayerList().getPlayer(id);
            // If the move failed or left him in another level, the landing is abandoned and the
            // flight closed.
            if (moved == null || moved.level() != to) {
                ShuttleHangar.flightOver(id, null);
                return;
            }
            LaunchShuttleEntity e = land(to, home.at(), yaw, drop, id);
            if (e == null) {
                ShuttleHangar.flightOver(id, null);
                return;
            }
            moved.startRiding(e, true);
            ride(moved, RIDE_DOWN);
            // Hold the black while the landing shot starts.
            com.melmelix.cinema.Fade.holdThrough(java.util.List.of(moved), 60);
            Vec3 f = LaunchShuttleEntity.heading(yaw);
            Vec3 s = new Vec3(f.z, 0, -f.x);
            java.util.List<com.melmelix.cinema.SceneCam.Key> keys = new java.util.ArrayList<>();
            keys.add(key(f.scale(6.0).add(s.scale(3.0)).add(0, 2.5, 0), 0));
            keys.add(key(f.scale(7.0).add(s.scale(4.5)).add(0, 1.5, 0), 90));
            keys.add(key(f.scale(8.5).add(s.scale(5.0)).add(0, 2.5, 0), 102));
            com.melmelix.cinema.SceneCam.play(java.util.List.of(moved), new com.melmelix.cinema.SceneCam.Path(keys, e.getId(), true, false));
            ShuttleNet.send(moved);
        });
    }

    /**
     * Spawn a shuttle landing at {@code at} from {@code drop} blocks up, bound to
     * {@code owner}, and record it as his parked shuttle.
     */
    static LaunchShuttleEntity land(net.minecraft.server.level.ServerLevel level, Vec3 at, float yaw, float drop,
            java.util.UUID owner) {
        LaunchShuttleEntity e = ShuttleRegistry.SHUTTLE.get().create(level);
        if (e == null) {
            return null;
        }
        e.setYRot(yaw);
        e.yRotO = yaw;
        e.setOwner(owner);
        e.begin((byte) 3, at, drop);

        // No longer docked: parked at the landing spot.
        ShuttleHangar h = ShuttleHangar.get(level.getServer());
        // The hangar moves the owner from docked to parked at the landing spot before the entity
        // exists. This way a recall during the descent sees a parked shuttle and its entity UUID.
        h.docked.remove(owner);
        h.parked.put(owner, ShuttleHangar.Spot.of(level, at, yaw, e.getUUID()));
        h.setDirty();
        level.addFreshEntity(e);
        ShuttleHangar.flying(owner, e.getUUID());
        return e;
    }

    private static void landTick(net.minecraft.server.level.ServerLevel level, LaunchShuttleEntity e, int t, Vec3 at) {
        int lt = 150;

        // Engine loop on the way down, higher-pitched late in the descent.
        if (t < lt && t % 10 == 0) {
            sound(level, at, com.melmelix.registry.ModSounds.SUIT_BOOST_LOOP.get(),
                    1.8F, t > lt * 0.6F ? 0.75F : 0.6F);
        }
        if (t == lt - 40) {
            sound(level, at, com.melmelix.registry.ModSounds.SUIT_BOOST_START.get(), 2.0F, 0.6F);
            ServerPlayer p = rider(e);
            if (p != null) {
                com.melmelix.cinema.ScreenFx.shake(p, 40, 0.3F);
            }
        }
        if (t == lt) {
            // Touchdown: push anyone under the hull aside, then the dust.
            Vec3 b = e.base();
            net.minecraft.world.phys.AABB box = e.getBoundingBox().inflate(0.4);
            // Living entities in the shuttle's box, grown by 0.4, are pushed 2.6 blocks out
            // horizontally from its base, except its own rider. They are never lowered below the
            // base height.
            for (net.minecraft.world.entity.Entity o : level.getEntities(e, box)) {
                if (o instanceof net.minecraft.world.entity.LivingEntity && o.getVehicle() != e) {
                    net.minecraft.world.phys.Vec3 away = o.position().subtract(b).multiply(1, 0, 1);
                    // An entity standing exactly on the base centre has no direction to push
                    // along, so +X is used instead of normalizing a zero vector.
                    away = away.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : away.normalize();
                    Vec3 to = b.add(away.scale(2.6));
                    o.teleportTo(to.x, Math.max(o.getY(), b.y), to.z);
                }
            }
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                    b.x, b.y + 0.2, b.z, 40, 2.0, 0.1, 2.0, 0.12);
            sound(level, b, com.melmelix.space.ship.ShipSounds.TOUCHDOWN.get(), 1.6F, 0.85F);
            sound(level, b, com.melmelix.registry.ModSounds.FLIGHT_BOOM.get(), 0.6F, 1.4F);
        }
        // 22 ticks after touchdown the shuttle parks, and its rider is let off beside it and
        // cleared of the ride marker.
        if (t >= lt + 22) {
            ServerPlayer p = rider(e);
            // Park it where it landed.
            e.park(e.base());
            ShuttleHangar.flightOver(e.owner(), e.getUUID());
            // Record the resting spot.
            ShuttleHangar.note(e);
            if (p != null) {
                letOff(p);
                net.minecraft.world.phys.Vec3 off = e.getDismountLocationForPassenger(p);
                p.teleportTo(off.x, off.y, off.z);
                ride(p, 0);
                say(p, "message.melmelix.shuttle.landed", ChatFormatting.AQUA);
            }
            sound(level, e.position(), net.minecraft.sounds.SoundEvents.IRON_DOOR_OPEN, 0.8F, 0.7F);
            if (e.owner() != null) {
                ServerPlayer owner = level.getServer().getPlayerList().getPlayer(e.owner());
                if (owner != null) {
                    ShuttleNet.send(owner);
                }
            }
        }
    }

    /**
     * Recall his shuttle: up to the station, or down near {@code near} when
     * given. Returns whether a recall started.
     */
    public static boolean recall(ServerPlayer p, BlockPos near) {
        MinecraftServer server = p.server;
        ShuttleHangar h = ShuttleHangar.get(server);
        java.util.UUID id = p.getUUID();
        int state = ShuttleHangar.state(p);

        // Refuse, and say why, while it flies or when he has none.
        if (state == 3) {
            say(p, "message.melmelix.shuttle.busy", ChatFormatting.RED);
            return false;
        }
        if (state == 0) {
            say(p, "message.melmelix.shuttle.none", ChatFormatting.RED);
            return false;
        }

        Target target = null;
        if (near != null) {
            net.minecraft.server.level.ServerLevel level = p.serverLevel();
            if (!launchable(level)) {
                say(p, "message.melmelix.shuttle.cannot_here", ChatFormatting.RED);
                return false;
            }
            net.minecraft.world.phys.Vec3 spot = ShuttleHangar.landingSpot(level, Vec3.atBottomCenterOf(near));
            if (spot == null) {
                say(p, "message.melmelix.shuttle.no_landing", ChatFormatting.RED);
                return false;
            }
            target = new Target(level.dimension(), spot);
        } else if (state == 2) {
            // Already docked, with no destination requested.
            say(p, "message.melmelix.shuttle.already_docked", ChatFormatting.GRAY);
            return false;
        }

        // ── Docked at the station: no entity, it just comes down at the target ──
        if (state == 2) {
            comeDown(p.server, id, target);
            say(p, "message.melmelix.shuttle.recalled", ChatFormatting.AQUA);
            return true;
        }

        // Parked on the surface.
        ShuttleHangar.Spot s = h.parked.get(id);
        net.minecraft.server.level.ServerLevel level = s.key() == null ? null : p.server.getLevel(s.key());
        net.minecraft.world.entity.Entity found = level == null ? null : level.getEntity(s.entity());
        if (found instanceof LaunchShuttleEntity e && e.isAlive()) {
            // Already flying or carrying someone.
            if (e.moving() || e.isVehicle()) {
                say(p, "message.melmelix.shuttle.busy", ChatFormatting.RED);
                return false;
            }
            // Already within 30 blocks of the target.
            if (target != null && level == p.serverLevel()
                    && e.position().distanceToSqr(target.at()) < 900) {
                say(p, "message.melmelix.shuttle.already_here", ChatFormatting.GRAY);
                return false;
            }
            // ── Not ticking: skip the flight and count it as arrived ─────
            if (!level.isPositionEntityTicking(e.blockPosition())) {
                e.discard();
                ShuttleHangar.tookOff(e, false);
                ShuttleHangar.flightOver(id, e.getUUID());
                // The target is stored before arrived runs, because arrived takes it back out of
                // PENDING to decide between landing and reporting docked.
                PENDING.put(id, target);
                if (target != null) {
                    say(p, "message.melmelix.shuttle.recalled", ChatFormatting.AQUA);
                }
                arrived(p.server, id);
                return true;
            }
            e.begin((byte) 2, e.position(), 0);
            ShuttleHangar.tookOff(e, false);
            PENDING.put(id, target);
            say(p, target == null ? "message.melmelix.shuttle.going_up"
                    : "message.melmelix.shuttle.recalled", ChatFormatting.AQUA);
            ShuttleNet.send(p);
            return true;
        }

        // Its chunk and entities are loaded but the shuttle is gone: forget it.
        if (level != null && level.isLoaded(net.minecraft.core.BlockPos.containing(s.x(), s.y(), s.z()))
                && level.areEntitiesLoaded(net.minecraft.world.level.ChunkPos.asLong(
                net.minecraft.core.BlockPos.containing(s.x(), s.y(), s.z())))) {
            ShuttleHangar.forget(p.server, id);
            say(p, "message.melmelix.shuttle.none", ChatFormatting.RED);
            ShuttleNet.send(p);
            return false;
        }

        // Its chunk is not loaded: tombstone the old entity and count the
        // shuttle as docked.
        if (s.entity() != null) {
            h.tombstones.add(s.entity());
        }
        h.parked.remove(id);
        h.docked.add(id);
        h.setDirty();
        if (target == null) {
            say(p, "message.melmelix.shuttle.docked_far", ChatFormatting.AQUA);
        } else {
            comeDown(p.server, id, target);
            say(p, "message.melmelix.shuttle.recalled", ChatFormatting.AQUA);
        }
        ShuttleNet.send(p);
        return true;
    }

    /** Bring a docked shuttle down at {@code target}, if its world and spot are loaded. */
    private static void comeDown(MinecraftServer server, java.util.UUID owner, Target target) {
        net.minecraft.server.level.ServerLevel level = target == null ? null : server.getLevel(target.dim());
        // Nothing happens if the target's world or block is not loaded. The shuttle then simply
        // stays docked.
        if (level == null || !level.isLoaded(net.minecraft.core.BlockPos.containing(target.at()))) {
            return;
        }
        // The drop is kept between 40 and 140 blocks, aiming for 20 blocks above the build
        // ceiling. For a ceiling at 320 and a target at y = 64 the 276-block result is capped at
        // 140.
        float drop = (float) java.lang.Math.max(40, java.lang.Math.min(140, level.getMaxBuildHeight() + 20 - target.at().y));
        // Yaw from the player's bearing to the target.
        ServerPlayer p = server.getPlayerList().getPlayer(owner);
        // Yaw faces the shuttle from the target toward the player, using the same atan2(-x, z)
        // convention as dockPicture. It is 0 when the owner is offline.
        float yaw = p == null ? 0
                : (float) (net.minecraft.util.Mth.atan2(-(p.getX() - target.at().x), p.getZ() - target.at().z) * (180F / (float) Math.PI));
        land(level, target.at(), yaw, drop, owner);
    }

    /**
     * A shuttle reached the station: bring it down at a pending target, or
     * tell him it is docked.
     */
    private static void arrived(MinecraftServer server, java.util.UUID owner) {
        if (owner == null) {
            return;
        }
        Target t = PENDING.remove(owner);
        if (t != null) {
            comeDown(server, owner, t);
        } else {
            ServerPlayer p = server.getPlayerList().getPlayer(owner);
            if (p != null) {
                say(p, "message.melmelix.shuttle.docked_now", ChatFormatting.AQUA);
            }
        }
        // ShuttleNet is sent after either branch, so the client's shuttle state refreshes whether
        // the shuttle lands or stays docked.
        ServerPlayer p = server.getPlayerList().getPlayer(owner);
        if (p != null) {
            ShuttleNet.send(p);
        }
    }

    // ─── Seat lock ──────────────────────────────────────────────────────────

    /**
     * A live, connected player can't dismount a moving shuttle; only
     * {@link #letOff} takes him off.
     */
    @SubscribeEvent
    public static void onMount(net.neoforged.neoforge.event.entity.EntityMountEvent event) {
        // This must be checked first: while letOff runs, every dismount passes, whatever the
        // shuttle's mode.
        if (letOff) {
            return;
        }
        // Only dismounts from a moving shuttle by a live, connected player are cancelled. A dead
        // or disconnecting player is let off, so logout and death never leave a rider stuck in the
        // seat.
        if (event.isDismounting() && event.getEntityBeingMounted() instanceof LaunchShuttleEntity s
                && s.moving() && event.getEntityMounting() instanceof ServerPlayer p
                && p.isAlive() && !p.hasDisconnected()) {
            event.setCanceled(true);
        }
    }

    /**
     * Keep a disconnect from stranding a shuttle: a landing one is parked where
     * it hangs and the player set down beside it, any other flight is
     * discarded.
     */
    @SubscribeEvent
    public static void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // A pending recall target is dropped on logout, so an arrival after he leaves only reports
        // docked and never lands unattended.
        PENDING.remove(p.getUUID());
        if (!(p.getVehicle() instanceof LaunchShuttleEntity e)) {
            // On the station with a flight still open: close it.
            if (ShuttleHangar.IN_FLIGHT.containsKey(p.getUUID())
                    && com.melmelix.space.station.Stations.isStations(p.level())) {
                ShuttleHangar.flightOver(p.getUUID(), null);
            }
            return;
        }
        // The player is let off before the shuttle is parked or removed, because a moving
        // shuttle's seat lock would otherwise refuse the dismount.
        letOff(p);
        if (e.mode() == 3) {
            // Landing: park it now and put the player down beside it.
            e.park(e.base());
            ShuttleHangar.flightOver(e.owner(), e.getUUID());
            ShuttleHangar.note(e);
            net.minecraft.world.phys.Vec3 off = e.getDismountLocationForPassenger(p);
            p.teleportTo(off.x, off.y, off.z);
            p.resetFallDistance();
            ride(p, 0);
        } else {
            e.discard();
            ShuttleHangar.flightOver(e.owner(), e.getUUID());
        }
    }

    /**
     * Settle a player who logged out mid-flight: finish an ascent at the
     * station, or put him down beside his parked shuttle.
     */
    @SubscribeEvent
    public static void onLogin(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // The ride marker is stored in the player's kept tag, so it is still there when he logs in
        // again.
        int kind = StationAccess.kept(p).getInt(RIDE);
        if (kind == 0) {
            return;
        }
        java.util.UUID id = p.getUUID();
        net.minecraft.server.MinecraftServer server = p.server;
        // Act a few ticks after the join, on the player instance that is then online.
        later(server, 10, () -> {
            ServerPlayer q = server.getPlayerList().getPlayer(id);
            if (q == null) {
                return;
            }
            if (kind == RIDE_UP) {
                // Finish the ascent: bring him to the station.
                toStation(server, id, null);
                return;
            }
            // Was landing: set him down next to his parked shuttle.
            ride(q, 0);
            ShuttleHangar.Spot s = ShuttleHangar.get(server).parked.get(id);
            // His parked spot is used only when it is in the level he logged into; otherwise his
            // current position is used.
            Vec3 at = s != null && q.level().dimension().location().toString().equals(s.dim())
                    ? s.pos() : q.position();
            net.minecraft.server.level.ServerLevel level = q.serverLevel();
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                    net.minecraft.util.Mth.floor(at.x) + 3, net.minecraft.util.Mth.floor(at.z));
            // He is set 3 blocks east of the spot on the surface height of that column, clear of
            // the hull.
            q.teleportTo(net.minecraft.util.Mth.floor(at.x) + 3.5, y, at.z);
            q.resetFallDistance();
        });
    }


    // ─── Scheduler ──────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        if (TASKS.isEmpty()) {
            return;
        }
        int now = event.getServer().getTickCount();
        // Take every due task off the queue first, keeping the order they were
        // added in, then run them; a task may schedule more.
        List<Task> due = new ArrayList<>();
        // Walking backwards keeps the indices of entries not yet visited valid after a removal.
        // Inserting each one at the front of due restores the order they were added in.
        for (int i = TASKS.size() - 1; i >= 0; i--) {
            if (now >= TASKS.get(i).at()) {
                due.add(0, TASKS.remove(i));
            }
        }
        // Tasks run only after the scan ends, so a task that calls later() adds to TASKS without
        // disturbing this loop. Because later() waits at least 1 tick, such a task runs on a later
        // tick.
        for (Task t : due) {
            try {
                t.run().run();
            } catch (RuntimeException ex) {
                // A failed step must not take the tick loop with it.
                LogUtils.getLogger().error("Infinity Bound: a shuttle flight step failed", ex);
            }
        }
    }

    /** Start the next session with an empty queue. */
    @SubscribeEvent
    public static void onServerStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        // The queues are static and outlive a server in the same JVM. They are cleared so tasks
        // and targets from an old world never run in the next one.
        TASKS.clear();
        PENDING.clear();
    }
}
