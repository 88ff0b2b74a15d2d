package com.melmelix.space.titan.people;

import com.melmelix.space.titan.TitanCity;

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
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Fills the Titan city with Titanians: up to {@link #MAX_GUARDS} guards at the guard posts, up to {@link #MAX_MERCHANTS}
 * merchants at the market stalls, and workers, elders, children and scholars around the plazas and halls. While a
 * player is in the level, empty slots are filled a few per pass, and a slot whose occupant died refills after a delay.
 *
 * The census (which Titanian holds which slot, and the respawn schedule) is per-level saved data keyed by slot id, so
 * a resident keeps their place across restarts. A citizen only spawns in a loaded, entity-ticking chunk, on standable
 * ground, with no player within 6 blocks; a second entity claiming an already held slot is turned away when it joins.
 */
@EventBusSubscriber(modid = "melmelix")
public final class TitanianPopulation {
    static final int MAX_GUARDS = 16;
    static final int MAX_MERCHANTS = 14;
    static final int REST_MIN = 24, REST_MAX = 60;
    /** Mend delay (ticks, 2-5 minutes) before a lost slot refills. */
    static final int DELAY_MIN = 20 * 120, DELAY_MAX = 20 * 300;
    static final int PER_PASS = 3;
    private static final String NAME = "melmelix_titanians";

    private static volatile List<Slot> slots;

    private TitanianPopulation() {}

    public record Slot(TitanianRole role, int look, BlockPos spawn, int home, int post) {}

    /**
     * Planned once and cached; two threads racing here both build the same list, so either result
     * may be kept.
     */
    public static List<Slot> slots() {
        var s = slots;
        if (s == null) {
            s = plan();
            slots = s;
        }
        return s;
    }

    /**
     * Slot ids are list indices, and the saved census is keyed by them, so a change to the order
     * or counts here moves residents to other slots.
     */
    private static List<Slot> plan() {
        List<Slot> out = new ArrayList<>();
        var homes = TitanCity.homes();
        var posts = TitanCity.guardPosts();
        for (int i = 0; i < Math.min(MAX_GUARDS, posts.size()); i++)
            out.add(new Slot(TitanianRole.GUARD, i % 4, posts.get(i), home(homes, posts.get(i), i), i));
        var stalls = TitanCity.marketStalls();
        for (int i = 0; i < Math.min(MAX_MERCHANTS, stalls.size()); i++)
            out.add(new Slot(TitanianRole.MERCHANT, i % 4, stalls.get(i), home(homes, stalls.get(i), i), i));
        var plazas = TitanCity.plazaWaypoints();
        var spawns = TitanCity.spawnPoints();
        var halls = TitanCity.hallPoints();
        var where = !plazas.isEmpty() ? plazas : spawns;
        if (where.isEmpty()) return out;
        TitanianRole[] cycle = {TitanianRole.WORKER, TitanianRole.ELDER, TitanianRole.CHILD, TitanianRole.WORKER,
            TitanianRole.SCHOLAR, TitanianRole.CHILD, TitanianRole.WORKER, TitanianRole.ELDER, TitanianRole.SCHOLAR, TitanianRole.CHILD};
        // Between 24 and 60 wanderers, twice the number of plaza points: 8 points give 24, 20 give
        // 40, 40 or more give 60.
        int rest = Math.max(REST_MIN, Math.min(REST_MAX, where.size() * 2));
        for (int i = 0; i < rest; i++) {
            var r = cycle[i % cycle.length];
            var at = r == TitanianRole.SCHOLAR && !halls.isEmpty() && i % 2 == 0
                ? halls.get(i % halls.size()) : where.get((i * 7) % where.size());
            // Adding i / cycle.length shifts the look by one each full cycle, so a role's repeats
            // don't all wear the same look.
            out.add(new Slot(r, (i * 3 + i / cycle.length) % 4, at, home(homes, at, i), -1));
        }
        return out;
    }

    /** Index of one of the three homes nearest {@code p}, picked by {@code i}; -1 if the city has no homes. */
    private static int home(List<BlockPos> homes, BlockPos p, int i) {
        if (homes.isEmpty()) return -1;
        List<Integer> idx = new ArrayList<>();
        for (int k = 0; k < homes.size(); k++) idx.add(k);
        // Sorts every home by squared distance to p, so each call costs a full sort of the homes
        // list.
        idx.sort(Comparator.comparingDouble(n -> homes.get(n).distSqr(p)));
        // i % 3 picks the nearest, second or third home; with fewer homes it falls back to the
        // farthest one there is.
        return idx.get(Math.min(i % 3, idx.size() - 1));
    }

    /** Per-level census: slot id -> the occupant's UUID, plus the mend schedule (slot id -> earliest respawn tick). */
    static final class Data extends SavedData {
        final Map<Integer, UUID> who = new HashMap<>();
        final Map<Integer, Long> due = new HashMap<>();

        static Data read(CompoundTag tag, HolderLookup.Provider registries) {
            var d = new Data();
            var l = tag.getList("Slots", Tag.TAG_COMPOUND);
            for (int i = 0; i < l.size(); i++) {
                var c = l.getCompound(i);
                int s = c.getInt("Slot");
                if (c.hasUUID("Who")) d.who.put(s, c.getUUID("Who"));
                if (c.contains("Due")) d.due.put(s, c.getLong("Due"));
            }
            return d;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            var l = new ListTag();
            // A TreeSet merges both key sets and writes the slots in ascending order, once each.
            Set<Integer> all = new TreeSet<>(who.keySet());
            all.addAll(due.keySet());
            for (int s : all) {
                var c = new CompoundTag();
                c.putInt("Slot", s);
                if (who.containsKey(s)) c.putUUID("Who", who.get(s));
                if (due.containsKey(s)) c.putLong("Due", due.get(s));
                l.add(c);
            }
            tag.put("Slots", l);
            return tag;
        }
    }

    static Data data(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(Data::new, Data::read, null), NAME);
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Runs only every 40 ticks (at remainder 17) and only while a player is in the level.
        if (!(event.getLevel() instanceof ServerLevel level) || !TitanCity.isTitan(level)
            || level.getGameTime() % 40 != 17 || level.players().isEmpty()) return;
        fill(level);
    }

    private static void fill(ServerLevel level) {
        var all = slots();
        var d = data(level);
        long now = level.getGameTime();
        int made = 0;
        for (int i = 0; i < all.size() && made < PER_PASS; i++) {
            // A held slot is never refilled here, even if its occupant is unloaded; only a death
            // frees it.
            if (d.who.containsKey(i)) continue;
            Long when = d.due.get(i);
            // A null due means the slot was never lost and may fill at once.
            if (when != null && when > now) continue; // still mending
            var s = all.get(i);
            var at = s.spawn();
            if (!level.areEntitiesLoaded(ChunkPos.asLong(at)) || !level.isPositionEntityTicking(at)
                || !standable(level, at) || level.getNearestPlayer(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 6.0, false) != null) continue;
            var e = TitanPeopleRegistry.TITANIAN.get().create(level);
            if (e == null) continue;
            e.setRole(s.role(), s.look());
            e.setPlace(i, s.home(), s.post());
            e.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, level.random.nextFloat() * 360.0F, 0.0F);
            // The census is updated only when the add succeeds; a refused spawn leaves the slot
            // free for the next pass.
            if (level.addFreshEntity(e)) {
                d.who.put(i, e.getUUID());
                d.due.remove(i);
                d.setDirty();
                made++;
            }
        }
    }

    /** Is this exact cell a place a body can stand: three clear cells from here up, above solid ground. */
    private static boolean standable(ServerLevel level, BlockPos p) {
        return level.getBlockState(p).getCollisionShape(level, p).isEmpty()
            && level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty()
            && level.getBlockState(p.above(2)).getCollisionShape(level, p.above(2)).isEmpty()
            && !level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty();
    }

    /**
     * LOW priority lets other handlers cancel the death first; a cancelled death keeps the slot
     * held.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof TitanianEntity t) || t.slot() < 0
            || !(t.level() instanceof ServerLevel level) || !TitanCity.isTitan(level)) return;
        var d = data(level);
        var who = d.who.get(t.slot());
        // Only the recorded occupant frees the slot, so a turned-away duplicate dying leaves the
        // schedule alone.
        if (who != null && who.equals(t.getUUID())) {
            d.who.remove(t.slot());
            // Respawn falls between DELAY_MIN and DELAY_MAX inclusive: 2400 to 6000 ticks from
            // now.
            d.due.put(t.slot(), level.getGameTime() + DELAY_MIN + level.random.nextInt(DELAY_MAX - DELAY_MIN + 1));
            d.setDirty();
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof TitanianEntity t) || t.slot() < 0
            || !(event.getLevel() instanceof ServerLevel level) || !TitanCity.isTitan(level)) return;
        var d = data(level);
        var who = d.who.get(t.slot());
        if (who == null) {
            // This also covers the entity spawned by fill, whose UUID is already recorded, and a
            // saved resident loading back in.
            d.who.put(t.slot(), t.getUUID()); // adopt the unclaimed slot
            d.due.remove(t.slot());
            d.setDirty();
        } else if (!who.equals(t.getUUID())) {
            // Cancelling the join keeps the entity out of the level.
            event.setCanceled(true); // a duplicate: the slot already has its occupant
        }
    }

}
