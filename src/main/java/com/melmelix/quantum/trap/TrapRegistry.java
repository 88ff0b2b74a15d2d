/*
 * Declares the trap's blocks, block entity type and item in deferred registers under the
 * "melmelix" namespace, and registers a TrapMachine with SupeMachines when the class initializes.
 * register attaches the three registers to the mod event bus, adds vacuum tubing to the main
 * creative tab and installs two static hooks on AcceleratorBlockEntity. Both blocks share the
 * property set from machine().
 */
package com.melmelix.quantum.trap;

import com.melmelix.ironman.accelerator.AcceleratorBlockEntity;
import com.melmelix.ironman.lab.supe.SupeMachines;
import com.melmelix.registry.ModTabs;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registry of the Penning Trap: its core block, part block, block entity and items. */
public final class TrapRegistry {
    /**
     * Each of the three registers uses the same namespace; the core block and its block entity
     * type both use the id "penning_trap", but in different registries.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melmelix");

    /** The core block, host of the trap's block entity. */
    public static final DeferredBlock<TrapBlock> CORE = BLOCKS.register("penning_trap",
            () -> new TrapBlock(machine()));

    /** The part block; its light level follows its GLOW property. */
    public static final DeferredBlock<TrapPartBlock> PART = BLOCKS.register("penning_trap_part",
            () -> new TrapPartBlock(machine().lightLevel(s -> s.getValue(TrapPartBlock.GLOW))));

    /**
     * CORE.get() is resolved only when this supplier runs during block entity type registration;
     * build(null) passes no data fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TrapBlockEntity>> CORE_BE =
            BLOCK_ENTITIES.register("penning_trap",
                    () -> BlockEntityType.Builder.of(TrapBlockEntity::new, CORE.get()).build(null));

    /**
     * Created and registered right away during class initialization, not through a deferred
     * register.
     */
    public static final TrapMachine MACHINE =
            SupeMachines.register(new TrapMachine());

    /**
     * Stacks to one.
     */
    public static final DeferredItem<VacuumTubingItem> VACUUM_TUBING = ITEMS.register("vacuum_tubing",
            () -> new VacuumTubingItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));

    private TrapRegistry() {}

    /**
     * noLootTable gives these blocks no loot, which is why TrapPartBlock.broken drops the original
     * block itself; PushReaction.BLOCK stops pistons from moving them.
     */
    private static BlockBehaviour.Properties machine() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(5.0F, 6.0F)
                .requiresCorrectToolForDrops()
                .sound(SoundType.METAL)
                .noOcclusion()
                .noLootTable()
                .pushReaction(PushReaction.BLOCK)
                .isRedstoneConductor((s, l, p) -> false)
                .isSuffocating((s, l, p) -> false)
                .isViewBlocking((s, l, p) -> false)
                .isValidSpawn((s, l, p, e) -> false);
    }

    /**
     * Each register has to be attached to the mod bus for its entries to be created.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        modBus.addListener(TrapRegistry::fillTab);

        // Hook the trap into the accelerator's port and feed lookups.
        AcceleratorBlockEntity.portHook = TrapBlockEntity::plugHook;
        AcceleratorBlockEntity.feedHook = TrapBlockEntity::feedingFrom;
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Vacuum tubing is added only to the main tab.
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            event.accept(VACUUM_TUBING.get());
        }
    }
}
