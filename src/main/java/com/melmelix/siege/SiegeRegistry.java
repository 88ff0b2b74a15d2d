/*
 * Declares the siege's entity types and sound events as deferred entries and wires them to the mod
 * event bus. Each entry is built lazily by a supplier, so nothing exists until register hands both
 * registers to the bus. Entity attributes are supplied through a listener on that same bus, and
 * only the actor gets them here.
 */
package com.melmelix.siege;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The siege's own entity types and sounds. None of the entities is ever saved.
 */
public final class SiegeRegistry
{
    private SiegeRegistry() {}

    /**
     * Entries added here stay unresolved until register attaches this register to the mod bus, so
     * calling get on a holder before then fails.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    /**
     * The actor uses a 0.6 by 1.95 box with eye height 1.62. Clients track it within 10 chunks,
     * and it syncs every 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SiegeActorEntity>> ACTOR =
            ENTITIES.register("siege_actor", () -> EntityType.Builder
                    .<SiegeActorEntity>of(SiegeActorEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.95F).eyeHeight(1.62F)
                    .clientTrackingRange(10).updateInterval(2).noSave()
                    .build("siege_actor"));

    // Small fire-immune props the sieges place in the world.
    public static final DeferredHolder<EntityType<?>, EntityType<SiegePropEntity>> PROP =
            ENTITIES.register("siege_prop", () -> EntityType.Builder
                    .<SiegePropEntity>of(SiegePropEntity::new, MobCategory.MISC)
                    .sized(0.8F, 0.8F)
                    .clientTrackingRange(20).updateInterval(20)
                    .noSave().fireImmune()
                    .build("siege_prop"));

    // The jet the sieges fly, tracked every tick.
    public static final DeferredHolder<EntityType<?>, EntityType<SiegeJetEntity>> JET =
            ENTITIES.register("siege_jet", () -> EntityType.Builder
                    .<SiegeJetEntity>of(SiegeJetEntity::new, MobCategory.MISC)
                    .sized(3.4F, 3.0F)
                    .clientTrackingRange(24).updateInterval(1)
                    .noSave().fireImmune()
                    .build("siege_jet"));

    /**
     * Each sound goes through sound below, so its registry name and its event id come from the
     * same dotted string.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> JET_IDLE = sound("siege.jet_idle");
    public static final DeferredHolder<SoundEvent, SoundEvent> JET_LAUNCH = sound("siege.jet_launch");
    public static final DeferredHolder<SoundEvent, SoundEvent> JET_FLY = sound("siege.jet_fly");

    public static final DeferredHolder<SoundEvent, SoundEvent> VISION = sound("siege.vision");
    public static final DeferredHolder<SoundEvent, SoundEvent> PLANE_AIR = sound("siege.plane_air");
    public static final DeferredHolder<SoundEvent, SoundEvent> HERB = sound("siege.herb");
    public static final DeferredHolder<SoundEvent, SoundEvent> MANTLE = sound("siege.mantle");
    public static final DeferredHolder<SoundEvent, SoundEvent> WAR_DRUMS = sound("siege.war_drums");

    public static final DeferredHolder<SoundEvent, SoundEvent> ARRIVAL = sound("siege.arrival");
    public static final DeferredHolder<SoundEvent, SoundEvent> VEIL = sound("siege.veil");
    public static final DeferredHolder<SoundEvent, SoundEvent> DRUM_CALL = sound("siege.drum_call");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEEP_HUM = sound("siege.deep_hum");

    public static final DeferredHolder<SoundEvent, SoundEvent> WAKANDA_AMBIENT = sound("wakanda.music.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> WAKANDA_MINES = sound("wakanda.music.mines");

    /**
     * The supplier runs only when the register fires, and it builds a variable-range event, so how
     * far away the sound is heard scales with the volume it is played at.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name)
    {
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(name)));
    }

    /**
     * Call this once with the mod event bus during mod construction; the holders above resolve
     * only after these registers fire.
     */
    public static void register(IEventBus modBus)
    {
        ENTITIES.register(modBus);
        SOUNDS.register(modBus);
        // The attribute event fires after entity types exist, so attributes can safely call
        // ACTOR.get().
        modBus.addListener(SiegeRegistry::attributes);
    }

    private static void attributes(EntityAttributeCreationEvent event)
    {
        // Builds a fresh attribute set from SiegeActorEntity.attributes() each time the event
        // fires; without it the actor's type would have no attributes.
        event.put(ACTOR.get(), SiegeActorEntity.attributes().build());
    }
}
