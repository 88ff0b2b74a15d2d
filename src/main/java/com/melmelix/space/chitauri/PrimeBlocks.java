/*
 * A lookup that turns each PrimeMat into the block state to place. The whole EnumMap is filled on
 * the first get() call and reused afterwards. Several entries call get() on deferred registry
 * holders, so the first lookup must come after those blocks are registered.
 */
package com.melmelix.space.chitauri;

import com.melmelix.mischief.wreck.WreckRegistry;
import com.melmelix.space.chitauri.gen.PrimeMat;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Lazily built PrimeMat → BlockState lookup. */
public final class PrimeBlocks {

    private PrimeBlocks() {}

    /**
     * This stays null until the first get(), which builds the map for every PrimeMat at once.
     */
    private static Map<PrimeMat, BlockState> map;

    public static BlockState get(PrimeMat m) {
        // The map is built in a local and stored in the field only after every entry is filled, so
        // the field never holds a partial map.
        Map<PrimeMat, BlockState> s = map;
        if (s == null) {
            s = new EnumMap<>(PrimeMat.class);
            for (PrimeMat k : PrimeMat.values()) s.put(k, state(k));
            map = s;
        }
        return s.get(m);
    }

    /**
     * The switch has no default, so adding a PrimeMat constant without a case here is a compile
     * error rather than a missing block.
     */
    private static BlockState state(PrimeMat m) {
        return switch (m) {
            case AIR          -> Blocks.AIR.defaultBlockState();
            case DEEPSLATE    -> Blocks.DEEPSLATE.defaultBlockState();
            case RUBBLE       -> Blocks.COBBLED_DEEPSLATE.defaultBlockState();
            case BASALT       -> Blocks.BASALT.defaultBlockState();
            case SMOOTH_BASALT -> Blocks.SMOOTH_BASALT.defaultBlockState();
            case BLACKSTONE   -> Blocks.BLACKSTONE.defaultBlockState();
            case GRAVEL       -> Blocks.GRAVEL.defaultBlockState();
            case MAGMA        -> Blocks.MAGMA_BLOCK.defaultBlockState();
            case LAVA         -> Blocks.LAVA.defaultBlockState();
            case SLAG         -> PrimeRegistry.SLAG.get().defaultBlockState();
            case PLATE        -> PrimeRegistry.PLATE.get().defaultBlockState();
            // Both RIB entries reuse hull blocks from WreckRegistry instead of PrimeRegistry.
            case RIB          -> WreckRegistry.HULL.get().defaultBlockState();
            case RIB_CONDUIT  -> WreckRegistry.HULL_CONDUIT.get().defaultBlockState();
            case CONDUIT      -> PrimeRegistry.CONDUIT.get().defaultBlockState();
            case DATA         -> PrimeRegistry.DATA.get().defaultBlockState();
            case GRATE        -> PrimeRegistry.GRATE.get().defaultBlockState();
            case CORE         -> PrimeRegistry.CORE.get().defaultBlockState();
            // The three vat materials are the same block and differ only in PART: 0 for the
            // bottom, 1 for the middle and 2 for the top.
            case VAT_BOTTOM   -> PrimeRegistry.VAT.get().defaultBlockState()
                    .setValue(GestationVatBlock.PART, 0);
            case VAT_MID      -> PrimeRegistry.VAT.get().defaultBlockState()
                    .setValue(GestationVatBlock.PART, 1);
            case VAT_TOP      -> PrimeRegistry.VAT.get().defaultBlockState()
                    .setValue(GestationVatBlock.PART, 2);
            case GLASS        -> Blocks.TINTED_GLASS.defaultBlockState();
            case CHAIN        -> Blocks.CHAIN.defaultBlockState();
            case SLAB         -> Blocks.POLISHED_BLACKSTONE_SLAB.defaultBlockState();
            case LANTERN      -> Blocks.SEA_LANTERN.defaultBlockState();
            // All four chest kinds place a plain chest. PrimeRealm tells them apart by the
            // recorded PrimeMat ordinal when it assigns each chest's loot table.
            case CHEST, VAULT_CHEST, SHIP_CHEST, BASE_CHEST
                              -> Blocks.CHEST.defaultBlockState();
            // Both lift materials place the same block, because HiveLiftBlock picks the direction
            // from the block's height.
            case LIFT_UP, LIFT_DOWN
                              -> PrimeRegistry.LIFT.get().defaultBlockState();
        };
    }
}
