package com.melmelix.space.mars.people;

import com.melmelix.space.mars.MarsSettlement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Populates the Mars settlement. A fixed plan of slots is derived from the
 * settlement layout; a saved roster maps each slot to its current resident
 * and to the time it may be refilled after a death. A periodic pass spawns
 * at most a few residents into empty slots.
 */
@EventBusSubscriber(modid = "melmelix")
public final class MartianPopulation {

    static final int MAX_GUARDS = 10;

    static final int MAX_MERCHANTS = 8;

    static final int REST_MIN = 16;
    static final int REST_MAX = 34;

    /** How long a slot stays empty after its resident dies. */
    static final int DELAY_MIN = 2400, DELAY_MAX = 6000;
    static final int PER_PASS = 3;

    /** One station: a role and look, a spawn position, a home index and a post index. */
    public record Slot(MartianRole role, int look, BlockPos spawn, int home, int post) {}

    private MartianPopulation() {}

    private static volatile List<Slot> slots;

    /**
     * The plan is built lazily and cached; two threads racing here each build an identical list,
     * so either result is kept.
     */
    public static List<Slot> slots() {
        List<Slot> s = slots;
        if (s == null) slots = s = plan();
        return s;
    }

    /**
     * Lays out the settlement: sentinels at the guard posts, merchants at the
     * market stalls, and the remaining roles spread over gardens, mine faces
     * and the plazas (or spawn points when there are no plazas).
     */
    private static List<Slot> plan() {
        List<Slot> out = new ArrayList<>();
        List<BlockPos> homes = MarsSettlement.homes();
        List<BlockPos> posts = MarsSettlement.guardPosts();

        for (int i = 0; i < Math.min(MAX_GUARDS, posts.size()); i++)
            out.add(new Slot(MartianRole.SENTINEL, i % 4, posts.get(i), home(homes, posts.get(i), i), i));

        List<BlockPos> stalls = MarsSettlement.marketStalls();
        for (int i = 0; i < Math.min(MAX_MERCHANTS, stalls.size()); i++)
            out.add(new Slot(MartianRole.MERCHANT, i % 4, stalls.get(i), home(homes, stalls.get(i), i), i));

        List<BlockPos> plazas = MarsSettlement.plazaWaypoints();
        List<BlockPos> spawns = MarsSettlement.spawnPoints();
        List<BlockPos> gardens = MarsSettlement.gardenPoints();
        List<BlockPos> faces = MarsSettlement.mineFaces();
        List<BlockPos> where = plazas.isEmpty() ? spawns : plazas;
        // With no plazas and no spawn points, only guard and merchant slots exist.
        if (where.isEmpty()) return out;

        MartianRole[] cycle = {
            MartianRole.WORKER, MartianRole.TENDER, MartianRole.ELDER,
            MartianRole.CHILD, MartianRole.WORKER, MartianRole.TENDER,
            MartianRole.CHILD, MartianRole.WORKER, MartianRole.ELDER,
            MartianRole.TENDER,
        };
        // The count is twice the waypoints, clamped to 16..34; 5 plazas give 16, 12 give 24, 40
        // give 34.
        int rest = Math.max(REST_MIN, Math.min(REST_MAX, where.size() * 2));
        for (int i = 0; i < rest; i++) {
            MartianRole r = cycle[i % cycle.length];
            BlockPos at;
            if (r == MartianRole.TENDER && !gardens.isEmpty())
                at = gardens.get(i * 5 % gardens.size());
            else if (r == MartianRole.WORKER && !faces.isEmpty() && i % 2 == 0)
                at = faces.get(i * 3 % faces.size());
            else
                at = where.get(i * 7 % where.size());
            // The look advances by 3 per slot and shifts by one each full cycle of ten roles, so
            // repeated roles get different looks; slot 10 gets (30 + 1) % 4 = 3.
            out.add(new Slot(r, (i * 3 + i / cycle.length) % 4, at, home(homes, at, i), -1));
        }
        return out;
    }

    /**
     * Picks a home index among the three nearest to the given position,
     * chosen by the slot index; -1 when there are no homes.
     */
    private static int home(List<BlockPos> homes, BlockPos at, int i) {
        if (homes.isEmpty()) return -1;
        List<Integer> idx = new ArrayList<>();
        for (int k = 0; k < homes.size(); k++) idx.add(k);
        // Sorting all indices by squared distance costs a full sort per slot, but the plan is
        // built once and cached.
        idx.sort(Comparator.comparingDouble(j -> homes.get(j).distSqr(at)));
        // Capping at size - 1 lets lists with fewer than three homes still return a valid index.
        return idx.get(Math.min(i % 3, idx.size() - 1));
    }

    // --- The roster ---------------------------------------------------------

    /**
     * Who holds each slot (by UUID), and when each empty slot may be refilled.
     */
    static final class Data extends SavedData {
        final Map<Integer, UUID> who = new HashMap<>();
        final Map<Integer, Long> due = new HashMap<>();

        static Data read(CompoundTag tag, HolderLookup.Provider registries) {
            Data d = new Data();
            // Missing "Who" or "Due" keys leave that map without an entry for the slot.
            ListTag l = tag.getList("Slots", Tag.TAG_COMPOUND);
            for (int i = 0; i < l.size(); i++) {
                CompoundTag c = l.getCompound(i);
                int s = c.getInt("Slot");
                if (c.hasUUID("Who")) d.who.put(s, c.getUUID("Who"));
                if (c.contains("Due")) d.due.put(s, c.getLong("Due"));
            }
            return d;
        }

        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag l = new ListTag();
            // Only slots with an entry, in sorted order.
            Set<Integer> all = new TreeSet<>(who.keySet());
            all.addAll(due.keySet());
            for (int s : all) {
                CompoundTag c = new CompoundTag();
                c.putInt("Slot", s);
                if (who.containsKey(s)) c.putUUID("Who", who.get(s));
                if (due.containsKey(s)) c.putLong("Due", due.get(s));
                l.add(c);
            }
            tag.put("Slots", l);
            return tag;
        }
    }

    private static final String NAME = "melmelix_martians";

    static Data data(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(Data::new, Data::read, null), NAME);
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!MarsSettlement.isMars(level)) return;
        // Runs once every 40 ticks, at the tick where the game time leaves remainder 17.
        if (level.getGameTime() % 40 != 17) return;
        // Only refill while someone is in the level.
        if (level.players().isEmpty()) return;

        fill(level);
    }

    /**
     * Refills up to three empty, off-cooldown slots a pass, only in loaded,
     * entity-ticking chunks, on standable ground, and never with a player
     * within six blocks of the spawn position.
     */
    private static void fill(ServerLevel level) {
        List<Slot> all = slots();
        Data d = data(level);
        long now = level.getGameTime();
        int made = 0;
        for (int i = 0; i < all.size() && made < PER_PASS; i++) {
            // A slot index is a position in the plan, so reordering plan() remaps saved residents
            // to different slots.
            if (d.who.containsKey(i)) continue;
            Long when = d.due.get(i);
            // A slot with no due time has never been freed by a death and may be filled at once.
            if (when != null && when > now) continue;

            Slot s = all.get(i);
            BlockPos at = s.spawn();
            // Spawning only where entities are loaded and ticking keeps a new resident from being
            // saved into a chunk that is not running.
            if (!level.areEntitiesLoaded(ChunkPos.asLong(at))) continue;
            if (!level.isPositionEntityTicking(at)) continue;
            if (!standable(level, at)) continue;
            // The player check uses the block centre and a 6-block radius, spectators included
            // since the last argument is false.
            if (level.getNearestPlayer(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 6.0, false) != null)
                continue;

            MartianEntity e = MarsPeopleRegistry.MARTIAN.get().create(level);
            // A failed create or add skips this slot without counting it against the per-pass
            // limit.
            if (e == null) continue;
            e.setRole(s.role(), s.look());
            e.setPlace(i, s.home(), s.post());
            e.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                level.random.nextFloat() * 360f, 0f);
            // The roster is updated only after a successful add, and here the join handler has
            // already claimed the slot.
            if (level.addFreshEntity(e)) {
                d.who.put(i, e.getUUID());
                d.due.remove(i);
                d.setDirty();
                made++;
            }
        }
    }

    private static boolean standable(ServerLevel level, BlockPos p) {
        // Needs two free blocks above a free spawn block, three clear in all, and a solid block
        // beneath.
        return level.getBlockState(p).getCollisionShape(level, p).isEmpty()
            && level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty()
            && level.getBlockState(p.above(2)).getCollisionShape(level, p.above(2)).isEmpty()
            && !level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty();
    }

    /** Frees the slot of a dying resident and sets a random refill delay. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        // Low priority lets handlers that cancel the death run first, so a cancelled death keeps
        // the slot held.
        if (event.isCanceled()) return;
        // Negative slots mark Martians outside the roster; they never touch it.
        if (!(event.getEntity() instanceof MartianEntity t) || t.slot() < 0) return;
        if (!(t.level() instanceof ServerLevel level)) return;
        if (!MarsSettlement.isMars(level)) return;

        Data d = data(level);
        UUID who = d.who.get(t.slot());
        // Only the slot's current holder frees it.
        if (who == null || !who.equals(t.getUUID())) return;
        d.who.remove(t.slot());
        // The refill delay is uniform in 2400..6000 ticks inclusive, hence the + 1 on the bound.
        d.due.put(t.slot(), level.getGameTime() + DELAY_MIN
            + level.random.nextInt(DELAY_MAX - DELAY_MIN + 1));
        d.setDirty();
    }

    /**
     * A slot holds one resident. A joining Martian claims an empty slot;
     * if the slot is held by someone else, the join is cancelled.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity e = event.getEntity();
        if (!(e instanceof MartianEntity t) || t.slot() < 0) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!MarsSettlement.isMars(level)) return;

        Data d = data(level);
        UUID who = d.who.get(t.slot());
        // An entity rejoining its own slot, as on chunk reload, matches the stored UUID and passes
        // unchanged.
        if (who == null) {
            d.who.put(t.slot(), t.getUUID());
            d.due.remove(t.slot());
            d.setDirty();
        } else if (!who.equals(t.getUUID())) {
            // Cancelling keeps a second entity claiming an occupied slot out of the level.
            event.setCanceled(true);
        }
    }
}
