package com.melmelix.serum;

import com.melmelix.registry.ModTabs;
import com.melmelix.serum.armor.SuperSoldierArmor;
import com.melmelix.serum.mastery.SerumMastery;
import com.melmelix.xgene.armor.XMen97Armor;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the Super Soldier Serum, the armour sets and the serum mastery, and adds the serum
 * and armour to the main creative tab.
 */
public final class SerumRegistry {

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");

    public static final DeferredItem<SuperSoldierSerumItem> SUPER_SOLDIER_SERUM =
            ITEMS.register("super_soldier_serum", () -> new SuperSoldierSerumItem(
                    new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));

    private SerumRegistry() {}

    /** Registers everything and wires the creative-tab handler on the mod bus. */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        SuperSoldierArmor.register(modBus);
        XMen97Armor.register(modBus);
        SerumMastery.register(modBus);
        // Listener added here rather than by annotation, so it only exists once register has run.
        modBus.addListener(SerumRegistry::fillTab);
    }

    /** Adds the serum and the armour sets to the main creative tab. */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Only the main tab gets these items; every other tab build is ignored.
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            event.accept(SUPER_SOLDIER_SERUM);
            SuperSoldierArmor.tabItems().forEach(event::accept);
            XMen97Armor.tabItems().forEach(event::accept);
        }
    }
}
