/*
 * Declares and registers the Ant-Man content: the ant ally and flying ant entity types with their
 * spawn eggs, the ant bridge block, three damage-type keys and the ant sounds. The static fields
 * only queue entries on four deferred registers under the "melmelix" namespace. register(modBus)
 * attaches those registers and the attribute and creative-tab listeners, then hands off to the
 * ability, networking and size classes. Holders resolve through get() only once the game has run
 * registration, so anything reading them does so later, inside event handlers.
 */
package com.melmelix.quantum.antman;

import com.melmelix.MelmeLixMod;
import com.melmelix.quantum.resize.QuantumSize;
import com.melmelix.registry.ModTabs;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Ant-Man content: ally and flying ants (entities/spawn eggs), the ant bridge block,
 *  damage types, sounds, and the wiring of the Ant-Man abilities. */
public final class AntManRegistry {
    /**
     * Holds only static registry fields and hooks, so it is never instantiated.
     */
    private AntManRegistry() {}

    /**
     * Entries queued here stay unusable until register(modBus) attaches this register to the mod
     * bus.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");
    /** Ant-Man blocks (the ant bridge). */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");

    /**
     * Hitbox is 1.1 wide by 0.75 tall with eyes at 0.5. The ant is fire immune, tracked by clients
     * within 10 chunks, and sends position updates every 3 ticks; the flying ant updates every 2.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AntAllyEntity>> ANT_ALLY =
            ENTITIES.register("ant_ally", () -> EntityType.Builder
                    .<AntAllyEntity>of(AntAllyEntity::new, MobCategory.CREATURE)
                    .sized(1.1f, 0.75f)
                    .eyeHeight(0.5f)
                    .fireImmune()
                    .clientTrackingRange(10)
                    .updateInterval(3)
                    .build("ant_ally"));

    /** The flying ant. */
    public static final DeferredHolder<EntityType<?>, EntityType<FlyingAntEntity>> FLYING_ANT =
            ENTITIES.register("flying_ant", () -> EntityType.Builder
                    .<FlyingAntEntity>of(FlyingAntEntity::new, MobCategory.CREATURE)
                    .sized(1.4f, 1.1f)
                    .eyeHeight(0.85f)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .build("flying_ant"));

    /** The ant bridge block. */
    public static final DeferredBlock<AntBridgeBlock> ANT_BRIDGE =
            BLOCKS.register("ant_bridge", () -> new AntBridgeBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_BROWN)
                            .strength(0.4f)
                            .sound(SoundType.WOOD)
                            .noOcclusion()
                            .noLootTable()
                            .randomTicks()));

    /**
     * Takes the ANT_ALLY holder rather than the resolved type, so the egg can be built before the
     * entity type is looked up. The two hex ints are the egg's base and spot colours.
     */
    public static final DeferredItem<DeferredSpawnEggItem> ANT_ALLY_EGG =
            ITEMS.register("ant_ally_spawn_egg",
                    () -> new DeferredSpawnEggItem(ANT_ALLY, 0x2A1C14, 0xC84A28, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> FLYING_ANT_EGG =
            ITEMS.register("flying_ant_spawn_egg",
                    () -> new DeferredSpawnEggItem(FLYING_ANT, 0x3A2A1E, 0xD9C7A6, new Item.Properties()));

    /** The Bio-Blast bolt. */
    public static final ResourceKey<DamageType> BIO_BLAST = ResourceKey.create(
            Registries.DAMAGE_TYPE, MelmeLixMod.id("bio_blast"));
    /**
     * These are only keys: hurting with them needs a damage type of the same id in the level's
     * registry data.
     */
    public static final ResourceKey<DamageType> GIANT_STOMP = ResourceKey.create(
            Registries.DAMAGE_TYPE, MelmeLixMod.id("giant_stomp"));
    public static final ResourceKey<DamageType> ANT_STING = ResourceKey.create(
            Registries.DAMAGE_TYPE, MelmeLixMod.id("ant_sting"));

    /**
     * Registers a sound whose event id equals its registry name under the mod namespace. For
     * example, "antman.ant_call" becomes MelmeLixMod.id("antman.ant_call"). A variable-range
     * event's hearing distance follows the volume it is played at.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String id) {
        return SOUNDS.register(id, () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(id)));
    }

    /**
     * These run during class initialisation, so every sound is queued before
     * SOUNDS.register(modBus) is called.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ANT_CALL = sound("antman.ant_call");
    public static final DeferredHolder<SoundEvent, SoundEvent> ANT_CHIRP = sound("antman.ant_chirp");
    public static final DeferredHolder<SoundEvent, SoundEvent> ANT_STING_SOUND = sound("antman.ant_sting");
    public static final DeferredHolder<SoundEvent, SoundEvent> ANT_WINGS = sound("antman.ant_wings");
    /** The Bio-Blast bolt. */
    public static final DeferredHolder<SoundEvent, SoundEvent> BLAST_SOUND = sound("antman.bio_blast");
    public static final DeferredHolder<SoundEvent, SoundEvent> STOMP_SOUND = sound("antman.giant_stomp");
    /** The ant bridge being woven out. */
    public static final DeferredHolder<SoundEvent, SoundEvent> BRIDGE_SOUND = sound("antman.bridge_weave");

    /**
     * The four deferred registers are attached first, then the two event listeners, then the other
     * Ant-Man systems. Each call also appends another AntAllyEntity clause to
     * QuantumSize.retainsStrength.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        SOUNDS.register(modBus);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        // Each custom mob type needs its attribute set supplied through this event.
        modBus.addListener(AntManRegistry::attributes);
        modBus.addListener(AntManRegistry::fillTab);
        AntManNet.register(modBus);
        AntManAbilities.register();
        AntManMastery.register();
        // The Giant-Man mode + the grab it enables.
        GiantMan.register();
        GiantGrab.register();
        // The shrunk leap.
        ShrunkLeap.register();
        // Ant allies keep their strength regardless of size.
        QuantumSize.retainsStrength =
                QuantumSize.retainsStrength
                        .or(e -> e instanceof AntAllyEntity);
        // Grant + enforce Ant-Man's intrinsic physical resilience.
        QuantumResilience.register();
    }

    /**
     * Resolves both holders at event time and builds each entity's attribute set from its own
     * static attributes() builder.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(ANT_ALLY.get(), AntAllyEntity.attributes().build());
        event.put(FLYING_ANT.get(), FlyingAntEntity.attributes().build());
    }

    /**
     * Fires once per creative tab; only the mod's MAIN tab, matched by key identity, receives the
     * two spawn eggs.
     */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            event.accept(ANT_ALLY_EGG);
            event.accept(FLYING_ANT_EGG);
        }
    }
}
