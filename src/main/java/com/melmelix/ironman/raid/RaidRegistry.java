/*
 * Registers the raid newspaper item, limited to one per stack, and places it in the mod's main
 * creative tab. register must be given the mod event bus: it attaches the deferred item register
 * there and adds the listener that fills the tab.
 */
package com.melmelix.ironman.raid;

import com.melmelix.registry.ModTabs;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The raid quest's registered item, and its creative tab entry. */
public final class RaidRegistry {

    private RaidRegistry() {}

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melmelix");

    public static final DeferredItem<RaidNewspaperItem> RAID_NEWSPAPER =
        ITEMS.register("raid_newspaper", () -> new RaidNewspaperItem(new Item.Properties().stacksTo(1)));

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        modBus.addListener(RaidRegistry::fillTab);
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Only the main tab gets the newspaper; build events for other tabs pass through
        // unchanged.
        if (event.getTabKey() == ModTabs.MAIN.getKey()) event.accept((ItemLike) RAID_NEWSPAPER.get());
    }
}
