/*
 * Declares the realm's fourteen creature entity types, three loot items, one spawn egg per
 * creature, and the music and creature sound events. The static fields hand their suppliers to
 * three deferred registers when the class loads, and register() attaches those registers to the
 * mod event bus. register() also hooks three bus listeners: attributes() gives every creature type
 * its attribute map, placements() installs each type's spawn predicate, and fillTab() lists the
 * items in the mod's main creative tab. The predicates are built from the public helpers at the
 * bottom: wild() and in() look only at a position's X and Z, while ground() and airAbove() probe
 * the blocks around it.
 */
package com.melmelix.quantum.realm.creature;

import com.melmelix.MelmeLixMod;
import com.melmelix.quantum.realm.QuantumLayout;
import com.melmelix.quantum.realm.QuantumRegion;
import com.melmelix.quantum.realm.QuantumRegions;
import com.melmelix.quantum.realm.city.CitySite;
import com.melmelix.quantum.realm.fauna.FaunaRegistry;
import com.melmelix.quantum.realm.outskirts.OutskirtsRegistry;
import com.melmelix.registry.ModTabs;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Quantum-realm creatures, their loot, spawn eggs and sounds. */
public final class CreatureRegistry {
    private CreatureRegistry() {}

    /**
     * All three registers use the namespace "melmelix". Entries are only created once each
     * register is attached in register().
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");
    /**
     * Static fields initialize top to bottom, so the three registers must stay above every entry
     * that registers into them. The sound() helper also reads SOUNDS when the sound fields near
     * the end initialize; moving a register below its users would leave it null at that moment.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    // ---- creatures ---------------------------------------------------------

    public static final DeferredHolder<EntityType<?>, EntityType<QuantumAntEntity>> QUANTUM_ANT =
            ENTITIES.register("quantum_ant", () -> EntityType.Builder
                    .of(QuantumAntEntity::new, MobCategory.MONSTER)
                    .sized(1.6f, 2.0f).eyeHeight(1.5f).clientTrackingRange(10).updateInterval(3)
                    .build("quantum_ant"));

    /**
     * Built with the same QuantumAntEntity constructor as the worker ant, so both types share one
     * entity class and are told apart by their registered type. attributes() gives the queen the
     * map built with the flag true. Its hitbox and eye height are each 1.6 times the ant's: 1.6 ×
     * 1.6 ≈ 2.56 wide, 2.0 × 1.6 = 3.2 tall, and eye height 1.5 × 1.6 = 2.4.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<QuantumAntEntity>> QUANTUM_ANT_QUEEN =
            ENTITIES.register("quantum_ant_queen", () -> EntityType.Builder
                    .of(QuantumAntEntity::new, MobCategory.MONSTER)
                    .sized(2.5600002f, 3.2f).eyeHeight(2.4f).clientTrackingRange(10).updateInterval(3)
                    .build("quantum_ant_queen"));

    /**
     * Uses the AMBIENT category, unlike the MONSTER ants and mites. Its spawn rule in placements()
     * is also the only one here that tests airAbove().
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MoteJellyEntity>> MOTE_JELLY =
            ENTITIES.register("mote_jelly", () -> EntityType.Builder
                    .of(MoteJellyEntity::new, MobCategory.AMBIENT)
                    .sized(0.8f, 1.1f).eyeHeight(0.8f).clientTrackingRange(8).updateInterval(3)
                    .build("mote_jelly"));

    public static final DeferredHolder<EntityType<?>, EntityType<PrismMiteEntity>> PRISM_MITE =
            ENTITIES.register("prism_mite", () -> EntityType.Builder
                    .of(PrismMiteEntity::new, MobCategory.MONSTER)
                    .sized(0.6f, 0.45f).eyeHeight(0.3f).clientTrackingRange(8).updateInterval(3)
                    .build("prism_mite"));

    /**
     * This is one of two types here with an update interval of 2 rather than 3. The other five
     * with an explicit interval use 3, and the five after this block set none and keep the builder
     * default.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TendrilLurkerEntity>> TENDRIL_LURKER =
            ENTITIES.register("tendril_lurker", () -> EntityType.Builder
                    .of(TendrilLurkerEntity::new, MobCategory.MONSTER)
                    .sized(1.3f, 2.9f).eyeHeight(2.4f).clientTrackingRange(10).updateInterval(2)
                    .build("tendril_lurker"));

    /**
     * MISC category, fire immune, and the widest tracking range in this file at 16. placements()
     * refuses every natural spawn for it, so it appears only through non-natural spawn reasons.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<QuantumLeviathanEntity>> QUANTUM_LEVIATHAN =
            ENTITIES.register("quantum_leviathan", () -> EntityType.Builder
                    .of(QuantumLeviathanEntity::new, MobCategory.MISC)
                    .sized(5.0f, 4.0f).eyeHeight(2.6f).fireImmune()
                    .clientTrackingRange(16).updateInterval(3)
                    .build("quantum_leviathan"));

    // ---- more creatures ----------------------------------------------------

    public static final DeferredHolder<EntityType<?>, EntityType<SporePufferEntity>> SPORE_PUFFER =
            ENTITIES.register("spore_puffer", () -> EntityType.Builder
                    .of(SporePufferEntity::new, MobCategory.MONSTER)
                    .sized(0.8f, 0.9f).clientTrackingRange(8)
                    .build("spore_puffer"));

    public static final DeferredHolder<EntityType<?>, EntityType<ShardbackEntity>> SHARDBACK =
            ENTITIES.register("shardback", () -> EntityType.Builder
                    .of(ShardbackEntity::new, MobCategory.MONSTER)
                    .sized(1.2f, 1.3f).clientTrackingRange(10)
                    .build("shardback"));

    /**
     * The only WATER_CREATURE here; its placement in placements() uses IN_WATER with the
     * ocean-floor heightmap to match.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GlassEelEntity>> GLASS_EEL =
            ENTITIES.register("glass_eel", () -> EntityType.Builder
                    .of(GlassEelEntity::new, MobCategory.WATER_CREATURE)
                    .sized(0.6f, 0.5f).clientTrackingRange(8)
                    .build("glass_eel"));

    public static final DeferredHolder<EntityType<?>, EntityType<GaleRayEntity>> GALE_RAY =
            ENTITIES.register("gale_ray", () -> EntityType.Builder
                    .of(GaleRayEntity::new, MobCategory.AMBIENT)
                    .sized(1.6f, 0.5f).clientTrackingRange(10)
                    .build("gale_ray"));

    /**
     * Fire immune like the leviathan. Its spawn predicate refuses natural spawns, so its region
     * and spacing checks do not exist at all.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StaticWraithEntity>> STATIC_WRAITH =
            ENTITIES.register("static_wraith", () -> EntityType.Builder
                    .of(StaticWraithEntity::new, MobCategory.MONSTER).fireImmune()
                    .sized(0.7f, 1.8f).clientTrackingRange(10)
                    .build("static_wraith"));

    // lumari and spindlefolk share one entity class; scrapjaws use its hostile variant
    public static final DeferredHolder<EntityType<?>, EntityType<RealmFolkEntity>> LUMARI =
            ENTITIES.register("lumari", () -> EntityType.Builder
                    .<RealmFolkEntity>of(RealmFolkEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.4f).clientTrackingRange(10)
                    .build("lumari"));

    /**
     * Same class and factory as LUMARI, differing only in hitbox and in the faction passed to
     * RealmFolkEntity.attributes().
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RealmFolkEntity>> SPINDLEFOLK =
            ENTITIES.register("spindlefolk", () -> EntityType.Builder
                    .<RealmFolkEntity>of(RealmFolkEntity::new, MobCategory.CREATURE)
                    .sized(0.7f, 2.55f).clientTrackingRange(10)
                    .build("spindlefolk"));

    /**
     * The explicit type witness is needed because the factory is the nested Hostile constructor,
     * so the builder's generic type cannot be left to inference.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RealmFolkEntity.Hostile>> SCRAPJAW =
            ENTITIES.register("scrapjaw", () -> EntityType.Builder
                    .<RealmFolkEntity.Hostile>of(RealmFolkEntity.Hostile::new, MobCategory.MONSTER)
                    .sized(0.9f, 1.95f).clientTrackingRange(10)
                    .build("scrapjaw"));

    // ---- loot / materials --------------------------------------------------

    public static final DeferredItem<Item> IRIDESCENT_CHITIN = ITEMS.register("iridescent_chitin",
            () -> new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<Item> QUANTUM_ICHOR = ITEMS.register("quantum_ichor",
            () -> new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<Item> PRISM_SHARD = ITEMS.register("prism_shard",
            () -> new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));

    /**
     * Registers a variable-range sound event under the given id and builds the event's location
     * from the same id via MelmeLixMod.id. The registry name and the sound location therefore
     * cannot drift apart.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String id) {
        return SOUNDS.register(id, () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(id)));
    }

    /**
     * The egg receives the entity holder rather than the resolved type, so it can be built before
     * ENTITIES has created the type. The two ints are the egg's base and spot colours.
     */
    public static final DeferredItem<DeferredSpawnEggItem> ANT_EGG = ITEMS.register(
            "quantum_ant_spawn_egg", () -> new DeferredSpawnEggItem(
                    QUANTUM_ANT, 0x2C2548, 0x7CBCB8, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> QUEEN_EGG = ITEMS.register(
            "quantum_ant_queen_spawn_egg", () -> new DeferredSpawnEggItem(
                    QUANTUM_ANT_QUEEN, 0x5D4663, 0xDBBD78, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> JELLY_EGG = ITEMS.register(
            "mote_jelly_spawn_egg", () -> new DeferredSpawnEggItem(
                    MOTE_JELLY, 0xD48A22, 0xFBE09A, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> MITE_EGG = ITEMS.register(
            "prism_mite_spawn_egg", () -> new DeferredSpawnEggItem(
                    PRISM_MITE, 0x6FB3C4, 0xC9A3CC, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> LURKER_EGG = ITEMS.register(
            "tendril_lurker_spawn_egg", () -> new DeferredSpawnEggItem(
                    TENDRIL_LURKER, 0x843634, 0xEFB47C, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> LEVIATHAN_EGG = ITEMS.register(
            "quantum_leviathan_spawn_egg", () -> new DeferredSpawnEggItem(
                    QUANTUM_LEVIATHAN, 0x22234A, 0x96F5FF, new Item.Properties()));

    // ---- more creature eggs ------------------------------------------------

    public static final DeferredItem<DeferredSpawnEggItem> PUFFER_EGG = ITEMS.register(
            "spore_puffer_spawn_egg", () -> new DeferredSpawnEggItem(
                    SPORE_PUFFER, 0x24A8B4, 0xC050D0, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> SHARDBACK_EGG = ITEMS.register(
            "shardback_spawn_egg", () -> new DeferredSpawnEggItem(
                    SHARDBACK, 0x3C4482, 0xF4B8E0, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> EEL_EGG = ITEMS.register(
            "glass_eel_spawn_egg", () -> new DeferredSpawnEggItem(
                    GLASS_EEL, 0x1E6A70, 0x9CFFF0, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> RAY_EGG = ITEMS.register(
            "gale_ray_spawn_egg", () -> new DeferredSpawnEggItem(
                    GALE_RAY, 0xA8C8E8, 0x60F0FF, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> WRAITH_EGG = ITEMS.register(
            "static_wraith_spawn_egg", () -> new DeferredSpawnEggItem(
                    STATIC_WRAITH, 0x5A0E0A, 0xFF5A3A, new Item.Properties()));

    // ---- realm-folk eggs ---------------------------------------------------

    public static final DeferredItem<DeferredSpawnEggItem> LUMARI_EGG = ITEMS.register(
            "lumari_spawn_egg", () -> new DeferredSpawnEggItem(
                    LUMARI, 0x4A3C6A, 0xFFD878, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> SPINDLE_EGG = ITEMS.register(
            "spindlefolk_spawn_egg", () -> new DeferredSpawnEggItem(
                    SPINDLEFOLK, 0xD8D0E8, 0x60E0E8, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> SCRAPJAW_EGG = ITEMS.register(
            "scrapjaw_spawn_egg", () -> new DeferredSpawnEggItem(
                    SCRAPJAW, 0x5A6A50, 0x9A6440, new Item.Properties()));

    // ---- music -------------------------------------------------------------

    public static final DeferredHolder<SoundEvent, SoundEvent> REALM_MUSIC =
            sound("music.quantum_realm");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHRONOPOLIS_MUSIC =
            sound("music.chronopolis");

    // ---- quantum creature sounds -------------------------------------------

    public static final DeferredHolder<SoundEvent, SoundEvent> ANT_CHITTER = sound("quantum.ant_chitter");
    public static final DeferredHolder<SoundEvent, SoundEvent> ANT_ALARM = sound("quantum.ant_alarm");
    public static final DeferredHolder<SoundEvent, SoundEvent> ANT_BITE = sound("quantum.ant_bite");
    public static final DeferredHolder<SoundEvent, SoundEvent> ANT_HURT = sound("quantum.ant_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> JELLY_HUM = sound("quantum.jelly_hum");
    public static final DeferredHolder<SoundEvent, SoundEvent> JELLY_BLINK = sound("quantum.jelly_blink");
    public static final DeferredHolder<SoundEvent, SoundEvent> MITE_SKITTER = sound("quantum.mite_skitter");
    public static final DeferredHolder<SoundEvent, SoundEvent> MITE_CHIME = sound("quantum.mite_chime");
    public static final DeferredHolder<SoundEvent, SoundEvent> LURKER_SHRIEK = sound("quantum.lurker_shriek");
    public static final DeferredHolder<SoundEvent, SoundEvent> LURKER_HISS = sound("quantum.lurker_hiss");
    public static final DeferredHolder<SoundEvent, SoundEvent> LURKER_REWIND = sound("quantum.lurker_rewind");
    public static final DeferredHolder<SoundEvent, SoundEvent> LURKER_HURT = sound("quantum.lurker_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> LEVIATHAN_SONG = sound("quantum.leviathan_song");
    public static final DeferredHolder<SoundEvent, SoundEvent> LEVIATHAN_FLINCH = sound("quantum.leviathan_flinch");

    /**
     * Entry point called with the mod event bus. FaunaRegistry is registered first and
     * OutskirtsRegistry last, with this class's registers and listeners in between. The listeners
     * only fire later during loading, so their position within this method does not affect when
     * they run.
     */
    public static void register(IEventBus modBus) {
        FaunaRegistry.register(modBus);
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        SOUNDS.register(modBus);
        // EntityAttributeCreationEvent fires after entity types exist, so attributes() can safely
        // call get() on every holder.
        modBus.addListener(CreatureRegistry::attributes);
        modBus.addListener(CreatureRegistry::placements);
        modBus.addListener(CreatureRegistry::fillTab);
        // QuantumSpawner.register() takes no bus, unlike the other registries called here.
        QuantumSpawner.register();
        OutskirtsRegistry.register(modBus);
    }

    /**
     * Supplies one attribute map per entity type; all fourteen types declared above appear exactly
     * once. A living entity type registered without an attribute map here cannot be instantiated
     * by the game.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        // The boolean picks between the worker map (false) and the queen map (true), since both
        // types share QuantumAntEntity.
        event.put(QUANTUM_ANT.get(), QuantumAntEntity.attributes(false).build());
        event.put(QUANTUM_ANT_QUEEN.get(), QuantumAntEntity.attributes(true).build());
        event.put(MOTE_JELLY.get(), MoteJellyEntity.attributes().build());
        event.put(PRISM_MITE.get(), PrismMiteEntity.attributes().build());
        event.put(TENDRIL_LURKER.get(), TendrilLurkerEntity.attributes().build());
        event.put(QUANTUM_LEVIATHAN.get(), QuantumLeviathanEntity.attributes().build());
        event.put(SPORE_PUFFER.get(), SporePufferEntity.attributes().build());
        event.put(SHARDBACK.get(), ShardbackEntity.attributes().build());
        event.put(GLASS_EEL.get(), GlassEelEntity.attributes().build());
        event.put(GALE_RAY.get(), GaleRayEntity.attributes().build());
        event.put(STATIC_WRAITH.get(), StaticWraithEntity.attributes().build());
        // The three folk types share RealmFolkEntity's attribute builder, and the faction argument
        // selects each one's stats.
        event.put(LUMARI.get(), RealmFolkEntity.attributes(QuantumLayout.Faction.LUMARI).build());
        event.put(SPINDLEFOLK.get(), RealmFolkEntity.attributes(QuantumLayout.Faction.SPINDLE).build());
        event.put(SCRAPJAW.get(), RealmFolkEntity.attributes(QuantumLayout.Faction.SCRAPJAW).build());
    }

    /**
     * Every registration uses REPLACE, so these predicates stand in for any earlier rule on the
     * same type. Types whose predicate begins with reason != NATURAL accept every non-natural
     * spawn unchecked and apply their region, terrain and spacing tests only to natural spawns.
     * Ants, mites and lurkers have no such guard, so their tests apply whatever the spawn reason.
     */
    private static void placements(RegisterSpawnPlacementsEvent event) {
        // An ant needs solid ground with two free blocks above, a wild position, one of five
        // regions, and a QuantumSpawner.ants result below 12 for this spot. The cheaper block and
        // layout checks come first, so the && chain short-circuits before the spawner query.
        event.register(QUANTUM_ANT.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> ground(level, pos)
                        && wild(pos) && in(pos, QuantumRegion.PRISMATIC_PLAIN,
                        QuantumRegion.VIOLET_CANYON, QuantumRegion.STILL_HOUR,
                        QuantumRegion.GILDED_GROVE, QuantumRegion.TIDAL_EXPANSE)
                        && QuantumSpawner.ants(level, pos) < 12,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // Same ground and wild tests as the ant, but across six regions and with no population
        // limit.
        event.register(PRISM_MITE.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> ground(level, pos)
                        && wild(pos) && in(pos, QuantumRegion.PRISMATIC_PLAIN,
                        QuantumRegion.LATTICE_VOID, QuantumRegion.VIOLET_CANYON,
                        QuantumRegion.GILDED_GROVE, QuantumRegion.FLOATING_MESAS,
                        QuantumRegion.AMBER_HOLLOWS),
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // Besides the terrain and region checks, QuantumSpawner.count for this type at pos with 48
        // must return below 2. The lambda names TENDRIL_LURKER.get() where later rules pass their
        // own type parameter; both refer to the type being checked.
        event.register(TENDRIL_LURKER.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> ground(level, pos)
                        && wild(pos) && in(pos,
                        QuantumRegion.AMBER_TENDRILS, QuantumRegion.STILL_HOUR,
                        QuantumRegion.AMBER_HOLLOWS)
                        && QuantumSpawner.count(level, TENDRIL_LURKER.get(), pos, 48) < 2,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // For natural spawns the jelly needs pos and the block above it empty plus airAbove(level,
        // pos, 3, 14). With pos at y=70, a block at y=67 (3 down) passes while one at y=68 (2
        // down) fails, and open air from y=69 to y=56 also passes. It has no population check, and
        // non-natural reasons skip everything.
        event.register(MOTE_JELLY.get(), SpawnPlacementTypes.NO_RESTRICTIONS,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> reason != MobSpawnType.NATURAL
                        || (level.isEmptyBlock(pos) && level.isEmptyBlock(pos.above())
                        && airAbove(level, pos, 3, 14)
                        && wild(pos) && in(pos, QuantumRegion.AMBER_TENDRILS,
                        QuantumRegion.PRISMATIC_PLAIN, QuantumRegion.LATTICE_VOID,
                        QuantumRegion.VIOLET_CANYON, QuantumRegion.GILDED_GROVE,
                        QuantumRegion.FLOATING_MESAS, QuantumRegion.TIDAL_EXPANSE,
                        QuantumRegion.AMBER_HOLLOWS)),
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // Natural spawns need ground, wild, one of two regions, and a count for this type at pos
        // with 32 below 6.
        event.register(SPORE_PUFFER.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> reason != MobSpawnType.NATURAL
                        || (ground(level, pos) && wild(pos)
                        && in(pos, QuantumRegion.SPORE_MEADOW, QuantumRegion.GILDED_GROVE)
                        && QuantumSpawner.count(level, type, pos, 32) < 6),
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // Same pattern as the puffer, but with four regions and a count at 48 that must stay below
        // 2.
        event.register(SHARDBACK.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> reason != MobSpawnType.NATURAL
                        || (ground(level, pos) && wild(pos)
                        && in(pos, QuantumRegion.SHARDWOOD, QuantumRegion.GALE_REACH,
                        QuantumRegion.TIDAL_EXPANSE, QuantumRegion.AMBER_HOLLOWS)
                        && QuantumSpawner.count(level, type, pos, 48) < 2),
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // Instead of ground(), the eel needs the fluid at pos itself to be tagged water. The count
        // at 40 must stay below 4.
        event.register(GLASS_EEL.get(), SpawnPlacementTypes.IN_WATER,
                Heightmap.Types.OCEAN_FLOOR,
                (type, level, reason, pos, random) -> reason != MobSpawnType.NATURAL
                        || (level.getFluidState(pos).is(FluidTags.WATER) && wild(pos)
                        && in(pos, QuantumRegion.PROBABILITY_SEA, QuantumRegion.FLOATING_MESAS)
                        && QuantumSpawner.count(level, type, pos, 40) < 4),
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // Like the jelly it needs pos and the block above empty, but there is no airAbove test,
        // and a count at 64 must stay below 3.
        event.register(GALE_RAY.get(), SpawnPlacementTypes.NO_RESTRICTIONS,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> reason != MobSpawnType.NATURAL
                        || (level.isEmptyBlock(pos) && level.isEmptyBlock(pos.above())
                        && wild(pos)
                        && in(pos, QuantumRegion.GALE_REACH, QuantumRegion.DRIFT_ISLES,
                        QuantumRegion.FLOATING_MESAS, QuantumRegion.TIDAL_EXPANSE)
                        && QuantumSpawner.count(level, type, pos, 64) < 3),
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // Refuses every natural spawn, so the wraith never appears through natural spawning.
        event.register(STATIC_WRAITH.get(), SpawnPlacementTypes.NO_RESTRICTIONS,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) ->
                        reason != MobSpawnType.NATURAL,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // Lumari and spindlefolk get identical predicates, so one loop registers both. Each call
        // still targets its own type.
        for (EntityType<RealmFolkEntity> folk : List.of(LUMARI.get(), SPINDLEFOLK.get())) {
            event.register(folk, SpawnPlacementTypes.ON_GROUND,
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (type, level, reason, pos, random) -> reason != MobSpawnType.NATURAL,
                    RegisterSpawnPlacementsEvent.Operation.REPLACE);
        }
        event.register(SCRAPJAW.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> reason != MobSpawnType.NATURAL,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);

        // The queen, like the leviathan below, has its natural spawns refused outright.
        event.register(QUANTUM_ANT_QUEEN.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> reason != MobSpawnType.NATURAL,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(QUANTUM_LEVIATHAN.get(), SpawnPlacementTypes.NO_RESTRICTIONS,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> reason != MobSpawnType.NATURAL,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    /** True in the open wilds: away from every city (and its surrounds), Chronopolis and Constructs. */
    public static boolean wild(BlockPos pos) {
        // All four checks use only X and Z, so the result is the same at any height in a column. A
        // position counts as wild only if none of the layout lookups match, each with its own
        // radius argument (40, 24, no radius, 8).
        return !QuantumLayout.nearChronopolis(pos.getX(), pos.getZ(), 40)
                && !QuantumLayout.nearConstruct(pos.getX(), pos.getZ(), 24)
                && !CitySite.inCity(pos.getX(), pos.getZ())
                && QuantumLayout.cityAt(pos.getX(), pos.getZ(), 8) == null;
    }

    /**
     * A spot for a creature up to two blocks tall: the block below must be solid, and pos and the
     * block above must both be empty. Taller types such as the queen either skip this through
     * non-natural spawns or have natural spawning refused.
     */
    public static boolean ground(ServerLevelAccessor level,
                                 BlockPos pos) {
        return level.getBlockState(pos.below()).isSolid()
                && level.isEmptyBlock(pos) && level.isEmptyBlock(pos.above());
    }

    /**
     * True if the first non-empty block straight below {@code pos} is at least {@code lo}
     * blocks down, or if there is none within {@code hi} blocks.
     */
    static boolean airAbove(ServerLevelAccessor level,
                            BlockPos pos, int lo, int hi) {
        // A single mutable position is stepped downward to avoid allocating one BlockPos per
        // probe.
        BlockPos.MutableBlockPos m = pos.mutable();
        for (int i = 1; i <= hi; i++) {
            m.setY(pos.getY() - i);
            // Returns at the first non-empty block, with i being its distance below pos. If lo is
            // 1 or less, any hit returns true.
            if (!level.isEmptyBlock(m)) return i >= lo;
        }
        // Reached when every probe from 1 to hi is empty; a hi of 0 or less makes no probes and
        // lands here as well.
        return true;
    }

    /**
     * Number of empty blocks straight below {@code pos} before the first non-empty one,
     * or -1 if there is none within {@code max} blocks.
     */
    static int depthBelow(LevelReader level,
                          BlockPos pos, int max) {
        // Counts the same way as airAbove but reports a depth. With pos at y=70 and the first
        // block at y=66, i is 4 and the result is 3.
        BlockPos.MutableBlockPos m = pos.mutable();
        for (int i = 1; i <= max; i++) {
            m.setY(pos.getY() - i);
            if (!level.isEmptyBlock(m)) return i - 1;
        }
        // Also returned when max is 0 or less, because the loop then makes no probes.
        return -1;
    }

    /**
     * Resolves the region once from X and Z, then scans the given list by identity. An empty
     * argument list always gives false.
     */
    public static boolean in(BlockPos pos, QuantumRegion... regions) {
        QuantumRegion here = QuantumRegions.at(pos.getX(), pos.getZ());
        for (QuantumRegion r : regions) if (r == here) return true;
        return false;
    }

    /**
     * Items are added to the main tab in the order accepted: the three loot items, then the six
     * original eggs, then the eight newer eggs.
     */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Every other tab returns here, so nothing from this class appears outside the main tab.
        if (event.getTabKey() != ModTabs.MAIN.getKey()) return;
        event.accept(IRIDESCENT_CHITIN.get());
        event.accept(QUANTUM_ICHOR.get());
        event.accept(PRISM_SHARD.get());
        event.accept(ANT_EGG.get());
        event.accept(QUEEN_EGG.get());
        event.accept(JELLY_EGG.get());
        event.accept(MITE_EGG.get());
        event.accept(LURKER_EGG.get());
        event.accept(LEVIATHAN_EGG.get());
        // Uses a list loop for the remaining eggs; adding an egg to the tab means adding it to
        // this list.
        for (DeferredItem<DeferredSpawnEggItem> egg :
                List.of(PUFFER_EGG, SHARDBACK_EGG, EEL_EGG, RAY_EGG,
                        WRAITH_EGG, LUMARI_EGG, SPINDLE_EGG, SCRAPJAW_EGG)) {
            event.accept(egg.get());
        }
    }
}
