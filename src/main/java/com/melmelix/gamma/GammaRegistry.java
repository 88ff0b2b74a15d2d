/*
 * Registers the gamma content on the mod event bus. The containment unit item goes through a
 * deferred item register, and the mastery, materials and chamber registries go through their own
 * register calls. A listener also adds the item to the main creative tab.
 */
package com.melmelix.gamma;

import com.melmelix.gamma.chamber.ChamberRegistry;
import com.melmelix.gamma.mastery.GammaMastery;
import com.melmelix.gamma.materials.GammaMaterials;
import com.melmelix.registry.ModTabs;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class GammaRegistry {

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");

    /**
     * The supplier runs when the register fires and builds a single-stack item of rare rarity.
     * get() on this holder only works after that has happened.
     */
    public static final DeferredItem<GammaContainmentUnitItem> GAMMA_CONTAINMENT_UNIT =
            ITEMS.register("gamma_containment_unit",
                    () -> new GammaContainmentUnitItem(
                            new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));

    private GammaRegistry() {}

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        GammaMastery.register(modBus);
        GammaMaterials.register(modBus);
        ChamberRegistry.register(modBus);
        modBus.addListener(GammaRegistry::fillTab);
    }

    /**
     * Only the main tab receives the item; events for every other tab are ignored.
     */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            event.accept(GAMMA_CONTAINMENT_UNIT.get());
        }
    }
}
