package com.melmelix.space.chitauri;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.chitauri.gen.PrimeMat;
import com.melmelix.space.chitauri.gen.PrimePlan;
import com.melmelix.world.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

/** Chitauri Prime: terrain is sampled column by column from
 *  {@link PrimePlan}; chests placed there get their loot tables in
 *  populate(). */
public class PrimeRealm extends Realm {

    private static final ResourceKey<LootTable> FOUNDRY =
            table("foundry"), VAULT = table("vault"), SHIP = table("ship"),
            BASE = table("base");

    private static ResourceKey<LootTable> table(String name) {
        return ResourceKey.create(Registries.LOOT_TABLE,
                MelmeLixMod.id("chests/chitauri_prime/" + name));
    }

    /** Per-thread column cache. Chests found while sampling are recorded
     *  (up to 512) so populate() can tag their block entities without
     *  re-running col(). */
    private static final class Work {
        final PrimePlan.Col col = new PrimePlan.Col();
        boolean has;
        /**
         * The ordinal is stored in a long so one array holds the whole record.
         */
        final List<long[]> chests = new ArrayList<>(); // {x, y, z, ordinal}
    }

    private static final ThreadLocal<Work> WORK = ThreadLocal.withInitial(Work::new);

    @Override public int minY() { return 40; }
    @Override public int maxY() { return 316; }

    // The realm covers every chunk.
    @Override public boolean touches(int cx, int cz) { return true; }

    @Override
    public BlockPos landing() {
        return new BlockPos(0, 66, -620);
    }

    @Override
    public BlockState at(int x, int y, int z) {
        Work wk = WORK.get();
        // at() is called for many y in one column, so col() only reruns when x or z changes.
        if (!wk.has || wk.col.x != x || wk.col.z != z) {
            PrimePlan.col(x, z, wk.col);
            wk.has = true;
        }
        PrimeMat m = PrimePlan.at(wk.col, y);
        // AIR at y 48 and above returns null. Below 48 an explicit AIR block state is returned.
        if (m == null || (m == PrimeMat.AIR && y >= 48)) return null;
        // This ordinal range test assumes CHEST through BASE_CHEST are declared next to each other
        // in PrimeMat.
        if (m.ordinal() >= PrimeMat.CHEST.ordinal()
                && m.ordinal() <= PrimeMat.BASE_CHEST.ordinal()
                && wk.chests.size() < 512) {
            wk.chests.add(new long[]{ x, y, z, m.ordinal() });
        }
        return PrimeBlocks.get(m);
    }

    /** Assigns loot tables to the recorded chests that lie in this chunk,
     *  then forgets all recorded chests. */
    @Override
    public void populate(WorldGenLevel level, ChunkPos chunk) {
        Work wk = WORK.get();
        for (long[] c : wk.chests) {
            BlockPos p = new BlockPos((int) c[0], (int) c[1], (int) c[2]);
            // Chests outside this chunk are skipped but still cleared below, so they get no table
            // from a later populate() unless at() records them again.
            if (p.getX() >> 4 != chunk.x || p.getZ() >> 4 != chunk.z) continue;
            if (level.getBlockEntity(p) instanceof RandomizableContainerBlockEntity chest) {
                // Ordinals are used within a single run, so reordering PrimeMat between record and
                // use is not a concern here.
                PrimeMat m = PrimeMat.values()[(int) c[3]];
                chest.setLootTable(m == PrimeMat.VAULT_CHEST ? VAULT
                        : m == PrimeMat.SHIP_CHEST ? SHIP
                        : m == PrimeMat.BASE_CHEST ? BASE : FOUNDRY,
                        p.asLong() ^ level.getSeed());
            }
        }
        // The list is per thread, so only chests this thread sampled can be tagged.
        wk.chests.clear();
    }
}
