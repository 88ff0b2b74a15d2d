package com.melmelix.knowhere.life;

import com.melmelix.knowhere.KnowhereCity;
import com.melmelix.knowhere.KnowhereShape;
import com.melmelix.knowhere.SpacerEntity;
import com.melmelix.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * The crowd.
 *
 * <p>Places Knowhere's residents once: dwellers at city homes and around the deck spots. Killed
 * residents and idle spacers come back after 2,400–4,800 ticks through a loaded shop door.
 * Pending returns persist in saved data.</p>
 */
@EventBusSubscriber(modid = "melmelix")
public final class KnowhereFolk {

    /** Dwellers placed at city homes, and around the deck spots. */
    public static final int TIER_FOLK = 30;
    /**
     * Residents placed around the deck spots; their look index continues after TIER_FOLK so their
     * looks differ from the city dwellers'.
     */
    public static final int DECK_FOLK = 12;
    /** Ticks until a replacement arrives — measured from death. */
    public static final int DELAY_MIN = 2400;
    /**
     * Inclusive upper bound: onDeath adds nextInt(DELAY_MAX - DELAY_MIN + 1), so a return falls
     * due 2,400 to 4,800 ticks after the death.
     */
    public static final int DELAY_MAX = 4800;
    /** Cap on queued returns. */
    public static final int MAX_PENDING = 64;

    private KnowhereFolk() {}

    /**
     * A queued return. look holds a dweller look for "dweller" and a SpacerEntity.Kind ordinal for
     * "spacer"; due is a game time.
     */
    record Pending(String type /* dweller|spacer */, int look, long due) {}

    /**
     * Per-level saved state: the one-time placement latch and the return queue, kept across
     * restarts.
     */
    static final class Data extends SavedData {
        private static final String NAME = "melmelix_knowhere_life";
        boolean placed;
        final List<Pending> pending = new ArrayList<>();

        /**
         * Missing keys read as false or empty, so a fresh save starts unplaced with no pending
         * returns.
         */
        static Data read(CompoundTag t, HolderLookup.Provider r) {
            Data d = new Data();
            d.placed = t.getBoolean("Placed");
            ListTag l = t.getList("Pending", Tag.TAG_COMPOUND);
            for (int i = 0; i < l.size(); i++) {
                CompoundTag c = l.getCompound(i);
                d.pending.add(new Pending(c.getString("Type"), c.getInt("Look"), c.getLong("Due")));
            }
            return d;
        }

        @Override
        public CompoundTag save(CompoundTag t, HolderLookup.Provider r) {
            t.putBoolean("Placed", placed);
            ListTag l = new ListTag();
            for (Pending p : pending) {
                CompoundTag c = new CompoundTag();
                c.putString("Type", p.type());
                c.putInt("Look", p.look());
                c.putLong("Due", p.due());
                l.add(c);
            }
            t.put("Pending", l);
            return t;
        }
    }

    static Data data(ServerLevel level) {
        // Loads or creates the data under NAME. The same instance is returned on later calls, so
        // edits to it followed by setDirty are saved.
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(Data::new, Data::read, null), Data.NAME);
    }

    // ---- placement ----

    /** The spot inside the shop and the spot outside its door, both at the doorway's y. */
    static Vec3 in(int[] h) {
        // Index 5 and 6 hold the inside x and z, and index 1 the doorway y. The +0.5 puts the
        // entity in the middle of the block.
        return new Vec3(h[5] + 0.5, h[1], h[6] + 0.5);
    }

    /**
     * The spot outside the door, at indices 3 and 4.
     */
    static Vec3 out(int[] h) {
        return new Vec3(h[3] + 0.5, h[1], h[4] + 0.5);
    }

    /** Doorway, inside and outside are open two blocks high, and inside and outside have a floor. */
    static boolean usable(ServerLevel level, int[] h) {
        return open(level, h[0], h[1], h[2]) && open(level, h[5], h[1], h[6]) && open(level, h[3], h[1], h[4])
                && !level.getBlockState(new BlockPos(h[5], h[1] - 1, h[6])).isAir()
                && !level.getBlockState(new BlockPos(h[3], h[1] - 1, h[4])).isAir();
    }

    /**
     * Two blocks with no collision shape, so an entity fits standing there.
     */
    private static boolean open(ServerLevel level, int x, int y, int z) {
        BlockPos p = new BlockPos(x, y, z);
        return level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                && level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty();
    }

    /** Entities only spawn in loaded, ticking columns. */
    private static boolean ticking(ServerLevel level, BlockPos at) {
        return level.areEntitiesLoaded(ChunkPos.asLong(at))
                && level.isPositionEntityTicking(at);
    }

    /**
     * Places the residents once per level. Later calls return at the latch.
     */
    public static void ensure(ServerLevel level) {
        Data d = data(level);
        if (d.placed) return;
        // Latch first so placement runs only once.
        d.placed = true;
        d.setDirty();

        List<int[]> homes = KnowhereCity.homes();
        int n = homes.size();
        for (int i = 0; i < Math.min(TIER_FOLK, n); i++) {
            // Spreads the picks evenly over the home list. For example, with 90 homes, i = 0..29
            // picks indices 0, 3, 6 … 87. It does the multiply in long so i * n cannot overflow.
            int idx = (int) ((long) i * n / Math.min(TIER_FOLK, n)); // spread the thirty across the city
            int[] h = homes.get(idx);
            // Forces the chunk to load so usable() reads real blocks, not unloaded air.
            level.getChunk(new BlockPos(h[3], h[1], h[4])); // load the home's chunk
            if (!KnowhereFolk.usable(level, h)) continue; // skip blocked homes
            DwellerEntity e = local(level, i, KnowhereFolk.out(h), level.random.nextInt(360));
            if (e != null) {
                // Stagger the inside/outside clocks so the square never empties in sync.
                e.setHome(idx, 0, 100 + level.random.nextInt(2400));
                level.addFreshEntity(e);
            }
        }
        // Deck lives near shuttle landing points in world coords (KnowhereShape.SPACERS[2..]).
        double[][] spots = KnowhereShape.SPACERS;
        for (int i = 0; i < DECK_FOLK; i++) {
            // Spots 0 and 1 are skipped. The deck residents cycle over the remaining spots, and
            // the list must have at least three entries or this divides by zero.
            double[] s = spots[2 + i % (spots.length - 2)];
            // Each resident gets the next angle around the spot (2.4 rad apart) and a radius of 2,
            // 3 or 4 blocks.
            double a = i * 2.4;
            double r = 2.0 + i % 3;
            Vec3 at = new Vec3(s[0] + Math.cos(a) * r, s[1], s[2] + Math.sin(a) * r);
            level.getChunk(BlockPos.containing(at));
            if (!KnowhereFolk.open(level, (int) Math.floor(at.x), (int) Math.floor(at.y), (int) Math.floor(at.z))) {
                at = new Vec3(s[0], s[1], s[2]); // ring spot blocked → stand on the spot itself
            }
            DwellerEntity e = local(level, TIER_FOLK + i, at, level.random.nextInt(360));
            if (e != null) {
                // Home index -1 means the deck residents have no shop home.
                e.setHome(-1, 0, 0);
                level.addFreshEntity(e);
            }
        }
    }

    private static DwellerEntity local(ServerLevel level, int look, Vec3 at, float yaw) {
        DwellerEntity e = LifeRegistry.DWELLER.get().create(level);
        if (e == null) return null;
        // Maps the index onto one of 20 looks. Since 7 and 20 are coprime, any 20 consecutive
        // indices give 20 different looks.
        e.setLook(Math.floorMod(look * 7 + 3, 20)); // spread across looks, stable
        e.moveTo(at.x, at.y, at.z, yaw, 0f);
        return e;
    }

    // ---- death → pending return ----

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity e = event.getEntity();
        // Runs at LOW priority, after the HIGHEST-priority protection handler, so a death it
        // cancelled is skipped here.
        if (event.isCanceled() || !(e.level() instanceof ServerLevel level)) return;
        if (!KnowhereLife.inKnowhere(level) || KnowhereProtected.isProtected(e)) return;
        Pending p = null;
        long due = level.getGameTime() + DELAY_MIN + level.random.nextInt(DELAY_MAX - DELAY_MIN + 1);
        if (e instanceof DwellerEntity d) {
            p = new Pending("dweller", d.look(), due);
        } else if (e instanceof SpacerEntity s && s.job() == 0) { // spacers with a job don't respawn
            p = new Pending("spacer", s.kind().ordinal(), due);
        }
        if (p == null) return;
        Data data = data(level);
        // Once 64 returns are queued, further deaths are dropped, not queued.
        if (data.pending.size() < MAX_PENDING) {
            data.pending.add(p);
            data.setDirty();
        }
    }

    // ---- pending returns ----

    public static void respawns(ServerLevel level) {
        Data data = data(level);
        if (data.pending.isEmpty()) return;
        long now = level.getGameTime();
        List<int[]> homes = KnowhereCity.homes();
        boolean changed = false;
        for (int k = 0; k < data.pending.size(); k++) {
            Pending p = data.pending.get(k);
            // The entry is skipped while it is not yet due, or while there are no homes to enter
            // through.
            if (p.due() > now || homes.isEmpty()) continue;
            // Any loaded, usable door works — the body simply comes in another way.
            int start = level.random.nextInt(homes.size());
            for (int t2 = 0; t2 < homes.size(); t2++) {
                int idx = (start + t2) % homes.size();
                int[] h = homes.get(idx);
                if (!ticking(level, new BlockPos(h[0], h[1], h[2]))) continue; // skipped silently
                if (!usable(level, h)) continue;
                if (bringBack(level, p, idx, h)) {
                    // The k-- makes up for the removal, so the next entry is not skipped.
                    data.pending.remove(k--);
                    changed = true;
                }
                break; // tried this door; a failed spawn waits for the next sweep
            }
        }
        if (changed) data.setDirty();
    }

    private static boolean bringBack(ServerLevel level, Pending p, int idx, int[] h) {
        Vec3 at = in(h); // they arrive inside the shop
        // Faces from the inside spot toward the outside spot. The -90 converts the atan2 angle
        // into the entity's yaw.
        float yaw = (float) Math.toDegrees(Math.atan2(h[4] - h[6], h[3] - h[5])) - 90f;
        if ("spacer".equals(p.type())) {
            SpacerEntity s = ModEntities.SPACER.get().create(level);
            if (s == null) return false;
            SpacerEntity.Kind[] kinds = SpacerEntity.Kind.values();
            // floorMod keeps a saved ordinal within range even if the Kind list has shrunk.
            s.setKind(kinds[Math.floorMod(p.look(), kinds.length)]);
            s.moveTo(at.x, at.y, at.z, yaw, 0f);
            level.addFreshEntity(s);
            Vec3 o = out(h); // and walks out past the door
            // Sends the spacer to a point two blocks past the outside spot, along the
            // doorway-to-outside direction.
            s.getNavigation().moveTo(o.x + (h[3] - h[0]) * 2.0, o.y, o.z + (h[4] - h[2]) * 2.0, 0.6);
        } else {
            DwellerEntity e = LifeRegistry.DWELLER.get().create(level);
            if (e == null) return false;
            e.setLook(p.look());
            e.moveTo(at.x, at.y, at.z, yaw, 0f);
            // Mode 2 with a short 30–89 tick timer.
            e.setHome(idx, 2, 30 + level.random.nextInt(60)); // he walks out the door on his own
            level.addFreshEntity(e);
        }
        // Passing a null player means every nearby player hears the door.
        level.playSound(null, new BlockPos(h[0], h[1], h[2]),
                SoundEvents.WOODEN_DOOR_OPEN,
                SoundSource.NEUTRAL, 0.6f, 1.0f);
        return true;
    }
}
