package com.melmelix.valkyrie;

import com.melmelix.storm.BifrostAbility;
import com.melmelix.world.asgard.gen.AeriePieces;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Saved roster of the aerie's eight Valkyries and their eight mounts in Asgard.
 *
 * <p>When a rider or mount falls, its slot is stamped with the tick; once {@link #RETURN} ticks
 * have passed, a replacement is spawned at its bed or stall. A slot whose beast has not been seen
 * for longer than {@link #LOST} ticks gets a new one of the next generation.
 */
@EventBusSubscriber(modid = "melmelix")
public class ValkyrieRoster extends SavedData {
    private static final String NAME = "melmelix_valkyries";
    /** Ticks after a fall before the rider or mount is brought back. */
    static final long RETURN = 24_000L;
    /** Ticks a slot's beast may go unseen before a new generation is spawned. */
    static final long LOST = 12_000L;

    /** 0 = present, else the tick the rider fell. */
    private final long[] riders = new long[8];
    private final long[] mounts = new long[8];
    // Last tick each beast was seen (0 = not yet seen; not saved). The generation counters are
    // saved so a beast of an older generation can be told apart from its replacement.
    private final long[] seenRider = new long[8];
    private final long[] seenMount = new long[8];
    private final int[] genRider = new int[8];
    private final int[] genMount = new int[8];

    public static ValkyrieRoster get(ServerLevel level) {
        // Created empty on first use, otherwise read back through load; one instance per Asgard
        // level's data storage.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(ValkyrieRoster::new, ValkyrieRoster::load, null),
                NAME);
    }

    /** Stamp a slot's living beast. A stale generation (older than the slot's current one)
     *  is refused and returns false. */
    boolean seen(int slot, boolean pegasus, int gen, long now) {
        // An out-of-range slot is treated as accepted, so the caller does not discard the beast.
        if (slot < 0 || slot >= 8) return true;
        // A beast whose generation is below the slot's counter has been replaced and should be
        // told it is stale; equal or newer generations refresh the stamp.
        if (gen < (pegasus ? genMount : genRider)[slot]) return false;
        (pegasus ? seenMount : seenRider)[slot] = now;
        return true;
    }

    int generation(int slot, boolean pegasus) {
        // Out-of-range slots report generation 0, matching a fresh slot.
        return slot >= 0 && slot < 8 ? (pegasus ? genMount : genRider)[slot] : 0;
    }

    /**
     * Records that a slot's rider or mount fell at the given tick.
     */
    void fell(int slot, boolean pegasus, long now) {
        if (slot < 0 || slot >= 8) return;
        // Never 0: 0 marks the slot as present.
        (pegasus ? mounts : riders)[slot] = Math.max(1L, now);
        setDirty();
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        // Every check is on game time, so with the 600-tick cadence a RETURN of 24000 is met on
        // the 40th pass after the fall at the earliest.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !level.dimension().equals(BifrostAbility.ASGARD)
                || level.getGameTime() % 600L != 0) return; // Asgard-only, twice a minute
        Vec3 pad = PegasusEntity.pad();
        // Without this, every slot would be skipped anyway by the entity-ticking checks, and get()
        // would still load the data each pass.
        if (!level.isLoaded(BlockPos.containing(pad))) return; // skip while the pad is unloaded
        ValkyrieRoster roster = get(level);
        long now = level.getGameTime();
        for (int i = 0; i < 8; i++) {
            // Spawns only happen where the target position is entity-ticking.
            int[] b = AeriePieces.BEDS[i];
            Vec3 at = new Vec3(AeriePieces.x(b[0]), 115.0,
                    AeriePieces.z(b[1] - 3));
            // A fall stamped at 600 is due once now reaches 24600; the slot stays marked until the
            // bed position is entity-ticking, so the respawn can be later.
            if (roster.riders[i] != 0L && now - roster.riders[i] >= RETURN
                    && level.isPositionEntityTicking(BlockPos.containing(at))) {
                level.addFreshEntity(ValkyrieEntity.create(level, i, at, 180.0f));
                roster.riders[i] = 0L;
                roster.seenRider[i] = now;
                roster.setDirty();
            }
            int[] s = AeriePieces.STALLS[i];
            Vec3 stall = new Vec3(AeriePieces.x(s[0]), 115.0,
                    AeriePieces.z(s[1]));
            // A present slot whose beast has gone unseen for longer than LOST gets a new
            // generation; an unset or future stamp is just reset to now.
            if (roster.riders[i] == 0L && level.isPositionEntityTicking(BlockPos.containing(at))) {
                // Seen stamps are not saved, so after a restart they start at 0 and the first pass
                // only starts the clock instead of counting the whole gap as unseen.
                if (roster.seenRider[i] == 0L || roster.seenRider[i] > now) {
                    roster.seenRider[i] = now;
                } else if (now - roster.seenRider[i] > LOST) {
                    // The counter rises before the spawn so the new beast carries the newest
                    // generation and the old one, if it turns up, fails seen().
                    roster.genRider[i]++;
                    ValkyrieEntity v = ValkyrieEntity.create(level, i, at, 180.0f);
                    v.generation = roster.genRider[i];
                    level.addFreshEntity(v);
                    // Resetting the stamp gives the new beast a full LOST window before another
                    // generation is spawned.
                    roster.seenRider[i] = now;
                    roster.setDirty();
                }
            }
            if (roster.mounts[i] == 0L
                    && level.isPositionEntityTicking(BlockPos.containing(stallAt(i)))) {
                if (roster.seenMount[i] == 0L || roster.seenMount[i] > now) {
                    roster.seenMount[i] = now;
                } else if (now - roster.seenMount[i] > LOST) {
                    roster.genMount[i]++;
                    PegasusEntity p = PegasusEntity.create(level, i, stallAt(i), 0.0f);
                    p.generation = roster.genMount[i];
                    level.addFreshEntity(p);
                    roster.seenMount[i] = now;
                    roster.setDirty();
                }
            }
            if (roster.mounts[i] != 0L && now - roster.mounts[i] >= RETURN
                    && level.isPositionEntityTicking(BlockPos.containing(stall))) {
                // The fallen mount is due back: respawn it in its stall
                level.addFreshEntity(PegasusEntity.create(level, i, stall, 0.0f));
                roster.mounts[i] = 0L;
                roster.setDirty();
            }
        }
    }

    private static Vec3 stallAt(int i) {
        int[] s = AeriePieces.STALLS[i];
        return new Vec3(AeriePieces.x(s[0]), 115.0,
                AeriePieces.z(s[1]));
    }

    private static ValkyrieRoster load(CompoundTag tag, HolderLookup.Provider registries) {
        ValkyrieRoster r = new ValkyrieRoster();
        // Missing keys give empty arrays, so slots default to present with generation 0; extra
        // entries past 8 are dropped.
        long[] a = tag.getLongArray("Riders");
        long[] b = tag.getLongArray("Mounts");
        System.arraycopy(a, 0, r.riders, 0, Math.min(8, a.length));
        System.arraycopy(b, 0, r.mounts, 0, Math.min(8, b.length));
        int[] gr = tag.getIntArray("GenRiders");
        int[] gm = tag.getIntArray("GenMounts");
        System.arraycopy(gr, 0, r.genRider, 0, Math.min(8, gr.length));
        System.arraycopy(gm, 0, r.genMount, 0, Math.min(8, gm.length));
        return r;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // seenRider and seenMount are left out on purpose; they rebuild from live sightings.
        tag.putLongArray("Riders", riders);
        tag.putLongArray("Mounts", mounts);
        tag.putIntArray("GenRiders", genRider);
        tag.putIntArray("GenMounts", genMount);
        return tag;
    }
}
