package com.melmelix.ability.stone.time;

import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.world.RealmGuard;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Per-dimension log of blocks broken by players, mobs and explosions, together
 * with the items they dropped. Entries are kept for {@link #WINDOW} ticks and the
 * log per dimension is capped at {@link #CAP} entries, dropping the oldest first.
 */
@EventBusSubscriber(modid = "melmelix")
public final class RestoreLog {
    /** How long entries are kept, in ticks. */
    public static final int WINDOW = 1200;

    /** One logged block removal. */
    public static final class Entry {
        /**
         * Packed block position as from BlockPos.asLong.
         */
        final long pos;
        final BlockState state;
        final long time;
        /** What dropped when this block went; null until drops are recorded. */
        Ledger ledger;
        /**
         * Set once the entry has been handled; around skips it.
         */
        boolean done;

        Entry(long pos, BlockState state, long time, Ledger ledger) {
            this.pos = pos;
            this.state = state;
            this.time = time;
            this.ledger = ledger;
        }
    }

    /** Items dropped by one removal, or shared by all blocks of one explosion. */
    public static final class Ledger {
        /**
         * True for an explosion's ledger, which all its blocks point to.
         */
        final boolean shared;
        final Map<Item, Integer> owed = new HashMap<>();
        final List<ItemEntity> drops = new ArrayList<>();
        /** Keeps the same item entity from being counted twice. */
        private final IdentityHashMap<ItemEntity, Boolean> seen = new IdentityHashMap<>();

        Ledger(boolean shared) {
            this.shared = shared;
        }

        void add(ItemEntity item) {
            // Empty stacks and repeats of the same entity, by identity, are ignored so counts are
            // not doubled.
            if (item == null || item.getItem().isEmpty() || seen.put(item, Boolean.TRUE) != null) return;
            drops.add(item);
            owed.merge(item.getItem().getItem(), item.getItem().getCount(), Integer::sum);
        }
    }

    /**
     * An explosion of this tick: item entities joining inside box in dim are charged to ledger.
     */
    private record Batch(ResourceKey<Level> dim, AABB box, Ledger ledger) {}

    public static final int CAP = 24576;

    private static final Map<ResourceKey<Level>, ArrayDeque<Entry>> LOG = new HashMap<>();

    /** This tick's entries per level, by position. */
    private static final Map<ResourceKey<Level>, Map<Long, Entry>> THIS_TICK = new HashMap<>();

    /** This tick's explosions, collecting the item entities that join inside their box. */
    private static final List<Batch> BLASTS = new ArrayList<>();

    private RestoreLog() {}

    // ── forwarding to RestoreBulk ──

    /** Presence of a block about to vanish; whether it is kept is decided by RestoreBulk. */
    public static void broken(Level level, BlockPos pos, BlockState state) {
        // Client levels are ignored; only the server keeps records.
        if (level instanceof ServerLevel server) RestoreBulk.removed(server, pos, state);
    }

    /** Records a block placed over an original one. */
    public static void raised(Level level, BlockPos pos, BlockState original, BlockState placed) {
        if (level instanceof ServerLevel server) RestoreBulk.raised(server, pos, original, placed);
    }

    // ── capture ───────────────────────────────────────────────────────────

    private static boolean loggable(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.isAir() || state.getBlock() instanceof LiquidBlock
                || state.getBlock() instanceof BaseFireBlock || state.hasBlockEntity()
                || state.getBlock() instanceof BedBlock
                || state.getDestroySpeed(level, pos) < 0f)
            return false;
        return !RealmGuard.modDimension(level.dimension()) && !Mirage.isMirageBlock(level, pos);
    }

    private static Entry record(ServerLevel level, BlockPos pos, BlockState state, Ledger ledger) {
        // Null marks a block that is not logged, which callers use to skip it.
        if (!loggable(level, pos, state)) return null;
        long key = pos.asLong();
        Map<Long, Entry> tick = THIS_TICK.computeIfAbsent(level.dimension(), k -> new HashMap<>());
        Entry already = tick.get(key);
        // A block can reach record from both the break event and the drops event in one tick; the
        // index makes the second call reuse the first entry.
        if (already != null) {
            // Already logged this tick: reuse the entry, taking the ledger if it has none.
            if (already.ledger == null) already.ledger = ledger;
            return already;
        }
        ArrayDeque<Entry> log = LOG.computeIfAbsent(level.dimension(), k -> new ArrayDeque<>());
        long now = level.getGameTime();
        // Trims from the head while the log is full or the oldest entry is older than WINDOW,
        // leaving room for the new entry.
        while (!log.isEmpty() && (log.size() >= CAP || now - log.peekFirst().time > WINDOW))
            log.pollFirst();
        Entry e = new Entry(key, state, now, ledger);
        log.addLast(e);
        tick.put(key, e);
        // The other half of a two-block block goes at the same time without an
        // event of its own: log it too, without a ledger.
        partner(level, pos, state, ledger);
        return e;
    }

    private static void partner(ServerLevel level, BlockPos pos, BlockState state, Ledger ledger) {
        if (!state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) return;
        BlockPos other = state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF)
                == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
        BlockState o = level.getBlockState(other);
        if (o.getBlock() == state.getBlock() && o.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && o.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF)
                != state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF))
            record(level, other, o, null);
    }

    /** Breaks by players, at LOWEST priority so cancelled breaks are skipped. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!event.isCanceled() && event.getLevel() instanceof ServerLevel level)
            record(level, event.getPos(), event.getState(), null);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMobBreak(LivingDestroyBlockEvent event) {
        if (!event.isCanceled() && event.getEntity().level() instanceof ServerLevel level)
            record(level, event.getPos(), event.getState(), null);
    }

    /** Every block an explosion destroys shares one ledger; its drops are caught
     *  by the box around the logged blocks. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || RealmGuard.modDimension(level.dimension())
                || event.getAffectedBlocks().isEmpty()) return;
        Ledger shared = new Ledger(true);
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        int n = 0;
        for (BlockPos pos : event.getAffectedBlocks()) {
            BlockState state = level.getBlockState(pos);
            // TNT caught in the blast is not logged.
            if (state.getBlock() instanceof TntBlock) continue;
            if (record(level, pos, state, shared) != null) {
                n++;
                x0 = Math.min(x0, pos.getX()); y0 = Math.min(y0, pos.getY());
                z0 = Math.min(z0, pos.getZ()); x1 = Math.max(x1, pos.getX());
                y1 = Math.max(y1, pos.getY()); z1 = Math.max(z1, pos.getZ());
            }
        }
        // Nothing logged means no drops to gather.
        if (n > 0) BLASTS.add(new Batch(level.dimension(), new AABB(x0,y0,z0,x1+1,y1+1,z1+1).inflate(1.5), shared));
    }

    /** Drops of blocks without a block entity go into the ledger of their entry. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDrops(BlockDropsEvent event) {
        if (event.isCanceled() || event.getDrops().isEmpty()
                || event.getBlockEntity() != null) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Map<Long, Entry> tick = THIS_TICK.get(level.dimension());
        Entry e = tick == null ? null : tick.get(event.getPos().asLong());
        if (e == null) {
            // The break was not logged this tick: log it now.
            e = record(level, event.getPos(), event.getState(), null);
            if (e == null) return;
        }
        if (e.ledger == null) e.ledger = new Ledger(false);
        for (ItemEntity item : event.getDrops()) e.ledger.add(item);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onJoin(EntityJoinLevelEvent event) {
        if (BLASTS.isEmpty() || event.isCanceled() || !(event.getEntity() instanceof ItemEntity item)
                || event.getLevel().isClientSide()) return;
        ResourceKey<Level> dim = event.getLevel().dimension();
        // An item is credited to the first matching blast only.
        for (Batch b : BLASTS) if (b.dim() == dim && b.box().contains(item.position())) { b.ledger().add(item); return; }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The same-tick index and the explosion batches last one tick only.
        THIS_TICK.clear();
        // Runs after every server tick, so an item joining on a later tick never reaches a blast
        // ledger.
        if (!BLASTS.isEmpty()) BLASTS.clear();
    }

    @SubscribeEvent
    public static void onUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) LOG.remove(level.dimension());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        LOG.clear();
        THIS_TICK.clear();
        BLASTS.clear();
    }

    // ── queries ───────────────────────────────────────────────────────────

    /**
     * Recent, not yet handled entries within the radius, grouped by position in
     * log order; nearest positions first, at most {@code max} groups.
     */
    static List<Entry[]> around(ServerLevel level, BlockPos centre, double radius, int max) {
        ArrayDeque<Entry> log = LOG.get(level.dimension());
        List<Entry[]> out = new ArrayList<>();
        if (log == null || log.isEmpty()) return out;
        long now = level.getGameTime();
        double r2 = radius * radius;
        Map<Long, List<Entry>> byPos = new HashMap<>();
        for (Entry e : log) {
            // An entry is included only if not done, not older than WINDOW and within the radius.
            if (!e.done && now - e.time <= WINDOW
                && dist2(e.pos, centre) <= r2)
                byPos.computeIfAbsent(e.pos, k -> new ArrayList<>()).add(e);
        }
        for (List<Entry> history : byPos.values()) out.add(history.toArray(new Entry[0]));
        // Groups are ordered by the distance of their first entry; each group keeps log order,
        // oldest first.
        out.sort((a, b) -> Double.compare(dist2(a[0].pos, centre), dist2(b[0].pos, centre)));
        // Truncation happens after sorting, so the nearest max positions are kept.
        if (out.size() > max) out = new ArrayList<>(out.subList(0, max));
        return out;
    }

    private static double dist2(long pos, BlockPos c) {
        double dx = BlockPos.getX(pos) - c.getX(), dy = BlockPos.getY(pos) - c.getY(),
               dz = BlockPos.getZ(pos) - c.getZ();
        return dx*dx + dy*dy + dz*dz;
    }
}
