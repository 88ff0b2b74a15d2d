package com.melmelix.space.site;

import com.mojang.logging.LogUtils;

import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "melmelix")
public final class SpaceMigration {

    /** Persistent-data flag on entities that have already been moved to the new layout. */
    public static final String TAG = "melmelix_space_r247";
    private static final String NAME = "melmelix_space_layout";
    private static final int PER_TICK = 3;

    private SpaceMigration() {}

    /**
     * Maps an old position to the new layout. A point that ends up inside
     * Asgard's box, or above it in its column, is pushed out radially to a ring
     * 3760 blocks from Asgard's centre, at a height of at least 260.
     */
    public static Vec3 place(Vec3 old) {
        Vec3 p = com.melmelix.space.galaxy.Galaxy.migrate(old);
        boolean descent = SpaceSites.inAsgardBox(p.x, p.y, p.z)
                || (p.y > SpaceSites.ASGARD_TOP && SpaceSites.inAsgardColumn(p.x, p.z));
        if (descent) {
            double dx = p.x - SpaceSites.ASGARD_X, dz = p.z - SpaceSites.ASGARD_Z;
            double h = Math.sqrt(dx * dx + dz * dz);
            final double r = 3760.0;
            // A point within 1 block of the axis has no usable direction, so it is sent along +z.
            // This also avoids dividing by zero.
            if (h < 1.0) {
                dx = 0; dz = 1; h = 1;
            }
            // (dx, dz)/h is a unit vector. For example, a point at (300, 400) is 500 from the
            // centre and is moved to (2256, 3008), which is 3760 away.
            p = new Vec3(
                    SpaceSites.ASGARD_X + dx / h * r,
                    Math.max(p.y, 260.0),
                    SpaceSites.ASGARD_Z + dz / h * r);
        }
        return p;
    }

    /** On a player's first login after the layout change: moves their space
     *  bookmarks and, if they are in space, the player and their ride. */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
    public static void onLogin(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)) return;
        // The attachment flag makes this run only once per player, and it is set before any work
        // is done.
        if (p.getData(com.melmelix.space.galaxy.GalaxyRegistry.SPACE_LAYOUT_MOVED.get())) return;
        p.setData(com.melmelix.space.galaxy.GalaxyRegistry.SPACE_LAYOUT_MOVED.get(), true);

        // Bookmarks in the space dimension are moved to the new layout.
        net.minecraft.resources.ResourceLocation space = com.melmelix.space.SpaceSystem.SPACE.location();
        java.util.List<com.melmelix.travel.Bookmark> list = com.melmelix.travel.Bookmarks.get(p);
        java.util.List<com.melmelix.travel.Bookmark> out = new java.util.ArrayList<>(list.size());
        boolean changed = false;
        for (com.melmelix.travel.Bookmark b : list) {
            if (space.equals(b.dimension())) {
                // The block is centred with +0.5 before placing, then the result is floored back
                // to a whole block.
                Vec3 at = place(new Vec3(b.x() + 0.5, b.y(), b.z() + 0.5));
                out.add(new com.melmelix.travel.Bookmark(b.name(), b.dimension(),
                        (int) Math.floor(at.x), (int) Math.floor(at.y), (int) Math.floor(at.z), b.kind()));
                changed = true;
            } else out.add(b);
        }
        // The bookmarks are saved only when one of them lies in space.
        if (changed) p.setData(com.melmelix.registry.ModAttachments.BOOKMARKS.get(), out);

        // A returning player in space is moved on the next server tick, once the
        // login has completed, not from inside the login event.
        if (p.level().dimension() == com.melmelix.space.SpaceSystem.SPACE && !fresh(p)) {
            net.minecraft.world.entity.Entity root = p.getRootVehicle();
            // The ride and everyone aboard are tagged here so that onJoin never queues them.
            mark(root);
            // The ride is taken out of the entity queue because the login pass already moves it.
            MOVE.remove(root); // so the entity pass below doesn't move it again
            LOGINS.put(p.getUUID(), place(root.position()));
        }
    }

    /** Players to move after login: UUID -> target position. */
    private static final java.util.Map<java.util.UUID, Vec3> LOGINS = new java.util.HashMap<>();

    private static void moveLogins(net.minecraft.server.MinecraftServer server) {
        // The map is copied and then cleared, so anything queued while these players are being
        // moved waits for the next tick.
        java.util.Map<java.util.UUID, Vec3> now = new java.util.HashMap<>(LOGINS);
        LOGINS.clear();
        for (java.util.Map.Entry<java.util.UUID, Vec3> e : now.entrySet()) {
            net.minecraft.server.level.ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            // A player who logged out or left space before this tick is not moved.
            if (p == null || p.level().dimension() != com.melmelix.space.SpaceSystem.SPACE) continue;
            Vec3 at = e.getValue();
            net.minecraft.world.entity.Entity root = p.getRootVehicle();
            if (root == p) {
                p.teleportTo(p.serverLevel(), at.x, at.y, at.z, java.util.Set.of(), p.getYRot(), p.getXRot());
            } else {
                // The player is still seated: move the whole ride with them.
                com.melmelix.space.transfer.SpaceTransfer.move(
                        root, p.serverLevel(), at, root.getYRot(), root.getXRot(), Vec3.ZERO, 0);
            }
        }
    }

    /** A brand-new player has no play time yet; returning players do. */
    private static boolean fresh(net.minecraft.server.level.ServerPlayer p) {
        // Play time of zero or less counts as a brand-new player, who is not moved.
        return p.getStats().getValue(net.minecraft.stats.Stats.CUSTOM.get(net.minecraft.stats.Stats.PLAY_TIME)) <= 0;
    }

    /** Flags the ride and everyone aboard as already moved. */
    private static void mark(net.minecraft.world.entity.Entity root) {
        root.getPersistentData().putBoolean(TAG, true);
        for (net.minecraft.world.entity.Entity e : root.getIndirectPassengers()) {
            e.getPersistentData().putBoolean(TAG, true);
        }
    }

    // ---- entities ------------------------------------------------------------

    private static final java.util.List<net.minecraft.world.entity.Entity> MOVE = new java.util.ArrayList<>();

    /**
     * Non-player entities read from disk in one of the old space chunks are
     * queued to be moved to the new layout on the next tick. Each entity is
     * checked only once; a ride is moved as a whole, never a passenger alone,
     * and rides carrying a player are left to the login pass.
     */
    @SubscribeEvent
    public static void onJoin(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent event) {
        net.minecraft.world.entity.Entity e = event.getEntity();
        if (event.getLevel().isClientSide() || e instanceof net.minecraft.world.entity.player.Player) return;
        if (event.getLevel().dimension() != com.melmelix.space.SpaceSystem.SPACE) return;
        net.minecraft.nbt.CompoundTag data = e.getPersistentData();
        if (data.getBoolean(TAG)) return;
        // The tag is set before the remaining checks, so an entity is looked at only once, even
        // when it is skipped here.
        data.putBoolean(TAG, true);
        // Only entities loaded from a save, not freshly spawned ones.
        if (!event.loadedFromDisk()) return;
        // A passenger is moved along with its ride. A ride with a player aboard is handled by the
        // login pass.
        if (e.getVehicle() != null || carriesPlayer(e)) return;
        // Only entities in chunks that were saved under the old layout.
        if (!(event.getLevel() instanceof net.minecraft.server.level.ServerLevel space)) return;
        if (!Data.get(space).old.contains(new net.minecraft.world.level.ChunkPos(e.blockPosition()).toLong())) return;
        MOVE.add(e);
    }

    private static boolean carriesPlayer(net.minecraft.world.entity.Entity e) {
        for (net.minecraft.world.entity.Entity r : e.getIndirectPassengers()) {
            if (r instanceof net.minecraft.world.entity.player.Player) return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        net.minecraft.server.MinecraftServer server = event.getServer();
        if (!LOGINS.isEmpty()) moveLogins(server);
        // Move the entities queued since the last tick.
        if (!MOVE.isEmpty()) {
            java.util.List<net.minecraft.world.entity.Entity> now = new java.util.ArrayList<>(MOVE);
            MOVE.clear();
            for (net.minecraft.world.entity.Entity e : now) {
                // The entity may have died, mounted something or changed dimension since it was
                // queued, so these are checked again before it is moved.
                if (e.isRemoved() || e.getVehicle() != null
                        || e.level().dimension() != com.melmelix.space.SpaceSystem.SPACE) continue;
                if (carriesPlayer(e)) continue;
                Vec3 at = place(e.position());
                e.teleportTo(at.x, at.y, at.z);
            }
        }

        // Then load the old chunks a few at a time so their entities are read in.
        net.minecraft.server.level.ServerLevel space = server.getLevel(com.melmelix.space.SpaceSystem.SPACE);
        if (space == null) return;
        Data d = Data.get(space);
        if (d.pending.isEmpty()) return;

        int now = server.getTickCount();
        // A chunk whose load window has passed (or whose start tick lies in the
        // future) is done and dropped from the work list.
        IN_FLIGHT.entrySet().removeIf(en -> {
            // A chunk stays in flight for WINDOW ticks, 160 here, which gives its entities time to
            // be read in and queued. A start tick later than now, for example after the tick count
            // restarts, ends the window at once.
            if (now - en.getValue() < WINDOW && now >= en.getValue()) return false;
            // A chunk is dropped from both the work list and the old set once its window ends, so
            // a later load of that chunk no longer moves anything.
            d.pending.remove(en.getKey());
            d.old.remove(en.getKey());
            d.setDirty();
            return true;
        });

        int started = 0;
        // Work starts from the end of the list. At most PER_TICK new chunks are started each tick,
        // and no more than 24 are held at once, so loading stays spread out.
        for (int i = d.pending.size() - 1; i >= 0 && started < PER_TICK && IN_FLIGHT.size() < 24; i--) {
            long key = d.pending.get(i);
            if (IN_FLIGHT.containsKey(key)) continue;
            IN_FLIGHT.put(key, now);
            net.minecraft.world.level.ChunkPos c = new net.minecraft.world.level.ChunkPos(key);
            // A ticket of radius 2 keeps the chunk loaded until the ticket ends. The chunk's own
            // position is passed as the ticket value, so every chunk gets its own ticket.
            space.getChunkSource().addRegionTicket(com.melmelix.space.transfer.SpaceTransfer.TICKET, c, 2, c);
            started++;
        }
    }

    @SubscribeEvent
    public static void onServerStarted(net.neoforged.neoforge.event.server.ServerStartedEvent event) {
        net.minecraft.server.level.ServerLevel space =
                event.getServer().getLevel(com.melmelix.space.SpaceSystem.SPACE);
        if (space == null) return;
        Data d = Data.get(space);
        if (!d.artifacts) {
            d.artifacts = true;
            d.setDirty();
            // Forget the asgard artifacts registered in the old asgard dimension,
            // all but the bifrost.
            com.melmelix.world.ArtifactRegistry reg =
                    com.melmelix.world.ArtifactRegistry.get(space);
            // The entries are copied first because forget changes the registry while the loop
            // runs.
            for (java.util.Map.Entry<String, com.melmelix.world.ArtifactRegistry.Entry> e
                    : new java.util.ArrayList<>(reg.all().entrySet())) {
                // Every asgard_ artifact except the bifrost is forgotten.
                if (!e.getKey().startsWith("asgard_") || e.getKey().equals("asgard_mjolnir_bifrost")) continue;
                if (!SpaceSites.ASGARD_LEGACY.equals(e.getValue().dimension)) continue;
                reg.forget(e.getKey());
            }
        }
        // The region scan runs once per world. Chunks still waiting are kept in the saved data
        // across restarts.
        if (d.scanned) return;
        d.scanned = true;
        d.setDirty();
        java.nio.file.Path dir = net.minecraft.world.level.dimension.DimensionType.getStorageFolder(
                com.melmelix.space.SpaceSystem.SPACE,
                event.getServer().getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT))
                .resolve("entities");
        if (!java.nio.file.Files.isDirectory(dir)) return;
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(dir)) {
            for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files::iterator) {
                String[] part = f.getFileName().toString().split("\\.");
                if (part.length != 4 || !"r".equals(part[0]) || !"mca".equals(part[3])) continue;
                int rx, rz;
                try {
                    rx = Integer.parseInt(part[1]);
                    rz = Integer.parseInt(part[2]);
                } catch (NumberFormatException ex) {
                    continue;
                }
                // The first 4 KB of a region file hold one location entry per
                // chunk; a non-zero entry means that chunk has saved entities.
                byte[] head = new byte[4096];
                try (java.io.RandomAccessFile in = new java.io.RandomAccessFile(f.toFile(), "r")) {
                    // A file shorter than one header holds no chunk table to read, so it is
                    // skipped rather than misread.
                    if (in.length() < 4096) continue;
                    in.readFully(head);
                } catch (java.io.IOException ex) {
                    continue;
                }
                for (int i = 0; i < 1024; i++) {
                    // Each chunk has a 4-byte entry; all four bytes zero means the chunk was never
                    // written.
                    if ((head[i * 4] | head[i * 4 + 1] | head[i * 4 + 2] | head[i * 4 + 3]) == 0) continue;
                    // Entry i covers chunk (i & 31, i >> 5) within the region, so region (-1, 2)
                    // with i = 33 gives chunk (-31, 65).
                    long key = net.minecraft.world.level.ChunkPos.asLong(rx * 32 + (i & 31), rz * 32 + (i >> 5));
                    // The set keeps a chunk from being queued twice, and pending keeps the order
                    // the chunks are worked through.
                    if (d.old.add(key)) d.pending.add(key);
                }
            }
        } catch (java.io.IOException | RuntimeException ex) {
            LogUtils.getLogger()
                    .warn("Space layout: couldn't list the old entity chunks", ex);
        }
        if (!d.pending.isEmpty()) LogUtils.getLogger()
                .info("Space layout: moving what was left in {} old chunks of space", d.pending.size());
    }

    /** Old chunks currently held loaded: chunk key -> tick their ticket was added. */
    private static final java.util.Map<Long, Integer> IN_FLIGHT = new java.util.HashMap<>();
    private static final int WINDOW = 160;

    @SubscribeEvent
    public static void onServerStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        // The queues live only in memory, so they are cleared when the server stops and do not
        // carry into the next server.
        MOVE.clear();
        LOGINS.clear();
        IN_FLIGHT.clear();
    }

    static final class Data extends net.minecraft.world.level.saveddata.SavedData {
        boolean scanned;
        boolean artifacts;
        final java.util.List<Long> pending = new java.util.ArrayList<>();
        final java.util.Set<Long> old = new java.util.HashSet<>();

        static Data get(net.minecraft.server.level.ServerLevel space) {
            return space.getDataStorage().computeIfAbsent(
                    new net.minecraft.world.level.saveddata.SavedData.Factory<>(Data::new, Data::read, null), NAME);
        }

        static Data read(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider lookup) {
            Data d = new Data();
            d.scanned = tag.getBoolean("scanned");
            d.artifacts = tag.getBoolean("artifacts");
            // Repeated keys in the saved array are dropped when the data is read back.
            for (long k : tag.getLongArray("pending")) {
                if (d.old.add(k)) d.pending.add(k);
            }
            return d;
        }

        @Override
        public net.minecraft.nbt.CompoundTag save(net.minecraft.nbt.CompoundTag tag,
                                                  net.minecraft.core.HolderLookup.Provider lookup) {
            tag.putBoolean("scanned", scanned);
            tag.putBoolean("artifacts", artifacts);
            tag.putLongArray("pending", pending);
            return tag;
        }
    }

}
