/*
 * Declares the finale's four entity types and thirty-one sound events as deferred entries, then
 * connects them to the mod event bus and gives every entity type the same attribute set. The
 * static fields queue their entries while the class initializes, but nothing is created until
 * register(IEventBus) attaches both registers to the bus. A holder's get() only resolves after its
 * registry has been filled. The attribute listener runs after that and must name each entity type,
 * so a new entity added here also needs a line in attributes.
 */
package com.melmelix.flashback.hellfire.finale;

import com.melmelix.MelmeLixMod;
import com.melmelix.flashback.hellfire.story.StoryPerson;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the finale entities and sounds, and the entities' attributes.
 */
public final class FinaleRegistry {

    /**
     * Only static state is used, so no instance is ever needed.
     */
    private FinaleRegistry() {
    }

    /**
     * Entries only take effect once register(IEventBus) has attached this register to the mod bus;
     * the namespace must match the one used by MelmeLixMod.id for the sound ids.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    /**
     * Sound entries go through sound(String), which uses one path as both the registry name and
     * the event's location.
     */
    public static final DeferredRegister<net.minecraft.sounds.SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    /**
     * Each type is in the MISC category and sized as width then height in blocks. noSave keeps
     * instances out of saved chunk data. The tracking range is in chunks. The Builder runs inside
     * the supplier, so it is not built until registration.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CarterEntity>> CARTER =
            ENTITIES.register("hf_carter", () -> EntityType.Builder
                    .of(CarterEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.95f).clientTrackingRange(10).noSave()
                    .build("hf_carter"));

    /**
     * updateInterval(1) sends movement updates to clients every tick instead of at the type's
     * default rate.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WallowEntity>> WALLOW =
            ENTITIES.register("hf_wallow", () -> EntityType.Builder
                    .of(WallowEntity::new, MobCategory.MISC)
                    .sized(0.8f, 2.4f).clientTrackingRange(10).updateInterval(1).noSave()
                    .build("hf_wallow"));

    /**
     * Same setup as WALLOW, but fireImmune stops fire and lava from damaging it, and it is tracked
     * out to 12 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BlackheartEntity>> BLACKHEART =
            ENTITIES.register("hf_blackheart", () -> EntityType.Builder
                    .of(BlackheartEntity::new, MobCategory.MISC)
                    .sized(0.7f, 2.15f).clientTrackingRange(12).updateInterval(1)
                    .fireImmune().noSave()
                    .build("hf_blackheart"));

    /**
     * Largest hitbox of the four, 1.4 by 2.6. It is fire immune but keeps the default update
     * interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SoulKnotEntity>> SOUL_KNOT =
            ENTITIES.register("hf_soul_knot", () -> EntityType.Builder
                    .of(SoulKnotEntity::new, MobCategory.MISC)
                    .sized(1.4f, 2.6f).clientTrackingRange(12).fireImmune().noSave()
                    .build("hf_soul_knot"));

    /**
     * Ids under hellfire.finale, hellfire.ch6, hellfire.music, hellfire.amb and hellfire.sfx are
     * used as written. Each one needs a matching entry in the mod's sounds.json under the same
     * namespace, or nothing is heard.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BH_DASH = sound("hellfire.finale.bh_dash");
    public static final DeferredHolder<SoundEvent, SoundEvent> BH_WARN = sound("hellfire.finale.bh_warn");
    public static final DeferredHolder<SoundEvent, SoundEvent> BH_OPEN = sound("hellfire.finale.bh_open");
    public static final DeferredHolder<SoundEvent, SoundEvent> BH_SLAM = sound("hellfire.finale.bh_slam");
    public static final DeferredHolder<SoundEvent, SoundEvent> BH_ROAR = sound("hellfire.finale.bh_roar");
    public static final DeferredHolder<SoundEvent, SoundEvent> BH_CAST = sound("hellfire.finale.bh_cast");
    public static final DeferredHolder<SoundEvent, SoundEvent> BH_BEAM = sound("hellfire.finale.bh_beam");
    public static final DeferredHolder<SoundEvent, SoundEvent> BH_ASCEND = sound("hellfire.finale.bh_ascend");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOULS = sound("hellfire.finale.souls");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUL_FREE = sound("hellfire.finale.soul_free");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHOIR = sound("hellfire.finale.choir");
    public static final DeferredHolder<SoundEvent, SoundEvent> BELL = sound("hellfire.finale.bell");
    public static final DeferredHolder<SoundEvent, SoundEvent> STING = sound("hellfire.finale.sting");
    public static final DeferredHolder<SoundEvent, SoundEvent> DROWN = sound("hellfire.finale.drown");
    public static final DeferredHolder<SoundEvent, SoundEvent> HEART = sound("hellfire.finale.heart");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_1 = sound("hellfire.finale.music_1");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_2 = sound("hellfire.finale.music_2");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_3 = sound("hellfire.finale.music_3");
    public static final DeferredHolder<SoundEvent, SoundEvent> REQUIEM = sound("hellfire.finale.requiem");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRESSIL_1 = sound("hellfire.ch6.music_gressil_1");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRESSIL_2 = sound("hellfire.ch6.music_gressil_2");
    public static final DeferredHolder<SoundEvent, SoundEvent> ABIGOR_1 = sound("hellfire.ch6.music_abigor_1");
    public static final DeferredHolder<SoundEvent, SoundEvent> ABIGOR_2 = sound("hellfire.ch6.music_abigor_2");
    public static final DeferredHolder<SoundEvent, SoundEvent> TYRE_SKID = sound("hellfire.ch6.tyre_skid");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_TRANSFORM =
            sound("hellfire.music.transformation");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_RIDE = sound("hellfire.music.ride");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_SAN_VENGANZA =
            sound("hellfire.music.san_venganza");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_WALLOW_CALM =
            sound("hellfire.music.wallow_calm");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_WALLOW_PULL =
            sound("hellfire.music.wallow_pull");
    public static final DeferredHolder<SoundEvent, SoundEvent> AMB_CARTER = sound("hellfire.amb.carter");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROAR = sound("hellfire.sfx.roar");

    /**
     * A variable-range event takes its audible distance from the volume it is played at, not from
     * a fixed range. DeferredRegister rejects a name registered twice, so every id passed here
     * must be unique.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String id) {
        return SOUNDS.register(id,
                () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(id)));
    }

    /**
     * Must run once while the mod is being set up, before the registry events fire. If it runs
     * later, those events are missed and the holders stay unbound.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        SOUNDS.register(modBus);
        modBus.addListener(FinaleRegistry::attributes);
    }

    /**
     * Fires on the mod bus after the registries are filled, so calling get() on the holders is
     * valid here. Each type gets its own freshly built copy of the StoryPerson attribute set. A
     * living entity type with no entry here fails when it spawns.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(CARTER.get(), StoryPerson.attributes().build());
        event.put(WALLOW.get(), StoryPerson.attributes().build());
        event.put(BLACKHEART.get(), StoryPerson.attributes().build());
        event.put(SOUL_KNOT.get(), StoryPerson.attributes().build());
    }
}
