/*
 * Declares the deferred registries for the mod's supe content: a blueprint block with its item and
 * block entity, and the vita pod shell with its part and block entity. Class initialisation also
 * adds a VitaPodMachine to SupeMachines, so the machine list depends on this class being loaded.
 * register must be given the mod bus before registration runs, or none of these entries exist.
 * fillTab then offers one blueprint per registered machine in the main creative tab.
 */
package com.melmelix.ironman.lab.supe;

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
 * Blocks and items for the supe machines.
 */
public final class SupeRegistry {

    private SupeRegistry() {}

    /**
     * All three registers use the same namespace, so the ids below become melmelix:supe_blueprint,
     * melmelix:vita_pod, and so on.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melmelix");

    /**
     * The placed blueprint has no collision and no loot table, and a piston push destroys it.
     */
    public static final DeferredBlock<SupeBlueprintBlock> BLUEPRINT = BLOCKS.register("supe_blueprint",
            () -> new SupeBlueprintBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE)
                    .strength(0.5F)
                    .sound(SoundType.WOOL)
                    .noCollission()
                    .noOcclusion()
                    .noLootTable()
                    .pushReaction(PushReaction.DESTROY)));

    /**
     * Built around the blueprint block and limited to a stack size of one; SupeBlueprintItem.of
     * supplies per-machine stacks.
     */
    public static final DeferredItem<SupeBlueprintItem> BLUEPRINT_ITEM = ITEMS.register(
            "supe_blueprint",
            () -> new SupeBlueprintItem(BLUEPRINT.get(), new Item.Properties()
                    .stacksTo(1)
                    .rarity(Rarity.UNCOMMON)));

    /**
     * The null argument is the data-fixer type, which this block entity does not use.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SupeBlueprintBlockEntity>> BLUEPRINT_BE =
            BLOCK_ENTITIES.register("supe_blueprint", () -> BlockEntityType.Builder.of(
                    SupeBlueprintBlockEntity::new, BLUEPRINT.get()).build(null));

    // --- the vita pod ---

    /** Shared properties for the pod shell and its parts: pistons can't push it, nothing
     * spawns in it, and it neither conducts redstone, suffocates nor blocks view. */
    private static BlockBehaviour.Properties pod() {
        // A hardness of 5 and a blast resistance of 6, plus the correct tool, are needed for the
        // block to break as intended; with no loot table it drops nothing.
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
                .isValidSpawn((s, l, p, t) -> false);
    }

    /**
     * Only the main pod block emits light (level 6); parts share the other properties.
     */
    public static final DeferredBlock<com.melmelix.ironman.lab.supe.vita.VitaPodBlock> VITA_POD =
            BLOCKS.register("vita_pod", () -> new com.melmelix.ironman.lab.supe.vita.VitaPodBlock(
                    pod().lightLevel(s -> 6)));

    public static final DeferredBlock<com.melmelix.ironman.lab.supe.vita.VitaPodPartBlock> VITA_POD_PART =
            BLOCKS.register("vita_pod_part", () -> new com.melmelix.ironman.lab.supe.vita.VitaPodPartBlock(
                    pod()));

    public static final DeferredHolder<BlockEntityType<?>,
            BlockEntityType<com.melmelix.ironman.lab.supe.vita.VitaPodBlockEntity>> VITA_POD_BE =
            BLOCK_ENTITIES.register("vita_pod", () -> BlockEntityType.Builder.of(
                    com.melmelix.ironman.lab.supe.vita.VitaPodBlockEntity::new,
                    VITA_POD.get()).build(null));

    /**
     * Registering here, during static initialisation, is what puts the vita pod into
     * SupeMachines.all().
     */
    public static final com.melmelix.ironman.lab.supe.vita.VitaPodMachine VITA_POD_MACHINE =
            com.melmelix.ironman.lab.supe.SupeMachines.register(
                    new com.melmelix.ironman.lab.supe.vita.VitaPodMachine());

    /**
     * Must be called once with the mod event bus; it attaches the three registers and the
     * creative-tab listener.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        modBus.addListener(SupeRegistry::fillTab);
    }

    /** One blueprint per machine in the main creative tab. */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Other tabs receive nothing from this listener.
        if (event.getTabKey() != com.melmelix.registry.ModTabs.MAIN.getKey()) return;
        // Each registered machine gets one blueprint stack, in the order all() returns them.
        for (SupeMachine machine : com.melmelix.ironman.lab.supe.SupeMachines.all()) {
            event.accept(com.melmelix.ironman.lab.supe.SupeBlueprintItem.of(machine));
        }
    }
}
