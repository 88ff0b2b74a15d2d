/*
 * Declares the mod's block and item deferred registers and five custom blocks for the city
 * palette. Four plain blocks go through simple(), which registers the block and a matching block
 * item in one step. The patterned glass needs its own block class, so it is registered directly
 * and its item is added in the static initializer. register() hands both registers to the mod
 * event bus, which is when the queued entries reach the game registries.
 */
package com.melmelix.world.wakanda.city;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds the mod's own city blocks and their items; both registers use the "melmelix"
 * namespace, which the CMat specs for these blocks must match.
 */
public final class CityRegistry {

    /**
     * Static initializers run in textual order, so these two registers must stay above every block
     * field. simple() and the static block use them, and moving them down would leave them null
     * during class initialization.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS   = DeferredRegister.createItems("melmelix");

    /**
     * Orange terracotta-coloured stone panel.
     */
    public static final DeferredBlock<Block> PANEL =
            simple("wakandan_panel", () -> stone(MapColor.TERRACOTTA_ORANGE));
    /**
     * Brown terracotta-coloured stone panel.
     */
    public static final DeferredBlock<Block> PANEL_DARK =
            simple("wakandan_panel_dark", () -> stone(MapColor.TERRACOTTA_BROWN));
    /**
     * Gray metal trim.
     */
    public static final DeferredBlock<Block> TRIM =
            simple("vibranium_trim", () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GRAY).strength(3.0F, 9.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.METAL));
    /**
     * Cyan strip that emits light level 12.
     */
    public static final DeferredBlock<Block> LIGHT_STRIP =
            simple("cyan_light_strip", () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_CYAN).strength(1.5F, 6.0F).sound(SoundType.GLASS)
                    .lightLevel(s -> 12));

    /**
     * Orange patterned glass: no occlusion, no spawns, not a redstone conductor, never suffocates
     * or blocks view.
     */
    public static final DeferredBlock<HalfTransparentBlock> PATTERN_GLASS =
            BLOCKS.registerBlock("patterned_glass", HalfTransparentBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE)
                            .strength(0.6F).sound(SoundType.GLASS).noOcclusion()
                            .isValidSpawn((s, l, p, e) -> false).isRedstoneConductor((s, l, p) -> false)
                            .isSuffocating((s, l, p) -> false).isViewBlocking((s, l, p) -> false));

    static {
        // The item is registered under the same name as the glass block, just as simple() does for
        // the other four blocks.
        ITEMS.registerSimpleBlockItem(PATTERN_GLASS);
    }

    private CityRegistry() {
    }

    /**
     * Stone-like settings shared by the two panels: 1.5 destroy time, 6.0 explosion resistance and
     * stone sounds, and the block drops only when mined with a suitable tool.
     */
    private static BlockBehaviour.Properties stone(MapColor c) {
        return BlockBehaviour.Properties.of().mapColor(c).strength(1.5F, 6.0F)
                .requiresCorrectToolForDrops().sound(SoundType.STONE);
    }

    private static DeferredBlock<Block> simple(String id, Supplier<BlockBehaviour.Properties> props) {
        // The supplier is evaluated here, during class initialization, so the properties object is
        // built before the block itself is created.
        DeferredBlock<Block> b = BLOCKS.registerBlock(id, Block::new, props.get());
        ITEMS.registerSimpleBlockItem(b);
        return b;
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }
}
