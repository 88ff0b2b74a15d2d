package com.melmelix.ability.stone.reality.mirage;

import com.mojang.logging.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * The restore journal of a Mirage, kept in the save folder. Every cell a
 * Mirage changes is written here so it can be put back after a crash.
 *
 * The file is a magic number and a version, followed by a stream of
 * length-prefixed frames, each a compressed NBT compound. A cut-short tail
 * costs only the frame being written when the file ended.
 *
 * All journals are swept at load: a record with no {@code done} frame has its
 * cells put back. Finished records are deleted once a save has passed them.
 */
final class MirageJournal {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** "IBMJ" */
    private static final int MAGIC = 0x49424D4A;
    private static final int VERSION = 1;

    /**
     * Ticks that must pass after the save that reached a finished record before its files are
     * deleted.
     */
    static final int DELETE_AFTER = 400;

    /**
     * Finished records waiting to be deleted, in memory only. The value is the
     * tick at which a save reached the record ({@link #saved}), or
     * {@code Long.MIN_VALUE} until then.
     */
    private static final Map<Path, Long> PENDING = new HashMap<>();

    /** Records a save has reached: their files are droppable. */
    private static final java.util.Set<Path> SAVED = new java.util.HashSet<>();

    private final Path file;
    private DataOutputStream out;
    private boolean failed;

    private MirageJournal(Path file, DataOutputStream out) {
        this.file = file;
        this.out = out;
    }

    static Path dir(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("data")
                .resolve("melmelix_mirage_restore");
    }

    /**
     * Starts a record. The magic and the {@code head} frame are on disk
     * before this returns; null means the journal could not be started.
     */
    static MirageJournal open(MinecraftServer server, UUID id, CompoundTag head) {
        try {
            Path d = dir(server);
            Files.createDirectories(d);
            Path f = d.resolve(id + ".journal");
            DataOutputStream o = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(f,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)));
            o.writeInt(MAGIC);
            o.writeInt(VERSION);
            MirageJournal j = new MirageJournal(f, o);
            head.putString("T", "head");
            // The magic and version sit in the buffer until the head frame's flush, so if writing
            // the head fails the file may hold only part of them; open then returns null.
            if (j.write(head)) return j;
            j.close();
            return null;
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Reality Mirage: couldn't start a restore journal, the Mirage won't go up", e);
            return null;
        }
    }

    /** Appends one length-prefixed, compressed NBT frame. */
    boolean write(CompoundTag record) {
        // After the first write failure the journal refuses all further frames, so the record ends
        // at the last good frame.
        if (failed || out == null) return false;
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            NbtIo.writeCompressed(record, b);
            byte[] bytes = b.toByteArray();
            out.writeInt(bytes.length);
            out.write(bytes);
            // Each frame is flushed at once so that it is on disk before the change it describes
            // is made.
            out.flush();
            return true;
        } catch (IOException | RuntimeException e) {
            failed = true;
            LOGGER.error("Reality Mirage: couldn't write the restore journal " + file, e);
            return false;
        }
    }

    boolean failed() {
        return failed;
    }

    /** The record is whole: the sweep has nothing to replay from it. */
    void done() {
        CompoundTag t = new CompoundTag();
        t.putString("T", "done");
        write(t);
        // The done frame is written before the stream is closed; if it fails, the file is still
        // queued for deletion.
        close();
        markDone(file);
    }

    void close() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
            out = null;
        }
    }

    /** A finished record's files may be dropped once a save is past it. */
    private static void markDone(Path f) {
        // Marking the record again resets it to unsaved, so only a save after this point can start
        // its delete countdown.
        PENDING.put(f, Long.MIN_VALUE);
        SAVED.remove(f);
    }

    /** A save completed: every finished record not yet saved is marked at this tick. */
    static void saved(long tick) {
        for (Map.Entry<Path, Long> e : PENDING.entrySet()) {
            // Only records not yet in SAVED get the tick, so the first save to reach a record sets
            // its time and later saves leave it.
            if (SAVED.add(e.getKey())) e.setValue(tick);
        }
    }

    /** Drops finished records DELETE_AFTER ticks past the save that reached them. */
    static void tick(long tick) {
        if (PENDING.isEmpty()) return;
        var it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // Records never reached by a save still hold Long.MIN_VALUE and are never dropped
            // here, which also keeps the subtraction from overflowing on them.
            if (SAVED.contains(e.getKey()) && tick - e.getValue() > DELETE_AFTER) {
                delete(e.getKey());
                SAVED.remove(e.getKey());
                it.remove();
            }
        }
    }

    /** The server is stopping: delete every finished record. */
    static void stopped() {
        // At a stop every finished record is deleted whether or not a save has reached it.
        for (Path f : PENDING.keySet()) delete(f);
        PENDING.clear();
        SAVED.clear();
    }

    private static void delete(Path f) {
        try {
            Files.deleteIfExists(f);
            Files.deleteIfExists(sidecarOf(f));
        } catch (IOException e) {
            LOGGER.warn("Reality Mirage: couldn't delete the finished restore journal " + f, e);
        }
    }

    /** The scene file kept beside a journal. */
    private static Path sidecarOf(Path journal) {
        String name = journal.getFileName().toString();
        // For a name ending in .journal, a.journal gives a.scene; any other name just has .scene
        // added.
        String base = name.endsWith(".journal") ? name.substring(0, name.length() - ".journal".length()) : name;
        return journal.resolveSibling(base + ".scene");
    }

    /** Writes the scene beside its journal and returns its file name, or null on failure. */
    static String writeSidecar(MinecraftServer server, UUID id, byte[] data) {
        try {
            Path d = dir(server);
            Files.createDirectories(d);
            Path f = d.resolve(id + ".scene");
            Files.write(f, data, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);
            return f.getFileName().toString();
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Reality Mirage: couldn't write the scene beside its restore journal", e);
            return null;
        }
    }

    /** Removes a scene file no journal came to name. */
    static void dropSidecar(MinecraftServer server, String name) {
        if (name == null) return;
        try {
            Files.deleteIfExists(dir(server).resolve(name));
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Reality Mirage: couldn't delete the unused scene file " + name, e);
        }
    }

    /**
     * Reads every journal on disk and puts back the cells a Mirage took and
     * did not give back. The in-memory tables are reset; the files decide.
     */
    static void recoverAll(MinecraftServer server) {
        // The tables are rebuilt from disk, so records left pending from a previous run are not
        // carried over.
        PENDING.clear();
        SAVED.clear();
        Path d = dir(server);
        if (!Files.isDirectory(d)) return;
        List<Path> all;
        try (Stream<Path> s = Files.list(d)) {
            all = s.toList();
        } catch (IOException e) {
            LOGGER.error("Reality Mirage: couldn't list the restore journals", e);
            return;
        }
        // A scene with no journal beside it has nothing to restore: drop it.
        for (Path sc : all) {
            String n = sc.getFileName().toString();
            if (!n.endsWith(".scene")) continue;
            Path j = sc.resolveSibling(n.substring(0, n.length() - ".scene".length()) + ".journal");
            if (!Files.exists(j)) try {
                Files.deleteIfExists(sc);
            } catch (IOException ignored) {
            }
        }
        for (Path f : all) {
            String fileName = f.getFileName().toString();
            if (!fileName.endsWith(".journal")) continue;
            try {
                // A record that replays is put in the pending table like any finished record and
                // is deleted after the next save.
                if (recover(server, f)) markDone(f);
            } catch (RuntimeException e) {
                LOGGER.error("Reality Mirage: couldn't replay the restore journal " + f + " (kept for next time)", e);
            }
        }
    }

    /**
     * Reads frames in order until one cannot be read; a torn or unreadable
     * frame ends the record. Returns the byte length up to the end of the last frame read.
     */
    private static long read(Path f, Consumer<CompoundTag> each) throws IOException {
        long at = 8;
        try (InputStream raw = new BufferedInputStream(Files.newInputStream(f));
             DataInputStream in = new DataInputStream(raw)) {
            if (in.readInt() != MAGIC) return 0;
            in.readInt(); // version, unused
            while (true) {
                final int len;
                try {
                    len = in.readInt();
                } catch (java.io.EOFException eof) {
                    return at;
                }
                // A length of zero or below, or above 512 MiB, is taken as the end of the record
                // rather than an error, so a garbled length never allocates a huge buffer and
                // never fails the whole replay.
                if (len <= 0 || len > (512 << 20)) return at;
                byte[] bytes = new byte[len];
                try {
                    in.readFully(bytes);
                } catch (java.io.EOFException torn) {
                    return at;
                }
                CompoundTag t;
                try {
                    // Frame size is bounded by the length check above; no NBT size accounting.
                    t = NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.unlimitedHeap());
                } catch (IOException | RuntimeException bad) {
                    return at;
                }
                each.accept(t);
                at += 4L + len;
            }
        } catch (EOFException ignored) {
            return at;
        }
    }

    /** One column's record. A run value is 0 for untouched, 1 for the scene, else palette index + 2. */
    private static final class Col {
        /** Dense runs, or null for the per-cell form. */
        int[] runs;
        BlockState[] pal;
        final Map<Integer, BlockState> states = new HashMap<>();
        final Map<Integer, CompoundTag> bes = new HashMap<>();
        final java.util.Set<Integer> skipped = new java.util.HashSet<>();
    }

    private static final class StopReading extends RuntimeException {
        StopReading() {
            // No message, cause or stack trace: this only unwinds the reader after the first
            // frame, so it is cheap to throw.
            super(null, null, false, false);
        }
    }

    /** The record's first frame. */
    private static CompoundTag head(Path f) throws IOException {
        CompoundTag[] first = {null};
        try {
            read(f, t -> {
                first[0] = t;
                // Stops the reader after the first frame so the rest of the file is not decoded.
                throw new StopReading();
            });
        } catch (StopReading ignored) {
        }
        return first[0];
    }

    /**
     * Replays one journal. Returns true when the file may be dropped, false to
     * look at it again next time (a dimension that is not loaded yet is not a
     * record that is damaged).
     */
    private static boolean recover(MinecraftServer server, Path f) {
        final CompoundTag head;
        try {
            head = head(f);
        } catch (IOException e) {
            LOGGER.error("Reality Mirage: couldn't read the restore journal " + f, e);
            return false;
        }
        // A file whose first frame is missing or is not a head is deleted, yet false is returned
        // so it is not marked done twice.
        if (head == null || !"head".equals(head.getString("T"))) {
            delete(f); // not a journal this layer wrote, or one with no head frame
            return false;
        }
        net.minecraft.resources.ResourceLocation dimId =
                net.minecraft.resources.ResourceLocation.tryParse(head.getString("Dim"));
        ServerLevel level = dimId == null ? null
                : server.getLevel(net.minecraft.resources.ResourceKey
                        .create(net.minecraft.core.registries.Registries.DIMENSION, dimId));
        // An unloaded or unparsable dimension keeps the file on disk for a later start, rather
        // than dropping cells it cannot reach.
        if (level == null) {
            LOGGER.warn("Reality Mirage: the dimension of journal " + f + " isn't loaded; kept for next time");
            return false;
        }
        MirageCast.Geo geo = MirageCast.Geo.read(head);
        var blocks = level.registryAccess().lookupOrThrow(Registries.BLOCK);
        Map<Integer, Col> cols = new HashMap<>();
        Map<Integer, BlockState> deposits = new HashMap<>();
        List<CompoundTag> refundTags = new ArrayList<>();
        boolean[] done = {false};
        boolean[] first = {true};
        try {
            // The head is read a second time here; the first frame is skipped since it was handled
            // above.
            read(f, t -> {
                // The head frame was already read.
                if (first[0]) {
                    first[0] = false;
                    return;
                }
                record(t, geo, blocks, cols, deposits, refundTags, done);
            });
        } catch (IOException e) {
            LOGGER.error("Reality Mirage: couldn't read the restore journal " + f, e);
            return false;
        }
        // The scene the run value 1 refers to. A missing scene file only loses
        // the cells that should go back to the scene's block.
        byte[] data;
        if (head.contains("DataFile", Tag.TAG_STRING)) {
            try {
                data = Files.readAllBytes(f.resolveSibling(head.getString("DataFile")));
            } catch (IOException | RuntimeException e) {
                // An empty scene stands in for the lost file, which drops only the cells whose run
                // value points at the scene.
                data = new byte[0];
                LOGGER.warn("Reality Mirage: journal " + f
                        + " lost its scene file; cells that already held the scene's block stay as they are");
            }
        } else {
            // The scene is stored inline in the head.
            data = head.getByteArray("Data");
        }
        MirageSnapshot.Scene scene = MirageSnapshot.Scene.decode(level, data,
                MirageCast.ROTATIONS[geo.rot]);
        List<ItemStack> refunds = new ArrayList<>();
        for (CompoundTag t : refundTags) {
            ListTag items = t.getList("Items", Tag.TAG_COMPOUND);
            for (int k = 0; k < items.size(); k++) {
                ItemStack.parse(level.registryAccess(), items.getCompound(k)).ifPresent(refunds::add);
            }
        }
        // Columns are decoded one at a time as they are replayed.
        int restored = 0;
        net.minecraft.core.BlockPos.MutableBlockPos m = new net.minecraft.core.BlockPos.MutableBlockPos();
        char[] vals = new char[geo.sy];
        char[] sceneCol = new char[geo.sy];
        for (Map.Entry<Integer, Col> e : cols.entrySet()) {
            int c = e.getKey();
            Col col = e.getValue();
            // Column keys come from the file; a key outside the footprint of sx by sz columns is
            // skipped rather than indexed.
            if (c < 0 || c >= geo.sx * geo.sz) continue;
            // Columns are numbered x first: with sx = 4, column 9 is lx = 1, lz = 2.
            int lx = c % geo.sx, lz = c / geo.sx;
            int[] w = geo.toWorld(lx, lz);
            LevelChunk chunk = level.getChunk(w[0] >> 4, w[1] >> 4);
            if (col.runs != null) MirageColumns.decode(col.runs, vals, geo.sy);
            if (scene != null) scene.cols.column(c, sceneCol);
            for (int ly = 0; ly < geo.sy; ly++) {
                // The same x-fastest, then z, then y order gives the cell index; with sx = 4, sz =
                // 3, cell (1, 2, 2) is (2*3+2)*4+1 = 33.
                int i = (ly * geo.sz + lz) * geo.sx + lx;
                net.minecraft.world.level.block.state.BlockState mirage =
                        scene == null ? null : scene.palette[sceneCol[ly]];
                net.minecraft.world.level.block.state.BlockState target;
                if (col.runs != null) {
                    int v = vals[ly];
                    if (v == 0) continue;
                    // Run value 1 means the scene's block at that height, and a palette index past
                    // the end gives null, so that cell is skipped.
                    target = v == 1 ? mirage
                            : v - 2 < col.pal.length ? col.pal[v - 2] : null;
                } else if (col.skipped.contains(i)) {
                    continue;
                } else {
                    // In the per-cell form a cell with no recorded state goes back to the scene's
                    // block.
                    target = col.states.containsKey(i) ? col.states.get(i) : mirage;
                }
                if (target == null) continue;
                m.set(w[0], geo.oy + ly, w[1]);
                if (level.isOutsideBuildHeight(m)) continue;
                net.minecraft.world.level.block.state.BlockState now = chunk.getBlockState(m);
                // A finished record only touches cells still holding the scene's block.
                if (done[0] && now != mirage) continue;
                CompoundTag be = col.bes.get(i);
                // Nothing to do when the cell already holds the target and no block entity needs
                // writing or clearing.
                if (now == target && be == null && !now.hasBlockEntity()) continue;
                // Deposits, container rescue and refunds apply only to records that never
                // finished; a finished record already handed these back.
                if (!done[0]) {
                    // A deposit still standing at the cell is handed back as an item.
                    net.minecraft.world.level.block.state.BlockState dep = deposits.remove(i);
                    // The deposit is returned only when the very same state still stands, so a
                    // block that was replaced or broken is not paid out twice.
                    if (dep != null && dep == now) {
                        ItemStack back = new ItemStack(dep.getBlock().asItem());
                        MirageWorld.dropAt(level, geo.edge(level, m.getX() + 0.5, m.getZ() + 0.5), back);
                    }
                    // Container contents are dropped at the zone's edge before the cell is
                    // overwritten, so real items are not lost with the block entity.
                    rescue(level, chunk, m.immutable(), geo);
                }
                MirageWorld.put(level, chunk, m.immutable(), target, be);
                restored++;
            }
        }
        if (!done[0]) {
            for (ItemStack s : refunds) {
                MirageWorld.dropAt(level, geo.edge(level, geo.ox + 0.5, geo.oz + 0.5), s);
            }
        }
        LOGGER.info("Reality Mirage: replayed restore journal {} ({} blocks put back{})",
                f.getFileName(), restored, done[0] ? ", it had finished" : "");
        // Append a done frame so a later replay treats the record as finished.
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            CompoundTag t = new CompoundTag();
            t.putString("T", "done");
            NbtIo.writeCompressed(t, b);
            byte[] bytes = b.toByteArray();
            // Bytes past the last readable frame are cut off so the done frame can be read.
            long good = read(f, frame -> { });
            try (java.nio.channels.FileChannel ch = java.nio.channels.FileChannel.open(f,
                    StandardOpenOption.WRITE)) {
                ch.truncate(good);
            }
            try (DataOutputStream o = new DataOutputStream(
                    Files.newOutputStream(f, StandardOpenOption.APPEND))) {
                o.writeInt(bytes.length);
                o.write(bytes);
            }
        } catch (IOException e) {
            LOGGER.warn("Reality Mirage: couldn't mark journal " + f + " done", e);
        }
        // Reaching here marks the file done even if its record was torn, since whatever could be
        // read was replayed.
        return true;
    }

    /** Folds one frame into the replay state. */
    private static void record(CompoundTag t, MirageCast.Geo geo, HolderGetter<Block> blocks,
                               Map<Integer, Col> cols, Map<Integer, BlockState> deposits,
                               List<CompoundTag> refundTags, boolean[] done) {
        switch (t.getString("T")) {
            case "apply" -> {
                BlockState[] pal = readPalette(blocks, t.getList("Pal", Tag.TAG_COMPOUND));
                Map<Integer, Col> fresh = new HashMap<>();
                int[] list = t.getIntArray("Cols");
                if (t.contains("ORuns", Tag.TAG_INT_ARRAY)) {
                    // Runs are stored column after column, in the order of "Cols".
                    int[] num = t.getIntArray("ONum");
                    int[] runs = t.getIntArray("ORuns");
                    int at = 0;
                    // Counts and column list are paired up to the shorter of the two; each length
                    // is clamped to the runs left, so a short ORuns array gives empty run tables
                    // rather than an exception.
                    for (int k = 0; k < Math.min(list.length, num.length); k++) {
                        int len = Math.max(0, Math.min(num[k], runs.length - at));
                        Col col = new Col();
                        col.runs = Arrays.copyOfRange(runs, at, at + len);
                        col.pal = pal;
                        at += len;
                        // A later apply frame for the same column replaces its earlier record
                        // entirely.
                        cols.put(list[k], col);
                        fresh.put(list[k], col);
                    }
                } else {
                    for (int c : list) {
                        Col col = new Col();
                        cols.put(c, col);
                        fresh.put(c, col);
                    }
                    int[] cells = t.getIntArray("Cells");
                    int[] states = t.getIntArray("States");
                    for (int k = 0; k < Math.min(cells.length, states.length); k++) {
                        // A cell is kept only if its column was named by this same frame, so stale
                        // cells cannot land in columns from older frames.
                        Col col = fresh.get(geo.columnOf(cells[k]));
                        if (col != null && states[k] >= 0 && states[k] < pal.length) {
                            col.states.put(cells[k], pal[states[k]]);
                        }
                    }
                    for (int i : t.getIntArray("Skip")) {
                        Col col = fresh.get(geo.columnOf(i));
                        if (col != null) col.skipped.add(i);
                    }
                }
                ListTag bes = t.getList("BE", Tag.TAG_COMPOUND);
                for (int k = 0; k < bes.size(); k++) {
                    CompoundTag e = bes.getCompound(k);
                    Col col = fresh.get(geo.columnOf(e.getInt("I")));
                    if (col != null) col.bes.put(e.getInt("I"), e.getCompound("T"));
                }
            }
            case "release" -> {
                // A released column has been given back, so its cells are not replayed.
                for (int c : t.getIntArray("Cols")) cols.remove(c);
            }
            case "deposit" -> {
                int i = t.getInt("I");
                // A deposit frame without a state clears the deposit at that cell.
                if (t.contains("S", Tag.TAG_COMPOUND)) {
                    deposits.put(i, NbtUtils.readBlockState(blocks, t.getCompound("S")));
                } else {
                    deposits.remove(i);
                }
            }
            case "refund" -> refundTags.add(t);
            case "done" -> done[0] = true;
            default -> {
            }
        }
    }

    /**
     * Empties a container at the cell before it is overwritten, dropping its
     * non-illusory items at the zone's edge.
     */
    private static void rescue(ServerLevel level, LevelChunk chunk, BlockPos pos, MirageCast.Geo geo) {
        BlockEntity be = chunk.getBlockEntity(pos);
        if (be instanceof Container c) {
            for (int k = 0; k < c.getContainerSize(); k++) {
                ItemStack s = c.getItem(k);
                if (!s.isEmpty() && !MirageIllusion.illusory(s)) {
                    c.setItem(k, ItemStack.EMPTY);
                    MirageWorld.dropAt(level, geo.edge(level, pos.getX() + 0.5, pos.getZ() + 0.5), s);
                }
            }
        }
    }

    /** Reads a palette of block states. */
    static BlockState[] readPalette(HolderGetter<Block> blocks, ListTag pal) {
        BlockState[] out = new BlockState[pal.size()];
        for (int k = 0; k < out.length; k++) {
            out[k] = NbtUtils.readBlockState(blocks, pal.getCompound(k));
        }
        return out;
    }
}
