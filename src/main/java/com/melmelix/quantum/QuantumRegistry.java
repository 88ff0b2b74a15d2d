/*
 * Registers four vial items on one deferred register, puts them in the main creative tab, and
 * starts the chapter's tick poll, brewing recipe and story registrations. register must be called
 * with the mod event bus before any DeferredItem here is read.
 */
package com.melmelix.quantum;

import com.melmelix.quantum.story.StoryRegistry;
import com.melmelix.registry.ModTabs;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Quantum Realm's item registrations.
 */
public final class QuantumRegistry {
    /**
     * Every vial is created through this one register and stacks to 16; the suppliers below run
     * when the item registry fires, not when the class loads.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melmelix");

    /** A plain glass vial. */
    public static final DeferredItem<Item> EMPTY_VIAL = ITEMS.register("empty_vial",
            () -> new QuantumVialItem(QuantumVialItem.Kind.EMPTY, new Item.Properties().stacksTo(16)));

    /** The molecular matrix, brewed in {@link QuantumBrewing}. */
    public static final DeferredItem<Item> MOLECULAR_MATRIX = ITEMS.register("molecular_matrix",
            () -> new QuantumVialItem(QuantumVialItem.Kind.MATRIX,
                    new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON)));

    /** Red particles vial. */
    public static final DeferredItem<Item> P_PARTICLES_RED = ITEMS.register("p_particles_red",
            () -> new QuantumVialItem(QuantumVialItem.Kind.RED,
                    new Item.Properties().stacksTo(16).rarity(Rarity.EPIC)));

    /** Blue particles vial. */
    public static final DeferredItem<Item> P_PARTICLES_BLUE = ITEMS.register("p_particles_blue",
            () -> new QuantumVialItem(QuantumVialItem.Kind.BLUE,
                    new Item.Properties().stacksTo(16).rarity(Rarity.EPIC)));

    private QuantumRegistry() {}

    /**
     * Attaching ITEMS to the mod bus is what creates the entries; QuantumStory.register adds its
     * tick and brewing listeners to NeoForge.EVENT_BUS instead of modBus.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        modBus.addListener(QuantumRegistry::fillTab);
        QuantumStory.register();                 // tick poll and brewing recipe
        StoryRegistry.register(modBus);
    }

    /**
     * Only the main tab receives the vials, in the order empty, matrix, red, blue; other tabs'
     * events are ignored.
     */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            event.accept(EMPTY_VIAL.get());
            event.accept(MOLECULAR_MATRIX.get());
            event.accept(P_PARTICLES_RED.get());
            event.accept(P_PARTICLES_BLUE.get());
        }
    }
}
