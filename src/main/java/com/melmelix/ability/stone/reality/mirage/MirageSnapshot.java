/*
 * Captures an axis-aligned box of a server level into a compact scene tag over many ticks, and
 * decodes such tags back with an optional rotation. step walks the box one chunk row along Z at a
 * time. It tickets that row and the next, waits a bounded number of calls for them to load and
 * snapshots the row's entities once. It then reads columns bottom to top into a shared palette and
 * a column builder, resuming wherever the cell budget or deadline stopped it. Once every row is
 * read the columns are built, and only then may blob, meta, icon and thumbnail be called.
 * Scene.decode reverses blob, checking sizes and indices and turning each palette state by the
 * requested rotation.
 */
package com.melmelix.ability.stone.reality.mirage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

/**
 * Reads a box of the world into a Mirage scene a few columns per tick. Chunk rows are
 * ticketed ahead of the scan, columns are stored as vertical runs over a palette, and
 * block entities and entities are kept alongside with their tags.
 */
public final class MirageSnapshot {
    //Short-lived region ticket that keeps the scanned chunk rows loaded.
    static final TicketType<ChunkPos> TICKET =
            TicketType.create("melmelix_mirage", Comparator.comparingLong(ChunkPos::toLong), 300);
    /**
     * Matches the ticket type's own timeout, so tickets added each step outlive the gap between
     * calls.
     */
    static final int TICKET_LIFE = 300;
    /**
     * Counted in step calls, not ticks: after this many calls with the row still not fully loaded,
     * the scan proceeds and unloaded columns are stored as air.
     */
    static final int LOAD_WAIT = 200;

    final ServerLevel level;
    final UUID owner;
    final int cell;
    final BlockPos min;
    final int sx, sy, sz;
    /**
     * Not used by the scan itself; it is only copied into the metadata by meta.
     */
    final int facing;
    final long started;
    /**
     * Selects the larger or smaller budgets and caps from Mirage (cells per tick, entity count,
     * block entity text).
     */
    final boolean big;

    /**
     * Receives each column by its index z * sx + x as it is read; build is called exactly once,
     * when the last row finishes.
     */
    private final MirageColumns.Builder cols;
    /**
     * Null until the scan is done; blob, meta, icon and thumbnail all dereference it, so they must
     * wait for done().
     */
    private MirageColumns built;
    /**
     * Palette position is the stored cell value, so positions must never be reordered or removed
     * once handed out.
     */
    private final List<BlockState> palette = new ArrayList<>();
    /**
     * Reverse lookup for palette, kept in step with it by indexOf.
     */
    private final Map<BlockState, Integer> index = new HashMap<>();
    /**
     * Entries are {I: cell index, T: block entity tag}, where the cell index is y * sx * sz + z *
     * sx + x.
     */
    private final ListTag bes = new ListTag();
    private final ListTag ents = new ListTag();
    /**
     * Maps each captured live entity, by identity, to its position in ents; used to skip repeats
     * and to link riders in blob.
     */
    private final Map<Entity, Integer> kept = new IdentityHashMap<>();

    /**
     * Scratch buffer of one column of palette indices, refilled and handed to cols for every
     * column.
     */
    private final char[] column;

    /**
     * cz0 is the chunk Z of the box's near edge and rows the number of chunk rows the box crosses.
     */
    private final int cz0, rows;
    /**
     * Running length of the block entity tag text kept so far, compared against Mirage.beTotalCap.
     */
    private int beChars;
    /**
     * Scan cursor: the current chunk row and the local z and x of the next column to read, kept
     * across step calls.
     */
    private int row, lz = -1, lx;
    /**
     * False until the current row has been ticketed, waited for and had its entities taken.
     */
    private boolean rowReady;
    /**
     * waited counts calls spent waiting on the current row; columnsRead drives progress.
     */
    private int waited, columnsRead;
    private boolean overflow;

    MirageSnapshot(ServerLevel level, UUID owner, int cell, BlockPos min, BlockPos max, int facing, boolean big) {
        this.level = level;
        this.owner = owner;
        this.cell = cell;
        this.min = min;
        this.sx = max.getX() - min.getX() + 1;
        this.sy = max.getY() - min.getY() + 1;
        this.sz = max.getZ() - min.getZ() + 1;
        this.facing = facing;
        this.big = big;
        this.started = level.getGameTime();
        this.cols = new MirageColumns.Builder(sx, sy, sz);
        this.column = new char[sy];

        // Rows are chunk rows along Z, walked one at a time.
        this.cz0 = min.getZ() >> 4;
        // For example min Z 20 and max Z 40 give cz0 1 and rows (40 >> 4) - 1 + 1 = 2.
        this.rows = (max.getZ() >> 4) - cz0 + 1;

        //palette entry 0 is always air; unloaded columns and overflowing states map to it
        indexOf(Blocks.AIR.defaultBlockState());
    }

    /**
     * Fraction of the box's columns read, or exactly 1 once the columns are built.
     */
    float progress() {
        // Measured in columns read.
        return built != null ? 1f : columnsRead / (float)Math.max(1, sx * sz);
    }

    /** Progress expressed in layers of the box. */
    int layer() {
        // For example half the columns read with sy 64 reports layer 32.
        return Math.round(progress() * sy);
    }

    /**
     * True once every chunk row has been read; built may still be null until the same step call
     * builds it.
     */
    boolean done() {
        return row >= rows;
    }

    /**
     * Budget of cells per tick for this size of capture, as chosen by Mirage.
     */
    int cellsPerTick() {
        return Mirage.scanCells(big);
    }

    int ticks() {
        // Ceiling of volume over the per-tick budget, at least 1: a 10x10x10 box at 300 cells per
        // tick takes (1000 + 299) / 300 = 4 ticks.
        return (int)Math.max(1, ((long)sx * sy * sz + cellsPerTick() - 1) / cellsPerTick());
    }

    /**
     * Returns the palette position of a state, adding it on first sight; the cap of 0xFFFF entries
     * keeps every position within a char.
     */
    private int indexOf(BlockState s) {
        Integer i = index.get(s);
        if (i == null) {
            if (palette.size() >= 0xFFFF) {
                //palette full: further states read as air and the overflow is flagged
                overflow = true;
                return 0;
            }
            i = palette.size();
            palette.add(s);
            index.put(s, i);
        }
        return i;
    }

    /**
     * Reports whether any state was turned into air because the palette was full.
     */
    boolean overflowed() {
        return overflow;
    }

    //True when the column builder ran out of room.
    boolean tooDetailed() {
        return cols.overflowed();
    }

    /**
     * First local z of chunk row r, clipped to the box: with min Z 20, row 0 starts at max(0, 16 -
     * 20) = 0 and row 1 at 32 - 20 = 12.
     */
    private int rowStart(int r) {
        return Math.max(0, ((cz0 + r) << 4) - min.getZ());
    }

    /**
     * Last local z of chunk row r, clipped to the box: with min Z 20, row 0 ends at 31 - 20 = 11.
     */
    private int rowEnd(int r) {
        return Math.min(sz - 1, ((cz0 + r) << 4) + 15 - min.getZ());
    }

    /**
     * Tickets every chunk of row r across the box's X span and returns true only if each one is
     * already loaded with its entities; each call renews the tickets.
     */
    private boolean load(int r) {
        //past the last row there is nothing to load or ticket
        if (r >= rows) return true;
        int cz = cz0 + r;
        boolean all = true;
        // Chunk X runs from the chunk of the near X edge to the chunk of the far X edge inclusive.
        for (int cx = min.getX() >> 4; cx <= (min.getX() + sx - 1) >> 4; cx++) {
            ChunkPos p = new ChunkPos(cx, cz);
            level.getChunkSource().addRegionTicket(TICKET, p, 0, p);
            if (level.getChunkSource().getChunkNow(cx, cz) == null || !level.areEntitiesLoaded(p.toLong())) {
                all = false;
            }
        }
        return all;
    }

    /** Build for up to this many column-cells or until the deadline, whichever comes first. */
    void step(int cells, long deadline) {
        // One mutable position reused for every block read in this call.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        while (!done() && cells > 0) {
            if (!rowReady) {
                // The next row is ticketed too, so it is usually ready by the time this one is
                // finished.
                boolean here = load(row);
                load(row + 1);
                // The post-increment means the row is waited on for LOAD_WAIT calls before reading
                // proceeds regardless.
                if (!here && waited++ < LOAD_WAIT) return;
                rowReady = true;
                // Reset so the next row gets its own full wait.
                waited = 0;
                lz = rowStart(row);
                lx = 0;
                // Entities are taken once per row, at the moment the row becomes ready, for the
                // whole of its Z slice.
                entities(rowStart(row), rowEnd(row));
            }
            while (lz <= rowEnd(row)) {
                while (lx < sx) {
                    // Budget and deadline are checked before each column, so a call may end
                    // mid-row and resume from lz and lx; a column is read whole even when fewer
                    // than sy cells remain.
                    if (cells <= 0 || System.nanoTime() > deadline) return;
                    readColumn(lx, lz, m);
                    cells -= sy;
                    lx++;
                }
                lx = 0;
                lz++;
            }
            // Reached only when every column of the row is read, so the next call tickets and
            // waits for the following row.
            row++;
            rowReady = false;
        }
        // Built once, on the call that finishes the last row.
        if (done() && built == null) {
            built = cols.build();
        }
    }

    /**
     * Reads one column bottom to top into the scratch buffer and hands it to the builder, also
     * collecting block entity tags while the text budget lasts.
     */
    private void readColumn(int x, int z, BlockPos.MutableBlockPos m) {
        int wx = min.getX() + x;
        int wz = min.getZ() + z;
        // Only an already loaded chunk is used; no load is forced here.
        LevelChunk chunk = level.getChunkSource().getChunkNow(wx >> 4, wz >> 4);
        // Counted even when the column is stored as air, so progress still reaches 1.
        columnsRead++;
        //Unloaded column: stored as air.
        if (chunk == null) {
            Arrays.fill(column, (char)0);
            cols.put(z * sx + x, column);
            return;
        }
        // base is the column index; a cell's full index adds y whole layers of sx * sz, the same
        // layout ground and Scene use.
        int base = z * sx + x;
        int layer = sx * sz;
        for (int y = 0; y < sy; y++) {
            m.set(wx, min.getY() + y, wz);
            // Heights outside the level's build range read as air rather than being asked of the
            // chunk.
            BlockState s = level.isOutsideBuildHeight(m) ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(m);
            column[y] = (char)indexOf(s);
            // Once beChars reaches the cap, further block entities are dropped while their blocks
            // are still stored.
            if (s.hasBlockEntity() && beChars < Mirage.beTotalCap(big)) {
                BlockEntity be = chunk.getBlockEntity(m);
                if (be != null) {
                    try {
                        CompoundTag t = be.saveWithId(level.registryAccess());
                        //oversized block entity tags are left out
                        int chars = t.toString().length();
                        if (chars <= 32768) {
                            CompoundTag e = new CompoundTag();
                            // For example x 3, z 2, y 5 in a 10 by 8 footprint gives 5 * 80 + 2 *
                            // 10 + 3 = 423.
                            e.putInt("I", y * layer + base);
                            e.put("T", t);
                            bes.add(e);
                            beChars += chars;
                        }
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        }
        // Put only after the whole column is filled, since the buffer is reused for the next
        // column.
        cols.put(base, column);
    }

    /**
     * Packs the finished scan into the tag Scene.decode reads; call only after step has built the
     * columns.
     */
    CompoundTag blob() {
        CompoundTag blob = new CompoundTag();
        // Format number 3 carries the column form written by MirageColumns.
        blob.putInt("V", 3);
        blob.putInt("SX", sx);
        blob.putInt("SY", sy);
        blob.putInt("SZ", sz);
        ListTag pal = new ListTag();
        // Written in palette order, so each stored cell value stays the position of its state.
        for (BlockState s : palette) pal.add(NbtUtils.writeBlockState(s));
        blob.put("Palette", pal);
        built.write(blob);
        blob.put("BEs", bes);
        // Link riders to their vehicles by the indices assigned as they were read.
        for (var k : kept.entrySet()) {
            // A rider is linked only when its vehicle was also captured; an uncaptured vehicle
            // leaves no Vehicle key.
            Integer v = k.getKey().getVehicle() == null ? null : kept.get(k.getKey().getVehicle());
            if (v != null) ents.getCompound(k.getValue()).putInt("Vehicle", v);
        }
        // Drops the references to live entities once links are written.
        kept.clear();
        blob.put("Entities", ents);
        return blob;
    }

    /** Scene metadata, without the block data. */
    CompoundTag meta(int slot) {
        CompoundTag scene = new CompoundTag();
        // Eight characters of a random UUID serve as a short scene id.
        scene.putString("Id", UUID.randomUUID().toString().substring(0, 8));
        scene.putInt("SX", sx);
        scene.putInt("SY", sy);
        scene.putInt("SZ", sz);
        scene.putInt("Facing", facing);
        // The ground test goes through the palette, so any cell whose state counts as ground by
        // isGround qualifies.
        scene.putInt("Ground", ground(sx, sy, sz, built::cell, i -> isGround(palette.get(i))));
        // X and Z are the footprint centre by integer halving; Y is the floor of the box.
        scene.putInt("X", min.getX() + sx / 2);
        scene.putInt("Y", min.getY());
        scene.putInt("Z", min.getZ() + sz / 2);
        scene.putInt("MX", min.getX());
        scene.putInt("MY", min.getY());
        scene.putInt("MZ", min.getZ());
        scene.putString("Dim", level.dimension().location().toString());
        // Whole days of level time, counted from 1.
        scene.putLong("Day", level.getDayTime() / 24000 + 1);
        scene.putInt("Slot", slot);
        scene.putString("Icon", icon());
        scene.putIntArray("Thumb", thumbnail());
        return scene;
    }

    /**
     * Captures the entities of local Z slice lz0..lz1 across the full width and height, until the
     * entity cap for this size is reached.
     */
    private void entities(int lz0, int lz1) {
        // The far corners are exclusive, hence + sx, + sy and lz1 + 1 to cover the last whole
        // blocks.
        AABB box = new AABB(min.getX(), min.getY(), min.getZ() + lz0,
                min.getX() + sx, min.getY() + sy, min.getZ() + lz1 + 1);
        int cap = Mirage.maxEntities(big);
        // Players and dead entities are never captured.
        for (Entity e : level.getEntities((Entity)null, box, x -> !(x instanceof Player) && x.isAlive())) {
            if (ents.size() >= cap) break;
            //skip entities already kept
            if (kept.containsKey(e)) continue;
            //Bosses are stored by type id only.
            String boss = MirageCast.bossId(e);
            //Everything else must be copyable.
            if (boss == null && !MirageCast.copyable(e)) continue;
            CompoundTag t = new CompoundTag();
            if (boss != null) {
                // Only the type id is kept, so a boss is restored as a fresh instance of its type.
                t.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString());
            } else {
                try {
                    // The tag is filled by saveAsPassenger; a false return means it declined, and
                    // only props fall back to an explicit id plus saveWithoutId.
                    if (!e.saveAsPassenger(t)) {
                        //saveAsPassenger refused: only known props are saved directly instead
                        if (!MirageCast.isProp(e)) continue;
                        t.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString());
                        e.saveWithoutId(t);
                    }
                } catch (RuntimeException ex) {
                    // An entity whose save throws is left out instead of stopping the capture.
                    continue;
                }
                //Drop identity, position, motion and links; the scene stores its own position.
                for (String k : new String[]{"UUID", "Pos", "Motion", "Passengers", "Leash",
                        "leash", "Brain", "NeoForgeData", "ForgeData"}) t.remove(k);
                //skip oversized entity tags
                if (t.toString().length() > 16384) continue;
            }
            // Position is stored relative to the box's minimum corner, with yaw and pitch kept
            // beside it.
            CompoundTag en = new CompoundTag();
            en.putDouble("X", e.getX() - min.getX());
            en.putDouble("Y", e.getY() - min.getY());
            en.putDouble("Z", e.getZ() - min.getZ());
            en.putFloat("Yaw", e.getYRot());
            en.putFloat("Pitch", e.getXRot());
            if (boss != null) en.putString("Boss", boss);
            // Hanging entities also store the block they hang on.
            if (e instanceof HangingEntity h) {
                BlockPos p = h.getPos();
                en.putBoolean("Hanging", true);
                en.putInt("HX", p.getX() - min.getX());
                en.putInt("HY", p.getY() - min.getY());
                en.putInt("HZ", p.getZ() - min.getZ());
            }
            en.put("T", t);
            // Its index is the position it is about to take in ents, which blob later uses for
            // Vehicle links.
            kept.put(e, ents.size());
            ents.add(en);
        }
    }

    /**
     * Picks the item of the most common topmost non-air block across all columns, falling back to
     * grass when none has an item form.
     */
    private String icon() {
        Map<Item, Integer> count = new HashMap<>();
        for (int c = 0; c < sx * sz; c++) {
            // A negative result is taken as a column with no non-air block.
            int y = built.top(c, v -> !palette.get(v).isAir());
            if (y >= 0) {
                Item item = palette.get(built.at(c, y)).getBlock().asItem();
                if (item != Items.AIR) count.merge(item, 1, Integer::sum);
            }
        }
        Item best = Items.GRASS_BLOCK;
        int most = 0;
        // Strictly greater, so on a tie the first entry met in map order is kept.
        for (var e : count.entrySet()) if (e.getValue() > most) {
            most = e.getValue();
            best = e.getKey();
        }
        return BuiltInRegistries.ITEM.getKey(best).toString();
    }

    /**
     * Builds a 16 by 16 top-down colour image, sampling one column per pixel and taking the first
     * visible block from the top.
     */
    private int[] thumbnail() {
        int t = 16;
        int[] px = new int[t * t];
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        char[] col = new char[sy];
        for (int ty = 0; ty < t; ty++) {
            for (int tx = 0; tx < t; tx++) {
                // Sampling spreads pixels evenly over the footprint: with sx 40, tx 15 picks x 15
                // * 40 / 16 = 37.
                int x = Math.min(sx - 1, tx * sx / t);
                int z = Math.min(sz - 1, ty * sz / t);
                built.column(z * sx + x, col);
                // Dark background used when a column has no coloured block.
                int rgb = 0x101014;
                for (int y = sy - 1; y >= 0; y--) {
                    BlockState s = palette.get(col[y]);
                    if (s.isAir()) continue;
                    //a bad map colour must not kill the capture
                    int colour;
                    try {
                        colour = s.getMapColor(level, m.set(min.getX() + x, min.getY() + y, min.getZ() + z)).col;
                    } catch (RuntimeException rare) {
                        colour = 0;
                    }
                    // A zero map colour is treated as no colour and the scan goes on downward.
                    if (colour == 0) continue;
                    // Shading rises linearly from 0.62 at the bottom layer to 1.0 at the top, so a
                    // channel of 200 at y 0 becomes round(124.0) = 124.
                    float k = 0.62f + 0.38f * (sy <= 1 ? 1f : (float)y / (sy - 1));
                    int r = Math.min(255, Math.round(((colour >> 16) & 0xFF) * k));
                    int g = Math.min(255, Math.round(((colour >> 8) & 0xFF) * k));
                    int b = Math.min(255, Math.round((colour & 0xFF) * k));
                    rgb = r << 16 | g << 8 | b;
                    break;
                }
                px[ty * t + tx] = rgb;
            }
        }
        return px;
    }

    //Solid blocks and fluids count as ground, leaves do not.
    static boolean isGround(BlockState s) {
        // Air never counts; other blocks count when they block motion or hold a fluid, and leaves
        // are excluded either way.
        return !s.isAir() && (s.blocksMotion() || !s.getFluidState().isEmpty()) && !s.is(BlockTags.LEAVES);
    }

    //Median height of the topmost ground cell over the 5x5 columns around the centre.
    static int ground(int sx, int sy, int sz, IntUnaryOperator cellAt, IntPredicate groundIndex) {
        // The window is up to 5 by 5 around the footprint centre, clipped at the edges: sx 3 gives
        // x 0..2.
        int ax = sx / 2;
        int az = sz / 2;
        List<Integer> heights = new ArrayList<>();
        for (int z = Math.max(0, az - 2); z <= Math.min(sz - 1, az + 2); z++) {
            for (int x = Math.max(0, ax - 2); x <= Math.min(sx - 1, ax + 2); x++) {
                for (int y = sy - 1; y >= 0; y--) {
                    // Cell index (y * sz + z) * sx + x matches the layout used when reading
                    // columns.
                    if (groundIndex.test(cellAt.applyAsInt((y * sz + z) * sx + x))) {
                        heights.add(y);
                        break;
                    }
                }
            }
        }
        // With no ground in any window column the height is 0, the floor of the box.
        if (heights.isEmpty()) return 0;
        heights.sort(null);
        // Upper median: four heights 2, 3, 7, 9 give the one at index 2, which is 7.
        return heights.get(heights.size() / 2);
    }

    /**
     * A decoded scene: dimensions, rotated palette, columns, block entity tags keyed by cell index
     * and entity tags.
     */
    static final class Scene {
        final int sx, sy, sz;
        final BlockState[] palette;
        final MirageColumns cols;
        final Map<Integer, CompoundTag> blockEntities;
        final List<CompoundTag> entities;

        private Scene(int sx, int sy, int sz, BlockState[] palette, MirageColumns cols,
                      Map<Integer, CompoundTag> bes, List<CompoundTag> entities) {
            this.sx = sx;
            this.sy = sy;
            this.sz = sz;
            this.palette = palette;
            this.cols = cols;
            this.blockEntities = bes;
            this.entities = entities;
        }

        BlockState state(int i) {
            // Cell index i uses the same y * sx * sz + z * sx + x layout as the capture.
            return palette[cols.cell(i)];
        }

        //Reads the column form as well as the older run and cell forms.
        static Scene decode(ServerLevel level, byte[] data, Rotation rotation) {
            // Null from decompress, for corrupt or oversized data, gives no scene.
            CompoundTag t = decompress(data);
            if (t == null) return null;
            try {
                int sx = t.getInt("SX");
                int sy = t.getInt("SY");
                int sz = t.getInt("SZ");
                // Each side must be 1 to 500 before any array is sized from them.
                if (sx <= 0 || sy <= 0 || sz <= 0 || sx > 500 || sy > 500 || sz > 500
                        || (long)sx * sy * sz > 125_000_000L) return null;
                long volume = (long)sx * sy * sz;

                //Resolve blocks through the level's registries.
                HolderGetter<Block> blocks = level.registryAccess().lookupOrThrow(Registries.BLOCK);
                // Type 10 is compound; a missing list reads as empty, which leaves a one-entry
                // palette of air.
                ListTag pal = t.getList("Palette", 10);
                // At most 0xFFFF entries, matching the capture cap, so any stored index fits a
                // char; extra entries are ignored.
                BlockState[] palette = new BlockState[Math.max(1, Math.min(pal.size(), 0xFFFF))];
                palette[0] = Blocks.AIR.defaultBlockState();
                for (int i = 0; i < Math.min(pal.size(), palette.length); i++) {
                    BlockState s;
                    try {
                        // Rotation is applied once per palette entry, not per cell.
                        s = turn(NbtUtils.readBlockState(blocks, pal.getCompound(i)), rotation);
                    } catch (RuntimeException stale) {
                        //an unreadable state reads as air
                        s = Blocks.AIR.defaultBlockState();
                    }
                    palette[i] = s;
                }

                MirageColumns cols;
                // Type 11 is int array; its presence selects the column form, which is checked
                // against the palette length.
                if (t.contains("CRuns", 11)) {
                    cols = MirageColumns.read(t, sx, sy, sz, palette.length);
                    if (cols == null) return null;
                } else {
                    //older cell forms: the volume cap keeps the expansion bounded
                    if (volume > 4_000_000L) return null;
                    // Safe as an int after the 4,000,000 cap.
                    int n = (int)volume;
                    char[] cells = new char[n];
                    if (t.contains("Runs", 11)) {
                        int[] runs = t.getIntArray("Runs");
                        int at = 0;
                        // Runs are value, length pairs: runs 1, 5, 0, 3 for a volume of 8 fill
                        // five cells with 1 and three with 0.
                        for (int k = 0; k + 1 < runs.length && at < n; k += 2) {
                            int v = runs[k];
                            int len = runs[k + 1];
                            //out-of-range indices read as air; run lengths are clamped to the volume
                            char c = v >= 0 && v < palette.length ? (char)v : 0;
                            int end = (int)Math.min(n, (long)at + Math.max(0, len));
                            Arrays.fill(cells, at, end, c);
                            at = end;
                        }
                        // The runs must cover the volume exactly, or the scene is rejected.
                        if (at != n) return null;
                    } else {
                        int[] old = t.getIntArray("Cells");
                        // The flat form must hold exactly one value per cell.
                        if (old.length != n) return null;
                        for (int i = 0; i < n; i++) {
                            int v = old[i];
                            cells[i] = v >= 0 && v < palette.length ? (char)v : 0;
                        }
                    }
                    cols = MirageColumns.fromCells(cells, sx, sy, sz);
                }

                Map<Integer, CompoundTag> bes = new HashMap<>();
                ListTag list = t.getList("BEs", 10);
                for (int k = 0; k < list.size(); k++) {
                    CompoundTag e = list.getCompound(k);
                    int i = e.getInt("I");
                    //indexes and states come from the stream: a tag on air or past the volume is forged
                    if (i < 0 || i >= volume || !palette[cols.cell(i)].hasBlockEntity()) continue;
                    bes.put(i, e.getCompound("T"));
                }
                List<CompoundTag> entities = new ArrayList<>();
                ListTag el = t.getList("Entities", 10);
                //cap the number of entity tags read
                for (int k = 0; k < Math.min(el.size(), 1024); k++) entities.add(el.getCompound(k));
                return new Scene(sx, sy, sz, palette, cols, bes, entities);
            } catch (RuntimeException bad) {
                return null;
            }
        }
    }

    /**
     * Writes the tag in NbtIo's compressed form, the form decompress reads back.
     */
    static byte[] compress(CompoundTag tag) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NbtIo.writeCompressed(tag, out);
        return out.toByteArray();
    }

    public static CompoundTag decompress(byte[] data) {
        try {
            // The read is capped at 512 MiB of tag data, well above the largest scene a capture
            // packs, so a blob that expands past it fails before decode's own checks.
            return NbtIo.readCompressed(new ByteArrayInputStream(data), NbtAccounter.create(512L << 20));
        } catch (IOException | RuntimeException e) {
            // Unreadable data and reads over the budget both come back as null.
            return null;
        }
    }

    //Per block class: whether it declares its own rotate.
    private static final Map<Class<?>, Boolean> TURNS = new ConcurrentHashMap<>();

    /**
     * Returns the state turned by the rotation, unchanged for NONE.
     */
    static BlockState turn(BlockState s, Rotation rotation) {
        if (rotation == Rotation.NONE) return s;
        //Blocks with their own rotate handle it; the rest get a generic sweep over their properties.
        if (TURNS.computeIfAbsent(s.getBlock().getClass(), cls -> {
            Class<?> k = cls;
            // The walk stops below BlockBehaviour and Block, so only a subclass's own rotate
            // counts as declared.
            while (k != null && k != BlockBehaviour.class && k != Block.class) {
                try {
                    k.getDeclaredMethod("rotate", BlockState.class, Rotation.class);
                    return true;
                } catch (NoSuchMethodException miss) {
                    k = k.getSuperclass();
                } catch (RuntimeException odd) {
                    // If the lookup itself throws, the block's own rotate is used.
                    return true;
                }
            }
            return false;
        })) return s.rotate(rotation);
        BlockState out = s;
        // Each property is turned in turn on the running result.
        for (Property<?> p : s.getProperties()) out = turnProperty(out, p, rotation);
        // The original state is passed so side values are read before any of them are moved.
        return turnSides(s, out, rotation);
    }

    //Properties named after the four horizontal sides move their values with the rotation.
    private static BlockState turnSides(BlockState was, BlockState out, Rotation rotation) {
        // Applies only when all four side properties exist with one value type; otherwise the
        // state is returned as is.
        Direction[] sides = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
        Property[] props = new Property[4];
        for (int i = 0; i < 4; i++) {
            props[i] = was.getBlock().getStateDefinition().getProperty(sides[i].getName());
            if (props[i] == null || i > 0 && !props[i].getValueClass().equals(props[0].getValueClass())) {
                return out;
            }
        }
        for (int i = 0; i < 4; i++) {
            // The value on side i moves to the side the rotation turns it to: for CLOCKWISE_90
            // north's value goes to east.
            int to = java.util.Arrays.asList(sides).indexOf(rotation.rotate(sides[i]));
            Comparable v = was.getValue(props[i]);
            // Values are read from the unturned state, so a move never reads an already moved
            // value; a target that can't hold the value is left unchanged.
            if (props[to].getPossibleValues().contains(v)) out = out.setValue(props[to], v);
        }
        return out;
    }

    /**
     * Turns one property: horizontal directions rotate, horizontal axes swap on quarter turns, and
     * a 16-step integer named rotation steps round.
     */
    private static <T extends Comparable<T>> BlockState turnProperty(BlockState s, Property<T> p, Rotation rotation) {
        T v = s.getValue(p);
        if (v instanceof Direction d && d.getAxis().isHorizontal()) {
            Direction to = rotation.rotate(d);
            return p.getPossibleValues().contains(to) ? s.setValue(p, (T)to) : s;
        }
        // Y and half turns leave an axis unchanged; a quarter turn swaps X and Z.
        if (v instanceof Direction.Axis a && a != Direction.Axis.Y
                && (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90)) {
            Direction.Axis to = a == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
            return p.getPossibleValues().contains(to) ? s.setValue(p, (T)to) : s;
        }
        if (v instanceof Integer i) {
            if (p instanceof IntegerProperty && p.getName().equals("rotation") && p.getPossibleValues().size() == 16) {
                // For CLOCKWISE_90 this adds a quarter of 16 modulo 16, so 14 becomes 2.
                Integer to = rotation.rotate((int)i, 16);
                return s.setValue(p, (T)to);
            }
        }
        return s;
    }
}
