/*
 * Declares the Construct's blocks and their block items through two deferred registers under the
 * melmelix namespace. Most blocks go through simple, which shares one metal property set. register
 * attaches both registers and the creative-tab listener to the mod bus, and adds
 * ConstructGen.populate to the realm's population hooks. The block ids must stay in step with the
 * melmelix:construct_* specs that KM parses.
 */
package com.melmelix.quantum.realm.construct;

import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.registry.ModTabs;

import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Construct's own blocks and their items: metal plates and floors, the lamps, and the glass.
 */
public final class ConstructRegistry {

    /**
     * Blocks and items are queued here at field init; none reach the game until register hands
     * both registers to the mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melmelix");

    /* The frame. */
    public static final DeferredBlock<Block> PLATE = simple("construct_plate", metal(MapColor.QUARTZ));
    public static final DeferredBlock<Block> PANEL = simple("construct_panel", metal(MapColor.QUARTZ));
    public static final DeferredBlock<Block> RIB = simple("construct_rib", metal(MapColor.COLOR_GRAY));
    public static final DeferredBlock<Block> FLOOR = simple("construct_floor", metal(MapColor.QUARTZ));
    public static final DeferredBlock<Block> FLOOR_DARK = simple("construct_floor_dark", metal(MapColor.COLOR_GRAY));
    public static final DeferredBlock<Block> GRATE = simple("construct_grate", metal(MapColor.COLOR_GRAY));

    /* The lights. */
    public static final DeferredBlock<Block> LIGHT = simple("construct_light",
        metal(MapColor.COLOR_LIGHT_BLUE).strength(1.5f, 6.0f).sound(SoundType.GLASS).lightLevel(s -> 15));
    /**
     * LIGHT replaces metal's strength and sound with glass-like values, while GLOW keeps the metal
     * hardness and only adds light level 11.
     */
    public static final DeferredBlock<Block> GLOW = simple("construct_glow",
        metal(MapColor.QUARTZ).lightLevel(s -> 11));

    /* Detail blocks, dimly lit. */
    public static final DeferredBlock<Block> CONDUIT = simple("construct_conduit",
        metal(MapColor.COLOR_GRAY).lightLevel(s -> 6));
    public static final DeferredBlock<Block> RELIC = simple("construct_relic",
        metal(MapColor.COLOR_BLACK).lightLevel(s -> 8));

    /** The core: glassy, lit at full strength. */
    public static final DeferredBlock<Block> CORE = simple("construct_core",
        metal(MapColor.COLOR_LIGHT_BLUE).strength(2.5f, 9.0f).sound(SoundType.GLASS)
            .lightLevel(s -> 15));

    /** See-through glass: no spawns, no suffocation, does not conduct redstone. */
    public static final DeferredBlock<TransparentBlock> GLASS = BLOCKS.registerBlock("construct_glass",
        TransparentBlock::new,
        BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE)
            .strength(1.0f, 6.0f).sound(SoundType.GLASS).noOcclusion()
            .isValidSpawn((s, l, p, e) -> false)
            .isRedstoneConductor((s, l, p) -> false)
            .isSuffocating((s, l, p) -> false)
            .isViewBlocking((s, l, p) -> false));

    static {
        // GLASS skips simple because it needs TransparentBlock::new, so its item is registered
        // here. Static initialisers run in textual order, so the GLASS field above is already set.
        ITEMS.registerSimpleBlockItem(GLASS);
    }

    private ConstructRegistry() {}

    /**
     * Every simple block starts from hardness 3.5 and blast resistance 9.0, and drops only with
     * the right tool; a later setter such as LIGHT's strength(1.5f, 6.0f) overrides these values.
     */
    private static BlockBehaviour.Properties metal(MapColor color) {
        return BlockBehaviour.Properties.of()
            .mapColor(color)
            .strength(3.5f, 9.0f)
            .requiresCorrectToolForDrops()
            .sound(SoundType.NETHERITE_BLOCK);
    }

    /**
     * Registers the block and a plain block item with the same id, so each frame, light and detail
     * block can be placed from the inventory.
     */
    private static DeferredBlock<Block> simple(String id, BlockBehaviour.Properties props) {
        DeferredBlock<Block> block = BLOCKS.registerBlock(id, Block::new, props);
        ITEMS.registerSimpleBlockItem(block);
        return block;
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(ConstructRegistry::fillTab);
        // From here on, the realm's population step calls ConstructGen.populate for each chunk.
        QuantumRealm.populateHooks.add(ConstructGen::populate);
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Only the mod's main tab gets the Construct blocks.
        if (event.getTabKey() != ModTabs.MAIN.getKey()) return;
        for (DeferredBlock<Block> b : List.of(PLATE, PANEL, RIB, FLOOR, FLOOR_DARK, GRATE,
                LIGHT, GLOW, CONDUIT, RELIC, CORE)) {
            event.accept(b.get());
        }
        // GLASS is added on its own because a DeferredBlock<TransparentBlock> does not fit the
        // list of DeferredBlock<Block> above.
        event.accept(GLASS.get());
    }
}
