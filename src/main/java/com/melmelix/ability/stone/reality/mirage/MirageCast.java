package com.melmelix.ability.stone.reality.mirage;

import com.melmelix.MelmeLixMod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/**
 * One live Reality Mirage build: a captured scene laid over the world around where it was
 * cast, turned to the caster's facing. Columns are laid in order of distance from the centre as
 * the front sweeps out to the covered radius, and given back the same way when the coverage
 * shrinks or the build dissolves. Every column's original cells are written to the
 * {@link MirageJournal} before they are changed, so a crash puts them back on the next start.
 *
 * <p>Coordinates: the scene is {@link Geo#sx} by {@link Geo#sy} by {@link Geo#sz} cells; its
 * middle column sits on the floor block the caster stood on, and its ground layer (the scene's
 * {@code Ground}) at the floor's height. The source frame is where the scene was captured.
 */
final class MirageCast {

    /** Quarter turns clockwise, indexed by the cast's rotation. */
    static final Rotation[] ROTATIONS = {
            Rotation.NONE, Rotation.CLOCKWISE_90, Rotation.CLOCKWISE_180, Rotation.COUNTERCLOCKWISE_90};

    /** Blocks a tick the front sweeps out, and the dissolve sweeps back. */
    static final float GROW = 1.2f, SHRINK = 1.6f;
    /** Cells laid or given back in one tick at most. */
    static final int CELL_BUDGET = 60_000;

    /** Where a build sits in the world and how its scene is turned. */
    static final class Geo {
        /** The world block the scene's middle column stands on (x, z) and its bottom layer (y). */
        final int ox, oy, oz;
        final int sx, sy, sz;
        final int rot;
        /** The world box, inclusive. */
        final int minX, minY, minZ, maxX, maxY, maxZ;

        Geo(int ox, int oy, int oz, int sx, int sy, int sz, int rot) {
            this.ox = ox;
            this.oy = oy;
            this.oz = oz;
            this.sx = sx;
            this.sy = sy;
            this.sz = sz;
            this.rot = Math.floorMod(rot, 4);
            int[] a = toWorld(0, 0), b = toWorld(sx - 1, sz - 1);
            minX = Math.min(a[0], b[0]);
            maxX = Math.max(a[0], b[0]);
            minZ = Math.min(a[1], b[1]);
            maxZ = Math.max(a[1], b[1]);
            minY = oy;
            maxY = oy + sy - 1;
        }

        /** Scene column (lx, lz) to world {x, z}. */
        int[] toWorld(int lx, int lz) {
            int dx = lx - sx / 2, dz = lz - sz / 2;
            return switch (rot) {
                case 1 -> new int[]{ox - dz, oz + dx};
                case 2 -> new int[]{ox - dx, oz - dz};
                case 3 -> new int[]{ox + dz, oz - dx};
                default -> new int[]{ox + dx, oz + dz};
            };
        }

        /** World (x, z) to scene column {lx, lz}, which may lie outside the scene. */
        int[] toLocal(int x, int z) {
            int rx = x - ox, rz = z - oz;
            int dx, dz;
            switch (rot) {
                case 1 -> { dx = rz; dz = -rx; }
                case 2 -> { dx = -rx; dz = -rz; }
                case 3 -> { dx = -rz; dz = rx; }
                default -> { dx = rx; dz = rz; }
            }
            return new int[]{dx + sx / 2, dz + sz / 2};
        }

        /** A continuous scene-local point to the world: turned about the middle column's centre. */
        Vec3 toWorld(double lx, double ly, double lz) {
            double dx = lx - (sx / 2 + 0.5), dz = lz - (sz / 2 + 0.5);
            double rx, rz;
            switch (rot) {
                case 1 -> { rx = -dz; rz = dx; }
                case 2 -> { rx = -dx; rz = -dz; }
                case 3 -> { rx = dz; rz = -dx; }
                default -> { rx = dx; rz = dz; }
            }
            return new Vec3(ox + 0.5 + rx, oy + ly, oz + 0.5 + rz);
        }

        /** A world point to the continuous scene-local frame. */
        Vec3 toLocal(double x, double y, double z) {
            double rx = x - (ox + 0.5), rz = z - (oz + 0.5);
            double dx, dz;
            switch (rot) {
                case 1 -> { dx = rz; dz = -rx; }
                case 2 -> { dx = -rx; dz = -rz; }
                case 3 -> { dx = -rz; dz = rx; }
                default -> { dx = rx; dz = rz; }
            }
            return new Vec3(dx + sx / 2 + 0.5, y - oy, dz + sz / 2 + 0.5);
        }

        boolean inside(int lx, int lz) {
            return lx >= 0 && lx < sx && lz >= 0 && lz < sz;
        }

        /** The column of a cell index {@code (ly * sz + lz) * sx + lx}. */
        int columnOf(int i) {
            return Math.floorMod(i, sx * sz);
        }

        /**
         * Where things given back are set down: the point pushed just out of the box's footprint,
         * on the ground there.
         */
        Vec3 edge(ServerLevel level, double x, double z) {
            double ex = x, ez = z;
            if (x >= minX && x < maxX + 1 && z >= minZ && z < maxZ + 1) {
                // Out through the nearest side.
                double w = x - minX, e = maxX + 1 - x, n = z - minZ, s = maxZ + 1 - z;
                double least = Math.min(Math.min(w, e), Math.min(n, s));
                if (least == w) ex = minX - 1.5;
                else if (least == e) ex = maxX + 2.5;
                else if (least == n) ez = minZ - 1.5;
                else ez = maxZ + 2.5;
            }
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(ex), Mth.floor(ez));
            return new Vec3(ex, y + 0.2, ez);
        }

        void write(CompoundTag t) {
            t.putInt("OX", ox);
            t.putInt("OY", oy);
            t.putInt("OZ", oz);
            t.putInt("SX", sx);
            t.putInt("SY", sy);
            t.putInt("SZ", sz);
            t.putInt("Rot", rot);
        }

        static Geo read(CompoundTag t) {
            return new Geo(t.getInt("OX"), t.getInt("OY"), t.getInt("OZ"),
                    Math.max(1, t.getInt("SX")), Math.max(1, t.getInt("SY")), Math.max(1, t.getInt("SZ")),
                    t.getInt("Rot"));
        }
    }

    // ------------------------------------------------------------------ identity

    final ServerLevel level;
    final UUID owner;
    final int ownerEntityId;
    final int slot;
    /** The build's id: the mark its items and creatures carry. */
    final String tag;
    final Geo geo;
    /** The centre, at the caster's feet. */
    final double cx, cy, cz;
    /** The caster's facing when cast, for the client's sweep. */
    final float sweepYaw;
    /** Farthest distance from the centre to a corner of the box. */
    final float reach;

    boolean forever;
    long ends;
    boolean copyBosses;
    /** Share of the reach shown, from {@link Mirage#COVER_MIN} to 1. */
    float coverage = 1f;
    float targetRadius;
    /** Covered radius, the laying front and the dissolving edge. */
    float radius, front, back;
    boolean dissolving;
    float sentFront = -1f, sentBack = -1f, sentRadius = -1f;
    /** Players shown this build. */
    final Set<UUID> viewers = new HashSet<>();

    // ------------------------------------------------------------------ the scene

    private final MirageSnapshot.Scene scene;
    /** Source frame: the captured box's minimum corner and dimension. */
    private final int srcX, srcY, srcZ;
    private final String srcDim;
    private final MirageJournal journal;

    /** Columns in order of distance from the centre, their distances, and how many are laid. */
    private final int[] order;
    private final float[] dist;
    private int laid;
    /** Per column: the cells taken (null where untouched) and their block entities. */
    private final BlockState[][] taken;
    private final Map<Integer, Map<Integer, CompoundTag>> takenBes = new HashMap<>();
    /** Per scene entity: put into the world yet. */
    private final boolean[] spawned;
    private final List<Entity> creatures = new ArrayList<>();
    /** Real blocks players placed in the build, by cell, and who placed them. */
    private final Map<Integer, BlockState> deposits = new HashMap<>();
    private final Map<Integer, UUID> depositors = new HashMap<>();
    /** Cells a player broke. */
    private final Set<Integer> broken = new HashSet<>();
    /** Trade costs to hand back when the build ends, by player. */
    private final Map<UUID, List<ItemStack>> refunds = new LinkedHashMap<>();
    private boolean done;

    private MirageCast(ServerPlayer player, int slot, Geo geo, CompoundTag stored, MirageSnapshot.Scene scene,
                       MirageJournal journal, String tag, boolean forever, int duration, int floorY) {
        this.level = player.serverLevel();
        this.owner = player.getUUID();
        this.ownerEntityId = player.getId();
        this.slot = slot;
        this.tag = tag;
        this.geo = geo;
        this.scene = scene;
        this.journal = journal;
        this.cx = geo.ox + 0.5;
        this.cy = floorY + 1;
        this.cz = geo.oz + 0.5;
        this.sweepYaw = player.getYRot();
        this.forever = forever;
        this.copyBosses = forever;
        this.ends = forever ? Long.MAX_VALUE : level.getGameTime() + duration;
        this.srcX = stored.getInt("MX");
        this.srcY = stored.getInt("MY");
        this.srcZ = stored.getInt("MZ");
        this.srcDim = stored.getString("Dim");

        int n = geo.sx * geo.sz;
        this.taken = new BlockState[n][];
        this.dist = new float[n];
        float far = 0f;
        Integer[] byDist = new Integer[n];
        for (int c = 0; c < n; c++) {
            int[] w = geo.toWorld(c % geo.sx, c / geo.sx);
            double dx = w[0] + 0.5 - cx, dz = w[1] + 0.5 - cz;
            dist[c] = (float) Math.sqrt(dx * dx + dz * dz);
            far = Math.max(far, dist[c]);
            byDist[c] = c;
        }
        Arrays.sort(byDist, (a, b) -> Float.compare(dist[a], dist[b]));
        this.order = new int[n];
        for (int k = 0; k < n; k++) order[k] = byDist[k];
        this.reach = far + 0.5f;
        this.targetRadius = reach;
        this.radius = reach;
        this.spawned = new boolean[scene.entities.size()];
    }

    /**
     * Sets up a build of a decoded scene at the floor, turned {@code rot} quarter turns, and opens
     * its journal. Nothing is laid yet: the sweep lays it tick by tick. Null when the scene is
     * missing or the journal could not be started.
     */
    static MirageCast create(ServerPlayer player, int slot, CompoundTag stored, int rot, BlockPos floor, int floorY,
                             boolean forever, int duration, MirageSnapshot.Scene scene, byte[] data, UUID id,
                             String sidecar) {
        if (scene == null || player == null) return null;
        // The scene's ground layer goes level with the floor block.
        int ground = Mth.clamp(stored.getInt("Ground"), 0, scene.sy - 1);
        Geo geo = new Geo(floor.getX(), floorY - ground, floor.getZ(), scene.sx, scene.sy, scene.sz, rot);
        CompoundTag head = new CompoundTag();
        head.putString("Dim", player.serverLevel().dimension().location().toString());
        geo.write(head);
        if (sidecar != null) head.putString("DataFile", sidecar);
        else head.putByteArray("Data", data);
        MirageJournal journal = MirageJournal.open(player.server, id, head);
        if (journal == null) return null;
        return new MirageCast(player, slot, geo, stored, scene, journal, id.toString(), forever, duration, floorY);
    }

    // ------------------------------------------------------------------ frames

    /** The scene was captured in Knowhere. */
    boolean fromKnowhere() {
        return MelmeLixMod.id("knowhere").toString().equals(srcDim);
    }

    Vec3 toWorld(double x, double y, double z) {
        return geo.toWorld(x - srcX, y - srcY, z - srcZ);
    }

    Vec3 toWorld(Vec3 source) {
        return toWorld(source.x, source.y, source.z);
    }

    BlockPos toWorld(BlockPos source) {
        int[] w = geo.toWorld(source.getX() - srcX, source.getZ() - srcZ);
        return new BlockPos(w[0], geo.oy + source.getY() - srcY, w[1]);
    }

    Vec3 toSource(Vec3 world) {
        Vec3 l = geo.toLocal(world.x, world.y, world.z);
        return new Vec3(l.x + srcX, l.y + srcY, l.z + srcZ);
    }

    BlockPos toSource(BlockPos world) {
        int[] l = geo.toLocal(world.getX(), world.getZ());
        return new BlockPos(l[0] + srcX, world.getY() - geo.oy + srcY, l[1] + srcZ);
    }

    /** A source-frame yaw turned with the build. */
    float yawToWorld(float yaw) {
        return Mth.wrapDegrees(yaw + geo.rot * 90f);
    }

    /** Whether a source-frame point lies in the captured box, grown by {@code margin}. */
    boolean nearSource(double x, double y, double z, int margin) {
        return x >= srcX - margin && x < srcX + geo.sx + margin
                && y >= srcY - margin && y < srcY + geo.sy + margin
                && z >= srcZ - margin && z < srcZ + geo.sz + margin;
    }

    /** Whether a world point lies in the build's box, grown by {@code margin}. */
    boolean inBox(double x, double y, double z, double margin) {
        return x >= geo.minX - margin && x < geo.maxX + 1 + margin
                && y >= geo.minY - margin && y < geo.maxY + 1 + margin
                && z >= geo.minZ - margin && z < geo.maxZ + 1 + margin;
    }

    /** Whether the world column (x, z) is laid by this build. */
    boolean columnOn(int x, int z) {
        int[] l = geo.toLocal(x, z);
        return geo.inside(l[0], l[1]) && taken[l[1] * geo.sx + l[0]] != null;
    }

    /** The cell index this build has laid at the world position, or -1. */
    int appliedCell(BlockPos pos) {
        int[] l = geo.toLocal(pos.getX(), pos.getZ());
        int ly = pos.getY() - geo.oy;
        if (!geo.inside(l[0], l[1]) || ly < 0 || ly >= geo.sy) return -1;
        BlockState[] col = taken[l[1] * geo.sx + l[0]];
        if (col == null || col[ly] == null) return -1;
        return (ly * geo.sz + l[1]) * geo.sx + l[0];
    }

    private BlockPos cellPos(int i) {
        int c = geo.columnOf(i);
        int[] w = geo.toWorld(c % geo.sx, c / geo.sx);
        return new BlockPos(w[0], geo.oy + i / (geo.sx * geo.sz), w[1]);
    }

    // ------------------------------------------------------------------ creatures

    /** A creature of this build joined the world: it is kept and wired for its role. */
    void adopt(Entity e) {
        if (creatures.contains(e)) return;
        creatures.add(e);
        if (!MirageMode.adapt(this, e)) e.discard();
    }

    /** The build's creatures still in the world. */
    List<Entity> creaturesNow() {
        creatures.removeIf(e -> e.isRemoved() || !e.isAlive());
        return new ArrayList<>(creatures);
    }

    boolean nearCreature(Vec3 at, double r) {
        for (Entity e : creatures) if (!e.isRemoved() && e.position().distanceToSqr(at) <= r * r) return true;
        return false;
    }

    /** A boss's type id, or null for anything that is not a boss. */
    static String bossId(Entity e) {
        return e.getType().is(Tags.EntityTypes.BOSSES)
                ? BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString() : null;
    }

    static boolean isBoss(Entity e) {
        return bossId(e) != null;
    }

    /** The mod's set pieces that are not saved with the world (Knowhere's tables and seats). */
    static boolean isProp(Entity e) {
        return !(e instanceof LivingEntity) && e.getClass().getName().startsWith("com.melmelix.knowhere.");
    }

    /** What a capture may copy: creatures, hanging things, carts and boats, and props. */
    static boolean copyable(Entity e) {
        return !(e instanceof Player) && (e instanceof LivingEntity || e instanceof HangingEntity
                || e instanceof AbstractMinecart || e instanceof Boat || isProp(e));
    }

    /** Puts the scene's entities that stand inside the front into the world. */
    private void spawnWithin(float limit) {
        List<CompoundTag> list = scene.entities;
        Entity[] made = new Entity[list.size()];
        for (int k = 0; k < list.size(); k++) {
            if (spawned[k]) continue;
            CompoundTag en = list.get(k);
            Vec3 at = geo.toWorld(en.getDouble("X"), en.getDouble("Y"), en.getDouble("Z"));
            double dx = at.x - cx, dz = at.z - cz;
            if (Math.sqrt(dx * dx + dz * dz) > limit) continue;
            spawned[k] = true;
            boolean boss = en.contains("Boss");
            if (boss && !copyBosses) continue;
            CompoundTag t = en.getCompound("T").copy();
            Entity e;
            try {
                if (boss) {
                    e = EntityType.byString(en.getString("Boss")).map(type -> (Entity) type.create(level)).orElse(null);
                } else {
                    // Items inside the copy are the build's, so they vanish with it.
                    MirageIllusion.markNbt(t, tag);
                    e = EntityType.create(t, level).orElse(null);
                }
            } catch (RuntimeException bad) {
                e = null;
            }
            if (e == null) continue;
            e.moveTo(at.x, at.y, at.z, yawToWorld(en.getFloat("Yaw")), en.getFloat("Pitch"));
            MirageIllusion.mark(e, tag);
            if (boss) MirageIllusion.markBoss(e);
            // Joining the level hands it to adopt through MirageIllusion's join check; adopt takes
            // each creature once, so it is made sure of here as well.
            if (level.addFreshEntity(e)) {
                made[k] = e;
                adopt(e);
            }
        }
        // Riders go back on their vehicles when both came up in this pass.
        for (int k = 0; k < made.length; k++) {
            if (made[k] == null || !list.get(k).contains("Vehicle")) continue;
            int v = list.get(k).getInt("Vehicle");
            if (v >= 0 && v < made.length && made[v] != null) made[k].startRiding(made[v], true);
        }
    }

    // ------------------------------------------------------------------ laying and giving back

    /** Lays the given columns: their originals are journalled first, then the scene goes down. */
    private void apply(List<Integer> cols) {
        if (cols.isEmpty()) return;
        List<BlockState> pal = new ArrayList<>();
        Map<BlockState, Integer> palIndex = new HashMap<>();
        int[] num = new int[cols.size()];
        List<Integer> runs = new ArrayList<>();
        ListTag bes = new ListTag();
        char[] sceneCol = new char[geo.sy];
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        List<Object[]> puts = new ArrayList<>();
        for (int k = 0; k < cols.size(); k++) {
            int c = cols.get(k);
            int lx = c % geo.sx, lz = c / geo.sx;
            int[] w = geo.toWorld(lx, lz);
            LevelChunk chunk = level.getChunk(w[0] >> 4, w[1] >> 4);
            scene.cols.column(c, sceneCol);
            BlockState[] col = new BlockState[geo.sy];
            int[] vals = new int[geo.sy];
            for (int ly = 0; ly < geo.sy; ly++) {
                m.set(w[0], geo.oy + ly, w[1]);
                if (level.isOutsideBuildHeight(m)) continue;
                BlockState now = chunk.getBlockState(m);
                if (!MirageWorld.cellOk(level, m, now)) continue;
                BlockState want = scene.palette[sceneCol[ly]];
                int i = (ly * geo.sz + lz) * geo.sx + lx;
                col[ly] = now;
                if (now == want) {
                    vals[ly] = 1;
                } else {
                    Integer p = palIndex.get(now);
                    if (p == null) {
                        p = pal.size();
                        pal.add(now);
                        palIndex.put(now, p);
                    }
                    vals[ly] = p + 2;
                }
                if (now.hasBlockEntity()) {
                    BlockEntity be = chunk.getBlockEntity(m);
                    if (be != null) {
                        CompoundTag t = be.saveWithId(level.registryAccess());
                        takenBes.computeIfAbsent(c, x -> new HashMap<>()).put(i, t);
                        CompoundTag e = new CompoundTag();
                        e.putInt("I", i);
                        e.put("T", t);
                        bes.add(e);
                    }
                }
                CompoundTag sceneBe = scene.blockEntities.get(ly * geo.sx * geo.sz + c);
                if (now != want || sceneBe != null) puts.add(new Object[]{chunk, m.immutable(), want, sceneBe});
            }
            taken[c] = col;
            // Runs of equal values, bottom up.
            int before = runs.size();
            int y = 0;
            while (y < geo.sy) {
                int v = vals[y], len = 1;
                while (y + len < geo.sy && vals[y + len] == v) len++;
                runs.add(MirageColumns.pack(v, len));
                y += len;
            }
            num[k] = runs.size() - before;
        }
        CompoundTag frame = new CompoundTag();
        frame.putString("T", "apply");
        ListTag palTag = new ListTag();
        for (BlockState s : pal) palTag.add(NbtUtils.writeBlockState(s));
        frame.put("Pal", palTag);
        frame.putIntArray("Cols", cols.stream().mapToInt(Integer::intValue).toArray());
        frame.putIntArray("ONum", num);
        frame.putIntArray("ORuns", runs.stream().mapToInt(Integer::intValue).toArray());
        frame.put("BE", bes);
        // The frame is on disk before any cell changes; with the journal broken nothing is laid.
        if (!journal.write(frame)) {
            for (int c : cols) {
                taken[c] = null;
                takenBes.remove(c);
            }
            // They are the last columns counted as laid; they are tried again next sweep.
            laid -= cols.size();
            return;
        }
        for (Object[] p : puts) {
            CompoundTag be = p[3] == null ? null : ((CompoundTag) p[3]).copy();
            // Whatever the scene's containers hold is the build's.
            if (be != null) MirageIllusion.markNbt(be, tag);
            MirageWorld.put(level, (LevelChunk) p[0], (BlockPos) p[1], (BlockState) p[2], be);
        }
    }

    /** Gives the given columns back: deposits and real container contents out, originals in. */
    private void release(List<Integer> cols) {
        if (cols.isEmpty()) return;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int c : cols) {
            BlockState[] col = taken[c];
            if (col == null) continue;
            int lx = c % geo.sx, lz = c / geo.sx;
            int[] w = geo.toWorld(lx, lz);
            LevelChunk chunk = level.getChunk(w[0] >> 4, w[1] >> 4);
            Map<Integer, CompoundTag> bes = takenBes.remove(c);
            for (int ly = 0; ly < geo.sy; ly++) {
                if (col[ly] == null) continue;
                m.set(w[0], geo.oy + ly, w[1]);
                int i = (ly * geo.sz + lz) * geo.sx + lx;
                BlockState now = chunk.getBlockState(m);
                BlockState dep = deposits.remove(i);
                UUID who = depositors.remove(i);
                if (dep != null && dep == now) giveBack(who, m.getX() + 0.5, m.getZ() + 0.5,
                        new ItemStack(dep.getBlock().asItem()));
                BlockEntity be = chunk.getBlockEntity(m);
                if (be instanceof Container box) {
                    for (int k = 0; k < box.getContainerSize(); k++) {
                        ItemStack s = box.getItem(k);
                        if (!s.isEmpty() && !MirageIllusion.illusory(s)) {
                            box.setItem(k, ItemStack.EMPTY);
                            MirageWorld.dropAt(level, geo.edge(level, m.getX() + 0.5, m.getZ() + 0.5), s);
                        }
                    }
                }
                CompoundTag orig = bes == null ? null : bes.get(i);
                if (now != col[ly] || orig != null || now.hasBlockEntity())
                    MirageWorld.put(level, chunk, m.immutable(), col[ly], orig);
                broken.remove(i);
            }
            taken[c] = null;
        }
        CompoundTag frame = new CompoundTag();
        frame.putString("T", "release");
        frame.putIntArray("Cols", cols.stream().mapToInt(Integer::intValue).toArray());
        journal.write(frame);
        // Creatures left standing on ground given back go with it.
        for (Entity e : creatures) {
            if (!e.isRemoved() && !columnOn(Mth.floor(e.getX()), Mth.floor(e.getZ()))) e.discard();
        }
    }

    /** Hands an item to the player who owns it, or sets it down at the edge. */
    private void giveBack(UUID who, double x, double z, ItemStack stack) {
        ServerPlayer p = who == null ? null : level.getServer().getPlayerList().getPlayer(who);
        if (p != null) MirageWorld.give(p, stack);
        else MirageWorld.dropAt(level, geo.edge(level, x, z), stack);
    }

    /** Lays or gives back columns until the laid edge matches {@code limit}, within the budget. */
    private void sweep(float limit, int budget) {
        List<Integer> add = new ArrayList<>();
        while (laid < order.length && dist[order[laid]] <= limit && budget > 0) {
            add.add(order[laid++]);
            budget -= geo.sy;
        }
        apply(add);
        List<Integer> drop = new ArrayList<>();
        while (laid > 0 && dist[order[laid - 1]] > limit && budget > 0) {
            drop.add(order[--laid]);
            budget -= geo.sy;
        }
        release(drop);
    }

    /**
     * One tick: the front moves toward the covered radius (or the dissolve moves in), columns
     * are laid or given back to match, creatures inside the front come up. True once the build
     * is over and everything is back.
     */
    boolean tick(ServerPlayer owner) {
        if (done) return true;
        if (dissolving) {
            back = Math.max(0f, back - SHRINK);
            // At 0 the centre column (distance 0) goes too.
            sweep(back > 0f ? back : -1f, CELL_BUDGET);
            if (back <= 0f && laid == 0) {
                finish();
                return true;
            }
            return false;
        }
        radius = targetRadius;
        front = front < radius ? Math.min(radius, front + GROW) : radius;
        back = front;
        sweep(front, CELL_BUDGET);
        spawnWithin(front);
        MirageMode.tick(this);
        return false;
    }

    /** Starts taking the build down from the outside in. */
    void dissolve() {
        if (dissolving) return;
        dissolving = true;
        back = front;
    }

    boolean finished() {
        return done;
    }

    /** Puts everything back at once and ends the build. */
    void restoreAll() {
        if (done) return;
        List<Integer> all = new ArrayList<>();
        while (laid > 0) all.add(order[--laid]);
        release(all);
        front = back = 0f;
        finish();
    }

    /** The build is gone: its creatures, tables and illusions go, refunds are handed out. */
    private void finish() {
        if (done) return;
        done = true;
        dissolving = true;
        for (Entity e : creatures) if (!e.isRemoved()) e.discard();
        creatures.clear();
        MirageMode.release(this);
        MirageIllusion.purge(this);
        for (Map.Entry<UUID, List<ItemStack>> r : refunds.entrySet())
            for (ItemStack s : r.getValue()) giveBack(r.getKey(), cx, cz, s);
        refunds.clear();
        journal.done();
    }

    // ------------------------------------------------------------------ what players do in it

    /** A player broke one of the build's blocks: the cell is no longer the scene's. */
    void broke(BlockPos pos) {
        int i = appliedCell(pos);
        if (i >= 0) broken.add(i);
    }

    /** A blast took one of the build's blocks: it goes without drops. */
    void vanish(BlockPos pos) {
        int i = appliedCell(pos);
        if (i < 0) return;
        broken.add(i);
        MirageWorld.put(level, level.getChunkAt(pos), pos, Blocks.AIR.defaultBlockState(), null);
    }

    /** A player placed a real block in the build; it is handed back when its cell is. */
    void deposit(int cell, BlockState placed, ServerPlayer player) {
        if (cell < 0) return;
        deposits.put(cell, placed);
        depositors.put(cell, player.getUUID());
        CompoundTag frame = new CompoundTag();
        frame.putString("T", "deposit");
        frame.putInt("I", cell);
        frame.put("S", NbtUtils.writeBlockState(placed));
        journal.write(frame);
    }

    /** Whether the cell holds this very block as a player's deposit. */
    boolean deposited(int cell, BlockState state) {
        return cell >= 0 && deposits.get(cell) == state;
    }

    /** A deposit is broken and drops as a real block: it is no longer owed. */
    boolean takeDeposit(int cell, BlockState state) {
        if (!deposited(cell, state)) return false;
        deposits.remove(cell);
        depositors.remove(cell);
        CompoundTag frame = new CompoundTag();
        frame.putString("T", "deposit");
        frame.putInt("I", cell);
        journal.write(frame);
        return true;
    }

    /** A player used one of the build's blocks: whatever its container holds now is the build's. */
    void opened(int cell, ServerPlayer player) {
        if (cell < 0) return;
        if (level.getBlockEntity(cellPos(cell)) instanceof Container box) {
            for (int k = 0; k < box.getContainerSize(); k++) {
                ItemStack s = box.getItem(k);
                if (!s.isEmpty() && !MirageIllusion.illusory(s)) MirageIllusion.mark(s, tag);
            }
        }
    }

    /** A trade with one of the build's villagers: the cost is owed back when the build ends. */
    void refund(ServerPlayer player, ItemStack costA, ItemStack costB) {
        List<ItemStack> owed = refunds.computeIfAbsent(player.getUUID(), k -> new ArrayList<>());
        ListTag items = new ListTag();
        for (ItemStack s : new ItemStack[]{costA, costB}) {
            if (s.isEmpty() || MirageIllusion.illusory(s)) continue;
            owed.add(s);
            items.add(s.save(level.registryAccess()));
        }
        if (items.isEmpty()) return;
        CompoundTag frame = new CompoundTag();
        frame.putString("T", "refund");
        frame.put("Items", items);
        journal.write(frame);
    }
}
