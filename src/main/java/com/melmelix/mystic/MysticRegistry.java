/*
 * Registers a data attachment, two items and a portal entity type on three deferred registers in
 * the "melmelix" namespace. register must be given the mod event bus so those registers fire and
 * the static holders get their values. It also registers the server and client configs, network
 * payload listeners and a creative-tab filler.
 */
package com.melmelix.mystic;

import com.melmelix.mystic.net.MysticNet;
import com.melmelix.mystic.portal.SlingPortalEntity;
import com.melmelix.mystic.spell.SpellRegistry;
import com.melmelix.registry.ModTabs;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Mystic's items, entities and data attachment.
 */
public final class MysticRegistry {
    private MysticRegistry() {}

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "melmelix");

    /**
     * Each holder gets a MysticData.EMPTY default. The CODEC lets the data be saved, and
     * copyOnDeath carries it over to the respawned player.
     */
    public static final Supplier<AttachmentType<MysticData>> DATA = ATTACHMENTS.register(
            "mystic_data", () -> AttachmentType.builder(() -> MysticData.EMPTY)
                    .serialize(MysticData.CODEC).copyOnDeath().build());

    public static final DeferredItem<Item> SLING_RING = ITEMS.register("sling_ring",
            () -> new SlingRingItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));

    /**
     * The book is built with three chapter names, passed as an immutable Set.
     */
    public static final DeferredItem<Item> BOOK_OF_SPELLS = ITEMS.register("book_of_spells",
            () -> new BookOfSpellsItem(
                    new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON),
                    Set.of("fundamentals", "spatial", "illusions")));

    /** The sling portal entity. */
    public static final DeferredHolder<EntityType<?>, EntityType<SlingPortalEntity>> SLING_PORTAL =
            ENTITIES.register("sling_portal", () ->
                    EntityType.Builder.of(SlingPortalEntity::new, MobCategory.MISC)
                            .sized(3.0F, 4.0F)
                            .clientTrackingRange(10).updateInterval(20).fireImmune().noSummon()
                            .build("sling_portal"));

    /** Registers the registries, configs and mod-bus listeners. */
    public static void register(IEventBus modBus, ModContainer container) {
        // Without these three calls the deferred entries are never created, and the holders above
        // stay empty.
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        ATTACHMENTS.register(modBus);
        container.registerConfig(ModConfig.Type.SERVER, MysticConfig.SERVER, "melmelix-mystic-server.toml");
        container.registerConfig(ModConfig.Type.CLIENT, MysticConfig.CLIENT, "melmelix-mystic-client.toml");
        // Both payload listeners go on the mod bus, so their packet types are registered with the
        // network setup.
        modBus.addListener(MysticNet::payloads);
        modBus.addListener(Spellbook::payloads);
        // This runs for every creative tab that is built, and fillTab picks out the one it wants.
        modBus.addListener(MysticRegistry::fillTab);
        // The returned collection is thrown away; the call is made so that SpellRegistry is loaded
        // now.
        SpellRegistry.all(); // init built-ins
    }

    /**
     * Adds the sling ring + book to the core mod's item tab ({@link ModTabs#MAIN}).
     */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Only the main tab gets the two items; every other tab passes through unchanged.
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            event.accept(SLING_RING.get());
            event.accept(BOOK_OF_SPELLS.get());
        }
    }
}
