package com.melmelix.reset;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.level.timers.TimerQueue;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

/**
 * Infinity Bound: resets a world's universe before the server boots, driven by a pending reset marker in the world
 * folder. On the next server start:
 *
 * <ol>
 *   <li>a ZIP backup of the whole world folder goes to {@code gamedir/backups/} first; if it fails or comes out
 *       empty, nothing is touched;</li>
 *   <li>the world's folders are moved into an {@code melmelix_reset_trash} folder, recording every move so a
 *       failure can be rolled back;</li>
 *   <li>only the mod's own options/recipes files, the bearer's pocket file and the bearer's advancements are put
 *       back;</li>
 *   <li>the overworld level data is reset so the world regenerates from its seed;</li>
 *   <li>the marker is set to {@code wiped} and the trash folder is deleted.</li>
 * </ol>
 */
@EventBusSubscriber(modid = "melmelix")
public final class UniverseWipe {

    /** Folder the world's contents are moved into before deletion. */
    static final String TRASH = "melmelix_reset_trash";

    /** World folders that are moved aside wholesale. */
    private static final List<String> WHOLE = List.of("region", "entities", "poi", "DIM-1", "DIM1", "dimensions",
            "playerdata", "stats", "advancements", "data");

    /** The only {@code data/} files that survive a reset, besides the bearer's pocket file. */
    private static final Set<String> KEPT_DATA = Set.of(
            "melmelix_options.dat",
            "melmelix_forge_recipes.dat");

    private UniverseWipe() {
    }

    /** Runs before any level is loaded. */
    @SuppressWarnings("unused")
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAboutToStart(ServerAboutToStartEvent event) {
        MinecraftServer server = event.getServer();
        final Path world;
        try {
            world = ResetMarker.worldDir(server);
        } catch (RuntimeException ex) {
            ResetMarker.LOGGER.error("Infinity Bound: couldn't find the world folder", ex);
            return;
        }

        // Sits inside the world folder, so every move into it and the final delete pass the
        // inside() check in move and deleteTree.
        final Path trash = world.resolve(TRASH);
        final Path markerFile = world.resolve("melmelix_universe_reset.dat");
        final CompoundTag marker = ResetMarker.read(markerFile);

        // A missing, unreadable or non-pending marker never touches the world; only a trash folder
        // left from an earlier start is removed.
        if (marker == null || !"pending".equals(marker.getString("State"))) {
            // Clean up any trash folder a previous start left behind.
            leftoverTrash(world, trash);
            return;
        }

        // Without a Bearer UUID, no pocket file and no advancements are put back, only the
        // KEPT_DATA files.
        final UUID bearer = marker.hasUUID("Bearer") ? marker.getUUID("Bearer") : null;
        ResetMarker.LOGGER.warn("Infinity Bound: resetting the universe of world {} (bearer {})", world, bearer);

        // 1) The backup. Without it nothing moves.
        final Path backup;
        try {
            // The trash path is passed so a stale trash folder is left out of the zip.
            backup = backup(world, trash);
        } catch (IOException | RuntimeException ex) {
            fail(markerFile, marker, "the backup couldn't be made: " + ex.getMessage(), ex);
            return;
        }
        marker.putString("Backup", backup.toString());
        // The backup path is saved before anything moves, so the marker points to it even if the
        // process dies mid-reset.
        ResetMarker.save(markerFile, marker);

        // 2) Move the universe aside, recording every move so a failure can put it all back.
        final Deque<Path[]> undo = new ArrayDeque<>(); // {from, to}; to == null means a created folder
        try {
            // A stale trash folder could hold an earlier reset's contents; if it can't be deleted,
            // the check below abandons the reset instead of merging into it.
            leftoverTrash(world, trash);
            if (Files.exists(trash)) {
                throw new IOException("an old " + TRASH + " folder is still in the way");
            }
            Files.createDirectory(trash);
            // Pushed first, so rollback pops it last, after every folder inside has been moved
            // back out of it.
            undo.push(new Path[] {trash, null});

            for (String dir : WHOLE) {
                Path from = world.resolve(dir);
                // NOFOLLOW_LINKS lets a symbolic link be moved as the link itself rather than
                // skipped when its target is missing.
                if (Files.exists(from, LinkOption.NOFOLLOW_LINKS)) {
                    move(world, from, trash.resolve(dir), undo);
                }
            }

            // 3) Put back the mod's own options/recipes files and the bearer's pocket file.
            List<String> keptData = new ArrayList<>(KEPT_DATA);
            if (bearer != null) keptData.add("melmelix_pocket_" + bearer + ".dat");
            putBack(world, trash, "data", keptData, undo);

            // 4) The bearer's advancements come back too.
            if (bearer != null) {
                putBack(world, trash, "advancements", List.of(bearer + ".json"), undo);
            }
        } catch (IOException | RuntimeException ex) {
            // Rollback runs before fail, so the marker only says "failed" once the moves have been
            // undone as far as possible.
            rollback(undo);
            fail(markerFile, marker, "the world couldn't be cleared: " + ex.getMessage(), ex);
            return;
        }

        // 5) Reset level.dat's state.
        boolean hostTagKept;
        try {
            // Runs after the folders are cleared; a failure here does not roll back, because the
            // folders are already gone and the backup exists.
            hostTagKept = resetLevelData(server.getWorldData());
        } catch (RuntimeException ex) {
            ResetMarker.LOGGER.error(
                    "Infinity Bound: couldn't fully reset level.dat's state (the folders are wiped)", ex);
            // True makes later code treat the host's player data as still present, the cautious
            // reading when the reset stopped partway.
            hostTagKept = true; // state unknown, so assume the host's player data is still there
        }

        marker.putBoolean("HostTagKept", hostTagKept);
        // Saved before the trash is deleted, so a failed delete still leaves the world marked as
        // wiped and the trash is cleared at the next start.
        marker.putString("State", "wiped");
        ResetMarker.save(markerFile, marker);
        ResetMarker.LOGGER.warn("Infinity Bound: the universe is reset: world {} regenerates from its seed; backup {}", world, backup);

        // 6) Delete the trash. A failure here leaves it for the cleanup at the next start.
        try {
            deleteTree(world, trash);
        } catch (IOException | RuntimeException ex) {
            ResetMarker.LOGGER.warn("Infinity Bound: couldn't delete {} (it will be tried again next start)", trash, ex);
        }
    }

    private static void fail(Path markerFile, CompoundTag marker, String why, Throwable ex) {
        ResetMarker.LOGGER.error("Infinity Bound: the universe reset was abandoned ({}); the world is unchanged", why, ex);
        marker.putString("State", "failed");
        marker.putString("Reason", why);
        ResetMarker.save(markerFile, marker);
    }

    // --- the backup --------------------------------------------------------------------------------------------

    /** Zips the world folder to {@code gamedir/backups/}. Partial or empty backups are deleted, never kept. */
    private static Path backup(Path world, Path trash) throws IOException {
        // Backups sit outside the world folder under the game directory; the skip in
        // preVisitDirectory covers a backups folder that lies inside the world.
        Path backups = FMLPaths.GAMEDIR.get().toAbsolutePath().normalize().resolve("backups");
        Files.createDirectories(backups);
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        String name = "melmelix_reset_" + safe(world.getFileName() == null ? "world" : world.getFileName().toString()) + "_" + stamp;
        Path zip = backups.resolve(name + ".zip");
        // Written under a .part name and renamed only when complete, so a file ending in .zip is
        // never partial.
        Path part = backups.resolve(name + ".zip.part");

        int[] written = {0};
        // Every entry is prefixed with the world folder name, e.g. "world/region/r.0.0.mca", so
        // the zip unpacks into one folder.
        String root = world.getFileName() == null ? "world" : world.getFileName().toString();
        try (OutputStream raw = Files.newOutputStream(part); ZipOutputStream out = new ZipOutputStream(raw)) {
            Files.walkFileTree(world, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    return dir.equals(trash) || dir.startsWith(backups)
                            ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // session.lock is held by the running server and has nothing worth restoring;
                    // non-regular files such as links are skipped as well.
                    if (!attrs.isRegularFile() || file.getFileName().toString().equals("session.lock")) {
                        return FileVisitResult.CONTINUE;
                    }
                    // Zip entries need forward slashes, so Windows separators are replaced.
                    String entry = root + "/" + world.relativize(file).toString().replace('\\', '/');
                    out.putNextEntry(new ZipEntry(entry));
                    Files.copy(file, out);
                    out.closeEntry();
                    written[0]++;
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException | RuntimeException ex) {
            Files.deleteIfExists(part);
            throw ex;
        }

        // Zero files or a zero-byte archive count as failure, so the reset never goes on without a
        // real backup.
        if (written[0] == 0 || Files.size(part) == 0) {
            Files.deleteIfExists(part);
            throw new IOException("the backup came out empty");
        }
        // Without REPLACE_EXISTING, an existing zip with the same second-resolution name makes
        // this throw instead of overwriting.
        Files.move(part, zip);
        ResetMarker.LOGGER.warn("Infinity Bound: backed up world {} ({} files) to {}", world, written[0], zip);
        return zip;
    }

    /** The world folder name, made filesystem-safe for the backup file name. */
    private static String safe(String s) {
        // E.g. "My World!" becomes "My_World_"; a name left empty becomes "world".
        String out = s.replaceAll("[^A-Za-z0-9_-]", "_");
        return out.isEmpty() ? "world" : out;
    }

    // --- the moves ---------------------------------------------------------------------------------------------

    /** True if {@code p} is a real descendant of {@code world} (never the root itself, never outside). */
    private static boolean inside(Path world, Path p) {
        // Normalizing removes ".." segments, so a path like world/../x is rejected; the comparison
        // assumes world is already absolute and normalized.
        Path n = p.toAbsolutePath().normalize();
        return n.startsWith(world) && !n.equals(world);
    }

    private static void move(Path world, Path from, Path to, Deque<Path[]> undo) throws IOException {
        if (!inside(world, from) || !inside(world, to)) {
            throw new IOException("refusing to move " + from + " -> " + to + " (outside the world folder)");
        }
        Files.move(from, to);
        // Recorded only after a successful move, so rollback never tries to undo a move that
        // didn't happen.
        undo.push(new Path[] {from, to});
        ResetMarker.LOGGER.info("Infinity Bound: reset: moved aside {}", world.relativize(from));
    }

    /** Moves chosen files of a trashed folder back into a fresh folder of the same name in the world. */
    private static void putBack(Path world, Path trash, String from, List<String> keep, Deque<Path[]> undo)
            throws IOException {
        Path origin = world.resolve(from);
        boolean created = false;
        for (String file : keep) {
            Path src = trash.resolve(from).resolve(file);
            // Missing files, folders and links under a kept name are skipped, so the folder is
            // only created when there is something to put back.
            if (!Files.isRegularFile(src, LinkOption.NOFOLLOW_LINKS)) continue;
            if (!created) {
                if (!inside(world, origin)) {
                    throw new IOException("refusing to create " + origin + " (outside the world folder)");
                }
                Files.createDirectory(origin);
                // The fresh folder is pushed before its files, so rollback moves the files out
                // first and then deletes the empty folder.
                undo.push(new Path[] {origin, null});
                created = true;
            }
            move(world, src, origin.resolve(file), undo);
        }
    }

    /** Undoes the recorded moves in reverse order, so a half-cleared world never boots. */
    private static void rollback(Deque<Path[]> undo) {
        while (!undo.isEmpty()) {
            Path[] m = undo.pop();
            try {
                if (m[1] == null) {
                    // deleteIfExists fails on a non-empty folder; that lands in the catch below
                    // and the rollback goes on with the rest.
                    Files.deleteIfExists(m[0]); // a folder this reset created
                } else {
                    Files.move(m[1], m[0]);
                }
            } catch (IOException | RuntimeException ex) {
                // One failed step is logged and the loop continues, so as much as possible is
                // restored.
                ResetMarker.LOGGER.error("Infinity Bound: reset rollback: couldn't move {} back to {} (restore it from the backup)", m[1], m[0], ex);
            }
        }
    }

    private static void leftoverTrash(Path world, Path trash) {
        if (!Files.exists(trash, LinkOption.NOFOLLOW_LINKS)) return;
        try {
            deleteTree(world, trash);
        } catch (IOException | RuntimeException ex) {
            ResetMarker.LOGGER.warn("Infinity Bound: couldn't delete the old {}", trash, ex);
        }
    }

    /** Deletes {@code root}, refusing any path that isn't inside the world folder. */
    private static void deleteTree(Path world, Path root) throws IOException {
        if (!inside(world, root)) {
            throw new IOException("refusing to delete " + root + " (outside the world folder)");
        }
        // A file or symbolic link at root is deleted itself, never followed into its target.
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            Files.deleteIfExists(root);
            return;
        }
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // Rethrows an error from listing the folder rather than deleting a folder that may
                // still hold entries.
                if (exc != null) throw exc;
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Resets the overworld's level data: clock, weather, wandering trader and scheduled timers, plus the dragon fight,
     * custom boss bars and the host's loaded player tag.
     *
     * <p>Returns {@code true} if the loaded player tag is still present afterwards.</p>
     */
    private static boolean resetLevelData(WorldData data) {
        ServerLevelData level = data.overworldData();
        // Marked uninitialized so the server sets the world up again from the seed, as for a new
        // world.
        level.setInitialized(false);
        level.setGameTime(0L);
        level.setDayTime(0L);
        level.setClearWeatherTime(0);
        level.setRaining(false);
        level.setRainTime(0);
        level.setThundering(false);
        level.setThunderTime(0);
        level.setWanderingTraderId(null);
        level.setWanderingTraderSpawnDelay(0);
        level.setWanderingTraderSpawnChance(0);
        TimerQueue<MinecraftServer> timers = level.getScheduledEvents();
        // Ids are copied first because removing while iterating the live collection could break
        // the iteration.
        for (String id : new ArrayList<>(timers.getEventsIds())) {
            timers.remove(id);
        }
        data.setEndDragonFightData(EndDragonFight.Data.DEFAULT);
        data.setCustomBossEvents(new CompoundTag());
        if (data.getLoadedPlayerTag() == null) return false;
        // There is no setter for the loaded player tag, so the field is cleared by reflection.
        Class<?> cursor = data.getClass();
        // Walks up the class chain, since the field may be declared on a superclass of the runtime
        // class.
        while (cursor != null) {
            try {
                Field f = cursor.getDeclaredField("loadedPlayerTag");
                f.setAccessible(true);
                f.set(data, null);
            } catch (NoSuchFieldException missing) {
                cursor = cursor.getSuperclass();
                continue;
            } catch (ReflectiveOperationException | RuntimeException ex) {
                ResetMarker.LOGGER.warn("Infinity Bound: couldn't drop the host's player data from level.dat", ex);
            }
            break;
        }
        // Checked again rather than trusted, so a failed reflective write reports the tag as kept.
        return data.getLoadedPlayerTag() != null;
    }
}
