/*
 * Declares the Particle Accelerator's deferred block, item and block-entity registrations under
 * the "melmelix" namespace, plus a SUPE machine definition that is registered as soon as the class
 * initialises rather than through a deferred register. The core and part blocks share one property
 * recipe from machine(), and the core's block entity type is bound to the core block.
 * register(modBus) must be called once with the mod event bus so the three deferred registers fire
 * and the creative-tab listener is attached.
 */
package com.melmelix.ironman.accelerator;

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

/**
 * Registrations for the Particle Accelerator: its blocks, block entity,
 * SUPE machine definition and the Clean Core item.
 */
public final class AcceleratorRegistry {
    private AcceleratorRegistry() {}

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melmelix");

    /**
     * The core emits light equal to its GLOW state value, so changing that property lights or
     * darkens the block.
     */
    public static final DeferredBlock<AcceleratorBlock> CORE = BLOCKS.register(
            "particle_accelerator",
            () -> new AcceleratorBlock(machine().lightLevel(s -> s.getValue(AcceleratorBlock.GLOW))));
    public static final DeferredBlock<AcceleratorPartBlock> PART = BLOCKS.register(
            "particle_accelerator_part", () -> new AcceleratorPartBlock(machine()));

    /**
     * The supplier reads CORE.get(), which works because NeoForge fires block registration before
     * block-entity types; the type accepts only the core block, not the part block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AcceleratorBlockEntity>> CORE_BE =
            BLOCK_ENTITIES.register("particle_accelerator", () -> BlockEntityType.Builder
                    .of(AcceleratorBlockEntity::new, CORE.get()).build(null));

    /** The machine definition, registered with {@link SupeMachines}. */
    public static final AcceleratorMachine MACHINE = SupeMachines.register(new AcceleratorMachine());

    /** The Clean Core item. */
    public static final DeferredItem<CleanCoreItem> CLEAN_CORE = ITEMS.register(
            "clean_core", () -> new CleanCoreItem(new Item.Properties()
                    .stacksTo(16)
                    .rarity(Rarity.EPIC)
                    .fireResistant()));

    /**
     * Builds a fresh Properties object on every call, so the lightLevel added for CORE never leaks
     * into PART. Pistons cannot move either block, neither drops anything through a loot table,
     * and mobs cannot spawn on them.
     */
    private static BlockBehaviour.Properties machine() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(5.0f, 6.0f)
                .requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion().noLootTable()
                .pushReaction(PushReaction.BLOCK)
                .isRedstoneConductor((s, l, p) -> false)
                .isSuffocating((s, l, p) -> false)
                .isViewBlocking((s, l, p) -> false)
                .isValidSpawn((state, level, pos, type) -> false);
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        modBus.addListener(AcceleratorRegistry::fillTab);
    }

    /**
     * Only the MAIN tab receives the Clean Core; every other tab build passes through untouched.
     */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            event.accept(CLEAN_CORE.get());
        }
    }
}
