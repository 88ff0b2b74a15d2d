/*
 * Creates the bar's entity types, items and sounds as deferred entries under the melmelix
 * namespace; nothing is built until register attaches the three registers to the mod bus. Each
 * BarDrink constant gets its own drink item, kept in an enum map so that drink and drinkStack can
 * look it up by constant. register also hooks the bartender's attribute event and the creative tab
 * filler, and it must run during mod setup, before the registration events fire. The get calls on
 * these holders only resolve once registration has run.
 */
package com.melmelix.knowhere.casino.bar;

import com.melmelix.MelmeLixMod;
import com.melmelix.registry.ModTabs;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The bar's registrations: one item per drink, the bar props as items,
 *  the bartender, seat and glass entities, and the bar's sounds. */
public final class BarRegistry {
    private BarRegistry() {}

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    /**
     * The hitbox is 0.6 blocks wide and 1.95 high; the client tracking range is counted in chunks,
     * not blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BartenderEntity>> BARTENDER =
            ENTITIES.register("bartender", () -> EntityType.Builder
                    .<BartenderEntity>of(BartenderEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.95F).clientTrackingRange(10)
                    .build("bartender"));

    /**
     * noSave keeps seats out of saved chunk data, and noSummon keeps the type out of the summon
     * command.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BarSeatEntity>> SEAT =
            ENTITIES.register("bar_seat", () -> EntityType.Builder
                    .<BarSeatEntity>of(BarSeatEntity::new, MobCategory.MISC)
                    .sized(0.2F, 0.2F).noSave().noSummon()
                    .clientTrackingRange(8).build("bar_seat"));

    /**
     * updateInterval(4) sends position updates to tracking clients every fourth tick rather than
     * every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BarGlassEntity>> GLASS =
            ENTITIES.register("bar_glass", () -> EntityType.Builder
                    .<BarGlassEntity>of(BarGlassEntity::new, MobCategory.MISC)
                    .sized(0.3F, 0.4F).noSave().noSummon()
                    .clientTrackingRange(8).updateInterval(4)
                    .build("bar_glass"));

    /**
     * This is declared after ITEMS and before the static block because static initializers run in
     * text order, and the block below needs both fields to exist already.
     */
    private static final Map<BarDrink, DeferredItem<DrinkItem>> DRINKS =
            new EnumMap<>(BarDrink.class);

    static {
        for (BarDrink d : BarDrink.values()) {
            // The supplier captures d and only runs at registration time. A drink whose id() is x
            // is registered as drink_x, and a drink whose strong() is true gets uncommon rarity
            // instead of common.
            DRINKS.put(d, ITEMS.register("drink_" + d.id(),
                    () -> new DrinkItem(d, new Item.Properties()
                            .stacksTo(16)
                            .rarity(d.strong() ? Rarity.UNCOMMON : Rarity.COMMON))));
        }
    }

    /**
     * The static block puts every constant into DRINKS, so the map lookup finds an entry for any
     * non-null drink; get then resolves the registered item.
     */
    public static Item drink(BarDrink d) { return DRINKS.get(d).get(); }

    /**
     * Builds a fresh stack of one drink each call.
     */
    public static ItemStack drinkStack(BarDrink d) { return new ItemStack(drink(d)); }

    // the shaker and the three coloured bottles, plain single-stack items
    public static final DeferredItem<Item> SHAKER = ITEMS.register("bar_shaker",
            () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> BOTTLE_AMBER = ITEMS.register("bar_bottle_amber",
            () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> BOTTLE_GREEN = ITEMS.register("bar_bottle_green",
            () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> BOTTLE_VIOLET = ITEMS.register("bar_bottle_violet",
            () -> new Item(new Item.Properties().stacksTo(1)));

    /**
     * Each sound's registry name and the id it gets from MelmeLixMod.id come from the same string.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> POUR = sound("bar.pour");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHAKE = sound("bar.shake");
    public static final DeferredHolder<SoundEvent, SoundEvent> SLIDE = sound("bar.slide");
    public static final DeferredHolder<SoundEvent, SoundEvent> CLINK = sound("bar.clink");
    public static final DeferredHolder<SoundEvent, SoundEvent> BURP = sound("bar.burp");
    public static final DeferredHolder<SoundEvent, SoundEvent> TOSS = sound("bar.toss");

    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        // A variable-range event's hearing distance grows with the volume it is played at.
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(
                MelmeLixMod.id(name)));
    }

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        SOUNDS.register(modBus);
        // The bartender is a living entity type, and it cannot be created without an attribute
        // entry.
        modBus.addListener(BarRegistry::attributes);
        modBus.addListener(BarRegistry::fillTab);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(BARTENDER.get(), BartenderEntity.attributes().build());
    }

    /** Adds every drink to the mod's main creative tab. */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Only the main tab's build event gets the drinks, which are added in BarDrink declaration
        // order.
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            for (BarDrink d : BarDrink.values()) {
                event.accept(drink(d));
            }
        }
    }
}
