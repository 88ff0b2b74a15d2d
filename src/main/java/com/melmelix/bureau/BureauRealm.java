/*
 * Builds this realm's blocks from layers tried in a fixed order: the loom hook, the shaft hook,
 * the zone interior hook, then the fixed plan mapped through the palette. A null from any layer
 * passes on to the next. The plan's NONE and AIR codes come back as null.
 */
package com.melmelix.bureau;

import com.melmelix.world.realm.Realm;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;

/** The Temporal Bureau realm. */
public final class BureauRealm extends Realm {

    @Override
    public int minY() {
        return -64;
    }

    @Override
    public int maxY() {
        // Together with minY this spans 512 block layers, from -64 to 447 inclusive.
        return 447;
    }

    @Override
    public boolean touches(int chunkX, int chunkZ) {
        return BureauLayout.REALM_BOUNDS.touchesChunk(chunkX, chunkZ);
    }

    @Override
    public BlockState at(int x, int y, int z) {
        // Layers in order: the loom, the shafts, the zone interiors, then the base plan.
        // Inside the loom region proper the loom's answer is final, even when it is empty.
        if (BureauLayout.inLoomRegion(x, y, z)) {
            BureauHooks.Blocks loom = BureauHooks.loom();
            BlockState s = loom == null ? null : loom.at(x, y, z);
            // A null from the loom passes on only for points outside LOOM_REGION itself.
            if (s != null || BureauLayout.LOOM_REGION.has(x, y, z)) return s;
        }
        BureauHooks.Blocks shafts = BureauHooks.shafts();
        if (shafts != null) {
            BlockState s = shafts.at(x, y, z);
            if (s != null) return s;
        }
        BureauLayout.Zone zone = BureauLayout.zoneAt(x, y, z);
        if (zone != null) {
            BureauHooks.Interior in = BureauHooks.interior();
            BlockState s = in == null ? null : in.at(zone, x, y, z);
            if (s != null) return s;
        }
        // The plan's z is world z plus 81920, and x is unchanged; for example, world z -81748
        // reads plan z 172.
        int code = BureauPlan.at(x - 0, y, z - -81920);
        return code == BureauCodes.NONE || code == BureauCodes.AIR
                ? null : BureauPalette.state(code);
    }

    @Override
    public boolean alwaysLand() {
        return true;
    }

    @Override
    public BlockPos landing() {
        return new BlockPos(-48, 100, -81748);
    }

    @Override
    public void populate(WorldGenLevel level, ChunkPos chunk) {
        for (BureauHooks.Populate p : BureauHooks.populate()) p.populate(level, chunk);
    }
}
