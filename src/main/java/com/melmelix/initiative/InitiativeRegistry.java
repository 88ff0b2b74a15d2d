/*
 * Declares the mod's deferred registers for blocks, items, block entities and entity types under
 * the melmelix namespace; here only the Signal Remote item is added to them. register attaches all
 * four to the mod event bus and hooks a listener that puts the item into the mod's main creative
 * tab.
 */
package com.melmelix.initiative;

import com.melmelix.registry.ModTabs;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class InitiativeRegistry {

    private InitiativeRegistry() {}

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melmelix");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    /** The Signal Remote: a single-stack uncommon item. */
    public static final DeferredItem<SignalRemoteItem> SIGNAL_REMOTE = ITEMS.register(
            "signal_remote", () -> new SignalRemoteItem(
                    new Item.Properties()
                            .stacksTo(1)
                            .rarity(Rarity.UNCOMMON)));

    /**
     * Must be given the mod event bus during mod construction; entries queued in a deferred
     * register that is never attached are never registered.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ENTITIES.register(modBus);
        modBus.addListener(InitiativeRegistry::fillTab);
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Compares the tab keys by reference, so the item goes only into the main tab.
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            // get() resolves the deferred item, which works here because tab contents are built
            // after registration.
            event.accept(SIGNAL_REMOTE.get());
        }
    }
}
