/*
 * Declares the story entity types and sound events under the melmelix namespace and connects them
 * to the mod event bus. The holders stay lazy references until register attaches both deferred
 * registers to the bus. After that, the attribute listener resolves the types and gives DAD, MEDIC
 * and LUCIFER the StoryPerson attribute set.
 */
package com.melmelix.flashback.hellfire.story;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class StoryRegistry
{
    private StoryRegistry()
    {}

    /**
     * Both registers sit above the holders because static fields initialise in textual order; if
     * they were moved below, the register calls would run against null.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES
            = DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    public static final DeferredRegister<SoundEvent> SOUNDS
            = DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");


    /**
     * noSave keeps these entities out of saved data, so they are not restored when the world loads
     * again. sized gives width and height in blocks, and clientTrackingRange is in chunks.
     * updateInterval(1) syncs this type every tick, against the prop's 5.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DadEntity>> DAD
            = ENTITIES.register("hf_dad", () -> EntityType.Builder
                    .of(DadEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F)
                    .ridingOffset(-0.6F)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .noSave()
                    .build("hf_dad"));

    public static final DeferredHolder<EntityType<?>, EntityType<MedicEntity>> MEDIC
            = ENTITIES.register("hf_medic", () -> EntityType.Builder
                    .of(MedicEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .noSave()
                    .build("hf_medic"));

    public static final DeferredHolder<EntityType<?>, EntityType<HfLuciferEntity>> LUCIFER
            = ENTITIES.register("hf_lucifer", () -> EntityType.Builder
                    .of(HfLuciferEntity::new, MobCategory.MISC)
                    .sized(0.6F, 2.0F)
                    .clientTrackingRange(12)
                    .noSave()
                    .build("hf_lucifer"));

    /**
     * PROP gets no entry in attributes below, unlike the three person types.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StagePropEntity>> PROP
            = ENTITIES.register("hf_prop", () -> EntityType.Builder
                    .of(StagePropEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F)
                    .clientTrackingRange(16)
                    .updateInterval(5)
                    .noSave()
                    .build("hf_prop"));


    public static final DeferredHolder<SoundEvent, SoundEvent> EERIE_WIND
            = sound("hellfire.story.eerie_wind");

    public static final DeferredHolder<SoundEvent, SoundEvent> FOREBODE
            = sound("hellfire.story.forebode");

    public static final DeferredHolder<SoundEvent, SoundEvent> LAUGH
            = sound("hellfire.story.laugh");

    public static final DeferredHolder<SoundEvent, SoundEvent> COUGH
            = sound("hellfire.story.cough");

    public static final DeferredHolder<SoundEvent, SoundEvent> CRT
            = sound("hellfire.story.crt");

    public static final DeferredHolder<SoundEvent, SoundEvent> SIREN
            = sound("hellfire.story.siren");

    public static final DeferredHolder<SoundEvent, SoundEvent> PYRO
            = sound("hellfire.story.pyro");

    public static final DeferredHolder<SoundEvent, SoundEvent> RING_IGNITE
            = sound("hellfire.story.ring_ignite");

    public static final DeferredHolder<SoundEvent, SoundEvent> WRENCH
            = sound("hellfire.story.wrench");

    public static final DeferredHolder<SoundEvent, SoundEvent> PRICK
            = sound("hellfire.story.prick");

    public static final DeferredHolder<SoundEvent, SoundEvent> STINGER
            = sound("hellfire.story.stinger");

    /**
     * The sound id doubles as its registry name and, through MelmeLixMod.id, as its resource
     * location, so the sounds definitions must use the same string.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String id)
    {
        // createVariableRangeEvent makes the hearing range grow with playback volume.
        return SOUNDS.register(id, () ->
                SoundEvent.createVariableRangeEvent(MelmeLixMod.id(id)));
    }

    /**
     * Must run while the mod bus is being set up, before registration events fire, or the deferred
     * entries are never created.
     */
    public static void register(IEventBus modBus)
    {
        ENTITIES.register(modBus);
        SOUNDS.register(modBus);
        modBus.addListener(StoryRegistry::attributes);
    }

    /**
     * get is valid here because this event fires after the entity types are registered.
     */
    private static void attributes(EntityAttributeCreationEvent event)
    {
        event.put(DAD.get(), StoryPerson.attributes().build());
        event.put(MEDIC.get(), StoryPerson.attributes().build());
        event.put(LUCIFER.get(), StoryPerson.attributes().build());
    }
}
