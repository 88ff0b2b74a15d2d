package com.melmelix.knowhere.arcade;

import com.melmelix.knowhere.KnowhereArcade;
import com.melmelix.world.ArtifactRegistry;
import com.melmelix.world.realm.Realm;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Writes the Arcade room. The layout is a packed lookup in {@code KnowhereArcade}; the room is
 * static geometry, so it is written once and recorded in the artifact registry.
 */
public final class ArcadeWorld {

    private ArcadeWorld() {
    }

    /** Registry key marking the room as written in this universe. */
    public static final String REFIT_KEY = "knowhere_arcade_7";

    private static final Direction[] FACINGS = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /** Resolve a special-block code from {@code KnowhereArcade} to its state (else AIR). */
    public static BlockState special(int x, int y, int z) {
        // Low 4 bits pick the kind: 1 is stairs, 2 is a cabinet, anything else gives AIR.
        int s = KnowhereArcade.special(x, y, z);
        int kind = s & 0xF;
        if (kind == 1) {
            return Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH);
        }
        if (kind == 2) {
            // Bits 4-5: facing, bit 6: upper half, bits 8+: cabinet type index.
            int index = s >> 8;
            // An index out of range or an unregistered cabinet falls through to AIR.
            if (index >= 0 && index < KnowhereArcade.TYPES.size()) {
                var block = ArcadeBlocks.cabinet(KnowhereArcade.TYPES.get(index));
                if (block != null) {
                    BlockState st = block.get().defaultBlockState()
                            .setValue(ArcadeCabinetBlock.FACING, FACINGS[(s >> 4) & 3])
                            .setValue(ArcadeCabinetBlock.HALF, ((s >> 6) & 1) == 1
                                    ? DoubleBlockHalf.UPPER : DoubleBlockHalf.LOWER);
                    // Only cabinets that have the SECRET property get it set, so the written Doom
                    // Quest machine counts as the real one.
                    if (st.hasProperty(NotedCabinetBlock.SECRET)) {
                        st = st.setValue(NotedCabinetBlock.SECRET, true);
                    }
                    return st;
                }
            }
        }
        return Blocks.AIR.defaultBlockState();
    }

    /** Write the Arcade geometry into this level, once. A no-op when already recorded and
     * while the arcade chunks aren't loaded. */
    public static void ensure(ServerLevel level) {
        ArtifactRegistry registry = ArtifactRegistry.get(level);
        // Once recorded, the room is never rewritten, even if blocks change later.
        if (registry.isPlaced(REFIT_KEY)) return;
        for (int cx = SectionPos.blockToSectionCoord(-42);
             cx <= SectionPos.blockToSectionCoord(-22); cx++) {
            for (int cz = SectionPos.blockToSectionCoord(26);
                 cz <= SectionPos.blockToSectionCoord(57); cz++) {
                // Any unloaded chunk over x -42..-22, z 26..57 aborts the whole write, which is
                // retried on a later call.
                if (!level.isLoaded(new BlockPos(cx << 4, 115, cz << 4))) return;
            }
        }
        Realm realm = Realm.byId("knowhere");
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = 115; y <= 132; y++) {
            for (int x = -42; x <= -22; x++) {
                for (int z = 26; z <= 57; z++) {
                    // Cells that are 0 in the layout are skipped, so surrounding terrain is left
                    // alone.
                    if (KnowhereArcade.at(x, y, z) == 0) continue;
                    BlockState want = realm.at(x, y, z);
                    if (want == null) continue;
                    pos.set(x, y, z);
                    // Flags 18 = client update + no neighbor shape updates. Same-state cells
                    // skip the call outright.
                    if (level.getBlockState(pos) != want) level.setBlock(pos, want, 18);
                }
            }
        }
        // Recorded only after the full write, so an aborted pass leaves the key unset.
        registry.placed(REFIT_KEY, level.dimension(), new BlockPos(-32, 116, 36));
    }
}
