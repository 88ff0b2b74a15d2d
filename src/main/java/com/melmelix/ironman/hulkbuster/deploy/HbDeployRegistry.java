/*
 * Queues the deployment content in two deferred registers, one for entity types and one for sound
 * events. Class initialisation queues 2 pod entity types and 12 sound events. register then hands
 * both registers to the mod event bus, and only after that do the holders resolve. Both pod types
 * are marked noSave, so they are not written with the world, and they are fire-immune.
 */
package com.melmelix.ironman.hulkbuster.deploy;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registry home for the deployment entities and their sounds. */
public final class HbDeployRegistry {

    private HbDeployRegistry() {}

    /**
     * Entity ids use the literal "melmelix" namespace.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    /**
     * A 2.0 by 2.6 box; tracked by clients within 12 chunks and sent position updates every 20
     * ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HbRegionPodEntity>> REGION_POD =
            ENTITIES.register("hulkbuster_region_pod", () -> EntityType.Builder
                    .<HbRegionPodEntity>of(HbRegionPodEntity::new, MobCategory.MISC)
                    .sized(2.0f, 2.6f)
                    .noSave()
                    .fireImmune()
                    .clientTrackingRange(12)
                    .updateInterval(20)
                    .build("hulkbuster_region_pod"));

    /**
     * Same settings as the region pod, but with a 5.0 by 5.5 box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HbDropPodEntity>> DROP_POD =
            ENTITIES.register("hulkbuster_drop_pod", () -> EntityType.Builder
                    .<HbDropPodEntity>of(HbDropPodEntity::new, MobCategory.MISC)
                    .sized(5.0f, 5.5f)
                    .noSave()
                    .fireImmune()
                    .clientTrackingRange(12)
                    .updateInterval(20)
                    .build("hulkbuster_drop_pod"));

    // ---- deployment sound events ----

    public static final DeferredHolder<SoundEvent, SoundEvent> SPLIT      = sound("hulkbuster.deploy.split");
    /**
     * Each constant queues one event through sound, keyed by its dotted name.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SEAL       = sound("hulkbuster.deploy.seal");
    public static final DeferredHolder<SoundEvent, SoundEvent> LAUNCH     = sound("hulkbuster.deploy.launch");
    public static final DeferredHolder<SoundEvent, SoundEvent> DROP       = sound("hulkbuster.deploy.drop");
    public static final DeferredHolder<SoundEvent, SoundEvent> RETRO      = sound("hulkbuster.deploy.retro");
    public static final DeferredHolder<SoundEvent, SoundEvent> LAND       = sound("hulkbuster.deploy.land");
    public static final DeferredHolder<SoundEvent, SoundEvent> OPEN       = sound("hulkbuster.deploy.open");
    public static final DeferredHolder<SoundEvent, SoundEvent> LOCK       = sound("hulkbuster.deploy.lock");
    public static final DeferredHolder<SoundEvent, SoundEvent> STEAM      = sound("hulkbuster.deploy.steam");
    public static final DeferredHolder<SoundEvent, SoundEvent> SERVO      = sound("hulkbuster.deploy.servo");
    public static final DeferredHolder<SoundEvent, SoundEvent> REACTOR    = sound("hulkbuster.deploy.reactor");
    public static final DeferredHolder<SoundEvent, SoundEvent> DISPERSE   = sound("hulkbuster.deploy.disperse");

    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        // A variable-range event's audible distance scales with the volume it is played at; its id
        // comes from MelmeLixMod.id.
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(name)));
    }

    /**
     * Call this once with the mod bus during setup, or none of these holders will resolve.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        SOUNDS.register(modBus);
    }
}
