/*
 * Builds three deferred registers in one namespace and fills them while the class loads, through
 * static field initializers that register entity types, spawn eggs, relic and salvage items, tools
 * and sound events. register(modBus) then attaches the registers to the mod bus, calls
 * PlanetContent.init(), and adds two listeners. One listener supplies attributes for the three
 * entity types, and the other puts the items into the main creative tab. Static initializers run
 * in the order they appear, so the registers must be declared above every field that registers
 * into them.
 */
package com.melmelix.space.planet.content;

import com.melmelix.MelmeLixMod;
import com.melmelix.registry.ModTabs;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the planet content's entities, items and sounds, their attributes and the
 * creative tab entries.
 */
public final class ContentRegistry {

    private ContentRegistry() {}

    /**
     * All three registers use the "melmelix" namespace, which has to match the ids built by
     * MelmeLixMod.id for sounds.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    /**
     * Declared before the relic and salvage fields because their helper calls run during static
     * initialization and would otherwise find ITEMS still null.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    // ---- Entities -------------------------------------------------------------------------

    public static final DeferredHolder<EntityType<?>, EntityType<SettlerEntity>> SETTLER =
            ENTITIES.register("settler", () -> EntityType.Builder.of(SettlerEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.8f).clientTrackingRange(10).build("settler"));

    /**
     * The sentry and the warden are built from the same GuardianEntity constructor and differ here
     * only in size and tracking range. attributes() also gives them different attribute sets
     * through the boolean flag.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GuardianEntity>> SENTRY =
            ENTITIES.register("vault_sentry", () -> EntityType.Builder.of(GuardianEntity::new, MobCategory.MONSTER)
                    .sized(0.8f, 2.3f).clientTrackingRange(10).fireImmune().build("vault_sentry"));

    /**
     * A larger hitbox and a tracking range of 12 let clients keep this bigger entity in view from
     * further away than the others, which use 10.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GuardianEntity>> WARDEN =
            ENTITIES.register("vault_warden", () -> EntityType.Builder.of(GuardianEntity::new, MobCategory.MONSTER)
                    .sized(1.7f, 3.9f).clientTrackingRange(12).fireImmune().build("vault_warden"));

    /**
     * The egg takes the SETTLER holder rather than an EntityType, because the type does not exist
     * yet when items are registered. The two hex ints are the egg's base and spot colours.
     */
    public static final DeferredItem<DeferredSpawnEggItem> SETTLER_EGG =
            ITEMS.register("settler_spawn_egg", () -> new DeferredSpawnEggItem(
                    SETTLER, 0xD8D2C4, 0x2E8A9A, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> SENTRY_EGG =
            ITEMS.register("vault_sentry_spawn_egg", () -> new DeferredSpawnEggItem(
                    SENTRY, 0x4A4A52, 0x7CF07A, new Item.Properties()));

    // ---- Quest relics ----------------------------------------------------------------------

    public static final DeferredItem<RelicItem> CINDER_IDOL = relic("cinder_idol");
    /**
     * Each relic is registered at this point in class initialization through relic(), so the order
     * of these lines is the registration order.
     */
    public static final DeferredItem<RelicItem> THARSIS_SUNSTONE = relic("tharsis_sunstone");
    public static final DeferredItem<RelicItem> ABYSSAL_PEARL = relic("abyssal_pearl");
    public static final DeferredItem<RelicItem> STAR_DISK = relic("star_disk");
    public static final DeferredItem<RelicItem> FROST_CROWN = relic("frost_crown");
    public static final DeferredItem<RelicItem> TIDE_COMPASS = relic("tide_compass");

    // ---- Salvage ---------------------------------------------------------------------------

    public static final DeferredItem<RelicItem> FLIGHT_RECORDER = salvage("flight_recorder");
    /**
     * Salvage uses the same RelicItem class as the relics but passes false as its flag and gets
     * weaker properties, as set out in salvage().
     */
    public static final DeferredItem<RelicItem> BLACK_BOX = salvage("black_box");
    public static final DeferredItem<RelicItem> FREIGHTER_MANIFEST = salvage("freighter_manifest");
    public static final DeferredItem<RelicItem> SEALED_CRATE = salvage("sealed_crate");
    public static final DeferredItem<RelicItem> STAR_LETTER = salvage("star_letter");

    /**
     * Relics are single-stack, EPIC rarity and fire-resistant, and they pass true to RelicItem.
     */
    private static DeferredItem<RelicItem> relic(String id) {
        return ITEMS.register(id,
                () -> new RelicItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant(), true));
    }

    /**
     * Salvage stays single-stack but is UNCOMMON, is not fire-resistant, and passes false to
     * RelicItem.
     */
    private static DeferredItem<RelicItem> salvage(String id) {
        return ITEMS.register(id,
                () -> new RelicItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON), false));
    }

    /**
     * Single-stack and RARE rarity, with no fire resistance.
     */
    public static final DeferredItem<DeepScannerItem> DEEP_SCANNER =
            ITEMS.register("deep_scanner", () -> new DeepScannerItem(
                    new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));

    public static final DeferredItem<GravHarnessItem> GRAV_HARNESS =
            ITEMS.register("grav_harness", () -> new GravHarnessItem(
                    new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));

    /** A fire-resistant netherite-tier sword with extra attack damage. */
    public static final DeferredItem<WardensEdgeItem> WARDENS_EDGE =
            ITEMS.register("wardens_edge", () -> new WardensEdgeItem(
                    Tiers.NETHERITE, new Item.Properties()
                    .fireResistant()
                    .rarity(Rarity.EPIC)
                    .attributes(SwordItem.createAttributes(Tiers.NETHERITE, 5, -2.4f))));

    // ---- Sounds ----------------------------------------------------------------------------

    public static final DeferredHolder<SoundEvent, SoundEvent> DISCOVER =
            sound("planet.discover");
    /**
     * Every sound id carries a "planet." prefix. That prefix is part of both the registry name and
     * the sound location built in sound().
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> QUEST_DONE =
            sound("planet.quest_done");
    public static final DeferredHolder<SoundEvent, SoundEvent> RELIC =
            sound("planet.relic");
    public static final DeferredHolder<SoundEvent, SoundEvent> VAULT_OPEN =
            sound("planet.vault_open");
    public static final DeferredHolder<SoundEvent, SoundEvent> WARDEN_WAKE =
            sound("planet.warden_wake");
    public static final DeferredHolder<SoundEvent, SoundEvent> WARDEN_SLAM =
            sound("planet.warden_slam");
    public static final DeferredHolder<SoundEvent, SoundEvent> WARDEN_BEAM =
            sound("planet.warden_beam");
    public static final DeferredHolder<SoundEvent, SoundEvent> WARDEN_FALL =
            sound("planet.warden_fall");
    public static final DeferredHolder<SoundEvent, SoundEvent> WARDEN_THEME =
            sound("planet.warden_theme");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRAP_CLICK =
            sound("planet.trap_click");
    public static final DeferredHolder<SoundEvent, SoundEvent> SENTRY_RISE =
            sound("planet.sentry_rise");
    public static final DeferredHolder<SoundEvent, SoundEvent> WRONG =
            sound("planet.wrong");

    /** A variable-range sound event under the mod's namespace. */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String id) {
        // The same id string serves as the registry name and as the path given to MelmeLixMod.id,
        // so both resolve to one identifier.
        return SOUNDS.register(id,
                () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(id)));
    }

    /** Registers the deferred registers and the attribute and creative tab listeners on the mod bus. */
    public static void register(IEventBus modBus) {
        // The registers must be attached before the mod bus fires its registration events, or none
        // of the holders above would ever be filled.
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        SOUNDS.register(modBus);

        // Called only after all three registers are attached to the bus.
        PlanetContent.init();

        // Both listeners go on the mod bus, because attribute creation and creative tab building
        // are mod-bus events.
        modBus.addListener(ContentRegistry::attributes);
        modBus.addListener(ContentRegistry::fillTab);
    }

    /**
     * Each of the three entity types gets its attribute set here. A living entity type without one
     * cannot be spawned, so any new mob type added above needs a matching put.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(SETTLER.get(), SettlerEntity.attributes().build());
        event.put(SENTRY.get(), GuardianEntity.attributes(false).build());
        event.put(WARDEN.get(), GuardianEntity.attributes(true).build());
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // The event fires once per tab, so everything except the main tab is skipped. Comparing
        // with != works because ResourceKey instances are interned.
        if (event.getTabKey() != ModTabs.MAIN.getKey()) return;
        // Items appear in the tab in the order accepted: the eggs, scanner, harness and sword come
        // first, followed by the relics and salvage.
        event.accept(SETTLER_EGG.get());
        event.accept(SENTRY_EGG.get());
        event.accept(DEEP_SCANNER.get());
        event.accept(GRAV_HARNESS.get());
        event.accept(WARDENS_EDGE.get());
        // The six relics come first and the five salvage items follow. Any new relic or salvage
        // field must also be added to this list to show up in the tab.
        for (DeferredItem<RelicItem> relic : List.of(CINDER_IDOL, THARSIS_SUNSTONE,
                ABYSSAL_PEARL, STAR_DISK, FROST_CROWN, TIDE_COMPASS, FLIGHT_RECORDER,
                BLACK_BOX, FREIGHTER_MANIFEST, SEALED_CRATE, STAR_LETTER)) {
            event.accept(relic.get());
        }
    }
}
