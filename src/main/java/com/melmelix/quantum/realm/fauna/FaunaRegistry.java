/*
 * Registers the realm fauna with the game at mod load. register creates the six shared loot items,
 * then three sounds for each voice palette, then an entity type and a spawn egg for each species
 * in FaunaTable.ALL. It hangs listeners on the mod bus for attributes, spawn placements and the
 * creative tab. Those listeners look each species up in TYPES, so register must run before the
 * events fire. species maps an entity type back to its table entry and caches each hit.
 */
package com.melmelix.quantum.realm.fauna;

import com.melmelix.MelmeLixMod;
import com.melmelix.quantum.realm.creature.CreatureRegistry;
import com.melmelix.quantum.realm.creature.QuantumSpawner;
import com.melmelix.quantum.realm.peoples.PeopleRegistry;
import com.melmelix.registry.ModTabs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Registers every realm species from the table as an entity type with a spawn
 * egg, along with the shared loot items and voice sounds.
 */
public final class FaunaRegistry {

    /**
     * Private and empty, so the class is never instantiated.
     */
    private FaunaRegistry() {
    }

    /**
     * Keyed by species id; the LinkedHashMap keeps table order. attributes and placements call get
     * on it for every species, so each id must have been put here by register.
     */
    public static final Map<String, DeferredHolder<EntityType<?>, EntityType<RealmFaunaEntity>>> TYPES = new LinkedHashMap<>();
    /**
     * Filled in register and used by species to resolve a type whose registry path is a species
     * id.
     */
    private static final Map<String, FaunaSpecies> BY_ID = new HashMap<>();
    /**
     * A lazy cache filled by species; a ConcurrentHashMap lets lookups and inserts overlap without
     * corrupting the map.
     */
    private static final Map<EntityType<?>, FaunaSpecies> BY_TYPE = new ConcurrentHashMap<>();
    /**
     * Creative-tab contents in insertion order: the six loot items first, then one spawn egg per
     * species in table order.
     */
    private static final List<DeferredItem<? extends Item>> TAB = new ArrayList<>();
    /**
     * Palette name to its sounds; list index 0 is idle, 1 is hurt and 2 is death, which is the
     * index voice reads.
     */
    private static final Map<String, List<DeferredHolder<SoundEvent, SoundEvent>>> VOICES = new HashMap<>();

    /** Shared loot. */
    public static DeferredItem<Item> REALM_HIDE;
    public static DeferredItem<Item> GLIMMER_SCALE;
    public static DeferredItem<Item> DRIFT_PLUME;
    public static DeferredItem<Item> EMBER_GLAND;
    public static DeferredItem<Item> GEODE_HEART;
    public static DeferredItem<Item> SPORE_SAC;

    /**
     * The loot items are registered first so they lead the creative tab, ahead of the eggs added
     * in the species loop.
     */
    public static void register(IEventBus modBus) {
        REALM_HIDE = drop("realm_hide");
        GLIMMER_SCALE = drop("glimmer_scale");
        DRIFT_PLUME = drop("drift_plume");
        EMBER_GLAND = drop("ember_gland");
        GEODE_HEART = drop("geode_heart");
        SPORE_SAC = drop("spore_sac");

        // Each voice palette is three sounds ("fauna.<palette>_idle", "_hurt", "_death"),
        // shared by every species that uses that palette.
        for (String voice : FaunaTable.VOICES) {
            List<DeferredHolder<SoundEvent, SoundEvent>> three = new ArrayList<>();
            // The order of this array fixes the list indexes 0, 1 and 2 that voice relies on.
            for (String kind : new String[]{"idle", "hurt", "death"}) {
                String id = "fauna." + voice + "_" + kind;
                // Each lambda captures its own id, and the SoundEvent is created only when the
                // deferred register fires.
                three.add(CreatureRegistry.SOUNDS.register(id,
                        () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(id))));
            }
            VOICES.put(voice, three);
        }

        for (FaunaSpecies s : FaunaTable.ALL) {
            BY_ID.put(s.id(), s);
            // Hostility wins over movement: a hostile swimmer is MONSTER. An ambient swimmer is
            // WATER_AMBIENT. An ambient ground walker is CREATURE, because AMBIENT requires it to
            // be both ambient and airborne.
            MobCategory category = s.hostile() ? MobCategory.MONSTER
                    : s.swims() ? (s.ambient() ? MobCategory.WATER_AMBIENT : MobCategory.WATER_CREATURE)
                    : (s.ambient() && s.airborne() ? MobCategory.AMBIENT : MobCategory.CREATURE);
            // The builder runs inside the supplier, at registry time; category and s are captured
            // from this iteration.
            var type = CreatureRegistry.ENTITIES.register(s.id(), () -> {
                EntityType.Builder<RealmFaunaEntity> builder =
                        EntityType.Builder.of(RealmFaunaEntity::new, category)
                                .sized(s.width(), s.height())
                                .clientTrackingRange(8).updateInterval(3);
                // Species carrying the FIREPROOF bit take no fire damage.
                if (s.has(FaunaSpecies.FIREPROOF)) {
                    builder.fireImmune();
                }
                return builder.build(s.id());
            });
            TYPES.put(s.id(), type);
            // The egg receives the holder itself, not the built type, and gets the item id
            // <species>_spawn_egg with eggA and eggB as its two colours.
            TAB.add(CreatureRegistry.ITEMS.register(s.id() + "_spawn_egg",
                    () -> new DeferredSpawnEggItem(type, s.eggA(), s.eggB(), new Item.Properties())));
        }

        EcoBlocks.register(modBus);
        PeopleRegistry.register(modBus);
        modBus.addListener(FaunaRegistry::attributes);
        modBus.addListener(FaunaRegistry::placements);
        modBus.addListener(FaunaRegistry::fillTab);
    }

    /**
     * Registers an uncommon-rarity item with no other properties and queues it for the creative
     * tab.
     */
    private static DeferredItem<Item> drop(String id) {
        DeferredItem<Item> item = CreatureRegistry.ITEMS.register(id,
                () -> new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
        TAB.add(item);
        return item;
    }

    /** The species behind an entity type, or null if it is not a realm species. */
    public static FaunaSpecies species(EntityType<?> type) {
        // A cache hit avoids the registry lookup.
        FaunaSpecies s = BY_TYPE.get(type);
        if (s == null) {
            // The registry path is the species id (the entity registration uses it).
            ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            // Only the path of the key is compared with species ids.
            s = BY_ID.get(key.getPath());
            // Only hits are cached, so a type that is not a realm species repeats the registry
            // lookup on every call.
            if (s != null) {
                BY_TYPE.put(type, s);
            }
        }
        return s;
    }

    /** Which of the shared voices: 0 idle, 1 hurt, 2 death; null if the palette is unknown. */
    static SoundEvent voice(FaunaSpecies s, int kind) {
        List<DeferredHolder<SoundEvent, SoundEvent>> three = VOICES.get(s.voice());
        // kind must be 0, 1 or 2; any other value makes List.get throw IndexOutOfBoundsException.
        return three == null ? null : three.get(kind).get();
    }

    /** At most this many realm animals may be near a natural spawn spot. */
    public static final int NEAR_CAP = 14;
    /** ...counted within this many blocks of the spot. */
    public static final double NEAR = 56.0;

    /**
     * Damage is floored at 1.0, so a species with 0 damage gets 1.0. Hostile species follow from
     * 24 blocks and others from 16. HEAVY adds 0.6 knockback resistance and 4 armor. Step height
     * is 1.0 for a height of 1.5 and 0.6 for exactly 1.2, since the test is strictly greater.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        for (FaunaSpecies s : FaunaTable.ALL) {
            boolean heavy = s.has(FaunaSpecies.HEAVY);
            event.put(TYPES.get(s.id()).get(), Mob.createMobAttributes()
                    .add(Attributes.MAX_HEALTH, s.health())
                    .add(Attributes.MOVEMENT_SPEED, s.speed())
                    .add(Attributes.ATTACK_DAMAGE, Math.max(1.0, s.damage()))
                    .add(Attributes.FOLLOW_RANGE, s.hostile() ? 24.0 : 16.0)
                    .add(Attributes.KNOCKBACK_RESISTANCE, heavy ? 0.6 : 0.0)
                    .add(Attributes.ARMOR, heavy ? 4.0 : 0.0)
                    // Bigger bodies step up full blocks.
                    .add(Attributes.STEP_HEIGHT, s.height() > 1.2f ? 1.0 : 0.6)
                    .build());
        }
    }

    /**
     * Swimmers use IN_WATER with the ocean-floor heightmap, fliers use NO_RESTRICTIONS, and
     * everything else uses ON_GROUND. REPLACE drops any predicate registered earlier for the same
     * type.
     */
    private static void placements(RegisterSpawnPlacementsEvent event) {
        for (FaunaSpecies s : FaunaTable.ALL) {
            SpawnPlacementType where = s.swims() ? SpawnPlacementTypes.IN_WATER
                    : (s.airborne() ? SpawnPlacementTypes.NO_RESTRICTIONS : SpawnPlacementTypes.ON_GROUND);
            Heightmap.Types heights = s.swims() ? Heightmap.Types.OCEAN_FLOOR
                    : Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
            // && binds tighter than ||, so spawns from eggs, spawners or commands pass at once,
            // and only NATURAL and CHUNK_GENERATION reach mayLive.
            event.register(TYPES.get(s.id()).get(), where, heights, (type, level, reason, pos, random) -> {
                // Only natural and chunk-generation spawns are checked against the habitat and caps.
                return reason != MobSpawnType.NATURAL
                        && reason != MobSpawnType.CHUNK_GENERATION
                        || mayLive(s, type, level, pos);
            }, RegisterSpawnPlacementsEvent.Operation.REPLACE);
        }
    }

    /** Whether a natural spawn of this species may happen at pos. */
    private static boolean mayLive(FaunaSpecies s, EntityType<?> type, ServerLevelAccessor level, BlockPos pos) {
        // Only in the species' own region, and only in the wild.
        if (!CreatureRegistry.in(pos, s.region()) || !CreatureRegistry.wild(pos)) {
            // Region and wilderness come first, so the block and entity queries below run only
            // inside the species' own region.
            return false;
        }
        // Swimmers need water, fliers need headroom, walkers need ground.
        if (s.swims()) {
            // Both pos and the block above must hold water.
            if (!level.getFluidState(pos).is(FluidTags.WATER)
                    || !level.getFluidState(pos.above()).is(FluidTags.WATER)) {
                return false;
            }
        } else if (s.airborne()) {
            // Fliers need three empty blocks stacked from pos upward.
            if (!level.isEmptyBlock(pos) || !level.isEmptyBlock(pos.above())
                    || !level.isEmptyBlock(pos.above(2))) {
                return false;
            }
        } else if (!CreatureRegistry.ground(level, pos)) {
            return false;
        }
        // The species' own cap nearby.
        if (QuantumSpawner.count(level, type, pos, 48.0) >= s.cap()) {
            return false;
        }
        // AABB(pos) is one block, inflated by 56 on every side, so the count covers a cube about
        // 113 blocks wide, not a sphere. Thirteen animals there still allow a spawn; fourteen stop
        // it.
        return level.getLevel().getEntitiesOfClass(RealmFaunaEntity.class,
                new AABB(pos).inflate(NEAR)).size() < NEAR_CAP;
    }

    /**
     * Only the main tab is filled. Loot and eggs come in TAB order, then the nest and burrow items
     * last.
     */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            for (DeferredItem<? extends Item> item : TAB) {
                event.accept(item.get());
            }
            event.accept(EcoBlocks.NEST_ITEM.get());
            event.accept(EcoBlocks.BURROW_ITEM.get());
        }
    }
}
