/*
 * Declares the mod's deferred registers for entity types, sound events and one mob effect, and
 * fills them through static field initializers. These fields run in text order when the class
 * loads, so each register must be declared above the holders that call it. The holders bind only
 * after the bus has fired registration. That is why `attributes` reads `WATCHER.get()` inside its
 * event rather than when the class loads.
 */
package com.melmelix.watcher;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Entity, sound, and effect registration for the Watcher encounter. */
public final class WatcherRegistry {
    private WatcherRegistry() {}

    /**
     * All three registers use the "melmelix" namespace, so a name such as "watcher" below becomes
     * the id melmelix:watcher.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");
    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "melmelix");

    /**
     * The Watcher is 1.0 wide by 3.1 tall with eyes at 2.75, tracked within 16 chunks and sent to
     * clients every tick. `noSave` keeps it from being written to disk with its chunk.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WatcherEntity>> WATCHER =
            ENTITIES.register("watcher", () -> EntityType.Builder
                    .of(WatcherEntity::new, MobCategory.MISC)
                    .sized(1.0F, 3.1F)
                    .eyeHeight(2.75F)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .noSave()
                    .fireImmune()
                    .build("watcher"));

    /**
     * The hitbox is only a 0.5 cube, while the rift's drawn extent comes from its own synced
     * half-size; updates go out every 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WatcherRiftEntity>> RIFT =
            ENTITIES.register("watcher_rift", () -> EntityType.Builder
                    .of(WatcherRiftEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .clientTrackingRange(16)
                    .updateInterval(2)
                    .noSave()
                    .fireImmune()
                    .build("watcher_rift"));

    /**
     * The pod is tracked at half the Watcher's range (8 chunks) and synced only every 40 ticks,
     * two seconds at 20 ticks per second.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VisionPodEntity>> POD =
            ENTITIES.register("vision_pod", () -> EntityType.Builder
                    .of(VisionPodEntity::new, MobCategory.MISC)
                    .sized(1.3F, 3.6F)
                    .clientTrackingRange(8)
                    .updateInterval(40)
                    .noSave()
                    .fireImmune()
                    .build("vision_pod"));

    public static final DeferredHolder<MobEffect, MobEffect> BLESSING =
            EFFECTS.register("watcher_blessing", Blessing.Effect::new);

    /**
     * Uses one id for both the registry name and, through `MelmeLixMod.id`, the event location. A
     * variable-range event's audible distance scales with the volume it is played at. This helper
     * must sit below SOUNDS, which the fields after it rely on.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String id) {
        return SOUNDS.register(id, () -> SoundEvent.createVariableRangeEvent(
                MelmeLixMod.id(id)));
    }

    public static final DeferredHolder<SoundEvent, SoundEvent> REALM_MUSIC = sound("watcher.realm_music");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEAD_EARTH = sound("watcher.dead_earth");
    public static final DeferredHolder<SoundEvent, SoundEvent> RIPPLE = sound("watcher.ripple");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRAB = sound("watcher.grab");
    public static final DeferredHolder<SoundEvent, SoundEvent> PULL = sound("watcher.pull");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHATTER = sound("watcher.shatter");
    public static final DeferredHolder<SoundEvent, SoundEvent> STRIKE = sound("watcher.strike");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLAST = sound("watcher.blast");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLESS = sound("watcher.bless");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRANSIT = sound("watcher.transit");
    public static final DeferredHolder<SoundEvent, SoundEvent> HOME = sound("watcher.home");
    public static final DeferredHolder<SoundEvent, SoundEvent> CREDITS_ROOM = sound("watcher.credits_room");
    public static final DeferredHolder<SoundEvent, SoundEvent> CREDITS_VAULT = sound("watcher.credits_vault");
    public static final DeferredHolder<SoundEvent, SoundEvent> CREDITS_STING = sound("watcher.credits_sting");

    /**
     * Call this once with the mod bus during mod construction, before registration events fire;
     * otherwise every holder here stays unbound and `get()` fails.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        SOUNDS.register(modBus);
        EFFECTS.register(modBus);
        modBus.addListener(WatcherRegistry::attributes);
    }

    /**
     * Only the Watcher type is given an attribute set here; the rift and pod get none.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(WATCHER.get(), WatcherEntity.attributes().build());
    }
}
