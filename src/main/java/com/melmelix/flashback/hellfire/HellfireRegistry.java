/*
 * Holds the NeoForge deferred registers for Hellfire's entity types and sounds in the "melmelix"
 * namespace, along with the holders registered into them. register attaches both registers to the
 * mod event bus, hooks the attribute event, and chains to the story, chapter-six and finale
 * registries. The holders resolve only after the bus has populated the registries, so their get()
 * belongs in code that runs later, such as the attribute handler or gameplay. Every entity type
 * here is built with noSave, so these entities aren't written to saved chunks.
 */
package com.melmelix.flashback.hellfire;

import com.melmelix.MelmeLixMod;
import com.melmelix.flashback.hellfire.ch6.Ch6Registry;
import com.melmelix.flashback.hellfire.finale.FinaleRegistry;
import com.melmelix.flashback.hellfire.story.StoryRegistry;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Entity types and sounds of the Hellfire flashback.
 * Also registers the story, chapter six and finale registries.
 */
public final class HellfireRegistry {
    private HellfireRegistry() {
    }

    // Registry instances for entities and sounds
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");
    /**
     * Sound events are added through the sound helper below rather than registered on this
     * register directly.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    // Entity type registrations
    public static final DeferredHolder<EntityType<?>, EntityType<StuntBikeEntity>> STUNT_BIKE = ENTITIES.register("stunt_bike", () -> EntityType.Builder.of(StuntBikeEntity::new, MobCategory.MISC)
            .sized(1.1f, 1.2f)
            .clientTrackingRange(10)
            .updateInterval(1)
            .noSave()
            .build("stunt_bike"));
    /**
     * sized takes width then height in blocks. clientTrackingRange is in chunks. updateInterval
     * sets how many ticks pass between position updates sent to clients: 1 for the bike, 2 for
     * both copters, 5 for the arena show, 10 for the shade and 20 for the truck.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StuntCopterEntity>> STUNT_COPTER = ENTITIES.register("stunt_copter", () -> EntityType.Builder.of(StuntCopterEntity::new, MobCategory.MISC)
            .sized(4.0f, 3.0f)
            .clientTrackingRange(16)
            .updateInterval(2)
            .noSave()
            .build("stunt_copter"));
    public static final DeferredHolder<EntityType<?>, EntityType<ArenaShowEntity>> ARENA_SHOW = ENTITIES.register("arena_show", () -> EntityType.Builder.of(ArenaShowEntity::new, MobCategory.MISC)
            .sized(1.0f, 1.0f)
            .clientTrackingRange(20)
            .updateInterval(5)
            .noSave()
            .build("arena_show"));
    public static final DeferredHolder<EntityType<?>, EntityType<LuciferShadeEntity>> LUCIFER_SHADE = ENTITIES.register("lucifer_shade", () -> EntityType.Builder.of(LuciferShadeEntity::new, MobCategory.MISC)
            .sized(0.8f, 2.0f)
            .clientTrackingRange(12)
            .updateInterval(10)
            .noSave()
            .build("lucifer_shade"));
    /**
     * Only the semi truck and the attack copter are marked fireImmune.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SemiTruckEntity>> SEMI_TRUCK = ENTITIES.register("semi_truck", () -> EntityType.Builder.of(SemiTruckEntity::new, MobCategory.MISC)
            .sized(2.7f, 4.1f)
            .clientTrackingRange(16)
            .updateInterval(20)
            .noSave()
            .fireImmune()
            .build("semi_truck"));
    public static final DeferredHolder<EntityType<?>, EntityType<AttackCopterEntity>> ATTACK_COPTER = ENTITIES.register("attack_copter", () -> EntityType.Builder.of(AttackCopterEntity::new, MobCategory.MISC)
            .sized(7.0f, 7.4f)
            .clientTrackingRange(16)
            .updateInterval(2)
            .noSave()
            .fireImmune()
            .build("attack_copter"));

    // Sound registrations for audio effects
    public static final DeferredHolder<SoundEvent, SoundEvent> BIKE_IDLE = sound("hellfire.bike_idle");
    public static final DeferredHolder<SoundEvent, SoundEvent> BIKE_RUN = sound("hellfire.bike_run");
    public static final DeferredHolder<SoundEvent, SoundEvent> BIKE_REV = sound("hellfire.bike_rev");
    public static final DeferredHolder<SoundEvent, SoundEvent> BIKE_SPUTTER = sound("hellfire.bike_sputter");
    public static final DeferredHolder<SoundEvent, SoundEvent> BIKE_LAND = sound("hellfire.bike_land");
    public static final DeferredHolder<SoundEvent, SoundEvent> COPTER_ROTOR = sound("hellfire.copter_rotor");
    public static final DeferredHolder<SoundEvent, SoundEvent> CROWD_MURMUR = sound("hellfire.crowd_murmur");
    public static final DeferredHolder<SoundEvent, SoundEvent> CROWD_CHEER = sound("hellfire.crowd_cheer");
    public static final DeferredHolder<SoundEvent, SoundEvent> CROWD_ROAR = sound("hellfire.crowd_roar");
    public static final DeferredHolder<SoundEvent, SoundEvent> CROWD_GROAN = sound("hellfire.crowd_groan");
    public static final DeferredHolder<SoundEvent, SoundEvent> CROWD_LAND = sound("hellfire.crowd_land");
    public static final DeferredHolder<SoundEvent, SoundEvent> SLOWMO = sound("hellfire.slowmo");
    public static final DeferredHolder<SoundEvent, SoundEvent> WHISPER = sound("hellfire.whisper");
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_IDLE = sound("hellfire.truck_idle");
    public static final DeferredHolder<SoundEvent, SoundEvent> ATTACK_ROTOR = sound("hellfire.attack_rotor");
    public static final DeferredHolder<SoundEvent, SoundEvent> CYCLE_TRANSFORM = sound("hellfire.cycle_transform");
    public static final DeferredHolder<SoundEvent, SoundEvent> CYCLE_COOL = sound("hellfire.cycle_cool");

    /**
     * The registry name and the sound id are built from the same string, e.g. "hellfire.bike_run".
     * A variable-range event has a hearing distance that scales with the volume it is played at.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(name)));
    }

    // Registry initialization and event handling
    public static void register(IEventBus modBus) {
        // Both registers must be attached before the bus fires its registration events, or their
        // holders would never be filled.
        ENTITIES.register(modBus);
        SOUNDS.register(modBus);
        // Attribute sets are supplied through this listener on the same mod bus.
        modBus.addListener(HellfireRegistry::attributes);
        // The three sibling registries are hooked up only through this call, so calling register
        // once covers all of Hellfire.
        StoryRegistry.register(modBus);
        Ch6Registry.register(modBus);
        FinaleRegistry.register(modBus);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        // Only the stunt bike gets an attribute set here, built from StuntBikeEntity.attributes().
        event.put(STUNT_BIKE.get(), StuntBikeEntity.attributes().build());
    }
}
