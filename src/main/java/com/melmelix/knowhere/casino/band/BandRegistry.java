/*
 * Declares deferred registers for the band musician's entity type and the applause sound, then
 * hooks both onto the mod event bus along with an attribute listener. Calling register with the
 * mod bus is what makes the holders below resolve; once registration has run, the attribute event
 * binds BandMusicianEntity's health, speed and knockback values to the registered type.
 */
package com.melmelix.knowhere.casino.band;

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
 * Registers the band musician entity, the applause sound, and the musician's attributes.
 */
public final class BandRegistry {
    private BandRegistry() {}

    /**
     * Both registers use the mod namespace, so ids become melmelix:band_musician and
     * melmelix:band.applause.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    /**
     * The hitbox is 0.8 wide and 2.0 tall; a 10-tick update interval is enough because the
     * musician has no AI or gravity.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BandMusicianEntity>> MUSICIAN =
            ENTITIES.register("band_musician", () -> EntityType.Builder
                    .of(BandMusicianEntity::new, MobCategory.MISC) // MISC never spawns naturally
                    .sized(0.8F, 2.0F)
                    .clientTrackingRange(10)    // in chunks: 160 blocks
                    .updateInterval(10)
                    .fireImmune()
                    .build("band_musician"));

    /**
     * A variable-range event, so how far away the applause is heard scales with the volume it is
     * played at.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> APPLAUSE =
            SOUNDS.register("band.applause", () -> SoundEvent.createVariableRangeEvent(
                    MelmeLixMod.id("band.applause")));

    /**
     * Call this once with the mod bus; otherwise MUSICIAN and APPLAUSE stay unbound and get() on
     * them throws.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        SOUNDS.register(modBus);
        modBus.addListener(BandRegistry::attributes);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        // A living entity type needs an attribute map before it can spawn, and MUSICIAN is already
        // bound by the time this event fires.
        event.put(MUSICIAN.get(), BandMusicianEntity.attributes().build());
    }
}
