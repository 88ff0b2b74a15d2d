/*
 * Declares NeoForge deferred registers for blocks, items, block entities and entity types under
 * the "melmelix" namespace, and adds nine entity types to the entity register, each with a fixed
 * hitbox, tracking range and update interval. register hands every deferred register to the mod
 * event bus and subscribes the attribute listener. The holders resolve only once the registries
 * have been filled, so their get() calls belong in later events or at run time. The attribute
 * listener then supplies attribute sets for the three living types: turret, skull actor and hydra
 * walker.
 */
package com.melmelix.lostintime.sky;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registrations for the sky arc's blocks, items, block entities and entities, and the
 * attributes of its living entities.
 */
public final class SkyFightRegistry {
    private SkyFightRegistry() {}

    /**
     * No entries are added to the block, item or block entity registers within this class; they
     * still have to be handed to the mod bus like the entity register.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melmelix");

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melmelix");

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    /**
     * The jet sends its position every tick so riders and watchers see it move smoothly. noSummon
     * keeps the type out of the summon command, and fireImmune stops fire and lava from damaging
     * it, as for every type here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ChaseJetEntity>> CHASE_JET =
            ENTITIES.register("chase_jet", () -> EntityType.Builder.of(ChaseJetEntity::new, MobCategory.MISC)
                    .sized(2.4F, 1.2F)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .fireImmune()
                    .noSummon()
                    .build("chase_jet"));

    public static final DeferredHolder<EntityType<?>, EntityType<ChaseMissileEntity>> CHASE_MISSILE =
            ENTITIES.register("chase_missile", () -> EntityType.Builder.of(ChaseMissileEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .fireImmune()
                    .noSummon()
                    .build("chase_missile"));

    /**
     * A tracer sends its position only every 20 ticks, about once a second, far less often than
     * the jet or missile.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ChaseTracerEntity>> CHASE_TRACER =
            ENTITIES.register("chase_tracer", () -> EntityType.Builder.of(ChaseTracerEntity::new, MobCategory.MISC)
                    .sized(0.2F, 0.2F)
                    .clientTrackingRange(16)
                    .updateInterval(20)
                    .fireImmune()
                    .noSummon()
                    .build("chase_tracer"));

    /**
     * Sizes are width then height in blocks, so the turret is 2.4 wide and 2.6 tall.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BomberTurretEntity>> BOMBER_TURRET =
            ENTITIES.register("bomber_turret", () -> EntityType.Builder.of(BomberTurretEntity::new, MobCategory.MISC)
                    .sized(2.4F, 2.6F)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .fireImmune()
                    .noSummon()
                    .build("bomber_turret"));

    public static final DeferredHolder<EntityType<?>, EntityType<SkullActorEntity>> SKULL_ACTOR =
            ENTITIES.register("skull_actor", () -> EntityType.Builder.of(SkullActorEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.95F)
                    .eyeHeight(1.62F)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .fireImmune()
                    .noSummon()
                    .build("skull_actor"));

    /**
     * The registry id is "story_seat", not the field name, and the builder id matches it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SeatEntity>> SEAT =
            ENTITIES.register("story_seat", () -> EntityType.Builder.of(SeatEntity::new, MobCategory.MISC)
                    .sized(0.9F, 1.4F)
                    .clientTrackingRange(8)
                    .updateInterval(10)
                    .fireImmune()
                    .noSummon()
                    .build("story_seat"));

    public static final DeferredHolder<EntityType<?>, EntityType<TrainActorEntity>> TRAIN_ACTOR =
            ENTITIES.register("train_actor", () -> EntityType.Builder.of(TrainActorEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F)
                    .clientTrackingRange(20)
                    .updateInterval(20)
                    .fireImmune()
                    .noSummon()
                    .build("train_actor"));

    public static final DeferredHolder<EntityType<?>, EntityType<ZiplineEntity>> ZIPLINE =
            ENTITIES.register("zipline", () -> EntityType.Builder.of(ZiplineEntity::new, MobCategory.MISC)
                    .sized(0.8F, 0.8F)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .fireImmune()
                    .noSummon()
                    .build("zipline"));

    /**
     * The only type here in the MONSTER category; all the others are MISC. It is 4.2 wide and 6
     * tall, with its eyes at 5.2.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HydraWalkerEntity>> HYDRA_WALKER =
            ENTITIES.register("hydra_walker", () -> EntityType.Builder.of(HydraWalkerEntity::new, MobCategory.MONSTER)
                    .sized(4.2F, 6.0F)
                    .eyeHeight(5.2F)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .fireImmune()
                    .noSummon()
                    .build("hydra_walker"));

    /**
     * Must be given the mod event bus during mod construction, since deferred registers and the
     * attribute creation event both live on that bus.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ENTITIES.register(modBus);
        // The listener is added here rather than through an annotation, so it only runs if
        // register was called.
        modBus.addListener(SkyFightRegistry::attributes);
    }

    /**
     * Every living entity type needs an attribute entry here, or spawning it fails. Calling get()
     * is safe at this point because entity types are registered before this event fires.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(BOMBER_TURRET.get(), BomberTurretEntity.attributes().build());
        event.put(SKULL_ACTOR.get(), SkullActorEntity.attributes().build());
        event.put(HYDRA_WALKER.get(), HydraWalkerEntity.attributes().build());
    }
}
