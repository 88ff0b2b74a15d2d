/*
 * Registers five blocks and two block items under the "melmelix" namespace through deferred
 * registers. `register` attaches both registers to the mod event bus, adds a listener that fills
 * the main creative tab, and installs `RegionSpawns.spawn` as the spawner that `WakandaRegions`
 * uses while generating chunks. The holders resolve only after the bus has fired registration, so
 * `get()` on them is valid only after `register` has run and registration has completed.
 */
package com.melmelix.world.wakanda.region;

import com.melmelix.registry.ModTabs;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class RegionRegistry {
    private RegionRegistry() {}

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melmelix");

    /**
     * Light level 9 for every state, with emissive rendering always on, so the vein is drawn
     * bright even in darkness. Hardness is 4.5, blast resistance 6.0, and it drops only with the
     * correct tool.
     */
    public static final DeferredBlock<Block> VIBRANIUM_VEIN = BLOCKS.register("vibranium_vein",
            () -> new Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE)
                    .strength(4.5f, 6.0f)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.DEEPSLATE)
                    .lightLevel(s -> 9)
                    .emissiveRendering((s, l, p) -> true)));

    public static final DeferredBlock<Block> VIBRANIUM_ORE = BLOCKS.register("vibranium_ore",
            () -> new Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE)
                    .requiresCorrectToolForDrops()
                    .strength(3.0f, 3.0f)));

    public static final DeferredBlock<Block> DEEPSLATE_VIBRANIUM_ORE =
            BLOCKS.register("deepslate_vibranium_ore", () -> new Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.DEEPSLATE)
                    .requiresCorrectToolForDrops()
                    .strength(4.5f, 3.0f)
                    .sound(SoundType.DEEPSLATE)));

    /**
     * Copies every property of vanilla raw iron block, so its hardness, sound and tool requirement
     * follow that block.
     */
    public static final DeferredBlock<Block> RAW_VIBRANIUM_BLOCK = BLOCKS.register("raw_vibranium_block",
            () -> new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.RAW_IRON_BLOCK)));

    /**
     * A flower whose effect is night vision, passed 8.0 as its duration argument. It has no
     * collision, breaks instantly, is offset randomly on X and Z within its cell, gives light 10
     * and is destroyed when pushed.
     */
    public static final DeferredBlock<FlowerBlock> HEART_HERB = BLOCKS.register("heart_herb",
            () -> new FlowerBlock(MobEffects.NIGHT_VISION, 8.0f,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_PURPLE)
                            .noCollission()
                            .instabreak()
                            .sound(SoundType.GRASS)
                            .offsetType(BlockBehaviour.OffsetType.XZ)
                            .lightLevel(s -> 10)
                            .pushReaction(PushReaction.DESTROY)));

    /**
     * Only the vein and the herb get block items here; the two ores and the raw block have none
     * registered in this class.
     */
    public static final DeferredItem<BlockItem> VIBRANIUM_VEIN_ITEM =
            ITEMS.registerSimpleBlockItem(VIBRANIUM_VEIN);
    public static final DeferredItem<BlockItem> HEART_HERB_ITEM =
            ITEMS.registerSimpleBlockItem(HEART_HERB);

    /**
     * Must run once during mod construction, before the bus fires registration events. Until it
     * sets the spawner, `WakandaRegions.generate` uses only its plain fallback spawning.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(RegionRegistry::fillTab);
        WakandaRegions.spawner = RegionSpawns::spawn;
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Compares keys by reference, so the items go only into the main mod tab.
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            event.accept(VIBRANIUM_VEIN_ITEM.get());
            event.accept(HEART_HERB_ITEM.get());
        }
    }
}
