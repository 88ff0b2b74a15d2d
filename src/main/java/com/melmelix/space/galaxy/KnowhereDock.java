package com.melmelix.space.galaxy;

import com.melmelix.space.SpaceSystem;
import com.melmelix.space.ship.LandingPads;
import com.melmelix.world.ArtifactRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Knowhere's landing dock. It is registered as a landing pad and built once, the first time a
 * player is in Knowhere, under an {@link ArtifactRegistry} claim so it is never built twice.
 */
@EventBusSubscriber(modid = "melmelix")
public final class KnowhereDock {
    private KnowhereDock() {}

    /** The landing pad's name. */
    public static final String PAD = "knowhere_dock";

    /**
     * The claim key reuses the pad name, so renaming PAD also changes the record of whether it was
     * built.
     */
    private static final String BUILT = PAD;

    /** Registers the dock as Knowhere's landing pad. */
    static void registerPad() {
        LandingPads.register(GalaxyWorlds.key(SpaceSystem.Body.KNOWHERE),
                BlockPos.containing(74.5, 124.0, -108.5),
                19.0, PAD);
    }

    /**
     * Where a player stands on the dock.
     */
    public static Vec3 standOn() {
        return new Vec3(78.5, 125.0,
                -108.5);
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Checks every 40 game ticks, at an offset of 7.
        if (level.getGameTime() % 40L != 7L
                || !level.dimension().equals(GalaxyWorlds.key(SpaceSystem.Body.KNOWHERE))
                || level.players().isEmpty()) return;

        // Build it once, and record that it has been built.
        ArtifactRegistry reg = ArtifactRegistry.get(level);
        // The registry claim persists, so the dock is built once per world even across restarts.
        if (reg.isPlaced(BUILT)) return;
        build(level);
        reg.placed(BUILT, level.dimension(), BlockPos.containing(
                74.5, 124.0, -108.5));
    }

    /** Writes the dock's blocks; strut cells are only placed where there is air. */
    public static void build(ServerLevel level) {
        int[] b = KnowhereDockShape.BOUNDS;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = b[0]; x <= b[3]; x++) {
            for (int z = b[2]; z <= b[5]; z++) {
                for (int y = b[1]; y <= b[4]; y++) {
                    byte code = KnowhereDockShape.at(x, y, z);
                    if (code == 0) continue;
                    at.set(x, y, z);
                    // Strut cells never overwrite existing blocks, so struts running through
                    // terrain keep it.
                    if (KnowhereDockShape.strutAt(x, y, z) && !level.getBlockState(at).isAir()) continue;
                    BlockState s = state(code);
                    // Iron bars connect to neighbours only after their state is recomputed from
                    // the blocks around them.
                    if (code == 47) s = Block.updateFromNeighbourShapes(s, level, at);
                    level.setBlock(at, s, Block.UPDATE_ALL);
                }
            }
        }
    }

    private static BlockState state(byte code) {
        return switch (code) {
            case 47 -> Blocks.IRON_BARS.defaultBlockState();
            case 12 -> Blocks.SHROOMLIGHT.defaultBlockState();
            case 14 -> Blocks.SEA_LANTERN.defaultBlockState();
            case 20 -> Blocks.BLACK_CONCRETE.defaultBlockState();
            case 29 -> Blocks.POLISHED_BLACKSTONE.defaultBlockState();
            case 30 -> Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
            case 37 -> Blocks.YELLOW_CONCRETE.defaultBlockState();
            case 97 -> Blocks.DEEPSLATE_BRICKS.defaultBlockState();
            case 36 -> Blocks.POLISHED_DEEPSLATE.defaultBlockState();
            case 44 -> Blocks.DEEPSLATE_TILES.defaultBlockState();
            // Any unlisted code writes air.
            default -> Blocks.AIR.defaultBlockState();
        };
    }
}
