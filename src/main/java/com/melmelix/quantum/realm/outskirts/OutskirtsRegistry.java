/*
 * Registers the outskirts' entity types and spawn eggs through two deferred registers, then hooks
 * mod-bus listeners that supply attributes, spawn placement rules and creative-tab entries for
 * them. The types fall into three groups: six folk types built by one shared helper, five
 * fire-immune monster types, and a story Lucifer type. The registers and listeners only take
 * effect once register(modBus) has been called, and holder get() calls are made only inside those
 * listeners and the lookup methods. Natural spawning is filtered by checks on ground, distance
 * from sites and region, while spawns for any other reason pass freely.
 */
package com.melmelix.quantum.realm.outskirts;

import com.melmelix.quantum.realm.QuantumOutskirts;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.QuantumRegion;
import com.melmelix.quantum.realm.QuantumRegions;
import com.melmelix.registry.ModTabs;
import com.melmelix.rider.lucifer.LuciferEntity;
import com.melmelix.rider.quest.StoryLuciferEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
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

/**
 * The outskirts' living roster: townsfolk, wildlings, and the demon horde.
 */
public final class OutskirtsRegistry {

    /**
     * Holds only static registrations and helpers, so it is never instantiated.
     */
    private OutskirtsRegistry() {}

    /**
     * Both registers use the mod id "melmelix", so every id below becomes
     * melmelix:<name>.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    // ───────────────────────── the folk: townsfolk & wildlings ─────────────────────────

    private static DeferredHolder<EntityType<?>, EntityType<OutskirtsFolkEntity>> folk(
            String id, float w, float h) {
        // The supplier runs only when the entity registry is built, not when folk() is called.
        // Every folk type is a CREATURE with the given hitbox width and height and a client
        // tracking range of 10, counted in chunks. The same id goes to both register and build.
        return ENTITIES.register(id, () -> EntityType.Builder.of(OutskirtsFolkEntity::new,
                        MobCategory.CREATURE).sized(w, h).clientTrackingRange(10).build(id));
    }

    /**
     * These six types are also listed by hand in kindOf, folkType, attributes and the placement
     * loop, so adding a folk type means updating all four.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OutskirtsFolkEntity>> BARKEEPER =
            folk("realm_barkeeper", 0.9F, 1.95F);
    public static final DeferredHolder<EntityType<?>, EntityType<OutskirtsFolkEntity>> HOODED =
            folk("hooded_stranger", 0.6F, 2.0F);
    public static final DeferredHolder<EntityType<?>, EntityType<OutskirtsFolkEntity>> PIT_BOSS =
            folk("pit_boss", 0.7F, 2.15F);
    public static final DeferredHolder<EntityType<?>, EntityType<OutskirtsFolkEntity>> GULCH_WARDEN =
            folk("gulch_warden", 0.6F, 1.95F);
    public static final DeferredHolder<EntityType<?>, EntityType<OutskirtsFolkEntity>> PYRE_KEEPER =
            folk("pyre_keeper", 0.6F, 1.95F);
    public static final DeferredHolder<EntityType<?>, EntityType<OutskirtsFolkEntity>> OUTLAW =
            folk("realm_outlaw", 0.6F, 1.95F);

    // ───────────────────────── the demon horde ─────────────────────────

    public static final DeferredHolder<EntityType<?>, EntityType<OutskirtsDemons.Marauder>> MARAUDER =
            ENTITIES.register("ash_marauder", () -> EntityType.Builder.of(
                            OutskirtsDemons.Marauder::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).fireImmune().clientTrackingRange(10).build("ash_marauder"));

    /**
     * Every demon type is a MONSTER and fire-immune, and each is built from its own nested class
     * in OutskirtsDemons.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OutskirtsDemons.Imp>> IMP =
            ENTITIES.register("cinder_imp", () -> EntityType.Builder.of(
                            OutskirtsDemons.Imp::new, MobCategory.MONSTER)
                    .sized(0.6F, 0.95F).fireImmune().clientTrackingRange(10).build("cinder_imp"));

    public static final DeferredHolder<EntityType<?>, EntityType<OutskirtsDemons.Hound>> HOUND =
            ENTITIES.register("brimstone_hound", () -> EntityType.Builder.of(
                            OutskirtsDemons.Hound::new, MobCategory.MONSTER)
                    .sized(0.9F, 1.1F).fireImmune().clientTrackingRange(10).build("brimstone_hound"));

    public static final DeferredHolder<EntityType<?>, EntityType<OutskirtsDemons.Harpy>> HARPY =
            ENTITIES.register("ash_harpy", () -> EntityType.Builder.of(
                            OutskirtsDemons.Harpy::new, MobCategory.MONSTER)
                    .sized(0.8F, 1.8F).fireImmune().clientTrackingRange(10).build("ash_harpy"));

    /**
     * Brimhorn has the largest hitbox here (1.4 by 2.7) and the only tracking range of 12 rather
     * than 10.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OutskirtsDemons.Brimhorn>> BRIMHORN =
            ENTITIES.register("brimhorn", () -> EntityType.Builder.of(
                            OutskirtsDemons.Brimhorn::new, MobCategory.MONSTER)
                    .sized(1.4F, 2.7F).fireImmune().clientTrackingRange(12).build("brimhorn"));

    // Story Lucifer: never saved with the world and not summonable by command (noSave, noSummon).
    public static final DeferredHolder<EntityType<?>, EntityType<StoryLuciferEntity>> LUCIFER =
            ENTITIES.register("lucifer_risen",
                    () -> EntityType.Builder.of(StoryLuciferEntity::new, MobCategory.MISC)
                            .sized(0.6F, 2.05F).eyeHeight(1.8F)
                            .clientTrackingRange(10).fireImmune().noSave().noSummon()
                            .build("lucifer_risen"));

    // ───────────────────────── eggs: the demon horde and the outlaw ─────────────────────────

    public static final DeferredItem<DeferredSpawnEggItem> MARAUDER_EGG = ITEMS.register(
            "ash_marauder_spawn_egg", () -> new DeferredSpawnEggItem(MARAUDER,
                    0x8A8680, 0xE8E0C8, new Item.Properties()));
    /**
     * Each egg receives the holder itself rather than its get() result, so the entity type is
     * resolved lazily. The two ints are the egg's base and spot colours. OUTLAW is the only folk
     * type given an egg, and Lucifer gets none.
     */
    public static final DeferredItem<DeferredSpawnEggItem> IMP_EGG = ITEMS.register(
            "cinder_imp_spawn_egg", () -> new DeferredSpawnEggItem(IMP,
                    0x8A1A12, 0xFFB040, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> HOUND_EGG = ITEMS.register(
            "brimstone_hound_spawn_egg", () -> new DeferredSpawnEggItem(HOUND,
                    0x1A1416, 0xFF6A10, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> HARPY_EGG = ITEMS.register(
            "ash_harpy_spawn_egg", () -> new DeferredSpawnEggItem(HARPY,
                    0x6E6A70, 0xFF8030, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> BRIMHORN_EGG = ITEMS.register(
            "brimhorn_spawn_egg", () -> new DeferredSpawnEggItem(BRIMHORN,
                    0x4A1A14, 0x1A1418, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> OUTLAW_EGG = ITEMS.register(
            "realm_outlaw_spawn_egg", () -> new DeferredSpawnEggItem(OUTLAW,
                    0x5A4434, 0xA08060, new Item.Properties()));

    /** Maps a folk entity type to its kind; any other type counts as an outlaw. */
    public static OutskirtsFolkEntity.Kind kindOf(EntityType<?> t) {
        // Types are compared by identity against the registered instances, so this works only
        // after entity registration. Anything that is not one of the first five folk types, such
        // as the marauder type, falls through to OUTLAW.
        if (t == BARKEEPER.get()) return OutskirtsFolkEntity.Kind.BARKEEPER;
        if (t == HOODED.get()) return OutskirtsFolkEntity.Kind.HOODED;
        if (t == PIT_BOSS.get()) return OutskirtsFolkEntity.Kind.PIT_BOSS;
        if (t == GULCH_WARDEN.get()) return OutskirtsFolkEntity.Kind.GULCH_WARDEN;
        if (t == PYRE_KEEPER.get()) return OutskirtsFolkEntity.Kind.PYRE_KEEPER;
        return OutskirtsFolkEntity.Kind.OUTLAW;
    }

    /** Resolves a folk kind name to its entity type, or null. */
    public static EntityType<OutskirtsFolkEntity> folkType(String kind) {
        // These keys are short names that differ from the registry ids, for example "hooded"
        // rather than "hooded_stranger". An unknown name yields null, which callers must check,
        // and a null argument throws NullPointerException in the string switch.
        return switch (kind) {
            case "barkeeper" -> BARKEEPER.get();
            case "hooded" -> HOODED.get();
            case "pit_boss" -> PIT_BOSS.get();
            case "gulch_warden" -> GULCH_WARDEN.get();
            case "pyre_keeper" -> PYRE_KEEPER.get();
            case "outlaw" -> OUTLAW.get();
            default -> null;
        };
    }

    /**
     * Attaches both deferred registers to the mod bus so their entries get registered, then
     * subscribes the three handlers below. The modBus must be the mod event bus, because that is
     * where these registration events fire.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        modBus.addListener(OutskirtsRegistry::attributes);
        modBus.addListener(OutskirtsRegistry::placements);
        modBus.addListener(OutskirtsRegistry::fillTab);
    }

    /**
     * Every type registered above gets an attribute supplier here: six folk, five demons and
     * Lucifer. Each folk type is built from its Kind, so one attribute method covers all six.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(BARKEEPER.get(),
                OutskirtsFolkEntity.attributes(OutskirtsFolkEntity.Kind.BARKEEPER).build());
        event.put(HOODED.get(),
                OutskirtsFolkEntity.attributes(OutskirtsFolkEntity.Kind.HOODED).build());
        event.put(PIT_BOSS.get(),
                OutskirtsFolkEntity.attributes(OutskirtsFolkEntity.Kind.PIT_BOSS).build());
        event.put(GULCH_WARDEN.get(),
                OutskirtsFolkEntity.attributes(OutskirtsFolkEntity.Kind.GULCH_WARDEN).build());
        event.put(PYRE_KEEPER.get(),
                OutskirtsFolkEntity.attributes(OutskirtsFolkEntity.Kind.PYRE_KEEPER).build());
        event.put(OUTLAW.get(),
                OutskirtsFolkEntity.attributes(OutskirtsFolkEntity.Kind.OUTLAW).build());

        // Each demon class supplies its own static attribute builder.
        event.put(MARAUDER.get(), OutskirtsDemons.Marauder.attributes().build());
        event.put(IMP.get(), OutskirtsDemons.Imp.attributes().build());
        event.put(HOUND.get(), OutskirtsDemons.Hound.attributes().build());
        event.put(HARPY.get(), OutskirtsDemons.Harpy.attributes().build());
        event.put(BRIMHORN.get(), OutskirtsDemons.Brimhorn.attributes().build());
        // The story Lucifer type takes its attributes from LuciferEntity's builder rather than one
        // declared on StoryLuciferEntity.
        event.put(LUCIFER.get(), LuciferEntity.attributes().build());
    }

    /** Natural horde spawns are limited to their regions and kept away from sites; folk never spawn naturally. */
    private static void placements(RegisterSpawnPlacementsEvent event) {
        // In every predicate, reason != NATURAL short-circuits, so eggs, commands and other spawn
        // reasons skip all checks. Natural marauder spawns need ground, distance from sites, and
        // Ash Wastes or Blood Canyon. REPLACE overrides any placement already registered for the
        // type.
        event.register(MARAUDER.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> reason != MobSpawnType.NATURAL
                        || (ground(level, pos) && wild(pos)
                        && in(pos, QuantumRegion.ASH_WASTES, QuantumRegion.BLOOD_CANYON)),
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // Hounds use the same ground and site checks as marauders, but over Burning Badlands,
        // Infernal Depths and Blood Canyon, so Blood Canyon is shared with marauders.
        event.register(HOUND.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> reason != MobSpawnType.NATURAL
                        || (ground(level, pos) && wild(pos)
                        && in(pos, QuantumRegion.BURNING_BADLANDS,
                        QuantumRegion.INFERNAL_DEPTHS, QuantumRegion.BLOOD_CANYON)),
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // Only the spawn block itself must be empty, and no solid block is required beneath it.
        event.register(IMP.get(), SpawnPlacementTypes.NO_RESTRICTIONS,
                // Imps need no solid ground, just open air.
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> reason != MobSpawnType.NATURAL
                        || (level.isEmptyBlock(pos) && wild(pos)
                        && in(pos, QuantumRegion.BURNING_BADLANDS, QuantumRegion.INFERNAL_DEPTHS)),
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // Harpies follow the imp pattern but are limited to Blood Canyon and Infernal Depths.
        event.register(HARPY.get(), SpawnPlacementTypes.NO_RESTRICTIONS,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> reason != MobSpawnType.NATURAL
                        || (level.isEmptyBlock(pos) && wild(pos)
                        && in(pos, QuantumRegion.BLOOD_CANYON, QuantumRegion.INFERNAL_DEPTHS)),
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // The nextInt(4) == 0 roll comes last, so it only runs after the other checks pass. It
        // then lets about one in four otherwise valid Infernal Depths positions through.
        event.register(BRIMHORN.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> reason != MobSpawnType.NATURAL
                        || (ground(level, pos) && wild(pos)
                        && in(pos, QuantumRegion.INFERNAL_DEPTHS)
                        && random.nextInt(4) == 0),
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // Folk: the predicate refuses every natural spawn.
        for (EntityType<OutskirtsFolkEntity> t : List.of(BARKEEPER.get(), HOODED.get(),
                PIT_BOSS.get(), GULCH_WARDEN.get(), PYRE_KEEPER.get(), OUTLAW.get())) {
            // Each folk type gets a predicate that is true only for non-natural reasons, so folk
            // appear only through eggs, commands or other explicit spawns. The lambda does not
            // capture t, so one identical rule applies to all six.
            event.register(t, SpawnPlacementTypes.ON_GROUND,
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (type, level, reason, pos, random) -> reason != MobSpawnType.NATURAL,
                    RegisterSpawnPlacementsEvent.Operation.REPLACE);
        }
    }

    /** Wild horde stays out of 24-block bubbles around outskirts sites. */
    static boolean wild(BlockPos pos) {
        // Only X and Z are passed with a radius of 24.0, so the spawn height plays no part in the
        // test.
        return !QuantumOutskirts.siteNear(pos.getX(), pos.getZ(), 24.0);
    }

    static boolean ground(ServerLevelAccessor level, BlockPos pos) {
        // Requires a solid block below and two empty blocks at the position and above it. For
        // example, at (10, 64, 10) it checks that (10, 63, 10) is solid and that (10, 64, 10) and
        // (10, 65, 10) are empty.
        return level.getBlockState(pos.below()).isSolid() && level.isEmptyBlock(pos)
                && level.isEmptyBlock(pos.above());
    }

    static boolean in(BlockPos pos, QuantumRegion... regions) {
        // Looks up the region once from X and Z, then matches it by identity against the given
        // regions. Calling it with no regions returns false.
        QuantumRegion here = QuantumRegions.at(pos.getX(), pos.getZ());
        for (QuantumRegion r : regions) {
            if (r == here) return true;
        }
        return false;
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Eggs are added only to the mod's main tab, and every other tab is left unchanged.
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            for (DeferredItem<DeferredSpawnEggItem> egg : List.of(MARAUDER_EGG, IMP_EGG,
                    HOUND_EGG, HARPY_EGG, BRIMHORN_EGG, OUTLAW_EGG)) {
                // Adds the six eggs in the order listed, so that order is how they appear in the
                // tab.
                event.accept(egg.get());
            }
        }
    }

    /**
     * Delegates to QuantumRealm.isLevel to tell whether the given level is the realm.
     */
    static boolean realm(Level level) {
        return QuantumRealm.isLevel(level);
    }
}
