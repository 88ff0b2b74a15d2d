/*
 * Registers a cabinet block and its item for each entry of CabinetTypes.all() in a static
 * initializer, and records them by type id. It also registers one block entity type whose valid
 * blocks are the cabinets whose type carries the out-of-order note. The static block fills NOTED
 * before NOTE_BE's supplier is evaluated, and that supplier resolves each held block, so the block
 * register must be populated first. register attaches all three deferred registers and the
 * creative-tab listener to the mod bus. cabinet lets other code look up a block by type id.
 */
package com.melmelix.knowhere.arcade;

import com.melmelix.registry.ModTabs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers one arcade cabinet block and item per {@link CabinetType}, plus the
 * block entity used by cabinets carrying the out-of-order note.
 */
public final class ArcadeBlocks {
    private ArcadeBlocks() {
    }

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(
            Registries.BLOCK_ENTITY_TYPE, "melmelix");

    /**
     * Insertion order follows CabinetTypes.all(), so fillTab adds items in that order. Putting a
     * repeated id replaces the earlier map entry.
     */
    private static final Map<String, DeferredBlock<ArcadeCabinetBlock>> CABINETS = new LinkedHashMap<>();
    private static final Map<String, DeferredItem<BlockItem>> CABINET_ITEMS = new LinkedHashMap<>();

    /** Types that spawn with the OUT OF ORDER note glued on. */
    private static final List<DeferredBlock<ArcadeCabinetBlock>> NOTED = new ArrayList<>();

    private static ArcadeCabinetBlock cabinetBlock(CabinetType type, BlockBehaviour.Properties p) {
        // Noted types get the NotedCabinetBlock subclass; all others get the plain cabinet block.
        return type.outOfOrderNote() ? new NotedCabinetBlock(type, p) : new ArcadeCabinetBlock(type, p);
    }

    static {
        for (CabinetType type : CabinetTypes.all()) {
            // The light value is read once per type and captured by the lightLevel lambda below.
            int light = type.light();
            // Light depends on block state. A lower half always gives 0. An upper half gives
            // light, unless the type is noted and DIM is true; then it gives 0.
            DeferredBlock<ArcadeCabinetBlock> block = BLOCKS.register(type.blockId(), () -> cabinetBlock(type,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_BLACK)
                            .strength(2.0f, 6.0f)
                            .sound(SoundType.WOOD)
                            .noOcclusion()
                            // Only the upper half glows; out-of-order cabinets go dark while dimmed.
                            .lightLevel(s -> s.getValue(ArcadeCabinetBlock.HALF) == DoubleBlockHalf.UPPER
                                    && (!type.outOfOrderNote()
                                    || !s.getValue(ArcadeCabinetBlock.DIM)) ? light : 0)));
            CABINETS.put(type.id(), block);
            if (type.outOfOrderNote()) {
                // Only noted cabinets are added here, and this list becomes the set of blocks
                // accepted by NOTE_BE.
                NOTED.add(block);
            }
            CABINET_ITEMS.put(type.id(),
                    ITEMS.registerSimpleBlockItem(block));
        }
    }

    /** Block entity for the cabinets carrying the OUT OF ORDER note. */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.level.block.entity.BlockEntityType<?>,
            net.minecraft.world.level.block.entity.BlockEntityType<ArcadeNoteBlockEntity>> NOTE_BE =
            BLOCK_ENTITIES.register("arcade_note", () ->
                    net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(
                            ArcadeNoteBlockEntity::new,
                            NOTED.stream().map(DeferredHolder::get).toArray(Block[]::new)).build(null));

    /**
     * Must be called during mod construction so the deferred registers and the tab listener are
     * attached before registration events fire.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        modBus.addListener(ArcadeBlocks::fillTab);
    }

    /** The block for one cabinet type id. */
    public static DeferredBlock<ArcadeCabinetBlock> cabinet(String typeId) {
        // Returns null for an id that no CabinetType registered.
        return CABINETS.get(typeId);
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Cabinet items go only into the main tab; other tabs get nothing from here.
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            for (DeferredItem<BlockItem> item : CABINET_ITEMS.values()) {
                event.accept(item.get());
            }
        }
    }
}
