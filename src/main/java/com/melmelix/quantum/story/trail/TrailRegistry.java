package com.melmelix.quantum.story.trail;

import com.melmelix.quantum.realm.QuantumLayout;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.creature.RealmFolkEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The trail's three factions - Lumari, Spindle and Scrapjaw - as {@link TrailFolkEntity} types
 * with the attributes of the quantum realm's {@link RealmFolkEntity}, plus the trail's items.
 * Also hooks the trail's generation into the quantum realm.
 */
public final class TrailRegistry {
    private TrailRegistry() {}

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");

    /** One entity type per faction - all three are the shared {@link TrailFolkEntity}. */
    public static final DeferredHolder<EntityType<?>, EntityType<TrailFolkEntity>> TRAIL_LUMARI =
            ENTITIES.register("trail_lumari", () -> EntityType.Builder
                    .<TrailFolkEntity>of(TrailFolkEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.4f).clientTrackingRange(10).build("trail_lumari"));

    /**
     * Same entity class as Lumari; only the hitbox and the registry name differ.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TrailFolkEntity>> TRAIL_SPINDLE =
            ENTITIES.register("trail_spindle", () -> EntityType.Builder
                    .<TrailFolkEntity>of(TrailFolkEntity::new, MobCategory.MISC)
                    .sized(0.7f, 2.55f).clientTrackingRange(10).build("trail_spindle"));

    public static final DeferredHolder<EntityType<?>, EntityType<TrailFolkEntity>> TRAIL_SCRAPJAW =
            ENTITIES.register("trail_scrapjaw", () -> EntityType.Builder
                    .<TrailFolkEntity>of(TrailFolkEntity::new, MobCategory.MISC)
                    .sized(0.9f, 1.95f).clientTrackingRange(10).build("trail_scrapjaw"));

    /**
     * Maps a layout faction to its registered type; the switch covers every faction, so adding one
     * to QuantumLayout.Faction breaks compilation here until it is mapped. Only valid after
     * registration, since get() on an unbound holder fails.
     */
    public static EntityType<TrailFolkEntity> type(QuantumLayout.Faction f) {
        return switch (f) {
            case LUMARI -> TRAIL_LUMARI.get();
            case SPINDLE -> TRAIL_SPINDLE.get();
            case SCRAPJAW -> TRAIL_SCRAPJAW.get();
        };
    }

    /** The Pym Log - a single, rare item. */
    public static final DeferredItem<Item> PYM_LOG =
            ITEMS.register("pym_log", () -> new PymLogItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));

    /** The geo tracker - a plain, single item. */
    public static final DeferredItem<Item> GEO_TRACKER =
            ITEMS.register("geo_tracker", () -> new Item(new Item.Properties().stacksTo(1)));

    /**
     * Must run during mod construction, before the registers fire: the deferred registers only
     * fill once attached to the mod bus.
     */
    public static void register(IEventBus modBus) {
        TrailRegistry.ENTITIES.register(modBus);
        ITEMS.register(modBus);
        // Without this listener the three folk types would have no attribute map, and spawning
        // them would fail.
        modBus.addListener(TrailRegistry::attributes);

        // TrailGen fills in the trail while the quantum realm's chunks are populated
        QuantumRealm.populateHooks.add(TrailGen::populate);
    }

    /**
     * Each type gets the attribute set of the matching realm faction, so trail folk fight and move
     * like their realm counterparts.
     */
    private static void attributes(EntityAttributeCreationEvent e) {
        e.put(TRAIL_LUMARI.get(), RealmFolkEntity.attributes(QuantumLayout.Faction.LUMARI).build());
        e.put(TRAIL_SPINDLE.get(), RealmFolkEntity.attributes(QuantumLayout.Faction.SPINDLE).build());
        e.put(TRAIL_SCRAPJAW.get(), RealmFolkEntity.attributes(QuantumLayout.Faction.SCRAPJAW).build());
    }
}
